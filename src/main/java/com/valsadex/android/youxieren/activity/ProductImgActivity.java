/*
 * Shows one product's picture, name, description and price, all passed in as Intent extras.
 * onCreate reads the extras first, because initLayout uses them to fill the title and the styled
 * text. MyThreadImg fetches the picture on a worker thread into the bitmap field, then signals
 * myHandler on the main thread to put it in img_pic. Both the back view and the system back key
 * close the screen through PublicUtil.animDown.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

public class ProductImgActivity extends Activity implements OnClickListener {
	private ImageView img_pic;
	private LinearLayout ll_back;
	/**
	 * Filled from the Intent by initPic; getStringExtra gives null for a missing extra, which then
	 * replaces these defaults.
	 */
	private String pic = "", goods_name = "", price = "", content = "",
			unit = "";
	private TextView tv_product, tv_title, tv_price, tv_context;
	/**
	 * Written by the worker thread, then read by myHandler only after message 1.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_img);

		// Must run before initLayout, which reads goods_name, content, price and unit.
		initPic();
		initLayout();

	}

	public void initPic() {
		try {
			Intent intent = getIntent();
			pic =  intent.getStringExtra("pic");
			goods_name = intent.getStringExtra("goods_name");
			unit = intent.getStringExtra("unit");
			price = intent.getStringExtra("price");
			content = intent.getStringExtra("content");
		} catch (Exception e) {
		}
	}

	public void initLayout() {
		img_pic = (ImageView) findViewById(R.id.img_pic);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_context = (TextView) findViewById(R.id.tv_context);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(goods_name);

		// Started before the text is set, so the download runs while the labels are filled.
		new Thread(new MyThreadImg()).start(); // 图片在子线程中下载

		SpannableStringBuilder spanContext = setSpanContext();
		tv_context.setText(spanContext);

		SpannableStringBuilder spanPrice = setSpanPrice();
		tv_price.setText(spanPrice);
	}

	/**
	 * 获取ContextSpanStr String
	 * 
	 * @return 产品介绍的带样式文本
	 */
	private SpannableStringBuilder setSpanContext() {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		String label = "产品介绍：";
		builder.append(label + " ");
		// The span starts after the label and its space; "产品介绍：" plus " " is 6 chars, so content
		// "abc" is colored from 6 to 9.
		int startOne = builder.length();
		String text = content;
		int endOne = startOne + text.length();
		builder.append(text);
		ForegroundColorSpan spanOne = new ForegroundColorSpan(
				Color.rgb(0, 0, 0));
		// EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the black span.
		builder.setSpan(spanOne, startOne, endOne,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * 获取PriceSpan String
	 * 
	 * @return 价格的带样式文本
	 */
	private SpannableStringBuilder setSpanPrice() {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		String label = "价格：";
		builder.append(label + " ");
		int startTwo = builder.length();
		// e.g. price "12" and unit "斤" give "12元/斤", 5 chars; after the 4-char "价格： " the span
		// covers 4 to 9.
		String text = price + "元/" + unit;
		int endTwo = startTwo + text.length();
		builder.append(text);
		ForegroundColorSpan spanTwo = new ForegroundColorSpan(
				Color.rgb(0, 0, 0));

		builder.setSpan(spanTwo, startTwo, endTwo,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	@Override
	public void onClick(View v) {
		if (v == ll_back) { // 返回按键
			finish();
			PublicUtil.animDown(this);
		}
	}

	@Override
	public void onBackPressed() { // 重写返回键，实现界面切换动画
		finish();
		PublicUtil.animDown(this);
	}

	/**
	 * Created on the main thread while the activity is constructed, so its messages run there,
	 * where img_pic may be changed.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				img_pic.setImageBitmap(bitmap);
			}
		}

	};

	class MyThreadImg implements Runnable {
		@Override
		public void run() {

			bitmap = PublicUtil.returnBitMap(pic);

			Message msg = Message.obtain(); // 生成新的消息
			// Sent after bitmap is assigned, so the handler always sees the downloaded result.
			myHandler.sendEmptyMessage(1);
		}

	}
}
