/*
 * Shows the user's orders and lets them open one or pay for it. On every resume a loading dialog
 * appears and a worker thread posts the saved phone number to the order-list endpoint. The thread
 * parses the JSON reply into a list of maps and reports to myHandler on the main thread with what
 * codes 1, -1 or 0. The handler dismisses the dialog and then either toasts an error or installs
 * the new list and rebuilds the adapter, which reads the listOrder field on every call. Row and
 * pay-button clicks store the row's order_sn in a shared field that the detail screen and toPay
 * both read.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.pay.MyObject;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单管理
 * */
public class OrderManagerActivity extends Activity implements View.OnClickListener {
	//数据及组件
	private RelativeLayout rl_back;
	private ListView lv_order;
	private Dialog dialog;
	private ImageView img_no_order;
	/**
	 * Last order number picked from the list, written by the row and pay-button click handlers.
	 */
	private String order_sn;
	
	/** 返回信息 */
	private String errorMsg = "";
	/** 服务器请求数据 */
	private List<HashMap<String, Object>> listOrder = new ArrayList<HashMap<String, Object>>();
	/** 列表适配器 */
	private AdapterOrderManager adapterOrderManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_manager);
		//初始化布局
		initLayout();
	}

	/**
	 * The fetch lives here rather than in onCreate, so the list is requested again each time this
	 * screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//显示耗时等待对话框
		dialog = PublicUtil.createLoadingDialog(this, "正在加载中...");
		//显示加载框
		dialog.show();
		//从服务器获取订单列表
		Thread thread = new Thread(new ThreadOrderManager());
		// The request can block for up to 30000 ms to connect and 30000 ms per read, so it runs
		// off the main thread, and its outcome comes back only through myHandler.
		thread.start();
	}
	
	/** 初始化列表 */
	public void initList() {
		//设置列表可见
		if(listOrder.size() > 0){
			//设置无数据图片不可见
			img_no_order.setVisibility(View.GONE);
			//设置订单列表可见
			lv_order.setVisibility(View.VISIBLE);
		}
		//实例化列表适配器
		adapterOrderManager = new AdapterOrderManager(OrderManagerActivity.this);
		//设置列表适配器
		lv_order.setAdapter(adapterOrderManager);
	}
	
	/** 初始化布局 */
	public void initLayout(){
		//初始化控件
		rl_back = (RelativeLayout) this.findViewById(R.id.rl_back);
		lv_order = (ListView) this.findViewById(R.id.lv_order);
		// Both views start with the visibility set in the layout; initList shows the list and
		// hides this image only when at least one order arrived.
		img_no_order = (ImageView) this.findViewById(R.id.img_no_order);
		//设置监听器
		rl_back.setOnClickListener(this);
	}
	
	/** 监听器 */
	@Override
	public void onClick(View v) {
		//返回按钮事件
		if(v == rl_back){
			finish();
			PublicUtil.animBack(this);
		}
	}

	/** 发送并接收数据 */
	public String getOrderList() {
		// Builds a single form field, mobile, from the phone number saved under tel in the user
		// preferences; if none is saved an empty value is sent.
		List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		String mobile = sharedPreferences.getString("tel", "");
		paramsPost.add(new BasicNameValuePair("mobile", mobile));
		//接收数据URL
		String strUrl = "http://api.orders.example/api/newapp/get_order_list.php";
		//进行POST提交
		HttpPost httpPost = new HttpPost(strUrl);
		// Stays empty unless the server answers 200, and each caught exception only prints a stack
		// trace, so every failure reaches the caller as an empty string.
		String strResult = "";
		try {
			// 设置POST请求的HTTP数据body体
			HttpEntity entityRequest = new UrlEncodedFormEntity(paramsPost,
					HTTP.UTF_8);
			// 将body设置到post请求中
			httpPost.setEntity(entityRequest);
			// 请求HTTP Client实例
			HttpClient httpClient = new DefaultHttpClient();
			// 设置 HTTP连接超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			// 设置 HTTP读取超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			// 执行请求
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 获取到返回数据
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// With no charset argument, EntityUtils.toString decodes with the charset from the
				// response's Content-Type, falling back to ISO-8859-1 when none is declared.
				HttpEntity entityResponse = httpResponse.getEntity();
				// 对返回数据进行编码
				strResult = EntityUtils
						.toString(entityResponse);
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
		// An empty result makes new JSONObject throw in ThreadOrderManager, which turns into the
		// what = 0 retry toast.
		return strResult;
	}
	
	/** 开启网络请求线程 */
	class ThreadOrderManager implements Runnable {
		public void run() {
			String strResult = getOrderList();
			try {
				JSONObject jsonResult = new JSONObject(strResult);
				// Only a success value reading "1" counts; anything else shows the data field as
				// the error text.
				if(jsonResult.getString("success").equals("1")){
					//新数据放进新的列表，在主线程中替换适配器读取的列表
					List<HashMap<String, Object>> listOrder = new ArrayList<HashMap<String, Object>>();
					// data is read as a string and parsed again, and each element is likewise
					// reparsed through getString before its fields are read.
					JSONArray jsonArray = new JSONArray(jsonResult.getString("data"));
					for(int i = 0;i<jsonArray.length();i++){
						HashMap<String, Object> mapList = new HashMap<String, Object>();
						// Each order must carry all six keys; one missing key throws
						// JSONException, which drops the whole list and shows the retry toast
						// instead of a partial list.
						JSONObject jsonObjectList = new JSONObject(jsonArray.getString(i));
						mapList.put("status", jsonObjectList.getString("status"));
						mapList.put("order_sn", jsonObjectList.getString("order_sn"));
						mapList.put("address", jsonObjectList.getString("address"));
						mapList.put("amount", jsonObjectList.getString("amount"));
						mapList.put("pay", jsonObjectList.getString("pay"));
						mapList.put("order_time", jsonObjectList.getString("order_time"));
						listOrder.add(mapList);
					}
					//发送消息
					myHandler.obtainMessage(1, listOrder).sendToTarget();
				}else{
					// errorMsg is set before the message is sent, so the handler's -1 branch reads
					// this text.
					errorMsg = jsonResult.getString("data");
					//发送空消息
					myHandler.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				//发送空消息
				myHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/** 接收返回信息后对UI组件的操作 */
	Handler myHandler = new Handler() {
		// Codes: 1 carries the parsed list, -1 means the server reported failure with its text in
		// errorMsg, 0 means the reply could not be parsed, which includes the empty reply left by
		// a network error.
		public void handleMessage(Message msg) {
			// 处理消息
			if (msg.what == 0) {
				dialog.dismiss();
				// One fixed retry message, because this branch cannot tell a network failure from
				// malformed JSON.
				Toast.makeText(OrderManagerActivity.this, "网络不给力请稍后再试!", 2000).show();
			} else if (msg.what == -1) {
				dialog.dismiss();
				Toast.makeText(OrderManagerActivity.this, errorMsg, 2000).show();
			} else if (msg.what == 1) {
				dialog.dismiss();
				// The cast is unchecked; only ThreadOrderManager sends what = 1, and it always
				// attaches a List of maps.
				listOrder = (List<HashMap<String, Object>>) msg.obj;
				// initList builds a new adapter around the replaced field instead of notifying the
				// old one.
				initList();
			}
		}
	};
	
	/** 列表适配器 */
	class AdapterOrderManager extends BaseAdapter {
		//定义一个LayoutInflater
		private LayoutInflater mInflater;

		/**
		 * Keeps only an inflater; row data is read live from the outer listOrder, so counts and
		 * rows follow whatever list the handler installed last.
		 */
		public AdapterOrderManager(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			//列表总数
			return listOrder.size();
		}

		@Override
		public Object getItem(int position) {
			//每项的数据
			return listOrder.get(position);
		}

		/**
		 * Ids are plain positions, so they refer to different orders once the list is replaced.
		 */
		@Override
		public long getItemId(int position) {
			// 每项ID
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows come back with their ViewHolder in the tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				//根据布局获取视图
				convertView = mInflater.inflate(R.layout.item_order_manager, null);
				//初始化按钮
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.btn_pay = (Button) convertView.findViewById(R.id.btn_pay);
				holder.rl_order = (RelativeLayout) convertView.findViewById(R.id.rl_order);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//设置内容
			holder.tv_title.setText(listOrder.get(position).get("address").toString());
			// The raw amount string gets a yuan sign in front, e.g. amount "35.00" shows as
			// ￥35.00.
			holder.tv_price.setText("￥"+listOrder.get(position).get("amount").toString());
			holder.tv_time.setText(listOrder.get(position).get("order_time").toString());
			holder.tv_status.setText(listOrder.get(position).get("status").toString());
			//判断支付情况确定显示
			if(listOrder.get(position).get("pay").toString().equals("1")){
				//是否已支付
				holder.btn_pay.setVisibility(View.GONE);
			} else {
				//复用的视图需恢复支付按钮
				holder.btn_pay.setVisibility(View.VISIBLE);
			}
			//监听点击事件
			holder.rl_order.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is the final parameter captured at bind time; a new listener is
						// set on every bind, so a recycled row never keeps an older position.
						order_sn = listOrder.get(position).get("order_sn").toString();
						Intent intent = new Intent();
						intent.putExtra("order_sn", order_sn);
						// The detail screen receives only the order number, under the extra key
						// order_sn.
						intent.setClass(OrderManagerActivity.this, OrderDetailActivity.class);
						startActivity(intent);
						PublicUtil.animEnter(OrderManagerActivity.this);
					}
			});
			holder.btn_pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field must be assigned before toPay, which reads order_sn instead of
					// taking an argument.
					order_sn = listOrder.get(position).get("order_sn").toString();
					//调用支付
					toPay();
				}
			});
			//返回实例化的子项内容
			return convertView;
		}

		//控件实体
		public final class ViewHolder {
			public TextView tv_title;
			public TextView tv_price;
			public TextView tv_time;
			public Button btn_pay;
			public RelativeLayout rl_order;
			public TextView tv_status;
		}

	}
	
	/** 发送并接收数据 */
	public String toPay() {
		//要传输的数据
		List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		String mobile = sharedPreferences.getString("tel", "");
		// Sends three form fields: mobile from the user preferences, the fixed payment method
		// alipay_wap, and the order number as held in the shared field at call time.
		paramsPost.add(new BasicNameValuePair("mobile", mobile));
		paramsPost.add(new BasicNameValuePair("payment", "alipay_wap"));
		paramsPost.add(new BasicNameValuePair("order_sn", order_sn));
		//接收数据URL
		String strUrl = "http://api.orders.example/api/newapp/pay_order.php";
		//进行POST提交
		final HttpPost httpPost = new HttpPost(strUrl);
		String strResult = "";
		// 网络请求在子线程中执行，结果回到主线程处理，所以这里返回空串
		new Thread() {
			// Same request setup as getOrderList, but the reply is handled inside this thread
			// instead of being returned.
			public void run() {
				try {
					// 设置POST请求的HTTP数据body体
					HttpEntity entityRequest = new UrlEncodedFormEntity(paramsPost,
							HTTP.UTF_8);
					// 将body设置到post请求中
					httpPost.setEntity(entityRequest);
					// 请求HTTP Client实例
					HttpClient httpClient = new DefaultHttpClient();
					// 设置 HTTP连接超时
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
					// 设置 HTTP读取超时
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 30000);
					// 执行请求
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// 获取到返回数据
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entityResponse = httpResponse.getEntity();
						// 对返回数据进行编码
						final String result = EntityUtils
								.toString(entityResponse);
						// Parsing, toasts and the payment launch move to the main thread through
						// runOnUiThread because they touch the UI.
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									JSONObject jsonResult = new JSONObject(result);
									// On success the data field goes unchanged to
									// MyObject.toWebAliPay along with a fixed title; otherwise
									// data is toasted as the error text.
									if(jsonResult.getString("success").equals("1")){
										String payData = jsonResult.getString("data");
										MyObject myObject = new MyObject(OrderManagerActivity.this,OrderManagerActivity.this);
										myObject.toWebAliPay(payData,"支付订单","");
									}else{
										Toast.makeText(OrderManagerActivity.this, jsonResult.getString("data"), 2000).show();
									}
								} catch (JSONException e) {
									Toast.makeText(OrderManagerActivity.this, "网络不给力请稍后再试!", 2000).show();
								}
							}
						});
					}

				} catch (ConnectTimeoutException e) {
					// A non-200 status or any caught exception leaves the user with no message;
					// only a stack trace is printed.
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		return strResult;
	}
	
}
