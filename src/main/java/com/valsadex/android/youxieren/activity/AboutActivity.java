/*
 * Shows an about page by loading a fixed remote page into a WebView. Tapping the back bar finishes
 * the screen and then calls PublicUtil.animBack.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

public class AboutActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rl_back;
	private WebView wv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initLayout();
	}
	
	public void initLayout(){
		rl_back=(RelativeLayout) findViewById(R.id.rl_back);
		wv=(WebView) findViewById(R.id.wv_about);
		// Called only from initLayout, so every new instance of this screen requests the page
		// again.
		wv.loadUrl("http://shop.example/api/newapp/aboutus.php");
		rl_back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v==rl_back){
			finish();
			PublicUtil.animBack(AboutActivity.this);
		}
	}

}
