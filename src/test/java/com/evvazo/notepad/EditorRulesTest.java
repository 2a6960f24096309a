/*
 * Checks the rules under the editor's jobs: how titles and IndexValues are derived, that strokes
 * saved on first insert and on later update read back the same, and that the brace buttons stay
 * inside the text.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

/** The rules that the editor's jobs rest on. */
public class EditorRulesTest extends AppTestBase {

	private void stroke(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Unlike EditorJobsTest's stroke, the up event here is at a new point, so each of the four
		// events gives a stored point.
		float[][] points = { { x, y }, { x + 10, y + 5 }, { x + 20, y + 10 }, { x + 30, y + 10 } };
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(now, now, action, points[i][0], points[i][1], 0);
			activity.noteEdit.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void titleIsTheFirst24CharactersOrUntitledAndIndexValuesStepBy100() {
		start();
		type("exactly twenty-four char");
		click(R.id.new_button);
		type("exactly twenty-four chars");
		click(R.id.new_button);
		click(R.id.share_button);
		// 24 characters are kept as they are, and 25 are cut to 24 plus '...'. The share click on
		// the empty note leaves a third row titled with the untitled string. IndexValues step 100,
		// 200, 300.
		assertEquals("exactly twenty-four char,100;exactly twenty-four char...,200;"
				+ string(R.string.untitled) + ",300", query("select Title, IndexValue from Notes order by NoteID"));
	}

	@Test
	public void splinesWrittenOnInsertAndUpdateAreReadBackAlike() {
		start();
		click(R.id.doodle_button);
		activity.noteEdit.foreSplineColor = 0xFFFF0000;
		activity.noteEdit.foreSplineWidth = 5;
		stroke(20, 30);
		// The first restart stores the pen stroke's note. The second, after a highlighter stroke
		// on it, updates that row, so both splines are read from one stored note.
		restart();
		click(R.id.pen_button);
		stroke(60, 90);
		restart();

		assertEquals(2, activity.noteEdit.splines.size());
		NoteDataObject.Spline pen = activity.noteEdit.splines.get(0);
		NoteDataObject.Spline highlighter = activity.noteEdit.splines.get(1);
		assertEquals(0xFFFF0000, pen.color);
		assertEquals(5, pen.dpWidth);
		assertFalse(pen.isBack);
		assertEquals(4, pen.dpPts.length);
		// stroke(20, 30) gives points (20,30), (30,35), (40,40), (50,40) in px. Index 2's y is 40
		// and index 3's x is 50, each divided by density.
		assertEquals(40 / activity.noteEdit.density, pen.dpPts[2].y, 0.001f);
		assertEquals(50 / activity.noteEdit.density, pen.dpPts[3].x, 0.001f);
		// The highlighter takes backSplineColor and backSplineWidth, not the red, width-5 pen
		// settings set above.
		assertEquals(activity.noteEdit.backSplineColor, highlighter.color);
		assertEquals(activity.noteEdit.backSplineWidth, highlighter.dpWidth);
		assertTrue(highlighter.isBack);
		assertEquals(80 / activity.noteEdit.density, highlighter.dpPts[2].x, 0.001f);
	}

	@Test
	public void bracesClampToTheText() {
		start();
		type("hello");
		click(R.id.copypaste_button);
		activity.noteEdit.setSelection(5);
		// At the end of 'hello' the left brace has nothing to take, so the selection stays 5 to 5.
		// At 0 the right brace likewise stays 0 to 0.
		click(R.id.brace_left_button);
		assertEquals(5, activity.noteEdit.getSelectionStart());
		assertEquals(5, activity.noteEdit.getSelectionEnd());

		click(R.id.copypaste_button);
		click(R.id.edittext_button);
		click(R.id.copypaste_button);
		activity.noteEdit.setSelection(0);
		click(R.id.brace_right_button);
		assertEquals(0, activity.noteEdit.getSelectionStart());
		assertEquals(0, activity.noteEdit.getSelectionEnd());
	}
}
