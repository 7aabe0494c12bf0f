/*
 * Follows at most ten screens, giving each 80 steps of 100 ms looper time to open the next, and
 * stops when none opens.
 */
package com.valsadex.android.youxieren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valsadex.android.youxieren.activity.LoadActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host for the start command (README): Robolectric in place of a phone. It launches LoadActivity,
 * runs the service the app asks for with a device position, lets time pass, follows each screen the app opens
 * and prints each screen's name with the texts it shows. It presses nothing.
 */
public class AppHost extends ShopTestCase {

	/**
	 * Unlike ShopTestCase, the server state is not reloaded before the run.
	 */
	@Override
	public void resetServer() {
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		Activity screen = Robolectric.buildActivity(LoadActivity.class).setup().get();
		for (int shown = 0; screen != null && shown < 10; shown++) {
			for (Intent service; (service = shadowOf(screen).getNextStartedService()) != null;) {
				String name = screen.getPackageManager().resolveService(service, 0).serviceInfo.name;
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				Robolectric.buildService(type, service).create().startCommand(0, 1);
			}
			Intent next = null;
			for (int i = 0; i < 80 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				next = shadowOf(screen).getNextStartedActivity();
			}
			System.out.println("== " + screen.getClass().getSimpleName());
			System.out.print(texts(screen));
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("(message) " + ShadowToast.getTextOfLatestToast());
			}
			screen = next == null || next.getComponent() == null ? null
					: Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
							.setup().get();
		}
	}
}
