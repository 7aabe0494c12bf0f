/*
 * Shared base for the app tests. Before each test the stub server state is reloaded. Tests log in
 * through the user preferences, build screens with Robolectric, click or type, then poll for a
 * condition, a text or a toast while the main looper and the app's worker threads run. Screens a
 * step opened are read back with nextStarted.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** What every test of the app shares: a fresh server state, opening screens, waiting for the network. */
@RunWith(AppTestRunner.class)
public abstract class ShopTestCase {

	/**
	 * The mobile that login writes into the preferences and that the tests expect the server to
	 * know.
	 */
	public static final String TEL = "13800138000";

	@Before
	public void resetServer() {
		// Reloaded every time, so server changes made by one test, such as a received red paper or
		// a new password, are not seen by the next.
		StubServer.reset();
	}

	/**
	 * Marks the app as logged in by writing tel and isLogin=1 straight to the user preferences. It
	 * uses commit so both values are stored before the next screen reads them.
	 */
	protected static void login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
				.putString("tel", TEL).putString("isLogin", "1").commit();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the screen through create, start, resume and visible, so the returned
		// Activity is showing.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper while the app's worker threads talk to the server, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Up to 300 rounds, each moving the paused main looper on by 50 ms and sleeping 20 ms for
		// worker threads. That allows about 15 s of app time and 6 s of real time before failing.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checked once more, so a condition that turns true during the last round still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting");
		}
	}

	protected static void waitForText(Activity activity, String text) {
		waitUntil(() -> texts(activity).contains(text));
	}

	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The texts of all shown TextViews (buttons and edit fields included), one a line. */
	protected static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is not visible is skipped with all its children, so text under a hidden
		// parent never counts.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	protected static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no screen was opened", intent);
		return intent;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		// Runs what the click posted to the main looper. Work on other threads still needs
		// waitUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
