/*
 * Fetches the logged-in user's service orders and lists them; tapping a row opens
 * OrderDetailActivity with that order's number and amount. getOrder builds a form POST on the main
 * thread and runs it on a new thread. The raw body and status come back through runOnUiThread,
 * where the JSON is parsed into listOrder and either the list or the empty image is shown.
 * MyAdapterOrder reads the listOrder field on every call, so the screen changes whenever that list
 * is replaced or grown and notifyDataSetChanged is called. The refresh text clears the list and
 * repeats the fetch.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.model.Order;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务订单的页面
 * 
 */
public class OrderActivity extends Activity implements OnClickListener {
	private ListView lv_order;
	private ImageView img_order;
	private TextView tv_refresh;
	/**
	 * Only touched on the main thread: the adapter reads it and the runOnUiThread callback appends
	 * to it, so no locking is needed.
	 */
	private List<Order> listOrder;
	/**
	 * Created by initList; the fetch callback expects it to be non-null.
	 */
	private MyAdapterOrder myAdapterOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		listOrder = new ArrayList<Order>();

		// Views must be found before getOrder, because its callback shows and hides them.
		initLayout(); // 初始化控件
		// initList still runs before the callback. runOnUiThread from the worker posts to the main
		// thread, which stays busy until onCreate returns, so myAdapterOrder exists by the time
		// results arrive.
		getOrder(); // 获取订单信息
		initList(); // 初始化list
	}

	/**
	 * 初始化订单列表
	 */
	public void initList() {
		myAdapterOrder = new MyAdapterOrder(getApplicationContext());
		lv_order.setAdapter(myAdapterOrder);
	}

	/**
	 * 获取已登录用户的订单列表
	 */
	public void getOrder() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences userPre = getSharedPreferences("user",
				Context.MODE_PRIVATE); // 生成SharePreferences
		// With no stored phone, "0" is sent as the mobile.
		String phone = userPre.getString("tel", "0");
		params.add(new BasicNameValuePair("mobile", phone));
		String url = "https://shop.example/api/weixin/get_order_list.php";
		final HttpPost httpPost = new HttpPost(url);
		// If encoding fails the request goes out without a body; the trace is only printed.
		try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8"); // 表单编码
			httpPost.setEntity(httpEntity); // 将表单body放入post中
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 网络请求在子线程中执行，结果回到主线程处理
		new Thread() {
			public void run() {
				String answer = null; // 请求异常时为null
				int code = 0;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000); // 设置连接超时时间
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 设置读取超时时间
					HttpResponse response = httpClient.execute(httpPost);
					// The body of a non-200 reply is still read here; the status is checked later
					// on the main thread.
					code = response.getStatusLine().getStatusCode();
					answer = EntityUtils.toString(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Copied into final locals so the main-thread Runnable can capture them.
				final String result = answer;
				final int status = code;
				runOnUiThread(new Runnable() {
					public void run() {
						// null means the request itself failed, so only a toast is shown and the
						// views stay as they were.
						if (result == null) {
							Toast.makeText(OrderActivity.this, "网络不给力!请稍后再试~", Toast.LENGTH_LONG).show();
							return;
						}
						try {
							if (status == HttpStatus.SC_OK) {
								// 结果处理
								JSONObject jsonData = new JSONObject(result);
								// The server's "success" flag must read as "1"; getString also
								// turns a numeric 1 into "1".
								if (jsonData.getString("success").equals("1")) { // 请求成功
									// This equals compares the raw value, so it matches only when
									// the server sends the string "[]". A real empty array fails
									// this test and is handled by the length check below.
									if (jsonData.get("data").equals("[]")) { // 当前账户没有订单
										img_order.setVisibility(View.VISIBLE);
										lv_order.setVisibility(View.GONE);
									} else { // 当前账户有订单
										img_order.setVisibility(View.GONE);
										lv_order.setVisibility(View.VISIBLE);
										String data = jsonData.getString("data");
										JSONArray jsonOrderArray = new JSONArray(data);
										if (jsonOrderArray.length() == 0) {
											lv_order.setVisibility(View.GONE);
											img_order.setVisibility(View.VISIBLE);
										} else {
											// Each order needs status, order_sn, address, amount
											// and order_time; a missing key throws JSONException
											// and jumps to the toast in the catch.
											for (int i = 0; i < jsonOrderArray.length(); i++) {
												JSONObject jsonOrder = new JSONObject(
														jsonOrderArray.getJSONObject(i)
																.toString());
												Order order = new Order();
												order.setStatus(jsonOrder.getString("status"));
												order.setOrder_sn(jsonOrder
														.getString("order_sn"));
												order.setAddress(jsonOrder.getString("address"));
												order.setAmount(jsonOrder.getString("amount"));
												order.setOrder_time(jsonOrder
														.getString("order_time"));
												listOrder.add(order);
											}
											// Makes the adapter re-read listOrder once all rows
											// are added.
											myAdapterOrder.notifyDataSetChanged();
										}
									}
								} else { // 请求失败
									img_order.setVisibility(View.VISIBLE);
									lv_order.setVisibility(View.GONE);
									Toast.makeText(OrderActivity.this, "网络不给力!请稍后再试~", Toast.LENGTH_LONG).show();
								}
							} else { // 响应失败
								img_order.setVisibility(View.VISIBLE);
								lv_order.setVisibility(View.GONE);
								Toast.makeText(OrderActivity.this, "网络不给力!请稍后再试~", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(OrderActivity.this, "网络不给力!请稍后再试~", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 初始化控件
	 */
	public void initLayout() {
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		img_order = (ImageView) findViewById(R.id.img_null);
		lv_order = (ListView) findViewById(R.id.lv_order);
		tv_refresh.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == tv_refresh) {
			// The adapter reads this field, so the fresh empty list makes it show nothing until
			// the new fetch appends rows.
			listOrder = new ArrayList<Order>();
			// getOrder returns at once; the new rows arrive later through its callback.
			getOrder();
			// 刷新orderlist
			myAdapterOrder.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter over the activity's listOrder field; it keeps no copy, so it always reflects
	 * whichever list the field points to.
	 */
	class MyAdapterOrder extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapterOrder(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listOrder.size();
		}

		@Override

		public Object getItem(int position) {
			return listOrder.get(position);
		}

		@Override
		public long getItemId(int position) { // 设置ID
			// The position doubles as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Every call inflates a new row instead of reusing convertView, so each row gets its
			// own click listener tied to its position.
			convertView = mInflater.inflate(R.layout.item_order, null);
			// 获取具体布局中的所有对象
			TextView tv_order = (TextView) convertView
					.findViewById(R.id.tv_order);
			TextView tv_amount = (TextView) convertView
					.findViewById(R.id.tv_amount);
			TextView tv_address = (TextView) convertView
					.findViewById(R.id.tv_address);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			TextView tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);
			LinearLayout ll_order = (LinearLayout) convertView
					.findViewById(R.id.ll_order);

			// 填入对应的信息
			tv_order.setText(listOrder.get(position).getOrder_sn());
			tv_amount.setText(listOrder.get(position).getAmount());
			tv_address.setText(listOrder.get(position).getAddress());
			tv_status.setText(listOrder.get(position).getStatus());
			tv_time.setText(listOrder.get(position).getOrder_time());

			// 整个item绑定点击事件
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 订单点击事件
					Intent intent = new Intent();
					// Reads the order from listOrder at click time, using the position captured
					// when the row was built.
					intent.putExtra("order_sn", listOrder.get(position)
							.getOrder_sn());
					intent.putExtra("price", listOrder.get(position).getAmount());
					intent.setClass(OrderActivity.this,
							OrderDetailActivity.class);
					startActivity(intent);
					PublicUtil.animEnter(OrderActivity.this);
				}
			});
			return convertView;
		}

	}

}
