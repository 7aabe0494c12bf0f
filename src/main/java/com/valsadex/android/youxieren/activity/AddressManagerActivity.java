/*
 * Shows the saved addresses for the phone number stored under "tel" in the "user" preferences, and
 * lets the user open an address for editing or delete it. Each onResume creates a fresh list and
 * shows a loading dialog. It then starts a worker thread that POSTs the phone number, parses the
 * JSON reply into row maps and reports back through handlerAddressManager. That handler switches
 * between the list and empty layouts and binds the adapter. Deletion runs on its own thread and,
 * on success, calls onResume again so the list reloads, while clickType is shared between the
 * long-press and tap listeners.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressManagerActivity extends Activity implements
		View.OnClickListener {

	private ListView lv_address;
	private RelativeLayout rl_list;
	private RelativeLayout rl_null;
	private LinearLayout ll_back;
	private LinearLayout rl_add;
	/**
	 * Rows built by ThreadAddressManager, one map per address with keys id, address, remark, name
	 * and tel; replaced by a new list on every onResume so a reload never appends to old rows.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Loading dialog, recreated in each onResume; handlerAddressManager dismisses whichever
	 * instance is current.
	 */
	private Dialog dialog;
	/**
	 * "1" while a long press's delete prompt is pending, "0" otherwise; onItemClick opens the
	 * editor only when it is "0", and every way of closing the prompt resets it.
	 */
	private String clickType = "0";

	/**
	 * Runs on the main thread and turns the worker's result code into UI: -1 for a failed request,
	 * bad JSON or a success value other than "1"; 0 for an empty data array; 1 once listItem is
	 * filled. Each branch dismisses the loading dialog.
	 */
	Handler handlerAddressManager = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				dialog.dismiss();
				Toast.makeText(
						getApplicationContext(),
						"\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
						2000).show();
			}
			if (msg.what == 0) {
				dialog.dismiss();
				rl_list.setVisibility(View.GONE);
				rl_null.setVisibility(View.VISIBLE);
			}
			if (msg.what == 1) {
				rl_null.setVisibility(View.GONE);
				rl_list.setVisibility(View.VISIBLE);
				dialog.dismiss();
				// Message 1 is sent only after the parse loop ends, so initList always binds a
				// fully filled listItem.
				initList();
			}
		}

	};

	/**
	 * Receives ThreadDelete's outcome: -1 shows a toast and leaves the list as it is; 1 shows a
	 * toast and calls onResume to fetch the list from the server again.
	 */
	Handler handlerDelete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", 2000).show();
			} else if (msg.what == 1) {
				Toast.makeText(getApplicationContext(), "\u5220\u9664\u6210\u529f\uff01", 2000).show();
				onResume();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_manager);
		initLayout();
	}
	
	

	@Override
	protected void onResume() {
		// A new list is needed because the worker appends to listItem; reusing the old one would
		// show every address twice after returning from the edit screen.
		listItem = new ArrayList<HashMap<String, Object>>();
		dialog = PublicUtil.createLoadingDialog(AddressManagerActivity.this, "\u6b63\u5728\u73a9\u547d\u52a0\u8f7d...");
		dialog.show();
		// The request runs off the main thread; its result reaches the UI only through
		// handlerAddressManager.
		new Thread(new ThreadAddressManager()).start();
		super.onResume();
	}


	public void initLayout() {
		lv_address = (ListView) findViewById(R.id.lv_address);
		rl_list = (RelativeLayout) findViewById(R.id.rl_list);
		rl_null = (RelativeLayout) findViewById(R.id.rl_null);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		rl_add = (LinearLayout) findViewById(R.id.rl_add);
		rl_add.setOnClickListener(this);
		ll_back.setOnClickListener(this);
	}

	/**
	 * Asks for confirmation before deleting the row at position; on confirm, that row's id goes to
	 * a ThreadDelete worker. Confirm, cancel and the back key all reset clickType to "0" so taps
	 * open the editor again.
	 */
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\u786e\u8ba4\u5220\u9664\u8be5\u5730\u5740\u5417?");
		builder.setTitle("\u63d0\u793a");
		builder.setPositiveButton("\u786e\u8ba4",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String addressId = (String) listItem.get(position).get("id");
						new Thread(new ThreadDelete(addressId)).start();
						clickType = "0";
					}
				});
		builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				clickType = "0";
			}
		});
		// 返回键关闭对话框时同样恢复点击状态
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				clickType = "0";
			}
		});
		builder.create().show();
	}

	public void initList() {
		// The adapter binds each map's address and remark values to the row's two text views,
		// using listItem as its backing data, so initList must run again whenever listItem is
		// replaced.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, // 数据源listItem
				R.layout.item_address_manager, // ListItem的XML实现
				// 动态数组中对应的键
				new String[] { "address", "remark" },
				// ListItem的XML文件里面的两个TextView ID
				new int[] { R.id.tv_title, R.id.tv_remark });
		// 添加并且显示
		lv_address.setAdapter(listItemAdapter);
		lv_address.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Set before the prompt opens. This listener returns false, so the press is not
				// consumed and a tap event may follow, which the clickType check below ignores.
				clickType = "1";
				dialog(position);
				return false;
			}
		});
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: right after a long press clickType is "1", so a following tap is
				// dropped; once the prompt is closed it is "0" and a tap opens
				// AddressUpdateActivity with the row's values.
				if (clickType.equals("0")) {
					Intent intent = new Intent();
					intent.putExtra("address", listItem.get(position)
							.get("address").toString());
					intent.putExtra("id", listItem.get(position).get("id")
							.toString());
					intent.putExtra("remark",
							listItem.get(position).get("remark").toString());
					intent.putExtra("name",
							listItem.get(position).get("name").toString());
					intent.putExtra("tel",
							listItem.get(position).get("tel").toString());
					// payType "1" tells AddressUpdateActivity to edit the entry with this id
					// rather than add a new one.
					intent.putExtra("payType","1");
					intent.setClass(AddressManagerActivity.this,
							AddressUpdateActivity.class);
					startActivity(intent);
					PublicUtil.animEnter(AddressManagerActivity.this);
				}
			}
		});
	}

	/**
	 * POSTs the stored phone number as "mobile" and returns the raw response body. It returns an
	 * empty string when the status is not 200 or when an encoding, protocol, parse or I/O error
	 * occurs, and the worker treats that as failure. It blocks, so it is called only from
	 * ThreadAddressManager.
	 */
	public String getAddress() {
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String phone = this.getSharedPreferences("user", Activity.MODE_PRIVATE)
				.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", phone));
		String url = "http://shop.example/api/weixin/get_address_list.php";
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
			// Connect and read timeouts are both 30000 ms, so a stalled server can keep the
			// loading dialog up for about 30 s per phase before -1 is reported.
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

	/**
	 * Uses the same request pattern as getAddress, adding action "del" and the address id; returns
	 * the body, or an empty string on a non-200 status or any caught exception.
	 */
	public String delete(String id) {
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String phone = this.getSharedPreferences("user", Activity.MODE_PRIVATE)
				.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", phone));
		params.add(new BasicNameValuePair("action", "del"));
		params.add(new BasicNameValuePair("id", id));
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
	public void onClick(View v) {
		// Back closes the screen; the add button opens AddressAddActivity, and onResume reloads
		// the list when this screen comes back to the front.
		if (v == ll_back) {
			finish();
			PublicUtil.animBack(this);
		} else if (v == rl_add) {
			Intent intent = new Intent();
			intent.setClass(this, AddressAddActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(this);
		}
	}

	/**
	 * Worker that fetches and parses the list; it fills listItem before posting message 1, so the
	 * handler never sees partial data.
	 */
	class ThreadAddressManager implements Runnable {

		@Override
		public void run() {
			String result = getAddress();
			Log.i("devlog", "----result-->" + result);
			if (result.length() > 0) {
				try {
					JSONObject jsonResult = new JSONObject(result.toString());
					// Example: {"success":"1","data":[]} sends 0 and shows the empty layout;
					// success "1" with two objects adds two maps and sends 1; any other success
					// value sends -1.
					if (jsonResult.getString("success").equals("1")) {
						String data = jsonResult.getString("data");
						// This compares the text of data, so only an empty array rendered as []
						// selects the empty layout.
						if (!data.equals("[]")) {
							JSONArray jsonArray = new JSONArray(data);
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								JSONObject jsonData = new JSONObject(jsonArray
										.getString(i));
								// get throws JSONException when a key is missing, so one
								// incomplete entry makes the whole load report -1, even though
								// earlier rows are already in listItem.
								map.put("id", jsonData.get("id"));
								map.put("address", jsonData.get("address"));
								map.put("remark", jsonData.get("remark"));
								map.put("name", jsonData.get("name"));
								map.put("tel", jsonData.get("tel"));
								listItem.add(map);
							}
							handlerAddressManager.sendEmptyMessage(1);
						} else {
							handlerAddressManager.sendEmptyMessage(0);
						}
					} else {
						handlerAddressManager.sendEmptyMessage(-1);
					}

				} catch (JSONException e) {
					handlerAddressManager.sendEmptyMessage(-1);
				}
			} else {
				handlerAddressManager.sendEmptyMessage(-1);
			}
		}

	}
	
	/**
	 * Worker for a single deletion; the id is fixed when the worker is constructed.
	 */
	class ThreadDelete implements Runnable {
		
		String id = "";
		public ThreadDelete(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			String deleteResult = delete(id);
			Log.i("devlog", "--------deleteResult-->" + deleteResult);
			if (deleteResult.length() > 0) {
				try {
					JSONObject jsonResult = new JSONObject(
							deleteResult.toString());
					if (jsonResult.getString("success").equals("1")) {
						handlerDelete.sendEmptyMessage(1);
					} else {
						handlerDelete.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					handlerDelete.sendEmptyMessage(-1);
				}
			} else {
				// 提示须在主线程中显示
				handlerDelete.sendEmptyMessage(-1);
			}
		}

	}

}
