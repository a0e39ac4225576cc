// Stand-in for Google Play services (not served by any registry): how LocationClient asks for updates.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;
	long interval;

	public static LocationRequest create() {
		// Priority and interval start at 0 here, whereas Play services' create() defaults to
		// balanced power accuracy and a one-hour interval.
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

}
