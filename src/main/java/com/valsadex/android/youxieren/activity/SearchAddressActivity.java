/*
 * Address entry screen: it clears the static name and tel on TypeActivity when created, returns to
 * TabhostActivity on back, and passes a non-empty trimmed address to TypeActivity as the "address"
 * extra.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

public class SearchAddressActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_ok, ll_back;
	private EditText edit_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address);
		initLayout();

		// Resets these static values each time this screen is created.
		TypeActivity.name = "";
		TypeActivity.tel = "";
	}

	public void initLayout() {

		ll_ok = (LinearLayout) findViewById(R.id.ll_ok);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		edit_address = (EditText) findViewById(R.id.edit_address);
		ll_ok.setOnClickListener(this);
		ll_back.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// The back key and ll_back do the same thing: reopen TabhostActivity and close this
		// screen.
		Intent intent = new Intent();
		intent.setClass(this, TabhostActivity.class);
		startActivity(intent);
		finish();
		PublicUtil.animBack(this);
	}

	@Override
	public void onClick(View v) {

		if (v == ll_back) {

			Intent intent = new Intent();
			intent.setClass(this, TabhostActivity.class);
			startActivity(intent);
			finish();
			PublicUtil.animBack(this);
		} else if (v == ll_ok) {
			String addressStr = edit_address.getText().toString().trim();
			// Input of only spaces counts as empty after trim.
			if (addressStr.length() <= 0) {
				Toast.makeText(getApplicationContext(), "请填写配送地址！", 2000).show();
			} else {

				Intent intent = new Intent();
				intent.putExtra("address", addressStr);
				intent.setClass(SearchAddressActivity.this, TypeActivity.class);
				startActivity(intent);
				// Unlike the back path, this screen is not finished, so returning from
				// TypeActivity comes back here.
				PublicUtil.animEnter(this);

			}
		}
	}

}
