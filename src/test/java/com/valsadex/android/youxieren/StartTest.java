/*
 * Covers the app's start. The splash screen starts the location service and, after about three
 * seconds, opens the guide on a first run or the shop on later runs. The location service saves a
 * simulated position. The isInsert value in the user preferences is what tells a first run from a
 * later one: the guide must set it to 1, and the later-run test sets it beforehand.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valsadex.android.youxieren.activity.LeadActivity;
import com.valsadex.android.youxieren.activity.LoadActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.service.LocationService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ShopTestCase {

	@Test
	public void firstRunShowsTheGuideThenTheShop() {
		LoadActivity load = open(LoadActivity.class);
		// The started service Intent is resolved through the package manager to check that it
		// targets LocationService.
		Intent service = shadowOf(load).getNextStartedService();
		assertEquals(LocationService.class.getName(),
				load.getPackageManager().resolveService(service, 0).serviceInfo.name);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent guide = nextStarted(load);
		assertEquals(LeadActivity.class.getName(), guide.getComponent().getClassName());

		LeadActivity lead = open(LeadActivity.class, guide);
		click(lead, R.id.btn_start);
		assertEquals("1", lead.getSharedPreferences("user", 0).getString("isInsert", "0"));
		assertEquals(ProductActivity.class.getName(), nextStarted(lead).getComponent().getClassName());
		assertTrue(lead.isFinishing());
	}

	@Test
	public void laterRunsOpenTheShopAfterTheSplash() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("isInsert", "1").commit();
		LoadActivity load = open(LoadActivity.class);
		// Time is stepped to 2.9 s with no screen opened yet, then 0.2 s more to 3.1 s, by which
		// the shop must be open. The splash delay therefore lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(null, shadowOf(load).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ProductActivity.class.getName(), nextStarted(load).getComponent().getClassName());
	}

	@Test
	public void locationServiceStoresThePosition() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.5);
		here.setLongitude(121.25);
		// The simulated fix is set before the service is created, so a position is already
		// available when the service starts.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		SharedPreferences gps = RuntimeEnvironment.getApplication().getSharedPreferences("gps", 0);
		// Both coordinates are expected to be stored as text in the gps preferences, in the usual
		// string form of the double.
		assertEquals("31.5", gps.getString("lat", ""));
		assertEquals("121.25", gps.getString("lng", ""));
	}
}
