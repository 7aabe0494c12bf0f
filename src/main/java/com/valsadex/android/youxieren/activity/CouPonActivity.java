/*
 * Checks a coupon code with a server and hands the accepted code back to the screen that opened
 * this one. A tap on the OK control trims and upper-cases the code, then starts ThreadCoupon on a
 * new thread. That thread calls getCouPon, parses the JSON reply, stores price and cut in static
 * fields and then messages handlerCoupon. The handler runs on the main thread: on success it
 * returns the code as a result and finishes, and on failure it shows a toast. The coupon field is
 * written on the UI thread and read by both the worker and the handler.
 */
package com.valsadex.android.youxieren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CouPonActivity extends Activity implements OnClickListener {
	/**
	 * Static so other screens can read the discount after this activity has finished; it stays "0"
	 * until a successful check and is never reset here, so a later failed check leaves the
	 * previous values in place.
	 */
	public static String price = "0";
	public static String cut = "0";
	private LinearLayout ll_ok;
	private LinearLayout ll_back;
	private EditText et_coupon;

	/**
	 * Holds the trimmed, upper-cased input, e.g. " ab12 " becomes "AB12"; it is set before the
	 * worker starts, so the worker and the handler see the same code.
	 */
	private String coupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		initLayout();
	}

	public void initLayout() {
		ll_ok = (LinearLayout) findViewById(R.id.ll_ok);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		et_coupon = (EditText) findViewById(R.id.et_coupon);
		ll_ok.setOnClickListener(this);
		ll_back.setOnClickListener(this);
	}

	/**
	 * what -1 carries the toast text in obj; what 1 carries nothing and relies on the worker
	 * having already written price and cut.
	 */
	Handler handlerCoupon = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case -1:
				String errorData = msg.obj.toString();
				Toast.makeText(CouPonActivity.this.getApplicationContext(),
						errorData, 2000).show();
				break;
			case 1:
				Intent intent = new Intent();
				intent.putExtra("coupon", coupon);
				// The caller receives result code 1 with the "coupon" extra; leaving through
				// ll_back finishes without setting a result.
				setResult(1, intent);
				PublicUtil.animBack(CouPonActivity.this);
				finish();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			}
		};
	};

	/**
	 * Blocking network call, so it must run off the main thread. It posts the phone number saved
	 * under "tel" in the "user" preferences (empty if never saved) together with the code as form
	 * fields. It returns the body only for HTTP 200; any other status or a caught exception yields
	 * "", which makes the worker's JSON parse fail.
	 */
	public String getCouPon(String coupon) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String result = "";
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		String phone = sharedPreferences.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", phone));
		params.add(new BasicNameValuePair("code", coupon));
		String url = "http://shoecare.example/api/weixin/check_coupon.php";
		HttpPost request = new HttpPost(url);
		try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(params);
			request.setEntity(httpEntity);
			HttpClient client = new DefaultHttpClient();
			// The connection may take up to 30 s, but each read may wait only 5 s.
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					5000);
			HttpResponse httpResponse = client.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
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

	@Override
	public void onClick(View v) {
		if (v == ll_ok) {
			coupon = et_coupon.getText().toString().trim().toUpperCase();
			if (coupon.length() > 0) {
				// Each tap starts its own thread and request.
				new Thread(new ThreadCoupon()).start();
			} else {
				Toast.makeText(this.getApplicationContext(), "清填写验证码", 2000)
						.show();
			}
		} else if (v == ll_back) {
			finish();
		}
	}

	class ThreadCoupon implements Runnable {

		@Override
		public void run() {
			// Obtained up front so both error paths can fill and send the same message.
			Message message = Message.obtain();
			String result = getCouPon(coupon);
			try {
				JSONObject jsonResult = new JSONObject(result);
				// The flag is compared as the string "1"; a missing key throws JSONException and
				// ends in the catch below.
				if (jsonResult.getString("success").equals("1")) {
					String data = jsonResult.getString("data");
					// "data" is itself JSON text holding price and cut, and both are stored before
					// message 1 is sent.
					JSONObject jsonData = new JSONObject(data);
					price = jsonData.getString("price");
					cut = jsonData.getString("cut");
					handlerCoupon.sendEmptyMessage(1);
				} else {
					// On rejection the server's "data" value becomes the toast text through
					// toString in the handler.
					message.obj = jsonResult.get("data");
					message.what = -1;
					handlerCoupon.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Reached when the body is empty or malformed, which covers every network failure
				// in getCouPon.
				message.obj = "网络不给力，请稍后再试！";
				message.what = -1;
				handlerCoupon.sendMessage(message);
			}
		}

	}
}
