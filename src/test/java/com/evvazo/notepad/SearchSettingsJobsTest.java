/*
 * Robolectric checks for two screens that the editor starts for a result: search and settings.
 * Each test starts the screen through the app's own button, builds the requested activity from the
 * recorded intent, works its views, and then checks the result code, the editor or the stored
 * preferences. The settings checks build fresh activities to prove that accepted values are read
 * back and cancelled ones are not kept.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Search from the drawer, and the settings screen. */
public class SearchSettingsJobsTest extends AppTestBase {

	private <T extends Activity> T startedForResult(Class<T> type, int requestCode) {
		// This peeks at the last activity started for a result without consuming it, and it
		// asserts the request code. The code is 2 for search and 1 for settings. The activity is
		// then built from the same intent and taken through setup.
		org.robolectric.shadows.ShadowActivity.IntentForResult next =
				shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	@Test
	public void searchListsNotesWithTheWordsAndOpensTheChosenOne() {
		start();
		for (String note : new String[] { "apple pie", "banana", "apple tart" }) {
			type(note);
			click(R.id.new_button);
		}
		click(R.id.drawer_button);
		settleDrawer();
		click(R.id.search_button);
		SearchActivity search = startedForResult(SearchActivity.class, 2);
		EditText box = (EditText) search.findViewById(R.id.search_textbox);
		ListView list = (ListView) search.findViewById(R.id.notelist);

		// A query that starts with a quote leaves the list without any adapter. A query with a
		// quote inside a word still finds the two apple notes, and apple tart, which was saved
		// last, comes first.
		box.setText("'apple");
		click(search.findViewById(R.id.find_button));
		assertNull(list.getAdapter());
		box.setText("apple's pie");
		click(search.findViewById(R.id.find_button));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("apple tart", ((SearchActivity.Adapter.Item) list.getAdapter().getItem(0)).title);
		// Clearing empties only the box, so the earlier results can still be clicked. Row 1 is
		// apple pie, and returning the result opens it in the editor.
		click(search.findViewById(R.id.clear_button));
		assertEquals("", box.getText().toString());

		shadowOf(list).performItemClick(1);
		returnResult(search);
		assertEquals("apple pie", activity.noteEdit.getText().toString());

		click(R.id.search_button);
		search = startedForResult(SearchActivity.class, 2);
		click(search.findViewById(R.id.back_button));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
	}

	@Test
	public void settingsPreviewThenOkSavesAndBackDiscards() {
		start();
		click(R.id.toolbox_button);
		click(R.id.settings_button);
		SettingsActivity settings = startedForResult(SettingsActivity.class, 1);
		TextView preview = (TextView) settings.findViewById(R.id.editor);
		click(settings.findViewById(R.id.yellow_button));
		// Picking a background previews it and marks the chosen button with a red fill.
		assertEquals(R.drawable.yellow_repeat, shadowOf(preview.getBackground()).getCreatedFromResId());
		assertEquals(0xffff0000, ((ColorDrawable) settings.findViewById(R.id.yellow_button).getBackground()).getColor());
		click(settings.findViewById(R.id.firebrick_color));
		assertEquals(SettingsActivity.foreColors[2], preview.getCurrentTextColor());
		click(settings.findViewById(R.id.typeface_serif));
		assertEquals(Typeface.SERIF, preview.getTypeface());
		((SeekBar) settings.findViewById(R.id.textsize_bar)).setProgress(6);
		// Step 6 is expected to scale the 18-point base by 1.4, which gives 25.2 scaled points
		// times the scaled density.
		assertEquals(1.4f * 18f * preview.getResources().getDisplayMetrics().scaledDensity, preview.getTextSize(), 0.01f);
		click(settings.findViewById(R.id.accept_button));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(2, pref.getInt("Background", 0));
		assertEquals(2, pref.getInt("ForeColor", 0));
		assertEquals(2, pref.getInt("Typeface", 0));

		// A fresh activity must show the accepted size step and typeface. Backing out after a
		// colour change reports RESULT_CANCELED, and the stored ForeColor stays 2.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(6, ((SeekBar) settings.findViewById(R.id.textsize_bar)).getProgress());
		assertTrue(((RadioButton) settings.findViewById(R.id.typeface_serif)).isChecked());
		click(settings.findViewById(R.id.navy_color));
		click(settings.findViewById(R.id.back_button));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertEquals(2, pref.getInt("ForeColor", 0));
	}

	@Test
	public void everyTextSizeStepComesBackOnTheSameStep() {
		// Each of steps 0 to 9 is accepted and then read by a new activity, which must show the
		// same step.
		for (int step = 0; step <= 9; step++) {
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			((SeekBar) settings.findViewById(R.id.textsize_bar)).setProgress(step);
			click(settings.findViewById(R.id.accept_button));
			settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			assertEquals(step, ((SeekBar) settings.findViewById(R.id.textsize_bar)).getProgress());
		}
	}
}
