/*
 * Shows the order-success screen with a tips text and one button whose action depends on the
 * optional "show" extra. A value of "2" only closes this screen with the back animation, while
 * anything else, including the default "0", opens TabhostActivity and then closes this one.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

public class SuccessOrderActivity extends Activity implements View.OnClickListener {
	private TextView tv_title;
	private Button btn_toOrder;
	private TextView tv_remark;
	public String show="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.success_order);
		initData();
		initLayout();
	}
	public void initData(){
		try {
			Intent intent=getIntent();
			// When the extra is absent, getStringExtra returns null and toString throws, which the
			// empty catch swallows, so show stays "0". An empty string also keeps "0".
			String showStr=intent.getStringExtra("show").toString();
			if (showStr.length()>0) {
				show=showStr;
			}
		} catch (Exception e) {
		}
		
	}
	public void initLayout(){		
		tv_title=(TextView)findViewById(R.id.Title);
		btn_toOrder=(Button)findViewById(R.id.btn_toOrder);
		tv_remark=(TextView)findViewById(R.id.tv_remark);
		
		btn_toOrder.setOnClickListener(this);
		
		tv_remark.setText(Constant.tips);
	}
	public void onClick(View v){
		if(v==btn_toOrder){
			if (show.equals("2")) {
				this.finish();
				PublicUtil.animBack(SuccessOrderActivity.this);
			}else{
				Intent intent = new Intent();
				intent.setClass(SuccessOrderActivity.this, TabhostActivity.class);
				startActivity(intent);
				PublicUtil.animEnter(SuccessOrderActivity.this);
				finish();
			}
		}
	}
}
