/*
 * Builds a three-tab screen whose tabs host ProductActivity, OrderActivity and MyHomeActivity
 * under the tags "main", "order" and "myhome". Switching is driven by three RelativeLayout views
 * from the layout rather than by the tab indicators. Each click selects a tab by tag and recolours
 * all three icons so that only the selected tab's icon uses its red drawable.
 */
package com.valsadex.android.youxieren.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.valsadex.android.youxieren.R;

public class TabhostActivity extends TabActivity implements View.OnClickListener {
	private TabHost tabHost;
	private TabHost.TabSpec tabSpec;
	private RelativeLayout rl_01, rl_02, rl_03;
	private ImageView img_01, img_02, img_03;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost);
		initLayout();
	}

	public void initLayout() {
		tabHost = getTabHost();
		// The tag strings given here must match the ones passed to setCurrentTabByTag in onClick.
		// The first tab added, "main", is the one shown when the screen opens.
		tabHost.addTab(tabHost.newTabSpec("main").setIndicator("Main")
				.setContent(new Intent(this, ProductActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("order").setIndicator("Order")
				.setContent(new Intent(this, OrderActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("myhome").setIndicator("MyHome")
				.setContent(new Intent(this, MyHomeActivity.class)));

		rl_01 = (RelativeLayout) findViewById(R.id.rl_01);
		rl_02 = (RelativeLayout) findViewById(R.id.rl_02);
		rl_03 = (RelativeLayout) findViewById(R.id.rl_03);

		img_01 = (ImageView) findViewById(R.id.img_01);
		img_02 = (ImageView) findViewById(R.id.img_02);
		img_03 = (ImageView) findViewById(R.id.img_03);

		rl_01.setOnClickListener(this);
		rl_02.setOnClickListener(this);
		rl_03.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Every branch sets all three icon backgrounds, not just the new one, so the previous red
		// icon is always reset to grey. Clicks on any other view are ignored.
		if (v == rl_01) {
			tabHost.setCurrentTabByTag("main");
			img_01.setBackgroundResource(R.drawable.main_01_red);
			img_02.setBackgroundResource(R.drawable.main_02_grey);
			img_03.setBackgroundResource(R.drawable.main_03_grey);
		} else if (v == rl_02) {
			tabHost.setCurrentTabByTag("order");
			img_01.setBackgroundResource(R.drawable.main_01_grey);
			img_02.setBackgroundResource(R.drawable.main_02_red);
			img_03.setBackgroundResource(R.drawable.main_03_grey);
		} else if (v == rl_03) {
			tabHost.setCurrentTabByTag("myhome");
			img_01.setBackgroundResource(R.drawable.main_01_grey);
			img_02.setBackgroundResource(R.drawable.main_02_grey);
			img_03.setBackgroundResource(R.drawable.main_03_red);
		}
	}

	
}
