/*
 * Shows the phone number, runs a 60-second countdown, and checks the typed code against code,
 * opening EditNewPasswordActivity on a match. When the countdown ends, tv_retime appears. Tapping
 * it calls getReCode, which asks the server for a new code, replaces code on success and restarts
 * the countdown. code is written only on the main thread, in initData and inside runOnUiThread,
 * and read in onClick.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCodeActivity extends Activity implements View.OnClickListener {
	private TextView tv_time, tv_retime, tv_tel;

	private EditText edit_register_code;
	private Button btn_submit;
	private RelativeLayout rl_back;
	private ProgressDialog progressbar;

	private String tel = "";
	/**
	 * The expected code: initData fills it from the "code" extra, and getReCode may replace it.
	 */
	private String code = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_code);
		// Must run before initLayout, which writes tel into tv_tel.
		initData();
		initLayout();
		// The countdown starts as soon as the screen opens, so the retry link stays hidden for the
		// first 60 seconds.
		new Thread(new MyThread()).start();

	}

	public void initLayout() {
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_retime = (TextView) findViewById(R.id.tv_retime);
		edit_register_code = (EditText) findViewById(R.id.edit_register_code);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back_home);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		rl_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		tv_retime.setOnClickListener(this);
		tv_tel.setText("手机号：" + tel);
	}

	public void initData() {
		try {
			Intent intent = getIntent();
			tel = intent.getStringExtra("tel");
			code = intent.getStringExtra("code");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callers must show progressbar first, as onClick does, because every result branch dismisses
	 * it. The request runs on a new thread, and the reply is handled back on the main thread.
	 */
	public void getReCode() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("mobile", tel));

		String url = "http://api.example/api/weixin/get_sms.php";
		final HttpPost httpPost = new HttpPost(url);
		// 网络请求在子线程中执行，结果回到主线程处理；请求失败时result为空串
		new Thread() {
			public void run() {
				String answer = "";
				try {
					HttpEntity entity = new UrlEncodedFormEntity(params);
					httpPost.setEntity(entity);

					HttpClient client = new DefaultHttpClient();
					client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);// 服务器连接时间，超过该时间没有连上则提示超时。
					client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);// 服务器响应时间，超过该时间没有反馈则提示超时。

					HttpResponse httpResponse = client.execute(httpPost);

					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 使用getEntity方法获得返回结果
						answer = EntityUtils.toString(httpResponse.getEntity());
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed request leaves answer empty; new JSONObject("") then throws
				// JSONException, so the catch below shows the network message.
				final String result = answer;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							JSONObject jsonData = new JSONObject(result);
							if (jsonData.getString("success").equals("1")) {

								JSONObject jsonObj = new JSONObject(result);

								code = jsonObj.getString("data");

								if (code.length() > 0) {
									progressbar.dismiss();
									Toast.makeText(getApplicationContext(), "验证码获取成功!", 2000)
											.show();

									Toast.makeText(getApplicationContext(), code, 2000)
											.show();
									// Hides the retry link again and starts a fresh countdown from
									// 60.
									tv_retime.setVisibility(View.GONE);
									new Thread(new MyThread()).start();
								} else {
									progressbar.dismiss();

									Toast.makeText(getApplicationContext(), "验证码获取失败!请重新获取!",
											2000).show();
								}
							} else {

								// Same error mapping as in RegisterActivity: 1012 already
								// registered, 1013 send failure, and anything else the network
								// message.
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
						} catch (JSONException e) {
							e.printStackTrace();
							progressbar.dismiss();
							Toast.makeText(getApplicationContext(), "网络不给力！请稍后再试！",
									2000).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The back key is ignored; rl_back is the way out.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Same exit confirmation as in RegisterActivity: home screen plus System.exit above
	 * ECLAIR_MR1, restartPackage below.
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
		if (v == tv_retime) {

			progressbar = ProgressDialog.show(this, "", "正在获取验证码~");
			getReCode();

		} else if (v == btn_submit) {
			String editCode = edit_register_code.getText().toString().trim();

			if (editCode.length() > 0) {

				// Exact string match against the trimmed input, so " 4827 " typed matches "4827".
				if (code.equals(editCode)) {
					Intent intent = new Intent();
					intent.setClass(this, EditNewPasswordActivity.class);
					intent.putExtra("tel", tel);
					startActivity(intent);
					PublicUtil.animEnter(this);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "验证码错误，请重新输入!",
							2000).show();
				}

			} else {
				Toast.makeText(getApplicationContext(), "请填写验证码！", 2000)
						.show();
			}

		} else if (v == rl_back) {
			// Back returns to LoginActivity, dropping the code entered so far.
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			PublicUtil.animBack(this);
			finish();
		}
	}

	/**
	 * 倒计时线程，每秒通知界面更新剩余时间，结束后显示重新获取入口
	 */
	public class MyThread implements Runnable {
		/**
		 * Each loop sleeps one second, then posts what 0 with arg1 = count, so the screen shows 60
		 * after the first second and 1 last, then what 1. An interrupt is only logged, and the
		 * loop keeps going.
		 */
		int count = 60;

		@Override
		public void run() {
			while (count >= 1) {

				try {
					Thread.sleep(1000);

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				Message msg2 = Message.obtain();

				msg2.arg1 = count;
				msg2.what = 0;
				handler.sendMessage(msg2);

				count--;
			}
			Message msg2 = Message.obtain();

			msg2.what = 1;
			handler.sendMessage(msg2);
		}

	}

	/**
	 * what 0 updates the seconds text; any other value ends the countdown and shows the retry
	 * link.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {

				// 每间隔一秒，修改时间
				tv_time.setText("倒计时:" + msg.arg1 + "s");

			} else {
				tv_time.setText("没收到？");
				tv_retime.setVisibility(View.VISIBLE);
			}

		};
	};
}
