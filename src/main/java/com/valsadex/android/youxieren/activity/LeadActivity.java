/*
 * First-launch guide screen: its only button records in the "user" preferences that the guide was
 * seen, opens ProductActivity and finishes itself so Back does not return here.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

/**
 * 首次进入的引导页
 */
public class LeadActivity extends Activity implements View.OnClickListener {
	private Button btn_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lead);
		btn_start = (Button) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_start) {
			// 记录已看过引导页
			Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
			// The flag is stored as the string "1" under "isInsert"; commit writes synchronously,
			// so it is saved before the next screen starts.
			editor.putString("isInsert", "1");
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(LeadActivity.this, ProductActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(LeadActivity.this);
			finish();
		}
	}
}
