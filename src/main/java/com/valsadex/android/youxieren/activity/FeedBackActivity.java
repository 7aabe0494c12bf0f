/*
 * Lets the user type feedback and posts it to the server as a UTF-8 form, together with the phone
 * number saved under "tel" in the "user" preferences. Tapping send trims the text, shows a loading
 * dialog and starts ThreadSend, which calls toSend off the main thread, parses the JSON reply and
 * signals myHandler with 1, -1 or 0. myHandler dismisses the dialog and shows a toast, and it
 * closes the screen only on success. The worker and the handler share the feedback, errorMsg and
 * dialog fields, so each must be set before the step that reads it.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener{

	private RelativeLayout rl_back,rl_send;
	private EditText et_feedback;
	/**
	 * Trimmed text of the input, set in onClick before the worker starts and read by toSend on
	 * that worker thread.
	 */
	private String feedback;
	private Dialog dialog;
	/**
	 * Server message from a reply whose success is not "1"; ThreadSend writes it just before
	 * sending -1, so the handler finds it set.
	 */
	private String errorMsg;
	
	
	

	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initLayout();
	}


	public void initLayout()
	{
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_send = (RelativeLayout) findViewById(R.id.rl_send);
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		
		rl_send.setOnClickListener(this);
		rl_back.setOnClickListener(this);

	}
	
	
	
	/** 
	 * 提交意见到服务器
	 */
	public String toSend(){
		// Stays empty when the status is not 200 or one of the listed exceptions is caught;
		// parsing an empty string then fails, and ThreadSend reports that as code 0.
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		String tel = sp.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", tel));
		params.add(new BasicNameValuePair("content", feedback));
		String url = "http://app-server.example/api/newapp/feedback.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			
			httpPost.setEntity(entity);
			HttpClient httpclient = new DefaultHttpClient();
			// Both limits are in milliseconds, so connecting and each wait for reply data can each
			// take up to 30 seconds.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse response = httpclient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	
	/**
	 * 线程
	 */
	class ThreadSend implements Runnable {

		@Override
		public void run() {

			String result = toSend();
			 
			try {
				// An empty result, for example after a timeout, makes this constructor throw
				// JSONException, so network failures and malformed replies both end as message 0.
				JSONObject jsonResult = new JSONObject(result);
				String success = jsonResult.getString("success");
				if (success.equals("1")) {
					myHandler.sendEmptyMessage(1);
				} else {
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				myHandler.sendEmptyMessage(0);
			}

		}

	}
	
	

	/**
	 * 监听器
	 */
	@Override
	public void onClick(View v) {

		if(v == rl_back)
		{
			finish();
			PublicUtil.animBack(this);
		}
		
		else if(v == rl_send)
		{
			feedback = et_feedback.getText().toString().trim();
			
			// Trimming runs first, so input made only of spaces counts as empty and no request is
			// sent.
			if(feedback.length() <= 0)
			{
				Toast.makeText(FeedBackActivity.this,"您还没有填写意见!", 2000).show();
			}
			
			else
			{
				// The dialog must exist before the thread starts, because every handler branch
				// dismisses it.
				dialog = PublicUtil.createLoadingDialog(FeedBackActivity.this, "正在提交...");
				dialog.show();
				new Thread(new ThreadSend()).start();
			}
			

		}
		
	
	}

	/**
	 * Created on the main thread with the default constructor, so it is bound to the main looper
	 * and handleMessage may touch views and the dialog.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				dialog.dismiss();
				Toast.makeText(FeedBackActivity.this, "网络不给力，请稍后再试!", 2000).show();
			}

			else if (msg.what == -1) {
				dialog.dismiss();
				Toast.makeText(FeedBackActivity.this, errorMsg, 2000).show();
			}

			else if (msg.what == 1) {
				dialog.dismiss();
				Toast.makeText(FeedBackActivity.this, "意见发送成功!", 2000).show();
				finish();
			}

		}
	};

	

}
