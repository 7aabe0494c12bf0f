/*
 * Shows the user's point balance and exchange rule, and submits point-exchange requests. onCreate
 * shows a loading dialog and starts ThreadIntegral, which calls getIntegral, parses the nested
 * data into point, rule and status, and signals handlerIntegral with 1, 0 or -1. Submitting a
 * multiple of 1000 starts ThreadExchange, which calls exchange and signals 11, 22 or -11. Worker
 * threads write the String fields before sending; handlerIntegral reads them on the main thread,
 * dismisses the shared dialog in every branch, and updates views or navigates.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegralActivity extends Activity implements View.OnClickListener {

	private TextView tv_integral;
	private TextView tv_rule;
	private EditText et_integral;
	private Button btn_submit;
	private LinearLayout ll_back;
	private TextView tv_integral_bill;
	/**
	 * Created in onCreate and reused for both requests; every handled message code dismisses it.
	 */
	public Dialog dialog;
	/**
	 * point, rule and status are set by ThreadIntegral on success, data by its failure path, and
	 * error by ThreadExchange. Each is assigned before its message is sent, so the handler reads
	 * the new value.
	 */
	private String point="";
	private String rule = "";
	private String status = "";
	private String data = "";
	private String error = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral);
		initLayout();
		dialog = PublicUtil.createLoadingDialog(IntegralActivity.this,
				"正在玩命加载...");
		dialog.show();
		new Thread(new ThreadIntegral()).start();
	}

	public void initLayout() {
		tv_integral = (TextView) findViewById(R.id.tv_integral);
		tv_rule = (TextView) findViewById(R.id.tv_rule);
		et_integral = (EditText) findViewById(R.id.et_integral);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_integral_bill = (TextView) findViewById(R.id.tv_integral_bill);
		tv_integral_bill.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	/**
	 * Posts mobile, taken from the "tel" entry of the "user" preferences ("" if absent), as a
	 * UTF-8 form. It returns the raw body on status 200 and "" on any other status or a caught
	 * exception, and callers treat "" as a network failure.
	 */
	public String getIntegral() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String str_phone;
		SharedPreferences userinfo1 = getSharedPreferences("user", MODE_PRIVATE);
		str_phone = userinfo1.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", str_phone));	
		String url = "http://api.example/api/weixin/get_point.php";
		HttpPost httpPost = new HttpPost(url);
		// The charset in the header matches the UTF-8 encoding given to the form entity below.
		httpPost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8"); 
		HttpResponse httpResponse = null;
		String str="";
		try {
			 HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			client.getParams()
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
			httpResponse = client.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				str = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		return str;
	}
	
	/**
	 * Builds the same request as getIntegral, plus "point" taken from the trimmed field text at
	 * the moment it runs on the worker thread.
	 */
	public String exchange() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String str_phone;
		SharedPreferences userinfo1 = getSharedPreferences("user", MODE_PRIVATE);
		str_phone = userinfo1.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", str_phone));	
		params.add(new BasicNameValuePair("point", et_integral.getText().toString().trim()));	
		String url = "http://api.example/api/weixin/exchange_point.php";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8"); 
		HttpResponse httpResponse = null;
		String str = "";
		try {
			 HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			client.getParams()
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
			httpResponse = client.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				str = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		return str;
	}

	@Override
	public void onClick(View v) {
		if (v == btn_submit) {		
			// This text is not trimmed, so input with surrounding spaces fails parsing, becomes 0
			// and is rejected below.
			String pointStr = et_integral.getText().toString();
			if(pointStr.length()>0){
				int point = 0; // 超出int范围的输入按0处理，提示输入1000的整数倍
				try {
					point = Integer.parseInt(pointStr);
				} catch (NumberFormatException e) {
				}
				// For example, "3000" passes, "2500" leaves remainder 500 and is refused, and "0"
				// or unparsable text gives 0 and is refused. "-2000" passes, because its remainder
				// is 0.
				if(point%1000==0 && point != 0){
					// Reuses the loading dialog; codes 11, 22 and -11 dismiss it.
					dialog.show();
					new Thread(new ThreadExchange()).start();
				}else{
					Toast.makeText(getApplicationContext(), "请输入1000的整数倍！", 2000).show();
				}		
			}else{
				Toast.makeText(getApplicationContext(), "请输入积分！", 2000).show();
			}	
		} else if (v == ll_back) {
			finish();
			PublicUtil.animBack(this);	
		} else if(v == tv_integral_bill){
			Intent intent = new Intent();
			intent.setClass(this, IntegralBillActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(this);
		} 
	}

	/**
	 * Sends 11 when "success" is "1", or 22 after storing the server's "data" text in error. It
	 * sends -11 for an empty body or a JSONException.
	 */
	class ThreadExchange implements Runnable {
		@Override
		public void run() {
			Message msg = Message.obtain();
			String result = exchange();
			Log.i("devlog", "-----result-->" + result);
			if (result.length() > 0) {// 请求成功
				try {
					JSONObject jsonResult = new JSONObject(result);
					if (jsonResult.getString("success").equals("1")) {
						handlerIntegral.sendEmptyMessage(11);
					}else{
						 error = jsonResult.getString("data");
						 handlerIntegral.sendEmptyMessage(22);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handlerIntegral.sendEmptyMessage(-11);
				}
			} else {
				handlerIntegral.sendEmptyMessage(-11);
			}
		}
	}
	
	
	/**
	 * The "data" value holds a second JSON object, which is parsed again. Message codes are 1 on
	 * success, 0 with the server's data text stored, and -1 for an empty body or a parse error.
	 */
	class ThreadIntegral implements Runnable {
		@Override
		public void run() {
			String result = getIntegral();	
			Message msg = Message.obtain();
			if (result.length() > 0) {// 请求成功
				try {
					JSONObject jsonResult = new JSONObject(result);
					if (jsonResult.getString("success").equals("1")) {
						String data1 = jsonResult.getString("data");	
						// If point, rule or status is missing, a JSONException is thrown and the
						// handler gets -1.
						JSONObject jsonResult2 = new JSONObject(data1);					
							point = jsonResult2.getString("point");		
							rule = jsonResult2.getString("rule");		
							status = jsonResult2.getString("status");		
						handlerIntegral.sendEmptyMessage(1);
					}else{
						data = jsonResult.getString("data");
						handlerIntegral.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handlerIntegral.sendEmptyMessage(-1);
				}
			} else {
				handlerIntegral.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and can
	 * touch views.
	 */
	Handler handlerIntegral = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dialog.dismiss();
				tv_integral.setText(point);		
				tv_rule.setText(rule);
				// The raw status text is replaced at once by one of the two branches below.
				btn_submit.setText(status);
				// Status "0" disables and greys the button; any other status leaves it clickable
				// with the exchange label.
				if(status.equals("0")){
					btn_submit.setText("申请中");
					btn_submit.setClickable(false);
					btn_submit.setBackgroundResource(R.drawable.btn_submit_grey);
				}else{
					btn_submit.setText("申请兑换");
				}
				
			} else if (msg.what == 0) {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), data, 2000).show();
			} else if (msg.what == -1) {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "网络不给力，请稍后再试", 2000).show();
			}else if(msg.what == 11){
				dialog.dismiss();
				// A successful exchange opens SuccessActivity with show set to "2" and closes this
				// screen.
				Intent intent = new Intent();
				intent.putExtra("show", "2");
				intent.setClass(IntegralActivity.this, SuccessActivity.class);
				startActivity(intent);
				finish();
				PublicUtil.animEnter(IntegralActivity.this);
			}else if (msg.what == 22) {
				dialog.dismiss();
				Log.i("devlog", "----error-->" + error);
				Toast.makeText(getApplicationContext(), error, 2000).show();
			} else if (msg.what == -11) {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "网络不给力！请稍后再试！", 2000).show();
			}
		}
	};

}
