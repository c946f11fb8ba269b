/*
 * Starts the place picker for a user and feeds the device one GPS fix through the shared map
 * helpers. It then checks that the map's centre pixel has the marker colour and that the place
 * list has one row. Tapping send must finish with RESULT_OK, the coordinates as longitude then
 * latitude, and a message whose first comma-separated field is the listed place's name.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Picking a place: the device's location is shown, listed, chosen and handed back to the chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationDemoTest {

	@Test
	public void theDevicesLocationIsShownListedAndSentBack() {
		LocationDemo screen = Robolectric.buildActivity(LocationDemo.class,
				new Intent().putExtra("userId", "10001")).setup().get();
		// The fix is set after setup, so the screen has to pick it up from location updates rather
		// than from a fix known at start.
		MapScreens.setDeviceLocation(32.06, 118.78);

		// The map is centred on the device's place, which carries a marker.
		assertEquals(MapScreens.MARKER, MapScreens.centreColour(screen.findViewById(R.id.mMapView)));
		ListView places = (ListView) screen.findViewById(R.id.lvPoiList);
		assertEquals(1, places.getAdapter().getCount());

		screen.findViewById(R.id.btSendPoi).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		// The array holds longitude 118.78 first and latitude 32.06 second, the reverse of
		// setDeviceLocation's argument order; the 1e-9 tolerance allows only rounding noise.
		assertArrayEquals(new double[] { 118.78, 32.06 }, result.getDoubleArrayExtra("location"), 1e-9);
		View row = places.getAdapter().getView(0, null, places);
		String name = ((TextView) row.findViewById(R.id.tvMLIPoiName)).getText().toString();
		assertEquals(name, result.getStringExtra("loc_msg").split(",")[0]);
	}
}
