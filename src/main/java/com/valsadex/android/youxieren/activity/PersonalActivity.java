/*
 * Shows the contact name, phone and address stored in the "user" preferences, plus the
 * registration time from Constant, and lets the user edit and save them. Saving first checks that
 * no field is blank. It then posts the values on a worker thread, using the stored phone as the
 * account key. Only when the server answers success "1" are the new values written back to
 * preferences and the screen closed. Any other success value shows a toast, while non-200 replies
 * and exceptions leave the screen unchanged.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.Constant;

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

/**
 * 我的信息界面
 * 
 */
public class PersonalActivity extends Activity implements
		OnClickListener {
	private LinearLayout ll_back;
	private EditText edit_person, edit_phone, edit_address;
	private TextView tv_time;
	private Button btn_update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);

		initLayout(); // 初始化控件
		initPersonal();// 初始化个人信息
	}

	/**
	 * 初始化控件
	 */
	public void initLayout() {
		btn_update = (Button) findViewById(R.id.btn_update);
		edit_person = (EditText) findViewById(R.id.edit_person);
		edit_phone = (EditText) findViewById(R.id.edit_phone);
    	edit_address = (EditText) findViewById(R.id.edit_address);
		tv_time = (TextView) findViewById(R.id.tv_time);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		btn_update.setOnClickListener(this);
	}

	/**
	 * 初始化个人信息
	 */
	public void initPersonal() {
		SharedPreferences personalPre = getSharedPreferences("user",
				Context.MODE_APPEND);

		edit_person.setText(personalPre.getString("name", ""));
		edit_phone.setText(personalPre.getString("tel", ""));
		edit_address.setText(personalPre.getString("address", ""));
		// Constant.reg_time is shown as it stands when the screen opens.
		tv_time.setText(Constant.reg_time);
	}

	@Override
	public void onClick(View v) {
		if (v == ll_back) { // 返回按键
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);

		} else if (v == btn_update) {

			// Values are trimmed, so input of only spaces counts as blank.
			String person = edit_person.getText().toString().trim();
			String phone = edit_phone.getText().toString().trim();
			String address = edit_address.getText().toString().trim();

			// Checks stop at the first empty field, so only one toast shows at a time.
			if (person.equals("")) {
				Toast.makeText(getApplicationContext(), "请填写联系人!", 2000)
						.show();
			} else if (phone.equals("")) {
				Toast.makeText(getApplicationContext(), "请填写联系电话", 2000).show();
			} else if (address.equals("")) {
				Toast.makeText(getApplicationContext(), "请填写联系地址！", 2000)
						.show();
			} else {
				personalUpdate(person, phone, address);
			}
		}
	}

	/**
	 * 远程更新个人信息
	 * 
	 * @param name 联系人
	 * @param tel 联系电话
	 * @param address 联系地址
	 */
	public void personalUpdate(final String name, final String tel,
			final String address) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences userPre = getSharedPreferences("user",
				Context.MODE_PRIVATE); // 生成SharePreferences
		// The old stored phone is sent as "mobile" to name the account, and the edited phone as
		// "t"; e.g. stored 111 and new 222 send mobile=111, t=222.
		String phone = userPre.getString("tel", "");	// 获取系统中存储信息

		params.add(new BasicNameValuePair("mobile", phone));
		params.add(new BasicNameValuePair("n", name));
		params.add(new BasicNameValuePair("t", tel));
		params.add(new BasicNameValuePair("a", address));

		String url = "http://shop.example/api/weixin/set_consignee.php";
		// Final so the worker thread below can use it; the body is attached on that thread.
		final HttpPost httpPost = new HttpPost(url);

		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		// 网络请求在子线程中执行，界面操作回到主线程
		new Thread() {
			public void run() {
				try {
					HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
					httpPost.setEntity(httpEntity); // 将表单body放入post中
					HttpClient httpClient = new DefaultHttpClient();
					// Connecting and reading each give up after 2 s; a timeout ends in the
					// IOException catch and nothing is shown.
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 2 * 1000);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
							2 * 1000);
					HttpResponse response = httpClient.execute(httpPost);
					// A non-200 status is dropped with no message to the user.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(response.getEntity());
						// 结果处理
						JSONObject jsonObject = new JSONObject(result);
						// Preferences are written only after the server confirms, so a failed
						// update leaves the stored values unchanged.
						if (jsonObject.getString("success").equals("1")) {
							SharedPreferences personal = getSharedPreferences(
									"user", Context.MODE_APPEND);
							Editor editor = personal.edit();
							editor.putString("name", name);
							// Later reads of "tel", such as the mobile sent by the points, orders
							// and this update request, get the new number.
							editor.putString("tel", tel);
							editor.putString("address", address);
							// commit writes before returning; it runs on the worker thread, so the
							// main thread does not wait for it.
							editor.commit();

							// finish and the transition must run on the main thread, so they are
							// posted with runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									finish();
									overridePendingTransition(R.anim.slide_left_in,
											R.anim.slide_right_out);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), "更新失败!", 1000).show();
								}
							});
						}
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

}
