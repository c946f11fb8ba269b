package cn.velnonia.workgroup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

/** What the map screens' tests share: setting the device's location and reading the drawn map. */
final class MapScreens {

	/** The stand-in map draws markers as dots of this colour. */
	static final int MARKER = 0xFFE53935;

	static void setDeviceLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour at the centre of a view as drawn (opaque). */
	static int centreColour(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) | 0xFF000000;
	}
}
