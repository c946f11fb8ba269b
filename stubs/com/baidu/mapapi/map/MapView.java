// Stand-in for the Baidu map SDK's MapView (vendor jar, not on Maven Central): a plain map with no tiles.
// It draws a plain background, its markers as red dots and the device's position as a blue dot, places
// the info window above its point, pans on a drag and reports a tap as a map click.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

public final class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ZoomControls zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xDF));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		if (show && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.setMapStatus(MapStatusUpdateFactory.zoomIn());
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.setMapStatus(MapStatusUpdateFactory.zoomOut());
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT));
		} else if (!show && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	/** Nothing runs in the background of the plain map, so pausing and resuming change nothing. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.markers.clear();
		map.infoWindow = null;
		removeAllViews();
	}

	/** Pixels per degree at the current zoom level (256 pixels span the world at level 0). */
	private double scale() {
		// The map scales degrees linearly on both axes, for example 256 × 4096 / 360 ≈ 2913 pixels
		// per degree at zoom 12. The real map uses a Mercator projection, so points far from the
		// equator land on other pixels than they would there.
		return 256 * Math.pow(2, map.status.zoom) / 360;
	}

	private float xOf(double longitude) {
		return (float) (getWidth() / 2 + (longitude - map.status.target.longitude) * scale());
	}

	private float yOf(double latitude) {
		return (float) (getHeight() / 2 - (latitude - map.status.target.latitude) * scale());
	}

	private LatLng pointAt(float x, float y) {
		return new LatLng(map.status.target.latitude - (y - getHeight() / 2) / scale(),
				map.status.target.longitude + (x - getWidth() / 2) / scale());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow;
		if (window != null && window.view.getParent() == this) {
			int w = window.view.getMeasuredWidth(), h = window.view.getMeasuredHeight();
			int x = (int) xOf(window.position.longitude) - w / 2;
			int y = (int) yOf(window.position.latitude) + window.yOffset - h;
			window.view.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = 8 * getResources().getDisplayMetrics().density;
		if (map.myLocationEnabled && map.myLocation != null) {
			float x = xOf(map.myLocation.longitude), y = yOf(map.myLocation.latitude);
			paint.setColor(Color.argb(0x40, 0x1E, 0x88, 0xE5));
			// The accuracy ring turns metres into degrees at a fixed 111000 metres per degree.
			canvas.drawCircle(x, y, Math.max(r, (float) (map.myLocation.accuracy / 111000 * scale())), paint);
			paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
			canvas.drawCircle(x, y, r / 2, paint);
		}
		paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
		// Every marker is drawn as a red dot with a radius of 8 dp. Its icon, zIndex and draggable
		// options are ignored, whereas the real map draws each marker's own icon.
		for (Marker marker : map.markers) {
			canvas.drawCircle(xOf(marker.options.position.longitude), yOf(marker.options.position.latitude), r, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragging || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				if (!dragging) {
					dragging = true;
					map.startMove();
				}
				LatLng centre = pointAt(getWidth() / 2 - (event.getX() - lastX), getHeight() / 2 - (event.getY() - lastY));
				map.moveTo(new MapStatus(centre, map.status.zoom));
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				map.finishMove();
			} else if (map.clickListener != null) {
				map.clickListener.onMapClick(pointAt(event.getX(), event.getY()));
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
