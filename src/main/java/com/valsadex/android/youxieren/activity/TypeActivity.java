/*
 * Loads the product categories for the delivery address passed in the intent and lists them under
 * a cart summary. onCreate copies the intent extras into static fields, binds views, shows a
 * loading dialog and starts MyThread. That thread posts to the server through getListData, parses
 * the JSON into listItem and signals myHandler with 0 for failure or 1 for success. The handler,
 * running on the main thread, builds the list and the cart totals and always dismisses the dialog.
 * Cart figures come from static fields of ProductActivity and are refreshed again in onRestart.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.model.FruitType;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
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

public class TypeActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_back, ll_submit;
	private TextView tv_count, tv_total_price;
	private Dialog dialog;
	private ListView lv_type;

	/**
	 * These fields are static, so they outlive this screen and are shared by every instance. tel,
	 * name and remark are only overwritten when the matching extra is present, so earlier values
	 * otherwise remain. getListData reads address on the worker thread.
	 */
	public static String address = "", name = "", tel = "", remark = "";

	private List<FruitType> list = new ArrayList<FruitType>();

	private Button btn_submit;
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views. The value 0 means the load failed and 1 means
	 * listItem is filled.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				dialog.dismiss();
				Toast.makeText(TypeActivity.this, "网络不太稳定，请稍后再试！", 2000)
						.show();
			} else if (msg.what == 1) {
				// initListView depends on lv_type having been bound by initLayout in onCreate,
				// which happens before the thread starts.
				initListView();
				initOrder();
				dialog.dismiss();
			}
		}
	};

	/**
	 * Filled by the worker thread with one map per category, keyed by id, name, desc, icon (a
	 * Bitmap) and left. The adapter reads it only after message 1 arrives.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type);
		initAddress();
		initLayout();

		dialog = PublicUtil.createLoadingDialog(TypeActivity.this, "正在玩命加载。。。");
		dialog.show();
		new Thread(new MyThread()).start();
	}

	public void initAddress() {
		Intent intent = getIntent();
		try {
			address = intent.getStringExtra("address");
			if (intent.getStringExtra("tel") != null) {
				tel = intent.getStringExtra("tel");
			}
			if (intent.getStringExtra("name") != null) {
				name = intent.getStringExtra("name");
			}
			if (intent.getStringExtra("remark") != null) {
				remark = intent.getStringExtra("remark");
			}
		} catch (Exception e) {
		}
	}

	public void initListView() {
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.item_type, new String[] { "icon", "name", "desc" },
				new int[] { R.id.img_type, R.id.tv_title, R.id.tv_remark });
		// The binder places Bitmap values into ImageViews directly. Returning false for any other
		// pair lets SimpleAdapter apply its default binding, which sets the name and desc texts.
		listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bmp = (Bitmap) data;
					iv.setImageBitmap(bmp);
					return true;
				}
				return false;
			}
		});
		lv_type.setAdapter(listItemAdapter);
		lv_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The map values are appended to "" to turn them into strings, and ProductActivity
				// receives the category id and its left value as extras.
				intent.putExtra("id", listItem.get(position).get("id") + "");
				intent.putExtra("left", listItem.get(position).get("left") + "");
				intent.setClass(TypeActivity.this, ProductActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(TypeActivity.this);
			}
		});
	}

	@Override
	protected void onRestart() {
		// Runs when the user comes back from a screen opened here, so that cart changes made there
		// show up in the totals.
		initOrder();
		super.onRestart();
	}

	public void initOrder() {
		// A total of zero or less prints "0元". The "###" pattern keeps no fraction digits and
		// rounds half-even, so a fractional total such as 12.5 would show as "12元".
		if (ProductActivity.totalPrice <= 0) {
			tv_total_price.setText("0元");
		} else {
			DecimalFormat df = new DecimalFormat("###");
			tv_total_price.setText(df.format(ProductActivity.totalPrice)
					+ "元");
		}
		tv_count.setText(ProductActivity.cartNum + "");
	}

	public void initLayout() {
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_total_price = (TextView) findViewById(R.id.total_price);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		lv_type = (ListView) findViewById(R.id.lv_type);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ll_submit = (LinearLayout) findViewById(R.id.ll_submit);

		ll_submit.setOnClickListener(this);
		ll_back.setOnClickListener(this);
	}

	public class MyThread implements Runnable {
		public void run() {
			Message msg = Message.obtain();
			String result = getListData();
			// An empty string from getListData means a non-200 reply or a network exception, and
			// it is reported as failure.
			if (!result.equals("")) {
				try {
					JSONObject jsonData = new JSONObject(result);
					// The server must return "success" equal to "1", with "data" holding the
					// category array. A missing key throws JSONException and sends failure, but
					// any maps already added to listItem stay in it.
					if (jsonData.getString("success").equals("1")) {
						Log.i("xulei", "-------------s----" + "-"
								+ jsonData.getString("data"));
						JSONArray jsonArray = new JSONArray(jsonData
								.getString("data"));
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							FruitType fruitType = new FruitType();
							JSONObject jsonFruit = new JSONObject(jsonArray
									.get(i).toString());
							map.put("id", jsonFruit.getString("id"));
							map.put("name", jsonFruit.getString("name"));
							map.put("desc", jsonFruit.getString("desc"));
							// The icon value is turned into a Bitmap by PublicUtil.returnBitMap,
							// one call per category, on this background thread.
							map.put("icon",
									PublicUtil.returnBitMap(jsonFruit
											.getString("icon")));
							map.put("left", jsonFruit.getString("left"));
							listItem.add(map);
						}
						myHandler.sendEmptyMessage(1);
					} else {
						myHandler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(0);
				}
			} else {
				myHandler.sendEmptyMessage(0);
			}
		}
	}

	public String getListData() {
		String strResult = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>(); // Post运作传送变数必须用NameValuePair[]阵列储存,传参数
		// 通过sharedPreferance 取出手机号 码
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		// If no "tel" is saved in the "user" preferences, the mobile number sent is "0".
		String phone = sp.getString("tel", "0");
		params.add(new BasicNameValuePair("mobile", phone)); // 从本地获取手机号
		// This removes the marker suffix added to a previously used address. For example, in "Room
		// 5(上次使用)" the marker starts at index 6, so "Room 5" is sent. When the marker is missing
		// (index -1) or is the whole string (index 0), the address is sent unchanged.
		int index=address.indexOf("(上次使用)");
		if(index>0){
			String newStr=address.substring(0, index);
			params.add(new BasicNameValuePair("address", newStr));
		}else{
			params.add(new BasicNameValuePair("address", address));
		}
		

		String uri = "http://shop.example/api/weixin/get_first_cata_new.php";
		HttpPost httpPost = new HttpPost(uri);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
			// Both the connect timeout and the socket read timeout are 30000 ms, so a stalled
			// request fails after about 30 seconds.
			HttpClient httpClient = new DefaultHttpClient();
			// 设置参数
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			
			// Only an HTTP 200 reply's body is read. Any other status returns "", the same as when
			// an exception is caught below.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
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
		return strResult;
	}

	@Override
	public void onClick(View v) {
		if (v == ll_back) {
			this.finish();
			PublicUtil.animBack(TypeActivity.this);
		} else if (v == ll_submit) {
			// Checkout opens only when ProductActivity's static cart holds at least one item.
			// Otherwise a short toast is shown and the user stays on this screen.
			if (ProductActivity.listCart.size() <= 0) {
				Toast.makeText(TypeActivity.this.getApplicationContext(),
						"您还没有选购商品！", 1000).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(TypeActivity.this, CheckOrderActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(TypeActivity.this);
			}
		}
	}
}
