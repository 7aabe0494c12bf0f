/*
 * A pair of callbacks that mirror AbsListView's scroll callbacks, so an adapter can pass its
 * list's scroll events on to another object.
 */
package com.valsadex.android.youxieren.listener;

import android.widget.AbsListView;

/**
 * 列表适配器转发的滚动事件
 */
public interface OnAdapterScrollListener {
	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

	void onScrollStateChanged(AbsListView view, int scrollState);
}
