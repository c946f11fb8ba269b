/*
 * Static map helper for a Baidu MapView that init registers and release clears; searchNearby and
 * searchCity use that view's context, so they need init first. locate makes a one-shot location
 * fix, shows and centres it on the map if one is set, and hands the callback a place named by the
 * Geocoder in the China locale. The searches call the Geocoder synchronously on the calling thread
 * and turn each Address into a PoiInfo or PoiInfo2. The marker, move and zoom methods act directly
 * on the map passed in.
 */
package bank.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import bank.data.model.PoiInfo2;

import cn.velnonia.workgroup.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 地图助手（不是对话框）：定位、周边与城市内地点搜索、标记、移动与缩放地图。
 * Places are named by the device's Geocoder; where it knows none, the point itself is the one
 * nearby place, named by its coordinates.
 */
public final class ConfirmDialog {

	public interface LocationCallback {
		void onLocated(PoiInfo2 poiInfo2);
	}

	public interface PoiSearchCallback {
		void onFound(PoiInfo2 current, List<PoiInfo> poiList);

		void onFailed();
	}

	public interface CitySearchCallback {
		void onFound(List<PoiInfo2> poiList);

		void onFailed();
	}

	private static MapView mapView;
	private static LocationClient locationClient;

	public static void init(MapView view) {
		mapView = view;
	}

	/** 定位一次：地图移到所在位置并显示它，再把该位置交给回调。 */
	public static void locate(final Context context, final LocationCallback callback) {
		// Only one LocationClient is kept, so a new locate call stops the earlier one before
		// replacing it.
		if (locationClient != null) {
			locationClient.stop();
		}
		final LocationClient client = new LocationClient(context);
		locationClient = client;
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopping at the first fix makes each locate call a one-shot request.
				client.stop();
				if (mapView != null) {
					mapView.getMap().setMyLocationData(new MyLocationData.Builder().accuracy(location.getRadius())
							.latitude(location.getLatitude()).longitude(location.getLongitude()).build());
					moveTo(location.getLatitude(), location.getLongitude(), mapView.getMap());
				}
				// The callback runs even without a map; describe blocks on the Geocoder and falls
				// back to coordinates when it fails or finds nothing.
				callback.onLocated(describe(context, location.getLatitude(), location.getLongitude()));
			}
		});
		client.start();
	}

	/** 搜索周边：current 为该点本身，poiList 为 Geocoder 给出的附近地址（没有时只有该点）。 */
	public static void searchNearby(double latitude, double longitude, PoiSearchCallback callback) {
		List<Address> addresses;
		try {
			// Asks for up to 10 addresses. A Geocoder I/O failure goes to onFailed, while a
			// missing Geocoder or no results just gives an empty list.
			addresses = fromLocation(mapView.getContext(), latitude, longitude, 10);
		} catch (IOException e) {
			callback.onFailed();
			return;
		}
		PoiInfo2 current = describe(addresses.isEmpty() ? null : addresses.get(0), latitude, longitude);
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		for (Address address : addresses) {
			PoiInfo poi = new PoiInfo();
			poi.name = nameOf(address);
			poi.address = address.getAddressLine(0);
			// An address without coordinates is placed at the searched point.
			poi.location = address.hasLatitude() && address.hasLongitude()
					? new LatLng(address.getLatitude(), address.getLongitude()) : new LatLng(latitude, longitude);
			pois.add(poi);
		}
		// With no addresses, current carries the coordinate name, e.g. "31.200000 121.500000", and
		// becomes the only entry, so onFound never gets an empty list.
		if (pois.isEmpty()) {
			PoiInfo poi = new PoiInfo();
			poi.name = current.name;
			poi.address = current.address;
			poi.location = new LatLng(latitude, longitude);
			pois.add(poi);
		}
		callback.onFound(current, pois);
	}

	/** 在城市内按关键字搜索地点。 */
	public static void searchCity(String city, String keyword, CitySearchCallback callback) {
		List<Address> addresses = null;
		try {
			if (Geocoder.isPresent()) {
				addresses = new Geocoder(mapView.getContext(), Locale.CHINA)
						.getFromLocationName(city == null ? keyword : city + " " + keyword, 10);
			}
		} catch (IOException e) {
			addresses = null;
		}
		List<PoiInfo2> places = new ArrayList<PoiInfo2>();
		if (addresses != null) {
			for (Address address : addresses) {
				// Results without coordinates are dropped. An empty list after that ends in
				// onFailed, the same as a Geocoder error or a missing Geocoder.
				if (address.hasLatitude() && address.hasLongitude()) {
					places.add(describe(address, address.getLatitude(), address.getLongitude()));
				}
			}
		}
		if (places.isEmpty()) {
			callback.onFailed();
		} else {
			callback.onFound(places);
		}
	}

	public static Marker addMarker(double latitude, double longitude, BaiduMap baiduMap) {
		return baiduMap.addOverlay(new MarkerOptions().position(new LatLng(latitude, longitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.gp_icon_gcoding)));
	}

	public static void moveTo(double latitude, double longitude, BaiduMap baiduMap) {
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}

	public static void zoomIn(MapView view) {
		view.getMap().setMapStatus(MapStatusUpdateFactory.zoomIn());
	}

	public static void zoomOut(MapView view) {
		view.getMap().setMapStatus(MapStatusUpdateFactory.zoomOut());
	}

	/**
	 * Stops any pending location request and forgets the map, so the searches need init again
	 * before they use mapView.
	 */
	public static void release() {
		if (locationClient != null) {
			locationClient.stop();
			locationClient = null;
		}
		mapView = null;
	}

	private static List<Address> fromLocation(Context context, double latitude, double longitude, int max)
			throws IOException {
		// A false Geocoder.isPresent and a null result both become an empty list, so callers only
		// check isEmpty.
		List<Address> addresses = Geocoder.isPresent()
				? new Geocoder(context, Locale.CHINA).getFromLocation(latitude, longitude, max) : null;
		return addresses != null ? addresses : new ArrayList<Address>();
	}

	private static PoiInfo2 describe(Context context, double latitude, double longitude) {
		List<Address> addresses;
		try {
			addresses = fromLocation(context, latitude, longitude, 1);
		} catch (IOException e) {
			addresses = new ArrayList<Address>();
		}
		return describe(addresses.isEmpty() ? null : addresses.get(0), latitude, longitude);
	}

	private static PoiInfo2 describe(Address address, double latitude, double longitude) {
		PoiInfo2 place = new PoiInfo2();
		place.latitude = latitude;
		place.longitude = longitude;
		if (address != null) {
			place.name = nameOf(address);
			place.address = address.getAddressLine(0);
			place.city = address.getLocality();
		} else {
			// Locale.US keeps the decimal point a dot; e.g. 31.2, 121.5 gives "31.200000
			// 121.500000", used as both name and address, with city left unset.
			place.name = String.format(Locale.US, "%.6f %.6f", latitude, longitude);
			place.address = place.name;
		}
		return place;
	}

	private static String nameOf(Address address) {
		return address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
	}
}
