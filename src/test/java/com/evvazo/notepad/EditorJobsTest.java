/*
 * Drives EditorActivity through its buttons, dialog menus and raw touch events, then checks the
 * views, the Notes table, the clipboard, the intents it starts and the files it writes. Native
 * graphics mode makes drawn bitmaps and JPEGs hold real pixels, so icons can be compared by pixels
 * and pictures decoded. Each click is followed by an idle of the main looper. Jobs that run on a
 * worker are awaited with waitForWorker before their output is read.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The editor screen's jobs, each run from its buttons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest extends AppTestBase {

	private ClipboardManager clipboard() {
		return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private String clip() {
		return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
	}

	/**
	 * Down time and event time are both now, with meta state 0. The event goes back to
	 * MotionEvent's pool after dispatch.
	 */
	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** One stroke from (x, y) going 40 px right and down in 10 px steps. */
	private void stroke(float x, float y) {
		// The stroke sends six events: down, four moves and an up at the same place as the last
		// move. A stored spline from it has 6 points.
		touch(activity.noteEdit, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++)
			touch(activity.noteEdit, MotionEvent.ACTION_MOVE, x + 10 * i, y + 10 * i);
		touch(activity.noteEdit, MotionEvent.ACTION_UP, x + 40, y + 40);
		idle();
	}

	/** Shares the note as a JPEG and returns the file that the chooser is handed. */
	private File shareJpeg() throws InterruptedException {
		// Share menu item 1 is the JPEG job, which runs on the worker. The started chooser wraps
		// the send intent, whose EXTRA_STREAM URI carries the file path.
		click(R.id.share_button);
		chooseMenuItem(1);
		waitForWorker();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	/**
	 * Only the decoded height is returned, so two notes that lay out into the same number of lines
	 * give equal heights.
	 */
	private int jpegHeight(String text) throws Exception {
		activity.noteEdit.setText(text);
		byte[] jpeg = Files.readAllBytes(shareJpeg().toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight();
	}

	/**
	 * The bitmap shown on the pen button, checked against noteEdit.penIcon by identity or copied
	 * pixels.
	 */
	private Bitmap penButtonBitmap() {
		return ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.pen_button)).getDrawable()).getBitmap();
	}

	@Test
	public void launchAppliesPreferencesAndReopensTheSavedNote() {
		start();
		type("Shopping list");
		// The editor is destroyed before the preferences are written, so only the next launch
		// reads the new values.
		controller.pause().stop().destroy();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("Typeface", 1)
				.putInt("ForeColor", 2).putFloat("TextSize", 24f).putInt("TabIndex", 3)
				.putInt("SplineColor", 0xFFFF0000).commit();

		// Typeface 1 is checked as monospace, ForeColor 2 as foreColors[2], TextSize 24 as 24
		// times the density in pixels, and TabIndex 3 as the current tab, which shows settings and
		// hides new. SplineColor becomes the pen colour, and the pen button shows penIcon itself.
		start();
		assertEquals("Shopping list", activity.noteEdit.getText().toString());
		assertEquals(1, activity.noteList.getAdapter().getCount());
		assertEquals(Typeface.MONOSPACE, activity.noteEdit.getTypeface());
		assertEquals(SettingsActivity.foreColors[2], activity.noteEdit.getCurrentTextColor());
		assertEquals(24f * activity.noteEdit.density, activity.noteEdit.getTextSize(), 0.01f);
		assertNotNull(activity.noteEdit.bgBitmap);
		assertEquals(3, activity.getCurrentTab());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.new_button).getVisibility());
		assertEquals(0xFFFF0000, activity.noteEdit.foreSplineColor);
		assertSame(activity.noteEdit.penIcon, penButtonBitmap());
	}

	@Test
	public void typedNoteIsSavedOnStopThenUpdatedAndReopened() {
		start();
		type("A note that is longer than twenty-four characters");
		click(R.id.doodle_button);
		controller.pause().stop();
		// The text is longer than 24 characters, so its title is the first 24 ('A note that is
		// longer th') plus '...'. The first note gets IndexValue 100.
		assertEquals("A note that is longer th...,100", query("select Title, IndexValue from Notes"));

		// restart().resume() brings back the same activity instance without a new onCreate.
		controller.restart().resume();
		click(R.id.edittext_button);
		type(", updated");
		// The doodle tab is left selected, so after a full restart the current tab is 2 and the
		// undo row shows.
		click(R.id.doodle_button);
		restart();
		assertEquals("A note that is longer than twenty-four characters, updated",
				query("select Note from Notes"));
		assertEquals("A note that is longer than twenty-four characters, updated",
				activity.noteEdit.getText().toString());
		assertEquals(2, activity.getCurrentTab());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.undo_button).getVisibility());

		controller.pause().stop();
		controller.restart().resume();
		// This edit goes straight to the Editable with no idle, and the next stop still writes it
		// to the same row.
		activity.noteEdit.getText().replace(0, 1, "a");
		controller.pause().stop();
		assertEquals("a note that is longer than twenty-four characters, updated",
				query("select Note from Notes"));
	}

	@Test
	public void tabsShowTheirRowAndDoodleTurnsDrawingOn() {
		start();
		click(R.id.doodle_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.undo_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.new_button).getVisibility());
		assertTrue(activity.noteEdit.isDrawing);

		// Each tab shows its own row of buttons and hides the others'. Copypaste also turns
		// drawing off, and the edittext tab keeps paste but not the braces.
		click(R.id.copypaste_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.brace_left_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.paste_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.undo_button).getVisibility());
		assertFalse(activity.noteEdit.isDrawing);

		click(R.id.edittext_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.paste_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.brace_left_button).getVisibility());
	}

	@Test
	public void newNoteSavesTheModifiedNoteAndClearsTheEditor() {
		start();
		type("first");
		click(R.id.new_button);
		assertEquals("first", query("select Note from Notes"));
		assertEquals("", activity.noteEdit.getText().toString());
		// After new, the editor holds no stored note, shown by noteID 0, while the list holds the
		// saved one.
		assertEquals(0, activity.noteEdit.noteID);
		assertEquals(1, activity.noteList.getAdapter().getCount());

		SQLiteDatabase db = new NoteDatabaseHelper(activity).getWritableDatabase();
		// The trigger makes every insert into Notes abort with 'disk full'. The next new-note
		// click must then keep the text, toast the SQLite message and leave noteID 0.
		db.execSQL("create trigger full before insert on Notes begin select raise(abort, 'disk full'); end");
		db.close();
		type("second");
		click(R.id.new_button);
		assertEquals("second", activity.noteEdit.getText().toString());
		assertTrue(toast().startsWith("disk full"));
		assertEquals(0, activity.noteEdit.noteID);
	}

	@Test
	public void copyAllAndCopySelection() {
		start();
		click(R.id.copy_all_button);
		assertEquals(string(R.string.notice_nothing_to_copy), toast());

		type("hello world");
		click(R.id.copy_all_button);
		assertEquals("hello world", clip());
		assertEquals(string(R.string.notice_copied), toast());

		click(R.id.copypaste_button);
		// A bare cursor with no selection copies nothing. Selecting 0 to 5 copies 'hello'.
		activity.noteEdit.setSelection(3);
		click(R.id.copy_button);
		assertEquals(string(R.string.notice_nothing_to_copy), toast());
		activity.noteEdit.setSelection(0, 5);
		click(R.id.copy_button);
		assertEquals("hello", clip());
	}

	@Test
	public void pasteInsertsAtTheCursor() {
		start();
		click(R.id.paste_button);
		assertEquals(string(R.string.notice_nothing_to_paste), toast());

		clipboard().setPrimaryClip(ClipData.newPlainText("text", "XY"));
		type("abcd");
		// The paste goes in at the cursor, and the cursor moves past the pasted text: 2 + 2 = 4.
		activity.noteEdit.setSelection(2);
		click(R.id.paste_button);
		assertEquals("abXYcd", activity.noteEdit.getText().toString());
		assertEquals(4, activity.noteEdit.getSelectionStart());
	}

	@Test
	public void bracesExtendTheSelectionAndBackspaceDeletesIt() {
		start();
		type("hello world");
		click(R.id.copypaste_button);
		// From cursor 6 the left brace selects 6 to 7. From cursor 11 the right brace selects 6 to
		// 11, 'world', which backspace then deletes, leaving 'hello '.
		activity.noteEdit.setSelection(6);
		click(R.id.brace_left_button);
		assertEquals(7, activity.noteEdit.getSelectionEnd());
		activity.noteEdit.setSelection(11);
		click(R.id.brace_right_button);
		assertEquals(6, activity.noteEdit.getSelectionStart());
		assertEquals(11, activity.noteEdit.getSelectionEnd());
		click(R.id.backspace_button);
		assertEquals("hello ", activity.noteEdit.getText().toString());
	}

	@Test
	public void deleteNoteAfterConfirmLoadsTheLastRemainingNote() {
		start();
		type("one");
		click(R.id.new_button);
		type("two");
		click(R.id.new_button);
		// Position 0 holds 'two', the note saved last. After it is deleted, the editor loads
		// 'one', the only one left.
		activity.noteList.performItemClick(null, 0, 0);
		idle();
		assertEquals("two", activity.noteEdit.getText().toString());

		click(R.id.delete_button);
		accept();
		assertEquals("one", activity.noteEdit.getText().toString());
		assertEquals(1, activity.noteList.getAdapter().getCount());
		assertEquals("one", query("select Note from Notes"));
	}

	@Test
	public void penHighlighterAndEraserDrawAndSplinesComeBack() {
		start();
		click(R.id.doodle_button);
		// A copy is made because the pen button's bitmap is compared by pixels after the switch.
		Bitmap penIcon = Bitmap.createBitmap(activity.noteEdit.penIcon);
		stroke(20, 20);
		// The first pen click selects the highlighter: the icon's pixels change, and the second
		// stroke is stored as a back spline.
		click(R.id.pen_button);
		assertFalse(penIcon.sameAs(penButtonBitmap()));
		stroke(100, 20);
		assertEquals(2, activity.noteEdit.splines.size());
		assertFalse(activity.noteEdit.splines.get(0).isBack);
		assertTrue(activity.noteEdit.splines.get(1).isBack);

		// The next click selects the eraser. The drag ends on (40, 40), a point of the first
		// stroke, and only the highlighter spline remains.
		click(R.id.pen_button);
		touch(activity.noteEdit, MotionEvent.ACTION_DOWN, 10, 60);
		touch(activity.noteEdit, MotionEvent.ACTION_MOVE, 40, 40);
		touch(activity.noteEdit, MotionEvent.ACTION_UP, 40, 40);
		assertEquals(1, activity.noteEdit.splines.size());
		assertTrue(activity.noteEdit.splines.get(0).isBack);

		// After the restart the spline is read back in dp: 6 points, where index 2 is x = 100 + 20
		// = 120 px, stored as 120 / density, and its path is rebuilt.
		restart();
		assertEquals(1, activity.noteEdit.splines.size());
		NoteDataObject.Spline spline = activity.noteEdit.splines.get(0);
		assertTrue(spline.isBack);
		assertEquals(6, spline.dpPts.length);
		assertEquals(120 / activity.noteEdit.density, spline.dpPts[2].x, 0.001f);
		assertFalse(spline.path.isEmpty());
	}

	@Test
	public void undoRemovesTheLastStrokeAndEraseAllClearsAll() {
		start();
		click(R.id.doodle_button);
		stroke(20, 20);
		stroke(100, 20);
		// Undo drops the later stroke, leaving the one whose first point is x = 20 px.
		click(R.id.undo_button);
		assertEquals(1, activity.noteEdit.splines.size());
		assertEquals(20 / activity.noteEdit.density, activity.noteEdit.splines.get(0).dpPts[0].x, 0.001f);
		stroke(100, 20);
		click(R.id.erase_all_button);
		assertEquals(0, activity.noteEdit.splines.size());
		// After erase all, undo finds nothing and only shows the notice.
		click(R.id.undo_button);
		assertEquals(string(R.string.notice_nothing_to_undo), toast());
	}

	@Test
	public void colourAndWidthPickedByATapSetThePen() {
		start();
		click(R.id.doodle_button);
		click(R.id.colors_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View chart = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The chart is tapped as 16 columns by 14 rows. The middle of column 2, row 0 picks
		// stockColors[2] and closes the dialog.
		float cell = chart.getWidth() / 16f;
		touch(chart, MotionEvent.ACTION_DOWN, cell * 2.5f, chart.getHeight() / 14f * 0.5f);
		idle();
		assertEquals(ColorChartDialog.stockColors[2], activity.noteEdit.foreSplineColor);
		assertFalse(dialog.isShowing());

		click(R.id.line_width_button);
		dialog = ShadowDialog.getLatestDialog();
		chart = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// A tap at 5/8 of the width and half the height is expected to set width 11. The pen icon
		// then shows the chosen colour at its bottom-left pixel.
		touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() * 5 / 8f, chart.getHeight() / 2f);
		idle();
		assertEquals(11, activity.noteEdit.foreSplineWidth);
		Bitmap icon = penButtonBitmap();
		assertEquals(ColorChartDialog.stockColors[2], icon.getPixel(0, icon.getHeight() - 1));
	}

	@Test
	public void shareSendsTextAndJpeg() throws Exception {
		start();
		type("share me");
		click(R.id.share_button);
		// Menu item 0 shares the text. The chooser wraps ACTION_SEND with the note as EXTRA_TEXT,
		// and the same text is put on the clipboard.
		chooseMenuItem(0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("share me", clip());

		// The JPEG job needs mounted storage. Its file lands in a folder named Pictures and begins
		// with the JPEG start bytes 0xFF 0xD8.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File jpeg = shareJpeg();
		assertEquals("Pictures", jpeg.getParentFile().getName());
		try (FileInputStream in = new FileInputStream(jpeg)) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}

		// Both notes are 41 lines: a line ended by a newline is not broken again at its space, and
		// a last single character is drawn.
		String spaced = "", unspaced = "";
		// If the spaced lines were broken again at their spaces, or the final single 'x' were not
		// drawn, the two pictures would differ in height.
		for (int i = 0; i < 40; i++) {
			spaced += "xab cd\n";
			unspaced += "xabxcd\n";
		}
		assertEquals(jpegHeight(unspaced + "xx"), jpegHeight(spaced + "x"));
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		start();
		click(R.id.online_help_button);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(string(R.string.help_file), intent.getDataString());
		// Opening the asset named by the help URL's last path segment throws if that page is not
		// packaged.
		activity.getAssets().open(Uri.parse(string(R.string.help_file)).getLastPathSegment()).close();
	}

	@Test
	public void settingsOkAppliesBackgroundTypefaceColourAndSize() {
		start();
		Bitmap background = activity.noteEdit.bgBitmap;
		click(R.id.settings_button);
		// peek leaves the request queued, so returnResult can still take it with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		click(settings.findViewById(R.id.yellow_button));
		click(settings.findViewById(R.id.firebrick_color));
		click(settings.findViewById(R.id.typeface_serif));
		((SeekBar) settings.findViewById(R.id.textsize_bar)).setProgress(9);
		click(settings.findViewById(R.id.accept_button));
		returnResult(settings);

		// The result applies once it is fed back: a new background bitmap object, the serif
		// typeface, foreColors[2] and the size in pixels.
		assertNotSame(background, activity.noteEdit.bgBitmap);
		assertEquals(Typeface.SERIF, activity.noteEdit.getTypeface());
		assertEquals(SettingsActivity.foreColors[2], activity.noteEdit.getCurrentTextColor());
		assertEquals(36f * activity.noteEdit.density, activity.noteEdit.getTextSize(), 0.01f);
	}

	@Test
	public void drawerOpensSavesAndHidesKeyboardBackClosesAndLeavesEditMode() {
		start();
		type("kept");
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first so the drawer button can be seen hiding it.
		imm.showSoftInput(activity.noteEdit, 0);
		click(activity.findViewById(R.id.drawer_button));
		// settleDrawer runs the slide to its end before isDrawerOpen is read. Opening the drawer
		// has also saved the typed note.
		settleDrawer();
		assertTrue(drawerLayout().isDrawerOpen(activity.findViewById(R.id.notelist_layout)));
		assertEquals("kept", query("select Note from Notes"));
		assertFalse(shadowOf(imm).isSoftInputVisible());

		click(R.id.edit_button);
		assertTrue(activity.noteList.isEditing());
		// One back press both closes the drawer and ends the list's edit mode.
		activity.onBackPressed();
		settleDrawer();
		assertFalse(drawerLayout().isDrawerOpen(activity.findViewById(R.id.notelist_layout)));
		assertFalse(activity.noteList.isEditing());
	}
}
