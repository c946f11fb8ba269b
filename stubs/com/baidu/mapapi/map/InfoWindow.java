// Stand-in for the Baidu map SDK's InfoWindow (vendor jar, not on Maven Central): a view shown above a point.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public final class InfoWindow {

	final View view;
	final LatLng position;
	/** Pixels from the point down to the window's bottom edge (negative lifts it). */
	final int yOffset;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
		this.position = position;
		this.yOffset = yOffset;
	}
}
