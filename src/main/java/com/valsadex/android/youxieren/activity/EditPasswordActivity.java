/*
 * Verifies a phone number with an SMS code before opening EditNewPasswordActivity. Tapping
 * tv_get_code validates the number, locks the phone field and starts MyTask, which runs
 * getCodeOther on a pool thread and stores the returned code in codeStr. On success, a MyThread
 * counts down 60 seconds through handler. On failure, MyThreadTv posts to handlerTv to unlock the
 * field. Submitting compares the typed code with codeStr and passes tel on in the Intent.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends Activity implements View.OnClickListener {
	
	private Button btn_submit;
	private TextView tv_get_code;
	private EditText edit_code;
	private EditText edit_tel;
	private RelativeLayout rl_back_home;
	/**
	 * Read from edit_tel on both button taps, then read by the request methods on a background
	 * thread.
	 */
	public String tel = "";
	/**
	 * Stays empty until a request returns a non-empty "data" value; submit refuses to continue
	 * while it is empty.
	 */
	private String codeStr = "";
	
	 /**
	  * Created on the main thread, so its messages run there. A message with what 0 carries the
	  * seconds left in arg1, and any other value restores the label and makes it clickable again.
	  */
	 public Handler handler=new Handler(){
		 
		 @Override
		 public void handleMessage(Message msg) {
		  super.handleMessage(msg);
		  if(msg.what==0)
		  {
		   tv_get_code.setText(msg.arg1+"s");
		  }
		  else
		  {
		   tv_get_code.setText("获取验证码");
		   tv_get_code.setClickable(true);
		  }
		 }
		};
	
		/**
		 * Handles only what 0. It re-enables the phone field, turns its text back to white and
		 * relabels the button "重新获取".
		 */
		public Handler handlerTv = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					tv_get_code.setText("重新获取");
					edit_tel.setEnabled(true);
					tv_get_code.setClickable(true);
					edit_tel.setTextColor(Color.rgb(255, 255, 255));
				}
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_password);
			initLayout();
		}
	
	public void initLayout(){
		btn_submit = (Button) findViewById(R.id.btn_submit);
		tv_get_code = (TextView) findViewById(R.id.tv_get_code);	
		rl_back_home = (RelativeLayout) findViewById(R.id.rl_back_home);
		edit_code = (EditText) findViewById(R.id.edit_code);
		edit_tel = (EditText) findViewById(R.id.edit_tel);
		rl_back_home.setOnClickListener(this);
		tv_get_code.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		
	}
	
	/**
	 * Posts mobile=tel and skip_check=1 as a form, with 2-second connect and read timeouts. It
	 * returns "data" only when the status is 200, "success" is "1" and data is non-empty; every
	 * other outcome, including each caught exception, returns "". For example,
	 * {"success":"1","data":"4821"} yields "4821".
	 */
	public String getCodeOther() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", tel));
		params.add(new BasicNameValuePair("skip_check", "1"));
		HttpResponse httpResponse = null;
		String str="";
        String url = "http://api.example/api/weixin/get_sms.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
			httpResponse = client.execute(httpPost);
			// A status other than 200 skips parsing and falls through to return "".
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonobject = new JSONObject(result);
				// getString throws JSONException when the key is absent, which is caught below and
				// leads to "".
				String str1 = jsonobject.getString("success");
				if(str1.equals("1")){
					String code1 = new JSONObject(result).getString("data");
					if (code1.length()>0) {
						str=code1;
						return str;
					} else {
						return str;
					}			
				}else{
					return str;
				}
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return str;
	}
	
	
	/**
	 * Sends the same request as getCodeOther but reports the outcome itself through toasts. When
	 * "success" is not "1", it picks the message by "errcode", and it sets codeStr on the calling
	 * thread.
	 */
	public void getCode(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", tel));
		params.add(new BasicNameValuePair("skip_check", "1"));
		HttpResponse httpResponse = null;
        String url = "http://api.example/api/weixin/get_sms.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
			httpResponse = client.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonobject = new JSONObject(result);
				String str = jsonobject.getString("success");
				if(str.equals("1")){
					String code1 = new JSONObject(result).getString("data");
					if (code1.length()>0) {
						// Gives the calling thread a message queue so that a Toast can be created
						// on it.
						Looper.prepare();
						Toast.makeText(getApplicationContext(), "验证码发送成功！", 2000).show();
						Looper.loop();
						codeStr = code1;
					} else {
						Looper.prepare();
						edit_tel.setEnabled(true);//可点击
						edit_tel.setTextColor(Color.rgb(255, 255, 255));
						tv_get_code.setClickable(true);
						Toast.makeText(getApplicationContext(), "验证码获取失败!请重新获取!", 2000).show();
						tv_get_code.setText("获取验证码");
						Looper.loop();
					}			
				}else{
					String errorcode = jsonobject.getString("errcode");
					if(errorcode.equals("1012")){
						Looper.prepare();
						edit_tel.setEnabled(true);//可点击
						tv_get_code.setClickable(true);
						edit_tel.setTextColor(Color.rgb(255, 255, 255));
						Toast.makeText(getApplicationContext(), "该手机号已经注册，请重新填写!", 2000).show();
						tv_get_code.setText("获取验证码");
						Looper.loop();
					}else if(errorcode.equals("1013")){
						Looper.prepare();
						edit_tel.setEnabled(true);//可点击
						edit_tel.setTextColor(Color.rgb(255, 255, 255));
						tv_get_code.setClickable(true);
						Toast.makeText(getApplicationContext(), "验证码发送失败!", 2000).show();
						tv_get_code.setText("获取验证码");
						Looper.loop();
					}else{
						Looper.prepare();
						edit_tel.setEnabled(true);//可点击
						edit_tel.setTextColor(Color.rgb(255, 255, 255));
						tv_get_code.setClickable(true);
						Toast.makeText(getApplicationContext(), "网络不给力！请稍后再试！", 2000).show();
						tv_get_code.setText("获取验证码");
						Looper.loop();
					}				
				}
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
		}
	}
	
	/**
	 * The back key is ignored; the screen is left only through rl_back_home, which opens
	 * LoginActivity.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onClick(View v) {
		// Checks run in order: empty phone, empty code, phone format, no fetched code, then a
		// match. An empty typed code is therefore reported before a missing fetched code.
		if (v == btn_submit) {		
			tel = edit_tel.getText().toString().trim();
			String code = edit_code.getText().toString().trim();
			if (tel.equals("")) {
				Toast.makeText(getApplicationContext(), "电话号码不能为空！", 2000).show();
			}else if(code.equals("")){
				Toast.makeText(getApplicationContext(), "验证码不能为空！", 2000).show();
			}else if(!PublicUtil.isMobile(tel)){
				Toast.makeText(getApplicationContext(), "请输入正确的电话号码！", 2000).show();
			}else if(codeStr.equals("")){
				Toast.makeText(getApplicationContext(), "获取验证码失败，请重新获取！", 2000).show();
			}else if(codeStr.equals(code)){	
				Toast.makeText(getApplicationContext(), "验证成功！", 2000).show();
				Intent intent = new Intent();
				intent.putExtra("tel", tel);
				intent.setClass(EditPasswordActivity.this, EditNewPasswordActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(this);
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "验证码错误！", 2000).show();
			}
		}else if (v == tv_get_code) {//获取验证码			
			// This label is overwritten in every branch below.
			tv_get_code.setText("验证中...");
			tel = edit_tel.getText().toString().trim();
			if (tel.length()>0) {
				if (PublicUtil.isMobile(tel)) {
					tv_get_code.setText("发送中...");
					// Locking the field and the label stops the number from changing and blocks
					// repeat requests while one is running. handler or handlerTv unlocks them.
					edit_tel.setEnabled(false);//不可点击
					edit_tel.setTextColor(Color.rgb(251, 155, 55));
					tv_get_code.setClickable(false);
					MyTask myTask = new MyTask();
					// Runs on the shared parallel pool instead of the default serial executor.
					myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					tv_get_code.setText("获取验证码");
					Toast.makeText(getApplicationContext(), "请填写正确的手机号！", 2000).show();
				}

			} else {
				tv_get_code.setText("获取验证码");
				Toast.makeText(getApplicationContext(), "请填写手机号！", 2000).show();
			}
		}else if (v == rl_back_home) {
			Intent intent = new Intent();
			intent.setClass(EditPasswordActivity.this, LoginActivity.class);
			startActivity(intent);
			PublicUtil.animBack(this);
			finish();
		}
	}
	
	/**
	 * Only doInBackground does work; the parameters are ignored and the result is always null.
	 */
	public class MyTask extends AsyncTask<String, Integer, byte[]> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected byte[] doInBackground(String... params) {
			// Written on the pool thread and read later by onClick on the main thread.
			codeStr = getCodeOther();
			
			if (codeStr.length()>0) {
				Looper.prepare();
				// The countdown sleeps on its own thread and reaches the UI only through handler
				// messages.
				MyThread mythread=new MyThread();
				new Thread(mythread).start();
				Toast.makeText(getApplicationContext(), "验证码获取成功！", 2000).show();
				Looper.loop();
			} else {
				Looper.prepare();
				MyThreadTv threadTv = new MyThreadTv();
				new Thread(threadTv).start();
				Toast.makeText(getApplicationContext(), "验证码发送失败！", 2000).show();
				Looper.loop();
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
		}
	}
	
	 /**
	  * Sends count values from 60 down to 1, one per second, then what 1. The label reads "60s",
	  * "59s", … "1s" and resets after about 60 seconds. Because count is a field and is never
	  * reset, each instance counts down only once.
	  */
	 public class MyThread implements Runnable{
		 int count=60;

		 @Override
		 public void run() {
		  while(count>=1){
		   Message message=Message.obtain();
		   message.arg1=count;
		   message.what=0;
		   handler.sendMessage(message);
		   try {
		    Thread.sleep(1000);
		   } catch (InterruptedException e) {
		    e.printStackTrace();
		   }
		   count--;
		  }
		  
		  Message message=Message.obtain();
		  message.what=1;
		  handler.sendMessage(message);
		 }
		}
	 
		/**
		 * Posts a single what 0 to handlerTv, which unlocks the phone field after a failed
		 * request.
		 */
		public class MyThreadTv implements Runnable {

			@Override
			public void run() {
				Message msg = Message.obtain();
				handlerTv.sendEmptyMessage(0);
			}
		}
	
}
