/*
 * Checks that the promote_business topic starts AdviseActivity with AdviseType "2", passed as a
 * string extra rather than an int.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A topic opens the suggestion screen with its number. */
@RunWith(RobolectricTestRunner.class)
public class AdviseTypeActivityTest {

	@Test
	public void aTopicOpensTheSuggestionWithItsNumber() {
		AdviseTypeActivity topics = Robolectric.buildActivity(AdviseTypeActivity.class).setup().get();
		topics.findViewById(R.id.promote_business).performClick();
		Intent advise = shadowOf(topics).getNextStartedActivity();
		assertEquals(AdviseActivity.class.getName(), advise.getComponent().getClassName());
		assertEquals("2", advise.getStringExtra("AdviseType"));
	}
}
