/*
 * Splash screen that starts a background location service and, after a fixed three-second delay,
 * routes to the product screen or the introduction screen depending on a stored flag. A second
 * path also lives here: ThreadLoad fetches nested picture data through getData, appends it to the
 * shared static ProductActivity.listItemImg, and signals myHandler. myHandler then either routes
 * onward or shows an error and closes. Both paths choose the destination from the same isInsert
 * value in the user preferences file.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);

		// 后台开启自动定位
		startService(new Intent("com.location.service").setPackage(getPackageName()));
		
		// 加载旧版本
		loadOld();
	}

	public void loadOld() {
		// The Handler is created on the main thread, so the runnable runs there after 3000 ms and
		// can start activities.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// isInsert defaults to "0" when it was never written, which sends a first run to
				// LeadActivity; any value other than "0" or "1" matches neither branch, and the
				// splash stays open.
				String isInsert = getSharedPreferences("user", MODE_PRIVATE).getString("isInsert","0");
				if (isInsert.equals("1")) {
					Intent intent = new Intent();
					intent.setClass(LoadActivity.this, ProductActivity.class);
					LoadActivity.this.startActivity(intent);
					PublicUtil.animEnter(LoadActivity.this);
					// Finishing after startActivity takes the splash off the back stack, so Back
					// does not return to it.
					LoadActivity.this.finish();
				} else if (isInsert.equals("0")) {
					Intent intent = new Intent();
					intent.setClass(LoadActivity.this, LeadActivity.class);
					LoadActivity.this.startActivity(intent);
					PublicUtil.animEnter(LoadActivity.this);
					LoadActivity.this.finish();
				}
			}
		}, 3000);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 means the load failed or the server reported failure: the message is shown, and
			// the activity closes 2000 ms later, leaving time for the toast.
			if (msg.what == -1) {
				Toast.makeText(LoadActivity.this, "您的网络不给力，请检查网络后再进应用!", 2000).show();
				Handler myHandler = new Handler();
				myHandler.postDelayed(new Runnable() {
					public void run() {
						LoadActivity.this.finish();
					}
				}, 2000);
			} else if (msg.what == 1) {
				// On success the same flag decides, but "1" leads to NewProductActivity rather
				// than the ProductActivity used by loadOld.
				String isInsert = getSharedPreferences("user", MODE_PRIVATE).getString("isInsert","0");
				if (isInsert.equals("1")) {
					Intent intent = new Intent();
					intent.setClass(LoadActivity.this, NewProductActivity.class);
					LoadActivity.this.startActivity(intent);
					PublicUtil.animEnter(LoadActivity.this);
					LoadActivity.this.finish();
				} else if (isInsert.equals("0")) {
					Intent intent = new Intent();
					intent.setClass(LoadActivity.this, LeadActivity.class);
					LoadActivity.this.startActivity(intent);
					PublicUtil.animEnter(LoadActivity.this);
					LoadActivity.this.finish();
				}
			}
		}
	};
	
	
    public String getData(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String result="";
		HttpPost httpRequest=new HttpPost("http://api.appsite.example/api/newapp/get_data.php");  
		try  
		{  
			//添加请求参数到请求对象
			HttpEntity httpEntity=new UrlEncodedFormEntity(params,"utf-8");
			httpRequest.setEntity(httpEntity);
			//发送请求并等待响应
			HttpClient httpClient = new DefaultHttpClient();
			// The connect and read timeouts are both 30000 ms; a timeout is an IOException and
			// ends in one of the handlers below with an empty result.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000); 
			HttpResponse httpResponse=httpClient.execute(httpRequest);  
			//若状态码为200 ok
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				//读返回数据
				result=EntityUtils.toString(httpResponse.getEntity());
				Log.i("xulei", "-----result---->"+result);
				Log.i("xulei", "----result的长度-->"+result.length());
			}else{
				result="";
			}
		}catch(ConnectTimeoutException e){
			e.printStackTrace();
			result="";
		} catch (UnsupportedEncodingException e) {  
			e.printStackTrace();  
			result="";
	    } catch (ClientProtocolException e) {  
	    	e.printStackTrace();  
	    	result="";
	    } catch (IOException e) {  
	    	e.printStackTrace();  
	    	result="";
	    }  
	    // Every failure, including a non-200 status, yields an empty string, so callers test the
	    // length alone to detect failure.
	    return result;
	 }
    
    
    
    class ThreadLoad implements Runnable {
		@Override
		public void run() {
			String result=getData();
			if(result.length()<=0){
				myHandler.sendEmptyMessage(0);
				return;
			}else{
				try {
					JSONObject jsonResult = new JSONObject(result);
					if(jsonResult.getString("success").equals("1")){
						String data=jsonResult.getString("data");							
						JSONObject jsonData = new JSONObject(data);							      
						// right is a JSON string holding a three-level array: groups, then rows,
						// then picture objects.
						String right=jsonData.getString("right");							
						JSONArray jsonRightArray=new JSONArray(right);
						// k starts at 1, so the first group in right is never read.
						for(int k=1;k<jsonRightArray.length();k++ ) {
							String rightArray3=jsonRightArray.getString(k);
							JSONArray jsonRightArray3=new JSONArray(rightArray3);
							List<ArrayList<HashMap<String, Object>>> listItemChild=new ArrayList<ArrayList<HashMap<String,Object>>>();
							for(int i=0;i<jsonRightArray3.length();i++ ) {
								String rightArray2=jsonRightArray3.getString(i);
								JSONArray jsonRightArray2=new JSONArray(rightArray2);
								ArrayList<HashMap<String,Object>> childlistItem=new ArrayList<HashMap<String,Object>>();
								for(int j=0;j<jsonRightArray2.length();j++ ) {
									Log.i("xulei", "------load-->"+j);
									
									JSONObject jsonRight = new JSONObject(jsonRightArray2.getString(j));
             		        		HashMap<String, Object> map = new HashMap<String, Object>();        
             		        		// Each pic URL is passed to PublicUtil.returnBitMap on this
             		        		// worker thread, and its result is stored under pic.
             		        		map.put("pic",PublicUtil.returnBitMap(jsonRight.getString("pic")));	 
             		        		
             		        		childlistItem.add(map);
								}	
								listItemChild.add(childlistItem);
							}
							// Groups are appended to the static list without clearing it, so
							// ProductActivity sees them in the order k visits them, starting from
							// group 1.
							ProductActivity.listItemImg.add(listItemChild);
						}
						myHandler.sendEmptyMessage(1);
					}else{
						myHandler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					myHandler.sendEmptyMessage(-1);
				}
			}
		}
	}

	/**
	 * Has an empty body, so clicks routed to this listener do nothing.
	 */
	public void onClick(View v) {
	}
}
