// Stand-in for the Baidu map SDK's UiSettings (vendor jar, not on Maven Central). The plain map has no
// pinch zoom, so the zoom-gesture switch is only kept.
package com.baidu.mapapi.map;

public final class UiSettings {

	boolean zoomGesturesEnabled = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}
}
