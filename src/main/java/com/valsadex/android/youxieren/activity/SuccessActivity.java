/*
 * Shows a result screen whose tip is Constant.tips with its {x} placeholder filled from values
 * held in CheckOrderActivity, and offers two exits: back, or on to OrderManagerActivity. Both
 * exits call deleteAll on the ActivityApplication instance first.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.application.ActivityApplication;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

/**
 * 业务预约成功
 * */
public class SuccessActivity extends Activity implements View.OnClickListener {
	// 数据及组件
	private RelativeLayout rl_back;
	private Button btn_toOrder;
	private TextView tv_tips;
	public String show = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.success);
		// 加载布局文件
		initLayout();
	}

	/** 初始化数据 */
	public void initData() {
		try {
			// A missing show extra makes getStringExtra return null and toString throw; the empty
			// catch absorbs it and show keeps "0", as it also does for an empty extra.
			String strShow = getIntent().getStringExtra("show").toString();
			if (strShow.length() > 0) {
				show = strShow;
			}
		} catch (Exception e) {

		}
	}

	/** 初始化布局 */
	public void initLayout() {
		// 绑定控件
		btn_toOrder = (Button) this.findViewById(R.id.btn_toOrder);
		tv_tips = (TextView) this.findViewById(R.id.tv_tips);
		rl_back = (RelativeLayout) this.findViewById(R.id.rl_back);
		// 设置监听器
		rl_back.setOnClickListener(this);
		btn_toOrder.setOnClickListener(this);
		// 设置文字
		String tipsNew = Constant.tips.replace("{x}", String.valueOf(CheckOrderActivity.timeLeft)+CheckOrderActivity.timeRight);
		tv_tips.setText(tipsNew);
	}

	/** 监听器 */
	@Override
	public void onClick(View v) {
		// 返回按钮事件
		if (v == rl_back) {
			ActivityApplication.getInstance().deleteAll();
			finish();
			PublicUtil.animBack(this);
		}else if(v == btn_toOrder){
			// OrderManagerActivity is started before this activity finishes, and it fetches its
			// list on resume.
			ActivityApplication.getInstance().deleteAll();
			Intent intent = new Intent();
			intent.setClass(SuccessActivity.this, OrderManagerActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(this);
			finish();
		}else{
			finish();
			PublicUtil.animBack(this);
		}
	}

}
