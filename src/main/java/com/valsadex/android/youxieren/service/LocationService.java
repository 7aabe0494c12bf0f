/*
 * Started service that records the device position in the private "gps" preferences as latitude
 * and longitude strings under "lat" and "lng". On each start it first seeds the stored values from
 * the last known fix of each enabled provider, then registers for updates. onDestroy unregisters,
 * and binding is not supported.
 */
package com.valsadex.android.youxieren.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * 后台定位，把经纬度存入"gps"
 */
public class LocationService extends Service implements LocationListener {
	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null) {
						onLocationChanged(location);
					}
					// Updates arrive at most once every 60000 ms (one minute), and only after a
					// move of at least 100 metres.
					locationManager.requestLocationUpdates(provider, 60000, 100, this);
				}
			}
		} catch (SecurityException e) {
			// Android 6+：用户未授予定位权限
			e.printStackTrace();
		}
		// START_STICKY asks the system to restart the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		Editor editor = getSharedPreferences("gps", MODE_PRIVATE).edit();
		editor.putString("lat", String.valueOf(location.getLatitude()));
		editor.putString("lng", String.valueOf(location.getLongitude()));
		// commit writes synchronously, so readers see both new values once it returns.
		editor.commit();
	}

	// 旧版本系统会调用以下方法
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
