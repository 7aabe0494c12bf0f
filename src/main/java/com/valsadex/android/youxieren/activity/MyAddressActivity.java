/*
 * Shows the signed-in user's saved addresses and lets them open one for editing, add a new one, or
 * delete one after a confirmation dialog. On every resume a loading dialog is shown and
 * ThreadAddress runs getAddress off the main thread; ThreadDel does the same for delAddress. Both
 * threads report back through myHandler by message code: 1 carries a fresh list, 2 means a
 * deletion succeeded, -1 shows the server's error text, and 0 covers any response that cannot be
 * parsed. listAddress is replaced only inside the handler, on the main thread, and
 * AdapterChooseAddress reads that field directly. clickType keeps a tap from opening the editor
 * while a long-press delete is pending.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class MyAddressActivity extends Activity implements OnClickListener {
	private RelativeLayout rl_back;
	private Dialog dialog;
	private ListView lv_address;
	private Button btn_add;
	private ImageView img_no_address;
	/**
	 * address_id of the row that was last long-pressed; ThreadDel reads it later through
	 * delAddress, so it must be set before the delete thread starts.
	 */
	private String delId = "";
	/**
	 * "0" means a tap opens the editor; "1" means a delete confirmation is pending and taps are
	 * ignored. Either dialog button sets it back to "0".
	 */
	private String clickType = "0";
	/**
	 * Written by a worker thread just before it sends message -1, so the handler can toast the
	 * server's "data" text.
	 */
	private String errorMsg = "";
	private AdapterChooseAddress adapterChooseAddress;
	/**
	 * Each row is a map with the string keys address_id, name, address and tel. Message 1 replaces
	 * the whole list rather than changing it in place.
	 */
	private List<HashMap<String, Object>> listAddress = new ArrayList<HashMap<String, Object>>();
	Dialog confirmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_address);
		initLayout();
	}

	@Override
	protected void onResume() {
		// Running the load here rather than in onCreate means that returning from the add or edit
		// screen refetches the list. Whichever handler message arrives dismisses this dialog.
		dialog = PublicUtil.createLoadingDialog(MyAddressActivity.this,"正在加载中...");
		dialog.show();
		new Thread(new ThreadAddress()).start();
		super.onResume();
	}

	/**
	 * Called each time a new list arrives: it binds a new adapter over the current listAddress and
	 * shows either the list or the empty-state image. For example, an empty "data" array gives a
	 * size of 0, which hides the list and shows the image.
	 */
	public void initListView() {
		adapterChooseAddress = new AdapterChooseAddress(
				MyAddressActivity.this);
		lv_address.setAdapter(adapterChooseAddress);
		lv_address.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press sets clickType to "1" first, so a tap delivered with that gesture
				// does nothing. Otherwise the row's four fields are passed as extras to the edit
				// screen.
				if (clickType.equals("0")) {
					Intent intent = new Intent();
					intent.putExtra("name", listAddress.get(position).get("name")
							.toString());
					intent.putExtra("tel", listAddress.get(position).get("tel")
							.toString());
					intent.putExtra("address", listAddress.get(position)
							.get("address").toString());
					intent.putExtra("address_id", listAddress.get(position)
							.get("address_id").toString());
					intent.setClass(MyAddressActivity.this,
							AddressEditActivity.class);
					startActivity(intent);
					PublicUtil.animEnter(MyAddressActivity.this);
				}

			}
		});
		lv_address.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Mark the delete as pending and remember the id before the dialog opens, because
				// the dialog's confirm button reads delId later.
				clickType = "1";

				delId = listAddress.get(position).get("address_id").toString();
				confirmDialog();
				return false;
			}
		});
		if (listAddress.size() > 0) {
			img_no_address.setVisibility(View.GONE);
			lv_address.setVisibility(View.VISIBLE);
		} else {
			img_no_address.setVisibility(View.VISIBLE);
			lv_address.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a modal dialog that cannot be dismissed with the back key. Cancel only clears the
	 * pending state; confirm starts ThreadDel, which deletes the address whose id is in delId.
	 */
	public void confirmDialog() {

		View v = LayoutInflater.from(MyAddressActivity.this).inflate(
				R.layout.dialog_about, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);

		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		Button btn_update = (Button) v.findViewById(R.id.btn_update);
		btn_update.setText("确定");
		tipTextView.setText("确定删除该地址吗?");
		confirmDialog = new Dialog(MyAddressActivity.this, R.style.loading_dialog);
		confirmDialog.setCancelable(false);
		
		confirmDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		confirmDialog.show();
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				clickType = "0";
			}
		});

		btn_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				new Thread(new ThreadDel()).start();
				clickType = "0";
				
			}
		});

	}

	public void initLayout() {
		lv_address = (ListView) findViewById(R.id.lv_address);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		btn_add = (Button) findViewById(R.id.btn_add);
		img_no_address = (ImageView) findViewById(R.id.img_no_address);
		btn_add.setOnClickListener(this);
		rl_back.setOnClickListener(this);
	}

	/**
	 * 删除地址
	 */
	public String delAddress() {
		String str = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		String tel = sp.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", tel));
		params.add(new BasicNameValuePair("action", "del"));
		params.add(new BasicNameValuePair("address_id", delId));
		String url = "http://api.example/api/newapp/set_address.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			// Both the connect timeout and the socket read timeout are 30000 ms, so a stalled
			// server fails each phase after about 30 seconds.
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					30000);
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				str = EntityUtils.toString(httpResponse.getEntity());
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
		return str;
	}

	/**
	 * 获取用户地址
	 */
	public String getAddress() {
		String str = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		String tel = sp.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", tel));
		String url = "http://api.example/api/newapp/get_address_list.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					30000);
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				str = EntityUtils.toString(httpResponse.getEntity());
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
		return str;
	}

	@Override
	public void onClick(View v) {
		// Compares views by identity against the fields set in initLayout. The add screen is
		// started without finishing this one, so onResume reloads the list when the user comes
		// back.
		if (v == rl_back) {
			finish();
			PublicUtil.animBack(MyAddressActivity.this);
		} else if (v == btn_add) {
			Intent intent = new Intent();
			intent.setClass(MyAddressActivity.this, AddressAddActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyAddressActivity.this);
		}

	}

	/**
	 * Reads the outer listAddress each time getCount and getView run, so swapping the field and
	 * then setting a new adapter is enough to show new data.
	 */
	class AdapterChooseAddress extends BaseAdapter {
		private LayoutInflater mInflater; // 动态布局映射

		public AdapterChooseAddress(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listAddress.size();
		}

		@Override
		public Object getItem(int position) {
			return listAddress.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Inflates a row and caches its TextViews only when there is no recycled view;
			// recycled views get their holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_my_address, null);

				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_tel = (TextView) convertView
						.findViewById(R.id.tv_tel);
				holder.tv_address = (TextView) convertView
						.findViewById(R.id.tv_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(listAddress.get(position).get("name") + "");
			holder.tv_tel.setText(listAddress.get(position).get("tel") + "");
			// The address is passed through PublicUtil.ToSBC, while name and tel are shown as they
			// are. Appending "" turns a missing value into the text null instead of throwing.
			holder.tv_address.setText(PublicUtil.ToSBC(listAddress
					.get(position).get("address")
					+ ""));
			return convertView;
		}

		public final class ViewHolder {
			public TextView tv_name;
			public TextView tv_tel;
			public TextView tv_address;
		}

	}
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread and may touch views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				dialog.dismiss();
				Toast toast = Toast.makeText(MyAddressActivity.this,
						"网络不给力请稍后再试!", Toast.LENGTH_LONG);
				toast.setDuration(2000);
				toast.show();
			} else if (msg.what == -1) {
				dialog.dismiss();
				Toast toast = Toast.makeText(MyAddressActivity.this, errorMsg,
						Toast.LENGTH_LONG);
				toast.setDuration(2000);
				toast.show();
			} else if (msg.what == 1) {
				dialog.dismiss();
				// obj is the list that ThreadAddress built. Replacing the field here keeps the
				// adapter from seeing a list that is half filled.
				listAddress = (List<HashMap<String, Object>>) msg.obj;
				initListView();
			} else if (msg.what == 2) {
				dialog.dismiss();
				Toast toast = Toast.makeText(MyAddressActivity.this,
						"删除成功", Toast.LENGTH_LONG);
				toast.setDuration(2000);
				toast.show();
				// Reruns the resume path, which shows the loading dialog again and refetches, so
				// the deleted row disappears.
				onResume();
			}
		};
	};
	/**
	 * If parsing fails at any point, no list is delivered. For example, an empty response, or one
	 * row without a "tel" field, throws JSONException and sends message 0. The UI then shows the
	 * network-error toast and keeps its old list.
	 */
	class ThreadAddress implements Runnable {

		@Override
		public void run() {
			String result = getAddress();
			JSONObject jsonResult = null;
			try {
				jsonResult = new JSONObject(result);

				if (jsonResult.getString("success").equals("1")) {
					String data = jsonResult.getString("data");
					// "data" is read as a string and parsed again as an array, and each element is
					// parsed again as an object.
					JSONArray jsonListAddressArray = new JSONArray(data);
					//新数据放进新的列表，在主线程中替换适配器读取的列表
					List<HashMap<String, Object>> listAddress = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonListAddressArray.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						JSONObject jsonAddress = new JSONObject(
								jsonListAddressArray.getString(i));
						map.put("address_id",
								jsonAddress.getString("address_id"));
						map.put("name", jsonAddress.getString("name"));
						map.put("address", jsonAddress.getString("address"));
						map.put("tel", jsonAddress.getString("tel"));
						listAddress.add(map);
					}
					myHandler.obtainMessage(1, listAddress).sendToTarget();
				} else {
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}

			} catch (JSONException e) {
				myHandler.sendEmptyMessage(0);
			}
		}
		
	}
	/**
	 * If "success" is "1", message 2 triggers a toast and a reload. Any other value sends the
	 * server's "data" text through -1, and an unparseable body sends 0.
	 */
	class ThreadDel implements Runnable {

		@Override
		public void run() {
			String result = delAddress();
			JSONObject jsonResult = null;
			try {
				jsonResult = new JSONObject(result);
				if (jsonResult.getString("success").equals("1")) {
					myHandler.sendEmptyMessage(2);
				} else {
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				myHandler.sendEmptyMessage(0);
			}
					
		}
		
	}

}
