// Stand-in for the Baidu location SDK's BDLocation (vendor jar, not on Maven Central): one fix, taken
// from an Android Location as LocationClient received it (coordinates as the device gives them).
package com.baidu.location;

import android.location.Location;

public final class BDLocation {

	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** The fix's accuracy radius in metres. */
	public float getRadius() {
		return location.getAccuracy();
	}
}
