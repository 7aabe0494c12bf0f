/*
 * Shows a web page in a WebView with JavaScript enabled, taking the address from the url extra of
 * the starting intent; the back bar closes the screen.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.PublicUtil;

public class EventActivity extends Activity implements View.OnClickListener {
	
	private String url="";
	private RelativeLayout rl_back;
	private WebView wv_event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        
        // initUrl and initLayout must run first, because initWebView loads the stored url into the
        // WebView that initLayout looks up.
        initUrl();
        initLayout();
        initWebView();
    }
    
    public void initWebView(){
    	wv_event.loadUrl(url);
    	wv_event.getSettings().setJavaScriptEnabled(true);
    }
    
    public void initUrl(){
    	url=getIntent().getStringExtra("url");
    }
    
    public void initLayout(){
    	rl_back=(RelativeLayout)findViewById(R.id.rl_back);
    	wv_event=(WebView)findViewById(R.id.wv_event);
    	
        rl_back.setOnClickListener(this);
    }
    
    
	@Override
	public void onClick(View v) {
		if(v==rl_back){
			finish();
			PublicUtil.animBack(this);
		}
	}
}
