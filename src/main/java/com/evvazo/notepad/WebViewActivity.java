/*
 * Reads one note's stored text from the Notes table by the NoteID extra and renders it as HTML in
 * a WebView that fills the activity. When no text is found, it shows a warning and closes the
 * screen.
 */
package com.evvazo.notepad;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Shows the text of the note given as the NoteID extra as an HTML page.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra the ID is 0.
		long noteID = getIntent().getLongExtra("NoteID", 0);
		NoteDatabaseHelper helper = new NoteDatabaseHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select Note from Notes where NoteID=?",
				new String[] { Long.toString(noteID) });
		// A NULL Note column also gives null, so it takes the same not-found path as a missing
		// row.
		String html = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();

		if (html == null) {
			Toast.makeText(this, R.string.warning_note_not_found, Toast.LENGTH_SHORT).show();
			finish();
			// The return stops onCreate from building the WebView after finish.
			return;
		}

		WebView webView = new WebView(this);
		setContentView(webView);
		// The note is loaded as UTF-8 HTML with no base URL and no history URL.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
