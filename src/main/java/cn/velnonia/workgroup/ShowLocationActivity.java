/*
 * Shows a map with an optional marker and tracks the device position. A "loc_msg" extra of the
 * form name|longitude|latitude places a marker, and the first location fix animates to it. If the
 * extra is absent, every fix recenters the map on the device. LocationReceiver stores each fix in
 * currentLocation, which the locate button uses to recenter. Lifecycle calls are forwarded to the
 * MapView.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

/**
 * 加载百度地图
 */
public class ShowLocationActivity extends Activity implements View.OnClickListener {

	MapView mapView;

	BaiduMap baiduMap;

	TextView addressView;

	Button locateButton;

	String locationName;

	/**
	 * longitude and latitude stay null unless loc_msg is non-empty; while null, no marker is added
	 * and the first-fix animation never runs.
	 */
	Double longitude;

	Double latitude;

	// 百度地图相关的类
	LocationClient locationClient;

	public LocationReceiver locationListener = new LocationReceiver();

	Marker marker;

	/**
	 * Cleared after the first animation to the passed point, so later fixes do not pull the map
	 * back.
	 */
	boolean firstFix = true;

	/**
	 * True only when the extra is absent. An empty string sets neither mode, so the map stays on
	 * its default center and never follows the device.
	 */
	boolean useCurrentLocation = false;

	BDLocation currentLocation;

	/**
	 * Recenters at zoom 18 on the last fix; it does nothing until the first fix arrives.
	 */
	@Override
	public void onClick(View v) {
		// 尚未定位成功时无法移动到当前位置
		if (currentLocation == null) {
			return;
		}
		LatLng point = new LatLng(currentLocation.getLatitude(),
				currentLocation.getLongitude());
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(point).zoom(18.0f);
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_show_location);
		Intent intent = getIntent();
		if(intent.getStringExtra("loc_msg")==null){
			useCurrentLocation = true;
		}else{
			if (intent.getStringExtra("loc_msg") != null
					&& !"".equals(intent.getStringExtra("loc_msg"))) {
				// split takes a regex, so the pipe is escaped. For example "Office|118.7|32.0"
				// gives name Office, longitude 118.7 and latitude 32.0. Fewer than three parts
				// throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
				// NumberFormatException.
				String[] location = intent.getStringExtra("loc_msg").toString()
						.split("\\|");
				longitude = Double.parseDouble(location[1]);
				latitude = Double.parseDouble(location[2]);
				locationName = location[0];
			}
		}		
		mapView = (MapView) findViewById(R.id.gp_bmapView);
		addressView = (TextView) findViewById(R.id.gp_addName);
		locateButton = (Button) findViewById(R.id.gp_locate);
		locateButton.setOnClickListener(this);
		addressView.setText(locationName);
		// 隐藏地图自带的控件
		int count = mapView.getChildCount();
		// The bound of count - 1 leaves the last child untouched. Image, zoom-control and text
		// children before it are hidden.
		for (int i = 0; i < count - 1; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ImageView) {
				child.setVisibility(View.GONE);
			}
			if (child instanceof ZoomControls) {
				child.setVisibility(View.GONE);
			}
			if (child instanceof TextView) {
				child.setVisibility(View.GONE);
			}
		}

		baiduMap = mapView.getMap();

		// A fixed starting view at zoom 16, used until a fix or the passed point moves the map.
		LatLng latLng = new LatLng(32.010035, 118.738857);
		// 对地图的中心点进行更新
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(latLng).zoom(16f)
						.build());
		// 初始化地图位置
		baiduMap.setMapStatus(mapStatusUpdate);
		// Must be enabled for setMyLocationData in the receiver to draw the position.
		baiduMap.setMyLocationEnabled(true);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);

		LocationClientOption option = new LocationClientOption();
		// 设置定位模式
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks the client for a new fix every 1000 ms, so the receiver runs repeatedly rather than
		// once.
		option.setScanSpan(1000);

		locationClient.setLocOption(option);
		locationClient.start();

		// 初始化一个Marker对象
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
				.fromResource(R.drawable.gp_icon_gcoding);
		// 没有传入位置时不显示标记
		if (latitude != null && longitude != null) {
			MarkerOptions markerOptions = new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.icon(bitmapDescriptor).zIndex(9).draggable(false);
			marker = (Marker) baiduMap.addOverlay(markerOptions);
		}
	}

	/**
	 * Stops the client before tearing down the map. mapView is set to null so that late callbacks
	 * hit the receiver's null check and return.
	 */
	@Override
	protected void onDestroy() {
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	/**
	 * Updates the my-location layer on each fix with a fixed direction of 100. It then either
	 * animates once to the passed point or, in current-location mode, follows every fix at zoom
	 * 18.
	 */
	public final class LocationReceiver implements BDLocationListener {

		@Override
		public final void onReceiveLocation(BDLocation location) {
			if (location == null || mapView == null) {
				return;
			}
			currentLocation = location;
			MyLocationData locationData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			baiduMap.setMyLocationData(locationData);
			if (firstFix && !useCurrentLocation && latitude != null
					&& longitude != null) {
				firstFix = false;
				LatLng point = new LatLng(latitude, longitude);
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(point).zoom(18.0f);
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));

			} else if (useCurrentLocation) {
				LatLng point = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(point).zoom(18.0f);
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
			}

		}

	}
}
