/*
 * Keeps one process-wide instance, set in onCreate, and a list of screens in the order they were
 * added, so callers can close the newest screen or all of them together.
 */
package com.valsadex.android.youxieren.application;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录需要一起关闭的界面
 */
public class ActivityApplication extends Application {
	private static ActivityApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until the framework has run onCreate.
		instance = this;
	}

	public static ActivityApplication getInstance() {
		return instance;
	}

	/** 记录界面 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭最后记录的界面 */
	public void deleteLast() {
		if (activityList.size() > 0) {
			activityList.remove(activityList.size() - 1).finish();
		}
	}

	/** 关闭所有记录的界面 */
	public void deleteAll() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
