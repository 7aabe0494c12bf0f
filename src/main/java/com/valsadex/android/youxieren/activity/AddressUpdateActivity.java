/*
 * Form screen that either adds a new address or edits an existing one, depending on the payType
 * extra ("1" means edit). onCreate first reads the extras, then fills the form from them, falling
 * back to the stored name and phone number. Submitting validates the address, name and phone on
 * the main thread, shows the loading dialog and starts ThreadAddressAdd. That worker POSTs the
 * form and reports through handlerAdd, which closes the screen on success.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressUpdateActivity extends Activity implements View.OnClickListener {
	private EditText et_address, et_remark, et_name, et_tel;
	private TextView tv_title;
	private LinearLayout ll_back;
	private Button btn_submit;
	/**
	 * Values from the launching intent; each keeps its default when its extra is absent. onClick
	 * overwrites address, name and tel with the edited text before anything is sent.
	 */
	private String id = "";
	private String address = "";
	private String name = "";
	private String tel = "";
	private String remark = "";
	/**
	 * "0" selects add mode; "1" selects edit mode, which changes the title, the button text, the
	 * request action and the success toast.
	 */
	private String payType = "0";
	/**
	 * Loading dialog created in onCreate; onClick shows it and handlerAdd dismisses it.
	 */
	public Dialog dialog;

	/**
	 * Main-thread result of ThreadAddressAdd: -1 covers an empty body, bad JSON or a success value
	 * other than "1"; 1 shows the add or edit toast and closes the screen.
	 */
	Handler handlerAdd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				dialog.dismiss();
				Toast.makeText(
						getApplicationContext(),
						"\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01",
						2000).show();
			} else if (msg.what == 1) {
				dialog.dismiss();
				if (payType.equals("1")) {
					Toast.makeText(getApplicationContext(),
							"\u4fee\u6539\u6210\u529f\uff01", 2000).show();// 显示吐司
				} else {
					Toast.makeText(getApplicationContext(),
							"\u6dfb\u52a0\u6210\u529f\uff01", 2000).show();// 显示吐司
				}
				finish();
				PublicUtil.animBack(AddressUpdateActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_update);
		// initData must run before initLayout, because initLayout reads payType and the fields
		// that initData sets.
		initData();
		initLayout();
		dialog = PublicUtil.createLoadingDialog(AddressUpdateActivity.this,
				"\u6b63\u5728\u73a9\u547d\u6dfb\u52a0\u4e2d...");
	}

	/**
	 * Copies each extra into its field only when it is present. Example: with no extras, payType
	 * stays "0", id stays empty and the form opens in add mode.
	 */
	public void initData() {

		try {
			Intent intent = getIntent();
			if (intent.getStringExtra("address") != null) {
				address = intent.getStringExtra("address");
			}
			if (intent.getStringExtra("id") != null) {
				id = intent.getStringExtra("id");
			}
			if (intent.getStringExtra("remark") != null) {
				remark = intent.getStringExtra("remark");
			}
			if (intent.getStringExtra("payType") != null) {
				payType = intent.getStringExtra("payType");
			}
			if (intent.getStringExtra("name") != null) {
				name = intent.getStringExtra("name");
			}
			if (intent.getStringExtra("tel") != null) {
				tel = intent.getStringExtra("tel");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initLayout() {
		et_name = (EditText) findViewById(R.id.et_name);
		et_tel = (EditText) findViewById(R.id.et_tel);
		tv_title = (TextView) findViewById(R.id.Title);
		et_address = (EditText) findViewById(R.id.et_address);
		et_remark = (EditText) findViewById(R.id.et_remark);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		if (payType.equals("1")) {
			tv_title.setText("\u4fee\u6539\u5730\u5740");
			btn_submit.setText("\u786e\u8ba4\u4fee\u6539");
		}
		if (address.length() > 0) {
			et_address.setText(address);
		}
		if (remark.length() > 0) {
			et_remark.setText(remark);
		}
		// The name and phone fields fall back to the "name" and "tel" values in the "user"
		// preferences when the intent supplied none.
		SharedPreferences personalPre = getSharedPreferences(
				"user",
				Activity.MODE_APPEND);
		if (name.length() <= 0) {
			et_name.setText(personalPre.getString("name", ""));
		} else {
			et_name.setText(name);
		}
		if (tel.length() <= 0) {
			et_tel.setText(personalPre.getString("tel", ""));
		} else {
			et_tel.setText(tel);
		}
	}

	/**
	 * Builds the form POST: mobile from preferences, then action "edit" plus id in edit mode or
	 * "add" otherwise, then name, tel and the trimmed address and remark. Returns the body, or an
	 * empty string on a non-200 status or any caught exception. name and tel come from the fields,
	 * so onClick must assign them before this runs.
	 */
	public String add() {
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String phone = this
				.getSharedPreferences("user", Activity.MODE_PRIVATE)
				.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", phone));
		if (payType.equals("1")) {
			params.add(new BasicNameValuePair("action", "edit"));
			params.add(new BasicNameValuePair("id", id));
		} else {
			params.add(new BasicNameValuePair("action", "add"));
		}
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("tel", tel));
		// Address and remark are read from the text fields at send time; remark is never validated
		// and may be empty.
		params.add(new BasicNameValuePair("address", this.et_address.getText()
				.toString().trim()));
		params.add(new BasicNameValuePair("remark", this.et_remark.getText()
				.toString().trim()));
		String url = "http://shop.example/api/weixin/set_address.php";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		// HTTP请求对象
		HttpResponse httpResponse = null;
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(entity);
			// HTTP客户端,请求执行对象
			HttpClient httpClient = new DefaultHttpClient();
			// 获取参数服务对象
			HttpParams httpParams = httpClient.getParams();
			// 设置超时时间30s
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			// 执行http请求，获取响应对象
			httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		return result;
	}

	@Override
	public void onClick(final View v) {
		if (v == ll_back) {
			finish();
			PublicUtil.animBack(this);
		} else if (v == btn_submit) {
			// The trimmed values replace the fields so that add() sends exactly what the user
			// typed.
			address = et_address.getText().toString().trim();
			name = et_name.getText().toString().trim();
			tel = et_tel.getText().toString().trim();
			// Checks run in the order address, name, phone; only the first missing value is
			// reported, and nothing is sent until all three are non-empty.
			if (address.length() <= 0) {
				Toast.makeText(getApplicationContext(),
						"\u8bf7\u586b\u5199\u8054\u7cfb\u5730\u5740\uff01", 2000).show();
			} else if (name.length() <= 0) {
				Toast.makeText(getApplicationContext(),
						"\u8bf7\u586b\u5199\u59d3\u540d\uff01", 2000).show();
			} else if (tel.length() <= 0) {
				Toast.makeText(getApplicationContext(),
						"\u8bf7\u586b\u7535\u8bdd\u53f7\uff01", 2000).show();
			} else {
				dialog.show();
				new Thread(new ThreadAddressAdd()).start();
			}
		}
	}

	/**
	 * Worker that sends the form and posts 1 only when the JSON reply has success "1"; every other
	 * outcome posts -1, so the loading dialog is dismissed either way.
	 */
	class ThreadAddressAdd implements Runnable {

		@Override
		public void run() {
			String addResult = add();
			if (addResult.length() > 0) {
				try {
					JSONObject jsonResult = new JSONObject(
							addResult.toString());
					if (jsonResult.getString("success").equals("1")) {
						handlerAdd.sendEmptyMessage(1);
					} else {
						handlerAdd.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					handlerAdd.sendEmptyMessage(-1);
				}
			} else {
				handlerAdd.sendEmptyMessage(-1);
			}
		}

	}
}
