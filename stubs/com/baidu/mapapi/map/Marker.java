// Stand-in for the Baidu map SDK's Marker (vendor jar, not on Maven Central): a marker on one map.
package com.baidu.mapapi.map;

public final class Marker {

	final BaiduMap map;
	final MarkerOptions options;

	Marker(BaiduMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.removeMarker(this);
	}
}
