/*
 * Loads one order's details from the server and shows them. onCreate reads the order number from
 * the starting intent, shows a loading dialog and starts ThreadOrderDetail, which posts the stored
 * phone and order number, parses the JSON reply into detail and listGoods, and signals myHandler
 * with 1, -1 or 0. myHandler runs on the main thread, always dismisses the dialog, then either
 * fills the views through initDetail or shows a toast. detail and listGoods are written on the
 * worker thread and read only after message 1 arrives.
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
import android.widget.LinearLayout;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 * */
public class OrderDetailActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private TextView tv_order_sn, tv_status, tv_address, tv_amount, tv_time;
	private LinearLayout ll_goods;
	private Dialog dialog;
	/**
	 * Read once from the "order_sn" extra of the starting intent.
	 */
	private String order_sn;
	/** 返回信息 */
	private String errorMsg = "";
	/** 订单数据及商品行 */
	private String[] detail;
	/**
	 * One display line per ordered item, e.g. "Tea x2  ￥15".
	 */
	private List<String> listGoods = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		order_sn = getIntent().getStringExtra("order_sn");
		initLayout();
		dialog = PublicUtil.createLoadingDialog(this, "正在加载中...");
		dialog.show();
		// The dialog is shown before the thread starts, so myHandler always has one to dismiss.
		new Thread(new ThreadOrderDetail()).start();
	}

	/** 初始化布局 */
	public void initLayout() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_order_sn = (TextView) findViewById(R.id.tv_order_sn);
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		tv_time = (TextView) findViewById(R.id.tv_time);
		ll_goods = (LinearLayout) findViewById(R.id.ll_goods);
		rl_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == rl_back) {
			finish();
			PublicUtil.animBack(this);
		}
	}

	/** 显示订单详情 */
	public void initDetail() {
		// Safe to call only after message 1, when detail holds all five entries; goods lines are
		// appended without clearing ll_goods.
		tv_order_sn.setText(detail[0]);
		tv_status.setText(detail[1]);
		tv_address.setText(detail[2]);
		tv_amount.setText(detail[3]);
		tv_time.setText(detail[4]);
		for (String line : listGoods) {
			TextView tv_goods = new TextView(this);
			tv_goods.setText(line);
			ll_goods.addView(tv_goods);
		}
	}

	/** 发送并接收数据 */
	public String getOrderDetail() {
		List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
		SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		// mobile comes from "tel" in the "user" preferences, empty if it was never stored.
		paramsPost.add(new BasicNameValuePair("mobile", sharedPreferences.getString("tel", "")));
		paramsPost.add(new BasicNameValuePair("order_sn", order_sn));
		HttpPost httpPost = new HttpPost("http://api.orders.example/api/newapp/get_order_detail.php");
		String strResult = "";
		try {
			HttpEntity entityRequest = new UrlEncodedFormEntity(paramsPost, HTTP.UTF_8);
			httpPost.setEntity(entityRequest);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// A non-200 status or an IOException leaves the empty string, which makes the
			// JSONObject constructor in ThreadOrderDetail throw and ends in message 0.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strResult;
	}

	/** 开启网络请求线程 */
	class ThreadOrderDetail implements Runnable {
		public void run() {
			try {
				// Message codes: 1 for success, -1 for a server refusal with its text in errorMsg,
				// 0 for any JSON failure including an empty reply or a missing field.
				JSONObject jsonResult = new JSONObject(getOrderDetail());
				if (jsonResult.getString("success").equals("1")) {
					JSONObject jsonOrder = jsonResult.getJSONObject("data");
					detail = new String[] { "订单号：" + jsonOrder.getString("order_sn"),
							"状态：" + jsonOrder.getString("status"),
							"地址：" + jsonOrder.getString("address"),
							"金额：￥" + jsonOrder.getString("amount"),
							"下单时间：" + jsonOrder.getString("order_time") };
					JSONArray jsonGoods = jsonOrder.getJSONArray("goods");
					for (int i = 0; i < jsonGoods.length(); i++) {
						JSONObject goods = jsonGoods.getJSONObject(i);
						listGoods.add(goods.getString("goods_name") + " x" + goods.getString("num") + "  ￥" + goods.getString("price"));
					}
					myHandler.sendEmptyMessage(1);
				} else {
					// On failure "data" is read as a string; on success it is read as an object.
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				myHandler.sendEmptyMessage(0);
			}
		}
	}

	/** 接收返回信息后对UI组件的操作 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed first so the dialog closes whatever the outcome.
			dialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(OrderDetailActivity.this, "网络不给力请稍后再试!", 2000).show();
			} else if (msg.what == -1) {
				Toast.makeText(OrderDetailActivity.this, errorMsg, 2000).show();
			} else if (msg.what == 1) {
				initDetail();
			}
		}
	};
}
