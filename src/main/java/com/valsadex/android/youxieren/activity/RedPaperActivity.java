/*
 * Shows the user's list of red packets, fetched by mobile number from a web service, and lets the
 * user claim one by tapping the banner or share the page. Each onResume shows a loading dialog and
 * starts ThreadRedPaper, which posts the request and parses the JSON on a background thread. It
 * then fills the banner and share fields and hands a fresh row list to handlerRedPaper, which
 * stores it in listItem on the main thread and calls initView. Tapping the banner runs
 * ThreadGetRedPaper, whose result reaches handlerReceive, which reloads the list by calling
 * onResume again. Both handlers treat message code 1 as success and -1 as failure.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.CanvasImageTask;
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

public class RedPaperActivity extends Activity implements View.OnClickListener {
	
	/**
	 * dialog covers the list load and dialog_receive covers the claim request; each handler
	 * dismisses only its own, so the two must stay separate.
	 */
	private Dialog dialog,dialog_receive;
	
	private LinearLayout ll_back,ll_share;
	private ImageView img_redpaper_banner;
	private ListView lv_redpaper;
	private ArrayList<HashMap<String,Object>> listItem;
	/**
	 * These start empty, so initView skips the banner download and showShare passes empty strings
	 * until a load succeeds; they are written on the worker thread and read on the main thread
	 * only after the handler message arrives.
	 */
	private String bannerUrl="", shareImg="", shareText="", shareUrl="", shareTitle="", messageStr="";
	
	@Override
    protected void onResume() {
    	super.onResume();
        // This runs on every return to the screen, not only the first, so the list is fetched
        // again each time, including when handlerReceive calls onResume after a claim.
        dialog = PublicUtil.createLoadingDialog(RedPaperActivity.this, "正在玩命加载中！");
        dialog.show();
        new Thread(new ThreadRedPaper()).start();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redpaper);
		initLayout();
	}
	
	public void initLayout(){
		img_redpaper_banner=(ImageView)findViewById(R.id.img_redpaper_banner);
		ll_back=(LinearLayout)findViewById(R.id.ll_back);
		ll_share=(LinearLayout)findViewById(R.id.ll_share);
		lv_redpaper=(ListView)findViewById(R.id.lv_redpaper);
	
		img_redpaper_banner.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		ll_share.setOnClickListener(this);
		
		int width=this.getWindowManager().getDefaultDisplay().getWidth();
		// The banner height is the screen width divided by 3.78 and truncated, so it keeps a fixed
		// aspect ratio; a 1080-pixel-wide screen gives (int) 285.7 = 285 pixels.
		RelativeLayout.LayoutParams bannerParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) (width/3.78));
		img_redpaper_banner.setLayoutParams(bannerParams);
	}
	
	//设置内容
	public void initView(){
		
		// An empty URL, whether the initial value or an empty server value, leaves the banner
		// image untouched.
		if(bannerUrl.length()>0){
			// 图片在后台任务中下载
			img_redpaper_banner.setTag(bannerUrl);
			// The URL is put in the tag before the task starts, because the task is handed only
			// the view.
			new CanvasImageTask().execute(img_redpaper_banner);
		}
		
		// A new adapter on each load makes the list read the listItem that handlerRedPaper has
		// just set.
		lv_redpaper.setAdapter(new MyAdapterRedPaper(this));
	}
	
	//得到红包列表
	public static String getRedPaper(Context context){
		// This stays empty when the status is not 200 or a caught exception occurs, so callers
		// must treat an empty string as failure.
		String results = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// When no number is stored, "0" is sent and the request still goes out.
		String phone = settings.getString("tel", "0");
		
        params.add(new BasicNameValuePair("mobile",phone));
        
        String url = "http://server.example/api/weixin/get_redpaper_list.php";
        HttpPost httpPost = new HttpPost(url);

        HttpEntity entity;
        try {
            entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
            httpPost.setEntity(entity);  
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Connect and socket-read waits are each capped at 30000 ms; a timeout is caught below
            // and leaves the empty result.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);

            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                results = EntityUtils.toString(response.getEntity());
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

        return results;
	}

	Handler handlerRedPaper = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created on the main thread, so this runs there and may touch the
            // dialog and views directly.
            if(msg.what == -1){
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), "网络不给力，请稍后再试！", 2000).show();
            }else if(msg.what == 1){
            	dialog.dismiss();
            	// The field is swapped here on the main thread, not in the worker, so it never
            	// changes under an adapter that is drawing.
            	listItem = (ArrayList<HashMap<String,Object>>) msg.obj;
            	initView();
            }
        }
    };
    
    public class ThreadRedPaper implements Runnable {
        public void run() {
        	String result = getRedPaper(RedPaperActivity.this);
        	try {
                // An empty result, or a body that is not a JSON object, throws JSONException and
                // ends in the failure message.
                JSONObject jsonResult= new JSONObject(result);
                
                // Only the string "1" counts as success; any other value, or a missing key that
                // throws, sends -1.
                if( jsonResult.getString("success").equals("1") )
                {
                	//获取banner url
					String data = jsonResult.getString("data");
					JSONObject jsonData = new JSONObject(data);
					// A missing key among banner, share, list or the share and row fields throws
					// and abandons the load, even though earlier fields may already have been
					// assigned.
					bannerUrl = jsonData.getString("banner");
					
					//获取分享信息
					String share = jsonData.getString("share");
					JSONObject jsonShare = new JSONObject(share);
					shareImg = jsonShare.getString("img");
					shareText = jsonShare.getString("text");
					shareUrl = jsonShare.getString("url");
					shareTitle = jsonShare.getString("title");
					
					//获取列表信息
					String list = jsonData.getString("list");
					JSONArray jsonArray = new JSONArray(list);
					//新数据放进新的列表，在主线程中替换适配器读取的列表
					ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String,Object>>();
					
					HashMap<String,Object> map;
					for(int i=0; i<jsonArray.length(); i++){
						map=new HashMap<String,Object>();
						// Each element is parsed again from its string form; every row must carry
						// all five keys, and all are kept as strings for the adapter.
						JSONObject jsonList=new JSONObject(jsonArray.get(i).toString());
						map.put("id", jsonList.getString("id"));
						map.put("status", jsonList.getString("status"));
						map.put("title", jsonList.getString("title"));
						map.put("amount", jsonList.getString("amount"));
						map.put("overtime", jsonList.getString("overtime"));
						
						listItem.add(map);
					}	
					
					// An empty array still sends code 1 with an empty list, which gives an empty
					// ListView.
					handlerRedPaper.obtainMessage(1, listItem).sendToTarget();
                }
                else
                {
                	handlerRedPaper.sendEmptyMessage(-1);
                }
        	} catch (JSONException e) {
        		handlerRedPaper.sendEmptyMessage(-1);
            }
        }
	 }

	//设置list view的适配器
	class MyAdapterRedPaper extends BaseAdapter
	{
	  	 private LayoutInflater mInflater;

		public MyAdapterRedPaper(Context context){
		   this.mInflater = LayoutInflater.from(context);
		  }
		
		   public int getCount() {
		    return listItem.size();//返回数组的长度
		   }   
		   
		   public Object getItem(int position) {
		    return listItem.get(position);
		   }
		   
		   public long getItemId(int position) {
		    return position;
		   }

		public View getView(int position, View convertView, ViewGroup parent){  
			// A new row is inflated on every call and convertView is not reused, so grey styling
			// from a status-0 row never carries over to another row.
			View view = mInflater.inflate(R.layout.item_redpaper, null);
			
            RelativeLayout rl_redPaper = (RelativeLayout)view.findViewById(R.id.rl_redpaper);
            TextView tv_num = (TextView)view.findViewById(R.id.tv_num);
            TextView tv_yuan = (TextView)view.findViewById(R.id.tv_yuan);
            TextView tv_redpaper_title = (TextView)view.findViewById(R.id.tv_redpaper_title);
            TextView tv_redpaper_time = (TextView)view.findViewById(R.id.tv_redpaper_time);
            ImageView img_past = (ImageView)view.findViewById(R.id.img_past);
            
            tv_num.setText(listItem.get(position).get("amount").toString());
            tv_redpaper_title.setText(listItem.get(position).get("title").toString());
            tv_redpaper_time.setText(listItem.get(position).get("overtime").toString());
            
            // Status "0" greys the background and all four texts to rgb(166,166,166) and shows
            // img_past; any other status keeps the layout's default look.
            if( listItem.get(position).get("status").toString().equals("0") ){
            	rl_redPaper.setBackgroundResource(R.drawable.redpaper_background_grey);
            	tv_num.setTextColor(Color.rgb(166, 166, 166));
            	tv_yuan.setTextColor(Color.rgb(166, 166, 166));
            	tv_redpaper_time.setTextColor(Color.rgb(166, 166, 166));
            	tv_redpaper_title.setTextColor(Color.rgb(166, 166, 166));
            	img_past.setVisibility(View.VISIBLE);
            }
            
			return view;
		}
	 }
    
	Handler handlerReceive = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == -1){
                dialog_receive.dismiss();
                Toast.makeText(getApplicationContext(), "网络不给力，请稍后再试！", 2000).show();
            }else if(msg.what == 1){
            	dialog_receive.dismiss();
            	// Calling onResume directly runs the list load again with its own dialog, so the
            	// claimed packet's new status appears, and then the server's data text is shown.
            	onResume();
            	Toast.makeText(getApplicationContext(), messageStr, 2000).show();
            }
        }
    };
    
    public class ThreadGetRedPaper implements Runnable {
        public void run() {
        	String results = receiveRedPaper();
        	Log.i("devlog", "-----results-->"+results);
        	
        	// Only an empty body counts as a failure here; a non-empty body needs just a data
        	// string, with no success check, and that text is shown whatever it says.
        	if(results.length()>0){
        		try {
        			JSONObject jsonResult= new JSONObject(results);
	                messageStr = jsonResult.getString("data");
	                
					handlerReceive.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
					handlerReceive.sendEmptyMessage(-1);
				}
        	}else{
        		handlerReceive.sendEmptyMessage(-1);
        	}
        }
	 }
    
    //领取微信红包
  	public String receiveRedPaper(){
  		// This uses the same request shape and failure rule as getRedPaper, returning an empty
  		// string on a non-200 status or a caught exception.
  		String results = "";
          List<NameValuePair> params = new ArrayList<NameValuePair>();
          
          SharedPreferences settings = getSharedPreferences("user", Context.MODE_PRIVATE);
  		String phone = settings.getString("tel", "0");
  		
          params.add(new BasicNameValuePair("mobile",phone));
          
          String url = "http://server.example/api/weixin/receive_redpaper.php";
          HttpPost httpPost = new HttpPost(url);

          HttpEntity entity;
          try {
              entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
              httpPost.setEntity(entity);  
              DefaultHttpClient httpClient = new DefaultHttpClient();
              httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
              httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
              HttpResponse response = httpClient.execute(httpPost);

              if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                  results = EntityUtils.toString(response.getEntity());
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

          return results;
  	}

  	  //分享
	 private void showShare() {
	        // This reads the share fields filled by the last successful list load; before that,
	        // all of them are empty strings.
	        ShareSDK.initSDK(this);
	        OnekeyShare oks = new OnekeyShare();
	        //关闭sso授权
	        oks.disableSSOWhenAuthorize(); 
	        // 分享时Notification的图标和文字
	        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
	        // title标题，微信、QQ和QQ空间等平台使用
	        oks.setTitle(shareTitle);
	        // titleUrl QQ和QQ空间跳转链接
	        oks.setTitleUrl(shareUrl);
	        // text是分享文本，所有平台都需要这个字段
	        oks.setText(shareText);
	       	oks.setImageUrl(shareImg);
	        // url在微信、微博，Facebook等平台中使用
	        oks.setUrl(shareUrl);
	        // comment是我对这条分享的评论，仅在人人网和QQ空间使用
	        oks.setComment("");
	        // site是分享此内容的网站名称，仅在QQ空间使用
	        oks.setSite(getString(R.string.app_name));
	        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
	        oks.setSiteUrl(shareUrl);

	        // 启动分享GUI
	        oks.show(this);
	    }

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in initLayout.
		if (v == ll_back) {
	  		finish();
	  		PublicUtil.animBack(RedPaperActivity.this);
	  	 }else if(v == ll_share){
	  		 showShare();
	  	 }else if(v == img_redpaper_banner){
	  		 // Tapping the banner claims a packet; a new dialog is created on each tap, and
	  		 // handlerReceive dismisses it on either outcome.
	  		 dialog_receive = PublicUtil.createLoadingDialog(RedPaperActivity.this, "正在玩命加载中！");
	  		 dialog_receive.show();
	  		 new Thread(new ThreadGetRedPaper()).start();
	  	 }
	}
}
