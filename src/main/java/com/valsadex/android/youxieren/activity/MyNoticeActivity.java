/*
 * Shows the notices the server returns for the phone number stored under "tel" in the "user"
 * preferences. Every onResume shows a loading dialog and starts ThreadNotice, which calls
 * getNotice to post the number, parses the JSON reply into a fresh list of content/time maps and
 * passes that list to myHandler inside a message. On the main thread the handler swaps the list
 * into listNotice and builds a new AdapterNotice over it; on failure it dismisses the dialog and
 * shows a toast instead. AdapterNotice reads listNotice directly, and only the handler replaces
 * it.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class MyNoticeActivity extends Activity implements View.OnClickListener{

	private RelativeLayout rl_back;
	private ListView lv_notice;
	private Dialog dialog;
	private String errorMsg;
	private AdapterNotice adapterNotice;
	/**
	 * Starts empty, and the list view gets no adapter until the first successful load, so it shows
	 * nothing before then.
	 */
	private List<HashMap<String, Object>> listNotice = new ArrayList<HashMap<String, Object>>();
	

	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynotice);
		initLayout();
	}


	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only the first, so the notices are reloaded and
		// a new dialog is created each time.
		dialog = PublicUtil.createLoadingDialog(MyNoticeActivity.this, "正在加载...");
		dialog.show();
		new Thread(new ThreadNotice()).start();
	}




	public void initList()
	{
		// A new adapter is built for each load instead of notifying the old one; it reads
		// listNotice, which the handler has just replaced.
		adapterNotice = new AdapterNotice(MyNoticeActivity.this);
		lv_notice.setAdapter(adapterNotice);
	}
	
	
	class AdapterNotice extends BaseAdapter
	{
		
		private LayoutInflater mInflater; 
		 
		public AdapterNotice(Context context)
		{
			mInflater = LayoutInflater.from(context); 		  
		}
		
		@Override
		public int getCount() {
			return listNotice.size();
		}

		
	
		@Override
		public Object getItem(int position) {
			return listNotice.get(position);
		}

	
		@Override
		public long getItemId(int position) {
			return position;
		}

	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			ViewHolder holder = null;
		
			// convertView is null when the list has no row to recycle; the layout is then inflated
			// and its TextViews are cached in a ViewHolder tag, otherwise the cached holder is
			// reused and no lookup is repeated.
			if(convertView == null)
			{
				holder = new ViewHolder();
				
				
				convertView = mInflater.inflate(R.layout.item_notice,null);
	                
				holder.tv_notice = (TextView)convertView.findViewById(R.id.tv_notice);
				holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
				
				convertView.setTag(holder);
					
			}
			else
			{
			    holder = (ViewHolder)convertView.getTag();
			  
			}
			
			// The values are whatever jsonData.get returned, turned into text here, so a JSON
			// number for time shows as its digits.
			holder.tv_notice.setText(listNotice.get(position).get("content").toString());
			holder.tv_time.setText(listNotice.get(position).get("time").toString());
			
			
			
			return convertView;
		}
		 
		 public final class ViewHolder{
			 public TextView tv_notice,tv_time;
			
		 }

	}
	

	public void initLayout()
	{
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		lv_notice = (ListView) findViewById(R.id.lv_notice);
		

		rl_back.setOnClickListener(this);

	}
	
	
	
	/** 
	 * 获取公告
	 */
	public String getNotice(){
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		String tel = sp.getString("tel", "");
		params.add(new BasicNameValuePair("mobile", tel));
		String url = "http://app-server.example/api/newapp/get_notice.php";
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			
			httpPost.setEntity(entity);
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse response = httpclient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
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
	
	
	/**
	 * 线程
	 */
	class ThreadNotice implements Runnable {

		@Override
		public void run() {

			String result = getNotice();
			 
			try {
				JSONObject jsonResult = new JSONObject(result);
				String success = jsonResult.getString("success");
				if (success.equals("1")) {
					
					String data = jsonResult.getString("data");
					// data holds the array's JSON text, which is parsed a second time; an empty
					// array yields an empty list and a blank list view.
					JSONArray jsonDataArray = new JSONArray(data);
					//新数据放进新的列表，在主线程中替换适配器读取的列表
					List<HashMap<String, Object>> listNotice = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonDataArray.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						JSONObject jsonData = new JSONObject(jsonDataArray
								.getString(i));
						 
						 
						// get throws JSONException when a key is absent, so a single notice
						// lacking content or time fails the whole load as message 0.
						map.put("content", jsonData.get("content"));
						map.put("time", jsonData.get("time"));

						listNotice.add(map);
					}
					
					// The list travels in msg.obj, so the worker never writes the field the
					// adapter reads.
					myHandler.obtainMessage(1, listNotice).sendToTarget();
				} else {
					// Written before the -1 message is sent, so the handler sees it.
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				myHandler.sendEmptyMessage(0);
			}
			

		}

	}
	
	
	
	
	

	/**
	 * 监听器
	 */
	@Override
	public void onClick(View v) {

		if(v == rl_back)
		{
			finish();
			PublicUtil.animBack(this);
		}

	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				dialog.dismiss();
				Toast.makeText(MyNoticeActivity.this, "网络不给力，请稍后再试!", 2000).show();
			}

			else if (msg.what == -1) {
				dialog.dismiss();
				Toast.makeText(MyNoticeActivity.this, errorMsg, 2000).show();
			}

			else if (msg.what == 1) {
				dialog.dismiss();
				// Unchecked cast of the list built in ThreadNotice; only code 1 carries one.
				listNotice = (List<HashMap<String, Object>>) msg.obj;
				initList();
			}

		}
	};

	

}
