/*
 * Sets a new password for the phone number passed in the launching intent's "tel" extra. The new
 * password is sent only when both fields are non-empty and match. editPassword posts the number
 * and password on a background thread and reduces the reply to a Boolean. The result is then
 * handled on the UI thread: success returns to LoginActivity and finishes, and failure shows a
 * toast and keeps the screen open. The on-screen back control also leads to LoginActivity, while
 * the hardware back key does nothing.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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

public class EditNewPasswordActivity extends Activity implements
		OnClickListener {
	private EditText edit_password;
	private EditText edit_repassword;
	private RelativeLayout rl_back_home;
	private Button btn_submit;
	/**
	 * Replaced in initData by the intent extra, which is null when the launching intent does not
	 * carry "tel".
	 */
	private String tel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_new_password);
		initData();
		initLayout();
	}

	public void initData() {
		try {
			tel = getIntent().getStringExtra("tel");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initLayout() {
		edit_password = (EditText) findViewById(R.id.edit_new_password);
		edit_repassword = (EditText) findViewById(R.id.edit_renew_password);
		rl_back_home = (RelativeLayout) findViewById(R.id.rl_back_home);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		rl_back_home.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// the back key is ignored on this screen
	}

	/**
	 * Blocking call that returns true only when the status is HTTP 200 and the JSON "success"
	 * value equals "1". A non-200 status and every caught exception give false, so the caller
	 * cannot tell a rejected request from a network failure.
	 */
	public Boolean editPassword(String passWord) {
		Boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String result = "";
		params.add(new BasicNameValuePair("mobile", tel));
		params.add(new BasicNameValuePair("pwd", passWord));
		String url = "http://shoecare.example/api/weixin/edit_pwd.php";
		HttpPost request = new HttpPost(url);
		try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(params);
			request.setEntity(httpEntity);
			HttpClient client = new DefaultHttpClient();
			// Both connecting and reading are limited to 2 s, far shorter than the coupon check.
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					2000);
			HttpResponse httpResponse = client.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
				// An empty or non-JSON body throws JSONException here, which the catch turns into
				// false.
				JSONObject jsonResult = new JSONObject(result);
				if (jsonResult.getString("success").equals("1")) {
					success = true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			success = false;
		} catch (ClientProtocolException e) {
			success = false;
		} catch (ParseException e) {
			success = false;
		} catch (IOException e) {
			success = false;
		} catch (JSONException e) {
			success = false;
		}
		return success;
	}

	@Override
	public void onClick(View v) {
		if (v == rl_back_home) {
			// Starts LoginActivity explicitly instead of only finishing, so the login screen
			// appears even if it is not on the back stack.
			Intent intent = new Intent();
			intent.setClass(EditNewPasswordActivity.this, LoginActivity.class);
			startActivity(intent);
			PublicUtil.animBack(EditNewPasswordActivity.this);
			EditNewPasswordActivity.this.finish();
		} else if (v == btn_submit) {
			// Declared final so the anonymous thread below can capture it.
			final String password = edit_password.getText().toString().trim();
			String repassword = edit_repassword.getText().toString().trim();
			// Checks run in order: empty new password, empty repeat, then mismatch, and only the
			// first failure is shown. Both values are trimmed, so " abc " and "abc" count as
			// equal.
			if (password.equals("")) {
				Toast.makeText(EditNewPasswordActivity.this
						.getApplicationContext(), "新密码不能为空！", 2000).show();
			} else if (repassword.equals("")) {
				Toast.makeText(EditNewPasswordActivity.this
						.getApplicationContext(), "重复密码不能为空！", 2000).show();
			} else if (!password.equals(repassword)) {
				Toast.makeText(EditNewPasswordActivity.this
						.getApplicationContext(), "两次输入密码不一致！", 2000).show();
			} else {
				// 网络请求在子线程中执行，结果回到主线程处理
				new Thread() {
					public void run() {
						final Boolean success = editPassword(password);
						// Toasts and activity changes are posted back to the main thread because
						// this code runs on the worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								if (success) {
									Toast.makeText(EditNewPasswordActivity.this.getApplicationContext(), "密码修改成功！", 2000).show();
									Intent intent = new Intent();
									intent.setClass(EditNewPasswordActivity.this, LoginActivity.class);
									startActivity(intent);
									PublicUtil.animBack(EditNewPasswordActivity.this);
									EditNewPasswordActivity.this.finish();
								} else {
									Toast.makeText(EditNewPasswordActivity.this.getApplicationContext(), "密码修改失败！", 2000).show();
								}
							}
						});
					}
				}.start();
			}
		}
	}
}
