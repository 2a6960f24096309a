/*
 * Robolectric checks for the HTML viewer, which the editor starts from its toolbox. The first test
 * starts with an empty editor and expects only a warning, and it expects a viewer whose WebView
 * receives the typed markup once text is present. The second builds the viewer for an id with no
 * note and expects it to warn and finish.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** View HTML: the saved note is shown as a page. */
public class WebViewJobTest extends AppTestBase {

	@Test
	public void viewHtmlShowsTheSavedNoteAsAPage() {
		start();
		click(R.id.toolbox_button);
		click(R.id.view_html_button);
		// With an empty editor, only a warning is shown and no activity is started.
		assertEquals(string(R.string.warning_note_empty), toast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		type("<h1>Plan</h1><ul><li>one</li></ul>");
		click(R.id.view_html_button);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The WebView is the only content child, and the last call to loadDataWithBaseURL must
		// carry the typed markup unchanged as text/html.
		WebView webView = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals("<h1>Plan</h1><ul><li>one</li></ul>", page.data);
		assertEquals("text/html", page.mimeType);
	}

	@Test
	public void unknownNoteIsNotFound() {
		start();
		// Only start() has run, so no note has id 42.
		Intent intent = new Intent(activity, WebViewActivity.class).putExtra("NoteID", 42L);
		WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals(string(R.string.warning_note_not_found), toast());
		assertTrue(viewer.isFinishing());
	}
}
