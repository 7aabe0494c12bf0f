/*
 * Collects a phone number, checks on a worker thread whether it may register, then sends a locally
 * generated four-digit code by SMS and passes the number and code to RegisterCodeActivity. A click
 * on the code button starts MyThread, whose CheckMobile result is posted to handler as what 0, 1
 * or 2. A what of 1 starts MyThreadSendCode, which reports 3 or 4 after reading the SMS reply.
 * Fields tel and num are shared with those threads: tel is set on the click before any thread
 * starts, and num is fixed in onCreate, so the code sent and the code forwarded match. progressbar
 * is shown on the click and dismissed by each final handler branch; getCode is a separate path
 * where the server supplies the code.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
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

public class RegisterActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back_home;
	private Button btn_register_code;
	private EditText edit_register_tel;
	/**
	 * Holds the code sent by SMS and forwarded as the "code" extra; it stays 0 until initNum runs.
	 */
	private int num = 0;
	private ProgressDialog progressbar;
	private String tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Runs before initLayout, so num is set before any click can start a send.
		initNum();
		initLayout();

	}

	/**
	 * Called only from onCreate, so every send from one instance of this screen uses the same
	 * value.
	 */
	public void initNum() {
		// 生成四位随机验证码（1000-9999）
		num = new SecureRandom().nextInt(9000) + 1000;
	}

	public void initLayout() {
		rl_back_home = (RelativeLayout) findViewById(R.id.rl_back_home);
		btn_register_code = (Button) findViewById(R.id.btn_register_code);
		edit_register_tel = (EditText) findViewById(R.id.edit_register_tel);
		btn_register_code.setOnClickListener(this);
		rl_back_home.setOnClickListener(this);
	}

	/**
	 * Posts tel as form field mobile and, when the JSON reply has success "1" and a non-empty
	 * data, uses data as the code and opens RegisterCodeActivity. The request runs on the calling
	 * thread. Every handled outcome dismisses progressbar, so it must already be shown.
	 */
	public void getCode() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("mobile", tel));

		String url = "http://api.example/api/weixin/get_sms.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			// Two-second connect and read limits, much shorter than the 30 seconds used by
			// sendCode and CheckMobile; a timeout arrives as an IOException and is caught below.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);// 服务器连接时间，超过该时间没有连上则提示超时。
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);// 服务器响应时间，超过该时间没有反馈则提示超时。

			HttpResponse httpResponse = client.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 使用getEntity方法获得返回结果
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonData = new JSONObject(result);
				// getString throws JSONException when the key is missing, which reaches the last
				// catch and only dismisses the dialog.
				if (jsonData.getString("success").equals("1")) {
					JSONObject jsonObj = new JSONObject(result);
					String code = jsonObj.getString("data");

					if (code.length() > 0) {
						progressbar.dismiss();

						Intent intent = new Intent();
						intent.putExtra("tel", tel);
						intent.putExtra("code", code);
						intent.setClass(RegisterActivity.this,
								RegisterCodeActivity.class);
						startActivity(intent);
						PublicUtil.animEnter(this);
						finish();

					} else {
						progressbar.dismiss();
						Toast.makeText(getApplicationContext(),
								"验证码获取失败!请重新获取!", 2000).show();
					}
				} else {
					// Error codes map to messages: 1012 to already registered, 1013 to send
					// failure, and any other value to the generic network message.
					if (jsonData.getString("errcode").equals("1012")) {
						progressbar.dismiss();
						Toast.makeText(getApplicationContext(), "该手机号已经注册，请重新填写!",
								2000).show();
					} else if (jsonData.getString("errcode").equals("1013")) {
						progressbar.dismiss();
						Toast.makeText(getApplicationContext(), "验证码发送失败!",
								2000).show();
					} else {
						progressbar.dismiss();
						Toast.makeText(getApplicationContext(), "网络不给力！请稍后再试！",
								2000).show();
					}
				}

			}

		} catch (UnsupportedEncodingException e) {
			// Each catch only dismisses the dialog and prints the trace, so the user sees no
			// message for these failures.
			progressbar.dismiss();
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			progressbar.dismiss();

			e.printStackTrace();
		} catch (ParseException e) {
			progressbar.dismiss();

			e.printStackTrace();
		} catch (IOException e) {
			progressbar.dismiss();

			e.printStackTrace();
		} catch (JSONException e) {
			progressbar.dismiss();

			e.printStackTrace();
		}
	}

	// 以下是验证码发送模块

	/**
	 * 发送验证码
	 * 
	 * @param phone
	 *            手机号
	 * @param code
	 *            验证码
	 * @return 短信接口返回内容，失败时为空字符串
	 */
	public String sendCode(String phone, String code) {
		// Returns the raw body only on status 200; any other status or any exception leaves the
		// empty string, which MyThreadSendCode must cope with.
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("mobile", phone));
		// The message text embeds the code and travels in the query string's content parameter,
		// while mobile is sent both in the query and as the form body.
		String c = "您的验证码是：【" + code + "】。请不要把验证码泄露给其他人。";

		String url = "http://106.ihuyi.cn/webservice/sms.php?method=Submit&account=YOUR_ACCOUNT&password=YOUR_PASSWORD&mobile="
				+ phone + "&content=" + c;

		HttpPost httpPost = new HttpPost(url);

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);// 服务器连接时间，超过该时间没有连上则提示超时。
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);// 服务器响应时间，超过该时间没有反馈则提示超时。

			HttpResponse httpResponse = client.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 使用getEntity方法获得返回结果
				result = EntityUtils.toString(httpResponse.getEntity());

			}

		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		// All catches are empty, so a failure shows only as the empty return value.
		return result;
	}

	/**
	 * 检测手机是否已注册
	 * 
	 * @param phone
	 *            手机号
	 * @return 1 0 2
	 */
	public String CheckMobile(String phone) {
		// Three-state result: "1" when the reply has success "1", "0" for any other success value,
		// and "2" for a non-200 status or any exception, since every catch keeps the initial "2".
		// Example: a timeout throws IOException, returns "2", and handler shows the network
		// message.
		String result = "2";
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("mobile", phone));

		String url = "http://api.example/api/weixin/check_mobile.php";

		HttpPost httpPost = new HttpPost(url);

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);// 服务器连接时间，超过该时间没有连上则提示超时。
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);// 服务器响应时间，超过该时间没有反馈则提示超时。

			HttpResponse httpResponse = client.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 使用getEntity方法获得返回结果
				String result2 = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jsonData = new JSONObject(result2);

				if (jsonData.getString("success").equals("1")) {
					result = "1";
					Log.i("RegisterActivity",
							"----success-->"
									+ jsonData.getString("success").equals("1"));
				} else {
					result = "0";
				}
			} else {
				result = "2";
			}

		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return result;

	}

	/**
	 * 发送验证码的线程
	 */
	public class MyThreadSendCode implements Runnable {

		@Override
		public void run() {
			Message msg = Message.obtain();

			try {
				// num是随机生成的验证码
				String last = sendCode(tel, num + "");
				// 获取验证状态
				int index = last.indexOf("<code>");

				// "<code>" is six characters, so index + 6 is the first character after the tag; a
				// body like "...<code>2</code>..." yields '2'. An empty body from a failed send
				// throws StringIndexOutOfBoundsException, which the catch turns into what 2.
				char re = last.charAt(index + 6);

				String re1 = re + "";

				// 若返回状态为2，表明提交短信成功。
				if (re1.equals("2")) {
					// 3 leads to the success branch that forwards num; 4 shows the send-failure
					// toast.
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				// Any parse or index failure reports as what 2, the same network message as a
				// failed check.
				handler.sendEmptyMessage(2);
			}

		}

	}

	/**
	 * 自定义线程，用于检测手机是否注册
	 */
	public class MyThread implements Runnable {

		@Override
		public void run() {
			Message msg = Message.obtain();
			// 返回1表示可以注册，2表示出错，0表示已注册
			String result = CheckMobile(tel);
			// Runs off the main thread because CheckMobile can block for up to its 30-second
			// limits; results reach the UI only through handler.
			if (result.equals("1")) {
				handler.sendEmptyMessage(1);
			} else if (result.equals("2")) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(0);
			}

		}

	}

	/**
	 * Created during field setup on the main thread, so handleMessage runs there and is the place
	 * where UI work happens after the threads finish. Codes: 0 already registered, 1 start
	 * sending, 2 network error, 3 sent, 4 send failed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				progressbar.dismiss();

				Toast.makeText(getApplicationContext(), "该手机号已存在！", 2000)
						.show();

			} else if (msg.what == 2) {
				progressbar.dismiss();

				Toast.makeText(getApplicationContext(), "网络不给力！请稍后再试试！", 2000)
						.show();
			} else if (msg.what == 1) {

				// The dialog stays up here because the send still has to finish; 2, 3 or 4
				// dismisses it later.
				new Thread(new MyThreadSendCode()).start();

			} else if (msg.what == 3) {
				progressbar.dismiss();
				Toast.makeText(getApplicationContext(), "验证码发送成功！", 2000).show();

				Intent intent = new Intent();
				intent.putExtra("tel", tel);
				// Forwards num as a decimal string, for example 4827 becomes "4827", which
				// RegisterCodeActivity compares with the typed code.
				intent.putExtra("code", num + "");
				intent.setClass(RegisterActivity.this, RegisterCodeActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(RegisterActivity.this);
				finish();

			} else if (msg.what == 4) {
				progressbar.dismiss();

				Toast.makeText(getApplicationContext(), "验证码发送失败！", 2000)
						.show();
			}
		}
	};

	/**
	 * The back key does nothing; this screen is left through rl_back_home or a completed send.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Asks for confirmation before leaving. Above ECLAIR_MR1 it sends the user to the home screen
	 * and ends the process with System.exit; older versions call restartPackage instead.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					System.exit(0);
				} else {
					ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
					am.restartPackage(getPackageName());
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		// Back returns to LoginActivity and closes this screen.
		if (v == rl_back_home) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			PublicUtil.animBack(this);
			finish();
		} else if (v == btn_register_code) {
			// tel is assigned here, before either thread starts, and both threads read it later.
			tel = edit_register_tel.getText().toString().trim();
			if (tel.length() > 0) {

				if (PublicUtil.isMobile(tel)) {

					progressbar = ProgressDialog.show(this, "小区有团", "正在获取验证码...");
					progressbar.show();
					// The dialog stays up until a final handler branch dismisses it.
					new Thread(new MyThread()).start();

				} else {
					Toast.makeText(getApplicationContext(), "请填写正确的手机号",
							2000).show();
				}

			} else {
				Toast.makeText(getApplicationContext(), "请填写手机号!", 2000).show();
			}
		}
	}
}
