/*
 * Loads a payment page URL passed in the intent into a WebView that has JavaScript on and a
 * MyObject bridge exposed to the page as youxieren. onCreate reads the extras before initLayout
 * because initLayout displays the title. A progress dialog covers loading, and the back key asks
 * for confirmation before leaving for ProductActivity with details restored from the user
 * preferences.
 */
package com.valsadex.android.youxieren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.pay.MyObject;
import com.valsadex.android.youxieren.util.PublicUtil;

/**
 * 页面跳转至支付宝WAP页面支付
 * 
 * */
public class WebAlipayActivity extends Activity implements View.OnClickListener {

	private String id;// 用户aid
	private String url;// 支付页面网址
	private String title;// 页面标题
	private String orderId;// 支付宝订单号
	private WebView mWebView;// webview
	private ProgressDialog progressbar;
	private LinearLayout ll_back;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webalipay);
		// 获取传值
		Intent intent = getIntent();
		// Extras: url to load, title for the header and tradeNO; a missing extra leaves its field
		// null.
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		orderId = intent.getStringExtra("tradeNO");
		// Must follow the title read, because initLayout puts title into the header text view.
		initLayout();
		// 获取user参数
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		id = sharedPreferences.getString("aid", "");
		mWebView = (WebView) findViewById(R.id.wv_zhuanti);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Shown before the first load; onPageFinished closes it once, and later page finishes find
		// it already gone.
		progressbar = ProgressDialog.show(this, "", "正在玩命加载~");
		mWebView.setWebViewClient(new WebViewClient() {
			// 在当前页面打开网址
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// Returning false lets the WebView itself load every link, so navigation stays
				// inside this screen.
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				if (progressbar.isShowing()) {
					progressbar.dismiss();
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error the WebView is hidden and a short toast is shown.
				mWebView.setVisibility(View.GONE);
				Toast.makeText(WebAlipayActivity.this, "加载失败", 1000).show();
				super.onReceivedError(view, errorCode, description, failingUrl);

			}

		});
		// 绑定js
		mWebView.addJavascriptInterface(new MyObject(this, this), "youxieren");
		// 加载网址
		loadUrl();
	}

	private void loadUrl() {
		mWebView.loadUrl(url);
	}

	/** 初始化布局 */
	public void initLayout() {
		tv_title = (TextView) this.findViewById(R.id.tv_zhuanti);
		ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
		// 加载标题
		tv_title.setText(title);
		// 加载监听事件
		ll_back.setOnClickListener(this);
	}

	// 监听点击事件
	@Override
	public void onClick(View v) {
		if (v == ll_back) {
			finish();
			PublicUtil.animBack(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens the dialog, so holding the key does not stack dialogs;
		// returning true stops the default back handling from finishing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(
					WebAlipayActivity.this);
			mBuilder.setMessage("您即将离开支付页面回到首页!");
			mBuilder.setTitle("提示");
			mBuilder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(WebAlipayActivity.this,
									ProductActivity.class);
							SharedPreferences preferences = getSharedPreferences("user",
									Context.MODE_APPEND);
							// ProductActivity gets id, title, address and aid read back from the
							// user preferences, each defaulting to an empty string.
							intent.putExtra("id", preferences.getString("id", ""));
							intent.putExtra("title", preferences.getString("title", ""));
							intent.putExtra("address", preferences.getString("address", ""));
							intent.putExtra("aid", preferences.getString("aid", ""));
							startActivity(intent);
							// This activity finishes after starting ProductActivity, and the slide
							// animations replace the default transition.
							finish();
							overridePendingTransition(R.anim.slide_left_in,
									R.anim.slide_right_out);
						}
					});
			mBuilder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			mBuilder.create().show();
			return true;
		} else {
			// Every other key keeps the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}
}
