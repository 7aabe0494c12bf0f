/*
 * Static helpers used across screens: transition animations, a loading dialog, pixel and
 * screen-size helpers, phone-number checking, image download and half-width to full-width text
 * conversion.
 */
package com.valsadex.android.youxieren.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valsadex.android.youxieren.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 公共方法
 */
public class PublicUtil {

	/** 进入新界面的动画 */
	public static void animEnter(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/** 返回上一界面的动画 */
	public static void animBack(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/** 向下退出的动画 */
	public static void animDown(Activity activity) {
		activity.overridePendingTransition(R.anim.anim_null, R.anim.activity_down);
	}

	/** 耗时等待对话框 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// The dialog is not cancelable, so the back key leaves it showing and the caller must
		// dismiss it.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.75 is 17.5,
		// plus 0.5 gives 18.0, which casts to 18.
		return (int) (dpValue * scale + 0.5f);
	}

	/** 屏幕宽度(px) */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 是否为手机号 */
	public static boolean isMobile(String mobile) {
		// Accepts exactly eleven digits, the first a 1 and the second 3 to 9; a ten-digit input
		// fails.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** 根据url取图片，取不到时返回null */
	public static Bitmap returnBitMap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 seconds, and every failure, a timeout
			// included, returns null. This is network I/O, so call it off the main thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 半角转全角 */
	public static String ToSBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > ' ' && c[i] < 127) {
				// Printable ASCII from '!' (33) to '~' (126) shifts by 65248 into the full-width
				// forms block, so '3' (51) becomes U+FF13. The space becomes the ideographic
				// space, and all other characters stay unchanged.
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}
}
