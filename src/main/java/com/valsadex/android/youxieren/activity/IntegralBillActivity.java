/*
 * Loads the logged-in user's points history from the server and shows it as a list, or shows an
 * empty-state panel when there are no records. onCreate shows a loading dialog and starts
 * ThreadIntegralBill. That thread calls the blocking getIntegralBill off the main thread, parses
 * the reply into listItem, then posts a result code to handlerIntegralBill. The handler runs on
 * the main thread and always dismisses the dialog first. It then binds the adapter for code 1,
 * swaps rl_list for rl_null for code 0, or shows a network toast for -1. initLayout must run
 * before the thread starts, because the handler needs its views.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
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
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分交易详情的界面
 *
 */
@SuppressWarnings("deprecation")
public class IntegralBillActivity extends Activity implements OnClickListener {
	private RelativeLayout rl_list, rl_null;
	private LinearLayout ll_back;
	private ListView lv_integral_bill;
	/**
	 * Each row map has the keys "status", "point" and "addtime". Only the worker thread fills it,
	 * and the adapter reads it only after the handler gets code 1, so the two never use it at the
	 * same time.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); // 创建存储积分记录的List结构
	/**
	 * Created in onCreate before the worker starts; every handler branch dismisses it.
	 */
	public Dialog dialog; // 玩命加载的dialog

	/**
	 * Built by a field initializer while the activity is constructed on the main thread, so the
	 * no-argument Handler delivers to the main looper and its branches may change views.
	 */
	Handler handlerIntegralBill = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dialog.dismiss(); // 关闭加载中dialog
				initList();
			} else if (msg.what == 0) {
				dialog.dismiss(); // 关闭加载中dialog
				rl_list.setVisibility(View.GONE);
				rl_null.setVisibility(View.VISIBLE);
			} else if (msg.what == -1) {
				dialog.dismiss(); // 关闭加载中dialog
				Toast.makeText(getApplicationContext(), "网络不给力，请稍后再试！", 2000).show();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_bill);

		initLayout();

		dialog = PublicUtil.createLoadingDialog(this, "正在玩命加载...");
		dialog.show(); // 显示dialog
		// Runs after initLayout and after the dialog exists, since the handler touches both.
		new Thread(new ThreadIntegralBill()).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化控件
	 */
	public void initLayout() {
		rl_list = (RelativeLayout) findViewById(R.id.rl_list);
		rl_null = (RelativeLayout) findViewById(R.id.rl_null);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		lv_integral_bill = (ListView) findViewById(R.id.lv_integral_bill);
		ll_back.setOnClickListener(this);
	}

	/**
	 * 初始化list信息
	 */
	public void initList() {
		// 生成适配器
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.item_integral_bill, new String[] { "status", "point",
						"addtime" }, new int[] { R.id.tv_title, R.id.tv_integral,
						R.id.tv_time });

		// Each key in a row map is drawn into the view at the same position: status into tv_title,
		// point into tv_integral, addtime into tv_time.
		lv_integral_bill.setAdapter(listItemAdapter);
	}

	/**
	 * 获取积分账单信息
	 * 
	 * @return 服务器返回的内容，失败时为空串
	 */
	public String getIntegralBill() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences userPre = getSharedPreferences("user",
				Context.MODE_PRIVATE); // 生成SharePreferences
		// The phone saved under "tel" identifies the account; if nothing is stored, an empty
		// mobile is sent.
		String phone = userPre.getString("tel", "");

		params.add(new BasicNameValuePair("mobile", phone));
		String url = "http://shop.example/api/weixin/get_point_list.php";

		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");

		// Stays empty on a non-200 status or any caught exception, so every failure reaches the
		// caller as "".
		String result = ""; // 获取返回值
		try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8"); // 表单编码
			httpPost.setEntity(httpEntity); // 将表单body放入post中
			HttpClient httpClient = new DefaultHttpClient();
			// Connecting and reading may each take up to 30 s, which is why this method is only
			// called from the worker thread.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000); // 设置连接超时时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30 * 1000); // 设置读取超时时间
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			} else {
				result = "";
			}
		} catch (UnsupportedEncodingException e) {
			// 编码异常
		} catch (ClientProtocolException e) {
			// 协议数据错误
		} catch (ParseException e) {
			// 解析失败
		} catch (IOException e) {
			// 网络异常
		}
		return result;
	}

	class ThreadIntegralBill implements Runnable {

		@Override
		public void run() {
			Message msg = Message.obtain(); // 生成新的消息
			// Blocks until the request finishes or times out.
			String result = getIntegralBill();
			try {
				// An empty result from a failed request cannot be parsed and throws JSONException,
				// which ends in code -1.
				JSONObject jsonData = new JSONObject(result);
				// getString turns an array value into its JSON text, so both an empty array and
				// the literal string "[]" give "[]" here and lead to code 0.
				String data = jsonData.getString("data");

				if (!data.equals("[]")) {
					JSONArray billJsonArray = new JSONArray(data);
					for (int j = 0; j < billJsonArray.length(); j++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						
						// If any record lacks status, point or addtime, get throws and the whole
						// load reports -1, even though earlier rows are already in listItem.
						JSONObject JsonIntegralBill = new JSONObject(billJsonArray.getString(j));
						map.put("status", JsonIntegralBill.get("status"));
						map.put("point", JsonIntegralBill.get("point"));
						map.put("addtime", JsonIntegralBill.get("addtime"));
						
						listItem.add(map);
					}
					// Sent only after every row has been added, so the adapter bound by the
					// handler sees the complete list.
					handlerIntegralBill.sendEmptyMessage(1);
				} else {
					handlerIntegralBill.sendEmptyMessage(0);
				}
			} catch (JSONException e) {
				handlerIntegralBill.sendEmptyMessage(-1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == ll_back) { // 返回按键
			finish();
			PublicUtil.animBack(this);
		}
	}

}
