/*
 * A profile hub that shows summary values kept in Constant along with the phone number saved in
 * the "user" preferences. Each row tap routes to another screen. Customer service can be reached
 * through the dialer, or through csDialog, which asks for confirmation and then places the call
 * directly. Logging out marks the stored session as logged out and closes the screen.
 */
package com.valsadex.android.youxieren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.android.youxieren.R;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

public class MyHomeActivity extends Activity implements OnClickListener {
	private RelativeLayout rl_back;
	private RelativeLayout rl_about;
	private RelativeLayout rl_logout;
	private RelativeLayout rl_address;
	private RelativeLayout rl_feedbick;
	private RelativeLayout rl_notice;
	private RelativeLayout rl_tel;
	private RelativeLayout rl_order;
	private RelativeLayout rl_redpaper;
	/**
	 * Kept as a field so the dialog's button listeners can dismiss it.
	 */
	Dialog backDialog;
	private TextView tv_order_num;
	private TextView tv_redpaper_num;
	private TextView tv_reg_time;
	private TextView tv_tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myhome);
		initLayout();
		initNum();
	}

	/**
	 * The values are read only here, during onCreate, so changes made to Constant later are not
	 * shown until the activity is created again.
	 */
	public void initNum() {
		tv_order_num.setText(Constant.order_num);
		tv_redpaper_num.setText(Constant.redpaper_num);
		tv_reg_time.setText(Constant.reg_time);
	}

	public void initLayout() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_notice = (RelativeLayout) findViewById(R.id.rl_notice);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_feedbick = (RelativeLayout) findViewById(R.id.rl_feedbick);
		rl_tel = (RelativeLayout) findViewById(R.id.rl_tel);
		rl_order = (RelativeLayout) findViewById(R.id.rl_order);
		rl_redpaper = (RelativeLayout) findViewById(R.id.rl_redpaper);
		rl_logout=(RelativeLayout) findViewById(R.id.rl_logout);
		tv_order_num = (TextView) findViewById(R.id.tv_order_num);
		tv_redpaper_num = (TextView) findViewById(R.id.tv_redpaper_num);
		tv_reg_time = (TextView) findViewById(R.id.tv_reg_time);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		rl_logout.setOnClickListener(this);
		rl_redpaper.setOnClickListener(this);
		rl_order.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_notice.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_feedbick.setOnClickListener(this);
		rl_tel.setOnClickListener(this);
		// Uses the same "user" preferences entry that MyAddressActivity sends as mobile; it shows
		// an empty string if no number has been stored.
		SharedPreferences sp=getSharedPreferences("user",Context.MODE_PRIVATE);
		String tel=sp.getString("tel", "");
		tv_tel.setText(tel);
	}

	/**
	 * Shows Constant.cs inside a confirmation dialog that cannot be dismissed with the back key.
	 * Confirm uses ACTION_CALL, which places the call at once and needs Android's CALL_PHONE
	 * permission.
	 */
	public void csDialog() {

		View v = LayoutInflater.from(MyHomeActivity.this).inflate(
				R.layout.dialog_about, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		Button btn_update = (Button) v.findViewById(R.id.btn_update);
		btn_update.setText("确定");
		tipTextView.setText(Constant.cs);
		backDialog = new Dialog(MyHomeActivity.this, R.style.loading_dialog);
		backDialog.setCancelable(false);
		backDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		backDialog.show();
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backDialog.dismiss();
			}
		});
		btn_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backDialog.dismiss();
				 Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ Constant.cs));
				 MyHomeActivity.this.startActivity(intent);
			}
		});

	}
	
	/**
	 * Each branch matches a view by identity against the fields set in initLayout. Only the back
	 * and logout branches finish this activity.
	 */
	@Override
	public void onClick(View v) {
		if (v == rl_back) {
			finish();
			PublicUtil.animBack(MyHomeActivity.this);
		} else if (v == rl_address) {
			Intent intent = new Intent();
			intent.setClass(MyHomeActivity.this, MyAddressActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyHomeActivity.this);
		} else if (v == rl_notice) {
			Intent intent = new Intent();
			intent.setClass(MyHomeActivity.this, MyNoticeActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyHomeActivity.this);
		} else if (v == rl_about) {
			Intent intent = new Intent();
			intent.setClass(MyHomeActivity.this, AboutActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyHomeActivity.this);

		} else if (v == rl_feedbick) {
			Intent intent = new Intent();
			intent.setClass(MyHomeActivity.this, FeedBackActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyHomeActivity.this);
		} else if (v == rl_tel) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no call permission is involved.
			Intent intent = new Intent();  
			intent.setAction(Intent.ACTION_DIAL);  
			intent.setData(Uri.parse("tel:"+ Constant.cs));  
			startActivity(intent); 

		} else if (v == rl_order) {
			Intent intent = new Intent();
			intent.setClass(MyHomeActivity.this, OrderManagerActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyHomeActivity.this);
		} else if (v == rl_redpaper) {
			Intent intent = new Intent();
			intent.setClass(MyHomeActivity.this, RedPaperActivity.class);
			startActivity(intent);
			PublicUtil.animEnter(MyHomeActivity.this);
		}else if(v==rl_logout){

			// Logout only sets isLogin to "0"; tel and the other keys stay stored. commit writes
			// synchronously, so the flag is saved before the toast appears and the screen closes.
			SharedPreferences personal = getSharedPreferences("user",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = personal.edit();
			editor.putString("isLogin", "0");
			editor.commit();
			Toast toast = Toast.makeText(MyHomeActivity.this, "退出成功!",
					Toast.LENGTH_LONG);
			toast.setDuration(2000);
			toast.show();
			finish();
			PublicUtil.animBack(MyHomeActivity.this);
		}

	}

}
