// Stand-in for the Baidu map SDK's BaiduMap (vendor jar, not on Maven Central): the state of one plain
// map (centre, zoom, markers, the device's position, an info window) that its MapView draws. Status
// changes reach the listener at once, whether the code or a drag made them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView view;
	MapStatus status = new MapStatus.Builder().build();
	final List<Marker> markers = new ArrayList<Marker>();
	boolean myLocationEnabled;
	MyLocationData myLocation;
	InfoWindow infoWindow;
	private final UiSettings uiSettings = new UiSettings();
	OnMapClickListener clickListener;
	private OnMapStatusChangeListener statusListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		startMove();
		moveTo(update.applyTo(status));
		finishMove();
	}

	/** The plain map does not animate: the change is made at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	void startMove() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(status);
		}
	}

	void moveTo(MapStatus next) {
		status = next;
		if (statusListener != null) {
			statusListener.onMapStatusChange(status);
		}
		view.requestLayout();
		view.invalidate();
	}

	void finishMove() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		view.invalidate();
	}

	public Marker addOverlay(OverlayOptions options) {
		Marker marker = new Marker(this, (MarkerOptions) options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	void removeMarker(Marker marker) {
		markers.remove(marker);
		view.invalidate();
	}

	public void showInfoWindow(InfoWindow window) {
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
		}
		infoWindow = window;
		view.addView(window.view);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}
}
