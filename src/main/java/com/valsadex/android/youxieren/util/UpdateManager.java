/*
 * Checks a server for a newer build and offers to open its download. checkUpdate posts to a fixed
 * endpoint on a worker thread and compares the returned version_code with the installed
 * versionCode. Only when the server's value is higher does it pass the info text and URL to the
 * main-thread handler, which shows the update dialog. Every failure along the way is printed and
 * dropped, so the user sees nothing.
 */
package com.valsadex.android.youxieren.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsadex.android.youxieren.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 检查新版本
 */
@SuppressWarnings("deprecation")
public class UpdateManager {
	private Context mContext;
	/**
	 * Bound to the main looper, so the dialog is built on the UI thread even though the check runs
	 * on its own thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 后台检查新版本，有新版本时弹出更新对话框
	 * @param isAuto 自动检查（已是最新版本时不提示）
	 */
	public void checkUpdate(final boolean isAuto) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
					HttpResponse response = httpClient.execute(new HttpPost("http://api.appsite.example/api/newapp/get_version.php"));
					if (response.getStatusLine().getStatusCode() != 200) {
						return;
					}
					JSONObject jsonResult = new JSONObject(EntityUtils.toString(response.getEntity()));
					// The body must be JSON whose success field is the string "1", with a data
					// object holding version_code, info and url.
					if (!jsonResult.getString("success").equals("1")) {
						return;
					}
					final JSONObject jsonData = jsonResult.getJSONObject("data");
					// version_code arrives as a string; a non-numeric value throws, and the catch
					// below absorbs it.
					int versionCode = Integer.parseInt(jsonData.getString("version_code"));
					if (versionCode > getVersionCode()) {
						final String info = jsonData.getString("info");
						final String url = jsonData.getString("url");
						handler.post(new Runnable() {
							public void run() {
								showUpdateDialog(info, url);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private int getVersionCode() throws NameNotFoundException {
		// Throws NameNotFoundException if the package cannot be found; the catch in checkUpdate
		// absorbs it.
		return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
	}

	/** 更新对话框 */
	private void showUpdateDialog(String info, final String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_about, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		Button btn_update = (Button) v.findViewById(R.id.btn_update);
		tipTextView.setText(info);
		final Dialog updateDialog = new Dialog(mContext, R.style.loading_dialog);
		// Not cancelable, so only its two buttons close it.
		updateDialog.setCancelable(false);
		updateDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		updateDialog.show();
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
		btn_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
				// The dialog is dismissed first, then the URL goes to whatever app handles
				// ACTION_VIEW for it.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
