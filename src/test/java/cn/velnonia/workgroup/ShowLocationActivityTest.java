/*
 * Opens the map screen with a place written as name, longitude and latitude joined by bars, then
 * gives the device a location fix. The name must appear in the title view, and the map's centre
 * pixel must be the marker colour. Native graphics mode lets Robolectric render real pixels for
 * that colour check.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A received place ("name|longitude|latitude") opens on the map once the device has a fix. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLocationActivityTest {

	@Test
	public void theSentPlaceIsNamedAndMarkedAtTheMapCentre() {
		ShowLocationActivity screen = Robolectric.buildActivity(ShowLocationActivity.class,
				new Intent().putExtra("loc_msg", "新街口|118.78|32.06")).setup().get();
		// setDeviceLocation takes latitude first: 31.99 then 118.70, the reverse of the intent's
		// longitude|latitude order.
		MapScreens.setDeviceLocation(31.99, 118.70);

		assertEquals("新街口", ((TextView) screen.findViewById(R.id.gp_addName)).getText().toString());
		assertEquals(MapScreens.MARKER, MapScreens.centreColour(screen.findViewById(R.id.gp_bmapView)));
	}
}
