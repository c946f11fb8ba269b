// Stand-in for the Baidu map SDK's BitmapDescriptor (vendor jar, not on Maven Central): a marker icon, by resource id.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	/** The drawable resource, 0 once recycled. */
	int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	public void recycle() {
		resId = 0;
	}
}
