// Stand-in for the Baidu map SDK's MapStatusUpdate (vendor jar, not on Maven Central): a change of centre and/or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	/** The new centre, or null to keep it. */
	final LatLng target;
	/** The new zoom level, or NaN to keep it; zoomBy is added afterwards. */
	final float zoom;
	final float zoomBy;

	MapStatusUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	MapStatus applyTo(MapStatus status) {
		float level = (Float.isNaN(zoom) ? status.zoom : zoom) + zoomBy;
		return new MapStatus(target != null ? target : status.target, Math.max(3, Math.min(21, level)));
	}
}
