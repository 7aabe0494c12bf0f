/*
 * Collects a contact name, phone number and delivery address, checks them on the device, then
 * posts them to the address service on a background thread. The worker thread parses the reply and
 * reports one of three codes to a Handler bound to the main thread; the Handler dismisses the
 * loading dialog and shows a toast. On success the new entry is appended to the shared
 * Constant.listAddress and selected. The address chooser that opened this screen reads that list
 * and position, so its entries include the new address.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.application.ActivityApplication;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class AddressAddActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rl_back;
	private RelativeLayout rl_save;
	private EditText et_name;
	private EditText et_address;
	private EditText et_tel;
	/**
	 * Filled from the edit boxes in onClick just before the request thread starts; AddAddress and
	 * the Handler both read these fields.
	 */
	private String name="";
	private String tel="";
	private String address="";
	/**
	 * Written by the worker thread before it sends message -1, so the Handler can show the
	 * server's text.
	 */
	private String errorMsg="";
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_add);
		initLayout();
	}
	
	public void initLayout(){
		rl_back=(RelativeLayout) findViewById(R.id.rl_back);
		rl_save=(RelativeLayout) findViewById(R.id.rl_save);
		et_name=(EditText) findViewById(R.id.edit_name);
		et_tel=(EditText) findViewById(R.id.edit_tel);
		et_address=(EditText) findViewById(R.id.edit_address);
		rl_back.setOnClickListener(this);
		rl_save.setOnClickListener(this);
	}

	/**
	 * Blocks on network I/O and is called only from ThreadAdd, off the main thread. It returns the
	 * response body only for HTTP 200. Any other status, or any caught exception, leaves the empty
	 * string, which the caller's JSON parse then rejects.
	 */
	public String AddAddress(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// This local tel shadows the field. It holds the logged-in account number from the "user"
		// preferences and is sent as mobile; the contact number the user typed is this.tel, sent
		// as tel.
		String tel=getSharedPreferences("user", MODE_PRIVATE).getString("tel", "");
		params.add(new BasicNameValuePair("mobile",tel));
		params.add(new BasicNameValuePair("action","add"));
		params.add(new BasicNameValuePair("name",name));
		params.add(new BasicNameValuePair("tel",this.tel));
		params.add(new BasicNameValuePair("address",address));
		String url="http://shop.example/api/newapp/set_address.php";
		
		HttpPost httpRequest = new HttpPost(url);
		String strRet="";
        try
        {
        	httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
            HttpClient httpclient = new DefaultHttpClient();  
            // Connect and read timeouts are both 30000 ms. When either runs out, the IOException
            // handler catches it and the method returns the empty string.
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse httpResponse = httpclient.execute(httpRequest);  
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                strRet = EntityUtils.toString(httpResponse.getEntity());  
            }
        }
        catch(ConnectTimeoutException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return strRet;
	}
	
	@Override
	public void onClick(View v){
		if(v==rl_back){
			finish();
			PublicUtil.animBack(AddressAddActivity.this);
		}else if(v==rl_save){
			name=et_name.getText().toString().trim();
			tel=et_tel.getText().toString().trim();
			address=et_address.getText().toString().trim();
			// Checks run in order and only the first failure is shown; for example, an empty name
			// hides a bad phone number.
			if(name.length()<=0){
				Toast.makeText(AddressAddActivity.this, "联系人不能为空!", 2000).show();
			}else if(tel.length()<=0){
				Toast.makeText(AddressAddActivity.this, "联系电话不能为空!", 2000).show();
			}else if(!PublicUtil.isMobile(tel)){
				Toast.makeText(AddressAddActivity.this, "请输入正确的手机号!", 2000).show();
			}else if(address.length()<=0){
				Toast.makeText(AddressAddActivity.this, "收货地址不能为空!", 2000).show();
			}else{
				// Kept in a field because the Handler dismisses it once the worker thread reports
				// back.
				dialog=PublicUtil.createLoadingDialog(AddressAddActivity.this, "正在加载中...");
				dialog.show();
				new Thread(new ThreadAdd()).start();
			}
		}
	}
	
	class ThreadAdd implements Runnable{
		@Override
		public void run(){
			// An empty or non-JSON reply throws JSONException and becomes code 0. Timeouts,
			// non-200 statuses and unparsable bodies therefore all show the same network toast,
			// and so does a reply without a success or data key.
			String result=AddAddress();
			try{
				JSONObject jsonResult=new JSONObject(result);
				// Only the string "1" counts as success; any other value is treated as a rejection
				// whose message is in data.
				if(jsonResult.getString("success").equals("1")){
					myHandler.sendEmptyMessage(1);
				}else{
					errorMsg=jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			}catch(JSONException e){
				myHandler.sendEmptyMessage(0);
			}
		}
	}
	
	// 0: network failure, -1: server error message, 1: saved
	Handler myHandler=new Handler(){
		// The Handler is built during field initialisation on the main thread, so this runs there
		// and may touch views; the worker thread only sends codes.
		public void handleMessage(Message msg){
			if(msg.what==0){
				dialog.dismiss();
				Toast.makeText(AddressAddActivity.this, "网络不给力请稍后再试!", 2000).show();
			}else if(msg.what==-1){
				dialog.dismiss();
				Toast.makeText(AddressAddActivity.this, errorMsg, 2000).show();
			}else if(msg.what==1){
				dialog.dismiss();
				Toast.makeText(AddressAddActivity.this, "添加成功!", 2000).show();
				// Uses the same name, tel and address keys that the chooser reads for each row.
				HashMap<String,Object> map=new HashMap<String,Object>();
				map.put("name", name);
				map.put("address", address);
				map.put("tel", tel);
				Constant.listAddress.add(map);
				// Selects the new entry by its index. With two saved addresses the new one lands
				// at index 2, so the chooser marks the third row.
				Constant.listAddressPosition=Constant.listAddress.size()-1;
				// Pairs with the addActivity call that ChooseAddressActivity makes before opening
				// this screen.
				ActivityApplication.getInstance().deleteLast();
				finish();
				PublicUtil.animBack(AddressAddActivity.this);
			}
		}
	};
}
