/*
 * Shows one product's detail and lets the user step a quantity up or down. onCreate reads num and
 * goods_id from the starting Intent, finds the views, wires the clicks and shows num. It then
 * starts ThreadGetProductDetail, which posts goods_id, parses the reply into the goods_name, pic,
 * content, price and unit fields and signals myHandler. The handler fills the views through
 * initProduct on success, shows the server message on -1 and closes the screen on 0. Leaving by
 * the back key or by rl_hui sets result code 3, and BitmapCache is a byte-sized in-memory image
 * cache for Volley's ImageLoader.
 */
package com.valsadex.android.youxieren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.CanvasImageTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends Activity implements View.OnClickListener {

	private ScrollView sv;
	private RelativeLayout rl_hui, rl_add, rl_sub;
	private TextView tv_num, tv_production, tv_unit, tv_content, tv_title, tv_price;
	private ImageView img_product;
	private String goods_id;
	/**
	 * Static, so the count is shared by every instance of this activity and stays in the class
	 * after the screen closes; initData overwrites it on each start.
	 */
	public static int num = 0;
	/**
	 * Written by the worker thread before it sends message 1; initProduct reads them on the main
	 * thread afterwards.
	 */
	private String goods_name, pic, content, price, unit;
	private String errorMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);

		// Order matters: initNum needs num from initData and tv_num from initLayout, and the
		// thread starts last because its success path writes into views found here.
		initData();
		initLayout();
		initEvents();
		initNum();
		startAnim();

		new Thread(new ThreadGetProductDetail()).start();
	}

	class ThreadGetProductDetail implements Runnable {

		@Override
		public void run() {

			String result = getProductDetail();

			try {
				JSONObject jsonResult = new JSONObject(result);
				String success = jsonResult.getString("success");
				if (success.equals("1")) {
					String data = jsonResult.getString("data");

					JSONObject jsonData = new JSONObject(data);

					goods_name = jsonData.getString("goods_name");
					pic = jsonData.getString("pic");
					content = jsonData.getString("content");
					price = jsonData.getString("price");
					unit = jsonData.getString("unit");

					myHandler.sendEmptyMessage(1);
				} else {
					errorMsg = jsonResult.getString("data");
					myHandler.sendEmptyMessage(-1);
				}
			} catch (JSONException e) {
				myHandler.sendEmptyMessage(0);
			}

		}

	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Code 0 covers an unparsable or empty reply, including a failed request, since
			// getProductDetail then returns an empty string; the screen closes because there is
			// nothing to show.
			if (msg.what == 0) {
				Toast.makeText(ProductDetailActivity.this, "网络不给力，请稍后再试!", 2000)
						.show();
				finish();
			}

			else if (msg.what == -1) {
				Toast.makeText(ProductDetailActivity.this, errorMsg, 2000)
						.show();
			}

			else if (msg.what == 1) {
				initProduct();
			}

		}
	};

	public void initProduct() {
		tv_price.setText("￥" + price);
		tv_unit.setText(unit + "");
		tv_title.setText(goods_name + "");
		tv_content.setText(content + "");

		// The image URL is attached to the view as its tag, and only the view is handed to
		// CanvasImageTask.
		img_product.setTag(pic);
		new CanvasImageTask().execute(img_product); // 图片在后台任务中下载

	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		// Result code 3 is returned whether the user leaves by the back key or by rl_hui, so the
		// caller sees both exits the same way.
		setResult(3);
		finish();
		overridePendingTransition(R.anim.anim_null, R.anim.zoomout);
	}

	public void initEvents() {
		rl_hui.setOnClickListener(this);
		rl_add.setOnClickListener(this);
		rl_sub.setOnClickListener(this);
	}

	public void startAnim() {
		AnimationUtils.loadAnimation(this,
				R.anim.activity_down);
		AnimationUtils.loadAnimation(this,
				R.anim.product_show);

	}

	public void initLayout() {
		sv = (ScrollView) findViewById(R.id.sv);
		rl_hui = (RelativeLayout) findViewById(R.id.rl_hui);
		rl_add = (RelativeLayout) findViewById(R.id.rl_add);
		rl_sub = (RelativeLayout) findViewById(R.id.rl_sub);
		tv_num = (TextView) findViewById(R.id.tv_num);
		tv_production = (TextView) findViewById(R.id.tv_production);
		tv_unit = (TextView) findViewById(R.id.tv_unit);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_price = (TextView) findViewById(R.id.tv_price);
		img_product = (ImageView) findViewById(R.id.img_product);

	}

	public void initData() {

		Intent intent = getIntent();
		// The extra must be a decimal string; parseInt throws NumberFormatException if it is
		// missing or not a number, which aborts onCreate.
		num = Integer.parseInt(intent.getStringExtra("num"));
		goods_id = intent.getStringExtra("goods_id");

	}

	public void initNum() {

		tv_num.setText(num + "");

	}

	/**
	 * 获取商品详情
	 */
	public String getProductDetail() {
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("goods_id", goods_id));

		String url = "http://app-server.example/api/newapp/get_goods_detail.php";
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
				Log.i("devlog", "-----result---->" + result);
				Log.i("devlog", "----result的长度-->" + result.length());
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

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		if (v == rl_hui) {
			setResult(3);
			finish();
			overridePendingTransition(R.anim.anim_null, R.anim.zoomout);
		} else if (v == rl_add) {
			num++;
			initNum();
		} else if (v == rl_sub) {
			// Keeps num from going below zero: from 1 a tap gives 0, and further taps are ignored.
			// rl_add has no upper limit.
			if (num >= 1) {
				num--;
				initNum();
			}
		}

	}

	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			// The budget is 10 * 1024 * 1024 = 10,485,760 bytes, because sizeOf measures each
			// entry in bytes rather than counting entries.
			int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Byte size of the pixel data; for example, a 500x400 ARGB_8888 bitmap has
					// 2000 row bytes, so 800,000 bytes, and about 13 such images fit before the
					// least recently used one is evicted.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}

			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			// Keyed by URL; a miss returns null, which leaves ImageLoader to fetch the image.
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}

	}

}
