/*
 * Types keywords into the search screen and waits until the results list, which the server fills,
 * reaches an expected size. Setting the EditText's text alone starts a search; no button is
 * pressed. The first test also opens a hit and waits for its detail screen to load the answer.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bank.data.model.Notice;

/** A keyword finds the knowledge items and exam papers on the server; opening a hit shows it. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Rule
	public final GroupScreens.LoggedIn session = new GroupScreens.LoggedIn();

	/**
	 * Idles the main looper until the adapter holds exactly count rows; this works for a filled
	 * list and for an emptied one.
	 */
	private static void awaitHits(final ListView list, final int count) throws Exception {
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void aKeywordFindsTheKnowledgeAndTheExamAndAHitOpens() throws Exception {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.content_view);
		((EditText) screen.findViewById(R.id.edit_search)).setText("安全");
		awaitHits(list, 2);
		// The exam paper is at row 1, which leaves the knowledge item at row 0.
		assertEquals("EXAM", ((Notice) list.getAdapter().getItem(1)).type);
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summary);
		// The summary of row 0 ends with the question's text.
		assertEquals(true, row.getText().toString().endsWith("新员工入职第一周要完成哪些手续？"));

		// Tapping row 0 starts the knowledge detail screen; that activity is then built from the
		// started intent.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(KnowInfoActivity.class.getName(), opened.getComponent().getClassName());
		KnowInfoActivity item = Robolectric.buildActivity(KnowInfoActivity.class, opened).setup().get();
		final TextView answer = (TextView) item.findViewById(R.id.knowA);
		// The answer arrives after the screen is set up, so the test waits until the text contains
		// the expected phrase.
		GroupScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return answer.getText().toString().contains("安全培训");
			}
		});
	}

	@Test
	public void aKeywordWithNoHitsEmptiesTheEarlierHits() throws Exception {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.content_view);
		EditText keyword = (EditText) screen.findViewById(R.id.edit_search);
		keyword.setText("安全");
		awaitHits(list, 2);
		// A second keyword with no matches must clear the two earlier hits and make the no-result
		// view visible.
		keyword.setText("报销");
		awaitHits(list, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noResult).getVisibility());
	}
}
