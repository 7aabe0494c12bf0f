/*
 * Loads, off the main thread, the image whose URL is each ImageView's tag, then sets the bitmaps
 * on the main thread. The views and URLs are saved in doInBackground so that onPostExecute can
 * pair each bitmap with its view.
 */
package com.valsadex.android.youxieren.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * 后台加载ImageView的tag(图片url)所指的图片
 */
public class CanvasImageTask extends AsyncTask<ImageView, Void, Bitmap[]> {
	private ImageView[] views;
	private String[] urls;

	@Override
	protected Bitmap[] doInBackground(ImageView... params) {
		views = params;
		urls = new String[params.length];
		Bitmap[] bitmaps = new Bitmap[params.length];
		for (int i = 0; i < params.length; i++) {
			// Every view passed in needs a non-null tag at the moment the task runs.
			urls[i] = params[i].getTag().toString();
			bitmaps[i] = PublicUtil.returnBitMap(urls[i]);
		}
		return bitmaps;
	}

	@Override
	protected void onPostExecute(Bitmap[] bitmaps) {
		for (int i = 0; i < views.length; i++) {
			// 复用的视图已换了tag时不再设置
			if (bitmaps[i] != null && urls[i].equals(views[i].getTag())) {
				views[i].setImageBitmap(bitmaps[i]);
			}
		}
	}
}
