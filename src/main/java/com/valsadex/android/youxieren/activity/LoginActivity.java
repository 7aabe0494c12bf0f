/*
 * Runs a phone-number login screen in which a one-time code is requested from the server and the
 * returned code itself is kept locally. A text code comes from btn_code and a voice code from
 * tv_audio, each fetched on a worker thread by getCode. On login, the typed code is compared
 * against listCode; on a match, ThreadLogin posts the number, copies addresses and counters into
 * Constant, and handlerLogin saves the number and opens the next screen. Worker threads never
 * touch views: they set errorMsg where needed and send "what" codes to the two Handlers, which run
 * on the main thread.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	private EditText et_tel,et_code;
	private Button btn_code,btn_login;
	private RelativeLayout rl_banner,rl_back,rl_audio;
	private TextView tv_audio;
	/**
	 * Holds every code returned during this screen's life, voice codes included; login accepts any
	 * of them, so an earlier code stays valid after a new one is requested.
	 */
	private List<String> listCode;
	private Boolean isProduct = false;//登录后是否跳转到确认订单界面
	private String tel = "";
	/**
	 * Written by a worker thread from the server's "data" field just before it sends what -1, then
	 * read by the handler.
	 */
	private String errorMsg = "";
	private Boolean isClick = true;//验证码获取按钮能否点击
	/**
	 * Codes: 0 = empty or unparsable response, -1 = server refusal with errorMsg, 1 = countdown
	 * tick with the seconds left in arg1, 2 = countdown finished; only 0 and -1 re-enable the
	 * phone field.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 0){
				btn_code.setText("重新获取验证码");
				Toast.makeText(LoginActivity.this, "网络不给力，请稍后再试!", 2000).show();
				et_tel.setEnabled(true);//可重新填写号码
				isClick = true;
			}else if(msg.what == -1){
				btn_code.setText("重新获取验证码");
				Toast.makeText(LoginActivity.this, errorMsg, 2000).show();
				et_tel.setEnabled(true);//可重新填写号码
				isClick = true;
			}else if(msg.what == 1){
				// For example, the first tick carries arg1 60 and shows "60s", and the last
				// carries 1 and shows "1s".
				btn_code.setText(msg.arg1+"s");
			}else if(msg.what == 2){
				btn_code.setTextColor(Color.rgb(62, 62, 62));
				btn_code.setText("重新获取验证码");
				isClick = true;
			}
		};
	};
	/**
	 * Codes: 0 = empty response, unparsable response or missing key, -1 = server refusal with
	 * errorMsg, 1 = login succeeded and Constant is filled.
	 */
	Handler handlerLogin = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 0){
				Toast.makeText(LoginActivity.this, "网络不给力，请稍后再试!", 2000).show();
			}else if(msg.what == -1){
				Toast.makeText(LoginActivity.this, errorMsg, 2000).show();
			}else if(msg.what == 1){
				//将用户的手机号码,存入SharedPreferences
				SharedPreferences personal = getSharedPreferences("user", MODE_PRIVATE);
				SharedPreferences.Editor editor = personal.edit();//获取编辑器
				editor.putString("tel", tel);
				editor.putString("isLogin", "1");//是否登录
				// commit writes synchronously, so the next activity already sees isLogin "1" when
				// it starts.
				editor.commit();//提交修改
				
				Toast.makeText(getApplicationContext(), "登录成功!", 2000).show(); 
				// Both branches call finish, so Back from the next screen does not return here.
				if(isProduct){
					//跳转到Order
					Intent intent=new Intent();
					intent.setClass(LoginActivity.this, CheckOrderActivity.class);
					startActivity(intent);
					PublicUtil.animEnter(LoginActivity.this);
					finish();
				}else{
					//跳转到Home
					Intent intent=new Intent();
					intent.setClass(LoginActivity.this, MyHomeActivity.class);
					startActivity(intent);
					PublicUtil.animEnter(LoginActivity.this);
					finish();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initSubmit();
		initCode();
		initLayout();
	}

	/**
	 * When the "product" extra is absent, getStringExtra gives null and equals throws; the catch
	 * then leaves isProduct false, so only the exact value "1" selects the order screen.
	 */
	public void initSubmit(){
		try{
			if(getIntent().getStringExtra("product").equals("1")){
				isProduct = true;
			}
		}catch(Exception e){
			
		}
	}
	
	public void initCode(){
		listCode = new ArrayList<String>();
	}
	
	public void initLayout(){
		tv_audio=(TextView)findViewById(R.id.tv_audio);
		et_code=(EditText)findViewById(R.id.et_code);
		et_tel=(EditText)findViewById(R.id.et_tel);
		btn_code=(Button)findViewById(R.id.btn_code);
		btn_login=(Button)findViewById(R.id.btn_login);
		rl_back=(RelativeLayout)findViewById(R.id.rl_back);
		rl_banner=(RelativeLayout)findViewById(R.id.rl_banner);
		rl_audio=(RelativeLayout)findViewById(R.id.rl_audio);
		//横幅宽度占满屏幕,高度按比例计算
		int w=PublicUtil.getWidth(this);
		// The banner fills the screen width at a fixed ratio; for example, a width of 1080 gives a
		// height of (int)(1080/3.71) = 291.
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(w,(int)(w/3.71)); 
		rl_banner.setLayoutParams(mLayoutParams);
		rl_banner.setBackgroundResource(R.drawable.login_banner);
		//代码注册监听器
		tv_audio.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_code.setOnClickListener(this);
		// Underlines the voice-code link text.
		tv_audio.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		tv_audio.getPaint().setAntiAlias(true);//抗锯齿
	}
	
	/**
	 * Posts "mobile" and "type" as a UTF-8 form and returns the body only on HTTP 200. Any other
	 * status or a caught exception yields "", which makes the caller's new JSONObject throw and
	 * report failure. Connect and read each wait up to 30 s, so the call blocks and must stay off
	 * the main thread.
	 */
	public String getCode(String tel,String type){
		String result = "";//定义返回字符串
		//定义一个List,存储有序的键值对
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", tel));
		params.add(new BasicNameValuePair("type", type));//验证码类型,pt或pt_audio
		
		String url="http://shop.example/api/newapp/get_sms.php";//接口路径
		//创建一个http请求对象
		HttpPost httpPost=new HttpPost(url);
		try{
			//设置请求的参数
			HttpEntity entity=new UrlEncodedFormEntity(params,"UTF-8");
			//为httpPost设置entity
			httpPost.setEntity(entity);
			//创建httpClient对象
			HttpClient httpClient=new DefaultHttpClient();
			//设置httpClient的连接超时，以及读取超时
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			//得到httpResponse对象
			HttpResponse httpResponse=httpClient.execute(httpPost);
			//得到响应码
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				//得到返回的字符串
				result=EntityUtils.toString(httpResponse.getEntity());
				Log.i("LoginActivity", "----result的长度-->"+result.length());
			}
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends the number read from et_tel plus device "android"; the typed code is not sent, since
	 * it was already matched in onClick. Same "" result on non-200 or error as getCode.
	 */
	public String doLogin(){
		String result = "";//定义返回字符串
		//定义一个List,存储有序的键值对
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", et_tel.getText().toString().trim()));
		params.add(new BasicNameValuePair("device", "android"));//设备类型
		
		String url="http://shop.example/api/newapp/login.php";//接口路径
		//创建一个http请求对象
		HttpPost httpPost=new HttpPost(url);
		try{
			//设置请求的参数
			HttpEntity entity=new UrlEncodedFormEntity(params,"UTF-8");
			//为httpPost设置entity
			httpPost.setEntity(entity);
			//创建httpClient对象
			HttpClient httpClient=new DefaultHttpClient();
			//设置httpClient的连接超时，以及读取超时
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			//得到httpResponse对象
			HttpResponse httpResponse=httpClient.execute(httpPost);
			//得到响应码
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				//得到返回的字符串
				result=EntityUtils.toString(httpResponse.getEntity());
				Log.i("LoginActivity", "-----resultLogin---->"+result);
				Log.i("LoginActivity", "----result的长度-->"+result.length());
			}
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}
	
	public void onClick(View v) {
		if(v==rl_back){
			finish();
			PublicUtil.animBack(this);
		}else if(v==btn_login){
			String code = et_code.getText().toString().trim();
			if(code.length()<=0){
				Toast.makeText(this, "验证码为空", 2000).show();
			}else{
				// Starts at most one login thread: the break stops at the first match even if
				// listCode holds duplicates; the contains check then reports a mismatch.
				for(int i=0;i<listCode.size();i++){
					if(code.equals(listCode.get(i))){
						new Thread(new ThreadLogin()).start();
						break;
					}
				}
				if(!listCode.contains(code)){
					Toast.makeText(this, "验证码错误", 2000).show();
				}
			}
		}else if(v==btn_code){
			// isClick is false from the tap until the handler gets 0, -1 or 2, so taps during a
			// request or countdown are ignored.
			if(isClick){
				tel = et_tel.getText().toString().trim();
				if(!PublicUtil.isMobile(tel)){
					Toast.makeText(this, "请输入正确的手机号码!", 2000).show();
					// An invalid number is cleared so it can be retyped.
					et_tel.setText("");//清空
				}else{
					btn_code.setText("正在发送...");
					et_tel.setEnabled(false);//设置不可点击
					isClick = false;//请求过程中不能再点
					new Thread(new ThreadCode()).start();
				}
			}
		}else if(v==tv_audio){
			tel = et_tel.getText().toString().trim();
			if(!PublicUtil.isMobile(tel)){
				Toast.makeText(this, "请输入正确的手机号码!", 2000).show();
				et_tel.setText("");//清空
			}else{
				// The voice path skips isClick and the countdown, and its thread sends no message,
				// so the phone field stays disabled afterwards.
				new Thread(new ThreadCodeAudio()).start();
				et_tel.setEnabled(false);//设置不可点击
				rl_audio.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * On success this sends 60 ticks one second apart, carrying 60 down to 1, then message 2; the
	 * thread therefore lives about a minute after the response.
	 */
	class ThreadCode implements Runnable{
		int count = 60;//计时
		@Override
		public void run() {
			String result = getCode(tel,"pt");
			try {
				JSONObject jsonResult = new JSONObject(result);
				if(jsonResult.getString("success").equals("1")){
					String code = jsonResult.getString("data");
					listCode.add(code);
					// isClick was already cleared in onClick; this keeps the button blocked for
					// the whole countdown.
					isClick = false;//正在倒计时过程中，不能再点
					while(count>=1){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message message = Message.obtain();
						message.arg1 = count;
						message.what = 1;
						myHandler.sendMessage(message);
						count--;
					}
					myHandler.sendEmptyMessage(2);
				}else{
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Adds a returned voice code to listCode; refusals and parse failures are dropped silently, so
	 * no message is shown.
	 */
	class ThreadCodeAudio implements Runnable{
		@Override
		public void run() {
			String result = getCode(tel,"pt_audio");
			try {
				JSONObject jsonResult = new JSONObject(result);
				if(jsonResult.getString("success").equals("1")){
					String code = jsonResult.getString("data");
					listCode.add(code);
				}
			} catch (JSONException e) {
				
			}
		}
	}
	
	class ThreadLogin implements Runnable{
		public void run() {
			String result = doLogin();
			try {
				JSONObject jsonResult = new JSONObject(result);
				if(jsonResult.getString("success").equals("1")){
					String data = jsonResult.getString("data");
					JSONObject jsonData = new JSONObject(data);
					JSONArray jsonListAddressArray = new JSONArray(jsonData.getString("address_list"));
					// The shared list and selected position are replaced only when at least one
					// address arrives; with an empty array, the previous Constant.listAddress and
					// position stay and the loop adds nothing.
					if(jsonListAddressArray.length()>0){
						Constant.listAddress = new ArrayList<HashMap<String,Object>>();//重新初始化
						Constant.listAddressPosition = 0;
					}
					for(int i=0;i<jsonListAddressArray.length();i++){
						HashMap<String,Object> map = new HashMap<String,Object>();
						// Each array element is read as a string and parsed again, so entries must
						// be JSON objects with name, address and tel.
						JSONObject jsonAddress = new JSONObject(jsonListAddressArray.getString(i));
						map.put("name", jsonAddress.getString("name"));
						map.put("address", jsonAddress.getString("address"));
						map.put("tel", jsonAddress.getString("tel"));
						Constant.listAddress.add(map);
					}
					Constant.order_num = jsonData.getString("order_num");
					Constant.redpaper_num = jsonData.getString("redpaper_num");
					Constant.reg_time = jsonData.getString("reg_time");
					
					// Sent only after every Constant field is set, so the screen opened by the
					// handler sees the new values.
					handlerLogin.sendEmptyMessage(1);
				}else{
					errorMsg = jsonResult.getString("data");
					handlerLogin.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				handlerLogin.sendEmptyMessage(0);
			}
		}
	}
}
