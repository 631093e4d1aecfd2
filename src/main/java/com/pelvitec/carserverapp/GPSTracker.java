package com.pelvitec.carserverapp;

import android.content.Context;
import android.location.Location;

/**
 * The device's last known location, read once when it is made.
 */
public class GPSTracker {

	public boolean canGetLocation = false;
	private Location location;

	public GPSTracker(Context context) {
		location = Utilty.getLocation(context);
		canGetLocation = location != null;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}
