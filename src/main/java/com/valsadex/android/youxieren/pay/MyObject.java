/*
 * Bridges a web page to the native payment screen. When exposed to a WebView, its annotated method
 * can be called from page script; it starts WebAlipayActivity with the url, title and trade number
 * as extras, then plays the enter animation on the given activity.
 */
package com.valsadex.android.youxieren.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.valsadex.android.youxieren.activity.WebAlipayActivity;
import com.valsadex.android.youxieren.util.PublicUtil;

/**
 * 打开支付页面，页面中的js也可调用
 */
public class MyObject {
	private Context context;
	private Activity activity;

	public MyObject(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	@JavascriptInterface
	public void toWebAliPay(String url, String title, String tradeNO) {
		Intent intent = new Intent(context, WebAlipayActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("tradeNO", tradeNO);
		activity.startActivity(intent);
		PublicUtil.animEnter(activity);
	}
}
