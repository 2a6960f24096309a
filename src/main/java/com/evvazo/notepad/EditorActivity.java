/*
 * Drives the main note editor screen: it wires a note list drawer, a tabbed toolbar and a
 * drawing-capable editor view, and routes toolbar clicks to handlers that edit text, manage pen
 * strokes or launch other activities. Display and pen settings, the tab and the last note are read
 * from default shared preferences in onCreate, and pen, tab and note identity are written back in
 * onStop, so a restart reopens the last note on the last tab. Several actions that replace or
 * leave the current note first save it through NoteDatabaseWrapper when it is modified. File
 * picking, settings and search come back through onActivityResult keyed by request code. Slow
 * exports and imports are handed to EditorRunnable on a new thread behind a spinner dialog.
 */
package com.evvazo.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements both chart dialog listeners so the color and width pickers report back here; each
 * pick goes to the back pen when penMode is 1 and to the front pen otherwise.
 */
public class EditorActivity extends Activity implements
		ColorChartDialog.OnColorPickListener,
		WidthChartDialog.OnWidthPickListener {

	/**
	 * Request codes for settings and search results; the file browser codes 101 to 104 are
	 * literals used below and must not collide with these.
	 */
	public static final int MENU_SEARCH = 2;
	public static final int MENU_SETTINGS = 1;

	/**
	 * Tab indexes; each value is a position in m_tabButtons and a row in m_imageButtons, and
	 * TAB_DOODLE and TAB_COPYPASTE change editor behavior in setCurrentTab.
	 */
	protected static final int TAB_EDITTEXT = 0;
	protected static final int TAB_COPYPASTE = 1;
	protected static final int TAB_DOODLE = 2;
	protected static final int TAB_TOOLBOX = 3;

	/**
	 * Tab button ids in TAB_ order; onTabSelected finds a tab by searching this array for the
	 * clicked view id.
	 */
	private static final int[] m_tabButtons = new int[] {
		R.id.edittext_button,
		R.id.copypaste_button,
		R.id.doodle_button,
		R.id.toolbox_button
	};

	/**
	 * One row of toolbar image buttons per tab; setCurrentTab hides the old row and shows the new
	 * one. paste_button appears in rows 0 and 1, which works because the old row is hidden before
	 * the new row is shown, so switching between those tabs leaves it visible.
	 */
	private static final int[][] m_imageButtons = new int[][] {
		{
			R.id.new_button, // 0
			R.id.copy_all_button, // 1
			R.id.paste_button, // 2
			R.id.delete_button, // 3
			R.id.share_button, // 4
		},
		{
			R.id.brace_left_button, // 5
			R.id.brace_right_button, // 6
			R.id.copy_button, // 7
			R.id.paste_button, // 8
			R.id.backspace_button // 9
		},
		{
			R.id.undo_button, // 10
			R.id.pen_button, // 11
			R.id.colors_button, // 12
			R.id.line_width_button, // 13
			R.id.erase_all_button // 14
		},
		{
			R.id.file_open_button, // 15
			R.id.save_as_button, // 16
			R.id.view_html_button, // 17
			R.id.online_help_button, // 18
			R.id.settings_button // 19
		}
	};

	/**
	 * Index of the shown tab; it starts at 0, is saved as TabIndex in onStop and restored in
	 * onCreate.
	 */
	private int m_curTabIndex = 0;

	public int getCurrentTab() { return m_curTabIndex; }

	/**
	 * Shared state: the editor view with its text, strokes and note identity, the drawer's note
	 * list, the worker that export and import threads run, and the spinner shown while such a
	 * thread runs.
	 */
	public NoteDataObject noteEdit;
	public NoteListView noteList;
	public EditorRunnable runnable;
	public ProgressDialog progressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The runnable is built once with this activity and reused; handlers set its cmd and arg1
        // before each thread start.
        runnable = new EditorRunnable(this);

        noteEdit = (NoteDataObject) findViewById(R.id.editor);
        noteEdit.setLineSpacing(0.0f, NoteDataObject.LINE_SPACING_MULTIPLIER);

        noteList = (NoteListView) findViewById(R.id.notelist);
        noteList.onCreate();

		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			public void onDrawerStateChanged(int newState) {
			}

			// Opening the drawer hides the keyboard and saves a modified note, so the list is
			// browsed with current data; a failed save only shows the wrapper's message.
			public void onDrawerOpened(View drawerView) {
				// close keyboard (must not be visible while browsing notes)
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);

				// backup current note
				if (noteEdit.isModified()) {
					NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(EditorActivity.this);
					if (!dbw.saveCurrentNote())
						Toast.makeText(EditorActivity.this, dbw.getMessage(),
								Toast.LENGTH_LONG).show();
				}
			}

			// Closing the drawer leaves the list's editing mode, so it reopens in normal mode.
			public void onDrawerClosed(View drawerView) {
				if (noteList.isEditing())
					noteList.setEditingMode(false);
			}
		});

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // load preferences

        int i = pref.getInt("Background", 0);
    	// Stored indexes go straight into SettingsActivity's arrays, so they must stay within
    	// those arrays' bounds. The same four reads are repeated when the settings screen returns
    	// (requestCode MENU_SETTINGS).
    	noteEdit.setBackground(SettingsActivity.bgResIDs[i]);

        i = pref.getInt("Typeface", 0);
        noteEdit.setTypeface(SettingsActivity.typefaces[i]);

        i = pref.getInt("ForeColor", 0);
        noteEdit.setTextColor(SettingsActivity.foreColors[i]);

        float size = pref.getFloat("TextSize", SettingsActivity.DEFAULT_TEXT_SIZE);
        noteEdit.setTextSize(size);

		// Pen settings fall back to black and the marker width for the front pen and to the
		// highlighter color and width for the back pen; preparePenIcon draws the icon from them
		// before it is put on the pen button.
		noteEdit.foreSplineColor = pref.getInt("SplineColor", Color.BLACK);
		noteEdit.foreSplineWidth = pref.getInt("SplineWidth", SettingsActivity.MARKER_PEN_WIDTH);
		noteEdit.backSplineColor = pref.getInt("BackSplineColor", SettingsActivity.HIGHLIGHTER_COLOR);
		noteEdit.backSplineWidth = pref.getInt("BackSplineWidth", SettingsActivity.HIGHLIGHTER_WIDTH);
		noteEdit.preparePenIcon();

        ImageButton button = (ImageButton) findViewById(R.id.pen_button);
        button.setImageBitmap(noteEdit.penIcon);

        // Index 0 already matches m_curTabIndex, so only other tabs need a switch; the stored
        // index must stay within the tab arrays.
        i = pref.getInt("TabIndex", 0);
        if (i > 0) setCurrentTab(i);

        // A stored NoteID of 0 means no saved note, so the editor keeps its initial content; a
        // read failure only shows a message.
        long noteID = pref.getLong("NoteID", 0);
        if (noteID > 0) {
			NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
			if (!dbw.readNote(noteID))
				Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Requests a banner ad for the layout's ad view.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
	}

	/**
	 * Opens the note list drawer if it is closed; clicking while it is open does nothing.
	 */
	public void onDrawerClicked(View v) {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		LinearLayout drawer = (LinearLayout) findViewById(R.id.notelist_layout);
		if (!drawerLayout.isDrawerOpen(drawer))
			drawerLayout.openDrawer(drawer);
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		LinearLayout drawer = (LinearLayout) findViewById(R.id.notelist_layout);
		if (drawerLayout.isDrawerOpen(drawer))
			drawerLayout.closeDrawer(drawer);
		else
			super.onBackPressed();
	}

	@Override
	protected void onStop() {
		if (noteEdit.isModified()) {
			NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
			if (!dbw.saveCurrentNote())
				Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_LONG).show();
		}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("NoteID", noteEdit.noteID);
        editor.putString("Title", noteEdit.title);
        editor.putString("FileName", noteEdit.fileName);
        editor.putString("FilePath", noteEdit.filePath);
        editor.putInt("SplineColor", noteEdit.foreSplineColor);
        editor.putInt("SplineWidth", noteEdit.foreSplineWidth);
        editor.putInt("BackSplineColor", noteEdit.backSplineColor);
        editor.putInt("BackSplineWidth", noteEdit.backSplineWidth);
        editor.putInt("TabIndex", m_curTabIndex);
        // commit writes synchronously, so the values are stored before the activity stops.
        editor.commit();

	    super.onStop();
	}

    /**
     * Maps the clicked tab button to its index; a view whose id is in none of the tab slots falls
     * back to tab 0. Focus returns to the editor either way.
     */
    public void onTabSelected(View v) {
    	int index = 0;
    	for (int i = 0; i < m_tabButtons.length; i++) {
    		if (v.getId() == m_tabButtons[i]) {
    			index = i;
    			break;
    		}
    	}

    	// Reselecting the shown tab is skipped, since setCurrentTab would only hide and reshow the
    	// same row.
    	if (index != m_curTabIndex)
    		setCurrentTab(index);

    	noteEdit.requestFocus();
    }

    /**
     * Switches the visible tab: the old tab button is restyled as unselected and its row hidden,
     * then the new button is highlighted and its row shown, and finally the editor is set up for
     * drawing or typing. It reads m_curTabIndex as the old tab, so that field must be updated only
     * after the old row is hidden.
     */
    public void setCurrentTab(int index) {
    	Button button;
    	ImageButton imgBtn;
    	int i;

    	// unselect current tab

    	button = (Button)findViewById(m_tabButtons[m_curTabIndex]);
		button.setTextColor(getResources().getColor(android.R.color.white));
		// Clearing the resource first drops the corrugated drawable set while the tab was
		// selected, leaving the plain black color.
		button.setBackgroundResource(0); // remove background
		button.setBackgroundColor(getResources().getColor(android.R.color.black));

    	for (i = 0; i < m_imageButtons[m_curTabIndex].length; i++) {
    		// hide all
    		imgBtn = (ImageButton)findViewById(m_imageButtons[m_curTabIndex][i]);
    		imgBtn.setVisibility(View.GONE);
    	}

    	// select new tab

    	button = (Button)findViewById(m_tabButtons[index]);
		button.setTextColor(getResources().getColor(R.color.selected_tab));
		button.setBackgroundResource(R.drawable.corrugated_repeat);

		for (i = 0; i < m_imageButtons[index].length; i++) {
    		// show selected
    		imgBtn = (ImageButton)findViewById(m_imageButtons[index][i]);
    		imgBtn.setVisibility(View.VISIBLE);
		}

		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_layout);
		// Showing and hiding buttons changes what the toolbar must hold, so it is laid out again.
		toolbarLayout.requestLayout();

		m_curTabIndex = index;

		// The doodle tab turns the editor into a drawing surface with no cursor or keyboard; the
		// other tabs restore the cursor and text input.
		if (m_curTabIndex == TAB_DOODLE) {
	        // close keyboard (must not be visible on panel switch)
	        InputMethodManager imm = (InputMethodManager)getSystemService(
	        		Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);

			noteEdit.setCursorVisible(false);
			noteEdit.isDrawing = true;
		} else {
			if (m_curTabIndex == TAB_COPYPASTE) {
				noteEdit.setCursorVisible(true);
				noteEdit.isDrawing = false;
				// Entering the copy and paste tab clears both brace anchors, so the brace buttons
				// start from the current cursor.
				noteEdit.cursorStart = -1;
				noteEdit.cursorEnd = -1;
			} else {
				noteEdit.setCursorVisible(true);
				noteEdit.isDrawing = false;
			}
		}
    }

    /**
     * Starts a blank note; if the modified note cannot be saved, the editor is left untouched so
     * nothing is lost.
     */
    public void onNewDocClicked(View v) {
		if (noteEdit.isModified()) {
			NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
			if (!dbw.saveCurrentNote()) {
				Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		noteEdit.reset();
    }

    /**
     * Asks for confirmation, then either deletes the stored note and removes its row from the
     * list, or, for a note never stored (noteID 0), only resets the editor; a failed delete leaves
     * the note and list unchanged.
     */
    public void onDeleteClicked(View v) {
        AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
        confirmDlg.setTitle(R.string.notice);
        confirmDlg.setMessage(R.string.notice_r_u_sure);
        confirmDlg.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(EditorActivity.this);
				if (noteEdit.noteID == 0) {
					if (!dbw.readNote(0)) // reset and create new empty note
						Toast.makeText(EditorActivity.this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					if (!dbw.deleteNote(noteEdit.noteID))
						Toast.makeText(EditorActivity.this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
					else {
						// The list row is removed only after the database delete succeeds; a note
						// missing from the adapter is skipped, but the list is still refreshed.
						NoteListAdapter adapter = (NoteListAdapter)noteList.getAdapter();
						NoteListView.Item item = adapter.getItemByNoteID(noteEdit.noteID);
						if (item != null)
							adapter.remove(item);
						adapter.notifyDataSetChanged();

						if (!dbw.readNote(0)) // reset and create new empty note
							Toast.makeText(EditorActivity.this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
		  	}
        });
        confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.cancel();
        	}
        });
        confirmDlg.show();
    }

    /**
     * Extends the selection to the right of the cursor. The end anchor moves to one past the
     * cursor only when it is unset or behind the cursor, then is clamped to the text length:
     * cursor 5 in a 20-character text with cursorEnd -1 selects 5 to 6, while at the end of a
     * 5-character text cursorEnd becomes 6, is clamped to 5 and the selection is empty.
     */
    public void onLeftBraceClicked(View v) {
		int curPos = noteEdit.getSelectionStart();
		if (noteEdit.cursorEnd == -1 || noteEdit.cursorEnd < curPos)
			noteEdit.cursorEnd = curPos + 1;
		int strLen = noteEdit.getText().length();
		if (noteEdit.cursorEnd > strLen)
			noteEdit.cursorEnd = strLen;
		noteEdit.setSelection(curPos, noteEdit.cursorEnd);
    }

    /**
     * Mirror of onLeftBraceClicked: the start anchor moves to one before the cursor when it is
     * unset or after the cursor, clamped at 0. With the cursor at 5 and cursorStart -1 the
     * selection becomes 4 to 5; at position 0 it becomes 0 to 0.
     */
    public void onRightBraceClicked(View v) {
		int curPos = noteEdit.getSelectionStart();
		if (noteEdit.cursorStart == -1 || noteEdit.cursorStart > curPos)
			noteEdit.cursorStart = curPos - 1;
		if (noteEdit.cursorStart < 0)
			noteEdit.cursorStart = 0;
		noteEdit.setSelection(noteEdit.cursorStart, curPos);
    }

    /**
     * Copies the selection when the clicked view is copy_button and the whole text for any other
     * view.
     */
    public void onCopyClicked(View v) {
		ClipboardManager cbMgr = (ClipboardManager) getSystemService(
				Context.CLIPBOARD_SERVICE);

		if (cbMgr == null)
			Toast.makeText(this, R.string.warning_clipboard_unavailable, Toast.LENGTH_SHORT).show();
		else {
			String text;
			ImageButton button = (ImageButton)findViewById(R.id.copy_button);
			if (v.equals(button)) {
				// copy selection
				int pos = noteEdit.getSelectionStart();
				if (pos == -1)
					Toast.makeText(this, R.string.notice_nothing_to_copy, Toast.LENGTH_SHORT).show();
				else {
					int endPos = noteEdit.getSelectionEnd();
					if (endPos == -1 || endPos == pos)
						Toast.makeText(this, R.string.notice_nothing_to_copy, Toast.LENGTH_SHORT).show();
					else {
						String s = noteEdit.getText().toString();
						text = s.substring(pos, endPos);
						// After copying, the selection collapses to its start and both anchors are
						// set there, so later brace clicks work from that point.
						noteEdit.cursorStart = pos;
						noteEdit.cursorEnd = pos;
						noteEdit.setSelection(pos);
						ClipData clip = ClipData.newPlainText("text", text);
						cbMgr.setPrimaryClip(clip);
						Toast.makeText(this, R.string.notice_copied, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// copy all text
				if (noteEdit.getText().length() == 0)
					Toast.makeText(this, R.string.notice_nothing_to_copy, Toast.LENGTH_SHORT).show();
				else {
					text = noteEdit.getText().toString();
					ClipData clip = ClipData.newPlainText("text", text);
					cbMgr.setPrimaryClip(clip);
					Toast.makeText(this, R.string.notice_copied, Toast.LENGTH_SHORT).show();
				}
			}
		}
    }

    /**
     * Pastes the first clipboard item's text at the selection start, with no selection counting as
     * position 0, then puts the cursor just after the pasted text and marks the text modified.
     */
    public void onPasteClicked(View v) {
		ClipboardManager cbMgr = (ClipboardManager) getSystemService(
				Context.CLIPBOARD_SERVICE);

		if (cbMgr == null)
			Toast.makeText(this, R.string.warning_clipboard_unavailable, Toast.LENGTH_SHORT).show();
		else {
			if (!cbMgr.hasPrimaryClip())
				Toast.makeText(this, R.string.notice_nothing_to_paste, Toast.LENGTH_SHORT).show();
			else {
				ClipData clip = cbMgr.getPrimaryClip();
				ClipData.Item item = clip.getItemAt(0);
				// a clip without text (e.g. a uri) has nothing to paste
				String text = item.getText() == null ? "" : item.getText().toString();

				int length = text.length();
				if (length == 0)
					Toast.makeText(this, R.string.notice_nothing_to_paste, Toast.LENGTH_SHORT).show();
				else {
					int pos = noteEdit.getSelectionStart();
					if (pos == -1) pos = 0;

					int strLen = noteEdit.getText().length();
					// Three cases: an empty editor is replaced, a cursor at the end appends,
					// otherwise the text is inserted. For "abc" with the cursor at 3, pasting "xy"
					// appends and leaves the cursor at 5; with the cursor at 1 it yields "axybc"
					// and cursor 3.
					if (strLen == 0) {
						noteEdit.setText(text);
						pos = length;
					} else
						if (pos == strLen) {
							// insert after the last eol
							noteEdit.getText().append(text);
							pos = strLen + length;
						} else {
							// insert in the middle - after current cursor pos
							noteEdit.getText().insert(pos, text);
							pos += length;
						}

					// Both brace anchors are cleared because the pasted text moves the positions
					// they may point at.
					noteEdit.cursorStart = -1;
					noteEdit.cursorEnd = -1;

					// set the cursor pos after the last inserted char
					strLen = noteEdit.getText().length();
					// The cursor is clamped to the new length so setSelection never gets a
					// position past the end.
					if (pos <= strLen)
						noteEdit.setSelection(pos);
					else
						noteEdit.setSelection(strLen);

					// update
					noteEdit.textIsModified = true;
				}
			}
		}
    }

    /**
     * Deletes only a non-empty selection; a plain cursor deletes nothing. The brace anchors are
     * cleared because the removed range shifts later positions.
     */
    public void onBackspaceClicked(View v) {
    	int pos = noteEdit.getSelectionStart();
		if (pos != -1) {
			int endPos = noteEdit.getSelectionEnd();
			if (endPos != -1 && endPos != pos) {
				noteEdit.cursorStart = -1;
				noteEdit.cursorEnd = -1;
				noteEdit.getText().delete(pos, endPos);
				noteEdit.textIsModified = true;
			}
		}
    }

    /**
     * In penMode 2 undo restores the most recently erased stroke from erasedSplines; in the other
     * modes it drops the most recently drawn stroke. Either way the editor is redrawn, and an
     * empty list only shows a notice.
     */
    public void onUndoClicked(View v) {
    	if (noteEdit.penMode == 2) {
	    	if (noteEdit.erasedSplines.size() > 0) {
	    		int i = noteEdit.erasedSplines.size() - 1;
	    		NoteDataObject.Spline spline = noteEdit.erasedSplines.get(i);
	    		noteEdit.erasedSplines.remove(i);
	    		noteEdit.splines.add(spline);
	        	noteEdit.splineIsModified = true;
	    	} else
				Toast.makeText(this, R.string.notice_nothing_to_undo, Toast.LENGTH_SHORT).show();
    	} else {
	    	if (noteEdit.splines.size() > 0) {
	    		int i = noteEdit.splines.size() - 1;
	    		noteEdit.splines.remove(i);
	        	noteEdit.splineIsModified = true;
	    	} else
				Toast.makeText(this, R.string.notice_nothing_to_undo, Toast.LENGTH_SHORT).show();
    	}

		noteEdit.invalidate();
    }

	/**
	 * Cycles penMode through 0, 1 and 2, with 2 wrapping to 0, and clears erasedSplines, so undo
	 * in mode 2 only restores strokes erased since this switch; the pen button icon is then
	 * redrawn.
	 */
	public void onPenClicked(View v) {
		noteEdit.penMode = (noteEdit.penMode + 1) % 3;
		noteEdit.erasedSplines.clear();
		noteEdit.preparePenIcon();
        ImageButton button = (ImageButton) findViewById(R.id.pen_button);
        button.setImageBitmap(noteEdit.penIcon);
	}

	/**
	 * Mode 1 edits the back pen color and the other modes the front pen color; the activity is
	 * both the dialog's context and its listener.
	 */
	public void onColorClicked(View v) {
		ColorChartDialog dialog;
		if (noteEdit.penMode == 1)
			dialog = new ColorChartDialog(this,
					this, noteEdit.backSplineColor);
		else
			dialog = new ColorChartDialog(this,
					this, noteEdit.foreSplineColor);
		dialog.show();
	}

	/**
	 * Stores the picked color in the pen that onColorClicked chose, by the same penMode test, so
	 * the mode must not change while the dialog is open. The pen icon is rebuilt and the editor
	 * shown, focused and redrawn.
	 */
	@Override
	public void onColorPicked(int pickedColor) {
		if (noteEdit.penMode == 1)
			noteEdit.backSplineColor = pickedColor;
		else
			noteEdit.foreSplineColor = pickedColor;

		noteEdit.preparePenIcon();
        ImageButton button = (ImageButton) findViewById(R.id.pen_button);
        button.setImageBitmap(noteEdit.penIcon);

        noteEdit.setVisibility(View.VISIBLE);
        noteEdit.requestFocus();
        noteEdit.invalidate();
 	}

	/**
	 * Same penMode split as the color chart; the pen's current color is passed along with its
	 * width.
	 */
	public void onLineWidthClicked(View v) {
		WidthChartDialog dialog;
		if (noteEdit.penMode == 1)
			dialog = new WidthChartDialog(this,
					this, noteEdit.backSplineWidth, noteEdit.backSplineColor);
		else
			dialog = new WidthChartDialog(this,
					this, noteEdit.foreSplineWidth, noteEdit.foreSplineColor);
		dialog.show();
	}

	/**
	 * Stores the picked width in dp in the pen chosen by penMode, then refreshes the icon and
	 * editor as onColorPicked does.
	 */
	@Override
	public void onWidthPicked(int dpWidth) {
		if (noteEdit.penMode == 1)
			noteEdit.backSplineWidth = dpWidth;
		else
			noteEdit.foreSplineWidth = dpWidth;

		noteEdit.preparePenIcon();
        ImageButton button = (ImageButton) findViewById(R.id.pen_button);
        button.setImageBitmap(noteEdit.penIcon);

        noteEdit.setVisibility(View.VISIBLE);
        noteEdit.requestFocus();
        noteEdit.invalidate();
 	}

	/**
	 * Clears drawn and erased strokes together, so this cannot be undone; with no drawn strokes
	 * nothing changes, even if erased ones remain.
	 */
	public void onEraseAllClicked(View v) {
		if (noteEdit.splines.size() > 0) {
			noteEdit.splines.clear();
			noteEdit.erasedSplines.clear();
			noteEdit.splineIsModified = true;
			noteEdit.invalidate();
		}
	}

    // handle file open button
    public void onFileOpenClicked(View v) {
    	boolean available = false;
    	String state = Environment.getExternalStorageState();

    	if (Environment.MEDIA_MOUNTED.equals(state) ||
    			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    		available = true;

		if (!available)
			Toast.makeText(this, R.string.warning_sd_absent, Toast.LENGTH_SHORT).show();
		else {
			if (noteEdit.isModified()) {
				NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
				if (!dbw.saveCurrentNote())
					Toast.makeText(EditorActivity.this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
			}

			Intent i = new Intent(this, FileBrowser.class);
			Bundle b = new Bundle();
			// The request code is also passed in the extras under "request", so the browser gets
			// the same value the result is matched on.
			b.putInt("request", 101);
			i.putExtras(b);
			startActivityForResult(i, 101);
		}
    }

    // handle file save button
    public void onSaveAsClicked(View v) {
        String[] menu = { getResources().getString(R.string.export_text),
        		getResources().getString(R.string.export_jpeg),
        		getResources().getString(R.string.export_backup),
        		getResources().getString(R.string.cancel) };

        Integer[] imgid = { R.drawable.file_txt,
        		R.drawable.file_jpeg, R.drawable.file_db,
        		R.drawable.cancel };

    	boolean available = false;
    	boolean writable = false;
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state))
    		{available = true; writable = true;}
    	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    		available = true;

		if (!available)
			Toast.makeText(this, R.string.warning_sd_absent, Toast.LENGTH_SHORT).show();
		else if (!writable)
			Toast.makeText(this, R.string.warning_sd_read_only, Toast.LENGTH_SHORT).show();
		else if (noteEdit.getText().length() == 0)
			Toast.makeText(this, R.string.warning_note_empty, Toast.LENGTH_SHORT).show();
		else {
			// A note without a file name gets one made of "note-", the current time in
			// yyyy-MM-dd_HH-mm form and ".txt"; it is kept in fileName, so later exports offer the
			// same name.
			if (noteEdit.fileName.length() == 0) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());
				noteEdit.fileName = "note-" + formatter.format(new Date()) + ".txt";
			}

	        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this, menu, imgid);
	        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	        dlg.setTitle(R.string.save_as);
	        dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int selectedIndex) {
	        		if (selectedIndex == 0) {
	        			// text
	        			Intent i = new Intent(EditorActivity.this, FileBrowser.class);
	        			Bundle bundle = new Bundle();
	        			bundle.putInt("request", 102);
						bundle.putString("filename", noteEdit.fileName);
						// The last used folder is offered only when one is known.
						if (noteEdit.filePath.length() > 0)
							bundle.putString("path", noteEdit.filePath);
						i.putExtras(bundle);
	        			startActivityForResult(i, 102);
	        		} else {
	        			if (selectedIndex == 1) {
		        			// image (jpeg compressed)

		        			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		    				String fileName = "IMG_" + formatter.format(new Date()) + ".jpg";

		        			Intent i = new Intent(EditorActivity.this, FileBrowser.class);
		        			Bundle bundle = new Bundle();
		        			bundle.putInt("request", 103);
							bundle.putString("filename", fileName);
							if (noteEdit.filePath.length() > 0)
								bundle.putString("path", noteEdit.filePath);
							i.putExtras(bundle);
		        			startActivityForResult(i, 103);
	        			} else {
	        				// The backup always suggests notepad.db, the name that the open
	        				// handler treats as a database to import.
	        				if (selectedIndex == 2) {
			        			// database (all note data)
			        			Intent i = new Intent(EditorActivity.this, FileBrowser.class);
			        			Bundle bundle = new Bundle();
			        			bundle.putInt("request", 104);
								bundle.putString("filename", "notepad.db");
								i.putExtras(bundle);
			        			startActivityForResult(i, 104);
	        				} else
	        					dialog.cancel(); // selectedIndex == 3
	        			}
	        		}
	        	}
	        });
	        dlg.show();
		}
    }

    // handle share menu
    public void onShareClicked(View v) {
        String[] menu = {
        		getResources().getString(R.string.export_text),
        		getResources().getString(R.string.export_jpeg),
        		getResources().getString(R.string.cancel)
        };
        Integer[] imgid = { R.drawable.file_txt,
        		R.drawable.file_jpeg, R.drawable.cancel};

		if (noteEdit.noteID == 0 || noteEdit.isModified()) {
			NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
			if (!dbw.saveCurrentNote()) {
				Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
		}

        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this, menu, imgid);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.share);
        dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int selectedIndex) {
        		if (selectedIndex == 0) {
        			// text
					String text = noteEdit.getText().toString();

					// also copy to clipboard
					ClipboardManager cbMgr = (ClipboardManager) getSystemService(
							Context.CLIPBOARD_SERVICE);
					if (cbMgr != null) {
						ClipData clip = ClipData.newPlainText("text", text);
						cbMgr.setPrimaryClip(clip);
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, noteEdit.title);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(intent, getString(R.string.share)));
        		} else {
        			if (selectedIndex == 1) {

        				// image (jpeg compressed and saved to pictures)

        				String state = Environment.getExternalStorageState();
        				// JPEG sharing needs writable storage, so read-only and absent storage are
        				// reported separately.
        				if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        					Toast.makeText(EditorActivity.this, R.string.warning_sd_read_only,
        							Toast.LENGTH_SHORT).show();
        				} else if (!Environment.MEDIA_MOUNTED.equals(state)) {
        					Toast.makeText(EditorActivity.this, R.string.warning_sd_absent,
        							Toast.LENGTH_SHORT).show();
        				} else {
        					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        					String fileName = "IMG_" + formatter.format(new Date()) + ".jpg";
        					File rootDir = Environment.getExternalStorageDirectory();
        					File picDir = new File(rootDir, "Pictures");
        					// The image goes in a Pictures folder at the storage root, created if
        					// needed; if creating it fails, the root is used.
        					if (!picDir.exists()) {
        						if (!picDir.mkdir())
        							picDir = rootDir; // use root dir instead
        					}
        					File file = new File(picDir, fileName);

 							// The same runnable object is handed to the new thread, so its cmd and
 							// arg1 must be set before start; the dialog is kept in progressDlg, a
 							// field of the activity the runnable was built with.
 							runnable.cmd = EditorRunnable.ACTION_SHARE_AS_JPEG;
							runnable.arg1 = file.getAbsolutePath();
							progressDlg = new ProgressDialog(EditorActivity.this);
							progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDlg.setMessage(getString(R.string.exporting));
							progressDlg.show();

							Thread thread = new Thread(runnable);
							thread.start();
 						}
        			} else
        				dialog.cancel(); // selectedIndex == 2
        		}
        	}
        });
        dlg.show();
    }

    // handle view html button
    public void onViewHtmlClicked(View v) {
		if (noteEdit.getText().length() == 0)
			Toast.makeText(this, R.string.warning_note_empty, Toast.LENGTH_SHORT).show();
		else {
			if (noteEdit.noteID == 0 || noteEdit.isModified()) {
				NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
				if (!dbw.saveCurrentNote())
					Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
			}

			Intent i = new Intent(this, WebViewActivity.class);
			Bundle b = new Bundle();
			b.putLong("NoteID", noteEdit.noteID);
			i.putExtras(b);
			startActivity(i);
		}
    }

    // handle help button
    public void onHelpClicked(View v) {
    	String url = getString(R.string.help_file);
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	startActivity(intent);
    }

    // handle settings button
    public void onSettingsClicked(View v) {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivityForResult(i, MENU_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 101) {

				// save the previous note before discarding its data
				NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
				if (noteEdit.isModified() && !dbw.saveCurrentNote())
					Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_SHORT).show();

				Bundle extras = data.getExtras();
				if (extras != null) {

					// UTF-8 is replaced by the browser's encoding extra whenever a path extra is
					// present.
					String encoding = "UTF-8";
					if (extras.getString("path") != null)
						encoding = extras.getString("encoding");

					String openFileName = extras.getString("filename");
					String openFilePath = extras.getString("path");
					File file = new File(openFilePath, openFileName);

					// A file named notepad.db, in any letter case, is imported as a database
					// instead of read as text.
					if (!openFileName.equalsIgnoreCase("notepad.db")) {

						StringBuilder sb = new StringBuilder();
						FileInputStream inputStream = null;
						try
						{
							inputStream = new FileInputStream(file);
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(inputStream, encoding));
							// readLine drops each line ending and one newline is added back, so
							// CRLF files become LF and the text always ends with a newline: a file
							// holding "a\r\nb" loads as "a\nb\n".
							for (;;) {
								String line = reader.readLine();
								if (line == null) break;
								sb.append(line);
								sb.append("\n");
							}
							reader.close();
						}
						catch (OutOfMemoryError e) {
							Toast.makeText(EditorActivity.this,
									e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						catch (Exception e) {
							Toast.makeText(EditorActivity.this,
									e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						finally {
							// The stream is closed again in finally; errors there, including a
							// null stream when opening failed, are ignored.
							try { inputStream.close(); } catch (Exception e) { }
						}

						// The editor is reset only after the whole file was read and the previous
						// note was saved, so a failed read or save never clears it.
						if (noteEdit.isModified()) return;
						noteEdit.reset();

						try {
							// set text as is
							noteEdit.setText(sb.toString());
						}
						catch (OutOfMemoryError e) {
							Toast.makeText(EditorActivity.this,
									e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						catch (Exception e) {
							Toast.makeText(EditorActivity.this,
									e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}

						// The file name doubles as the note title, and the folder is remembered so
						// later exports start there.
						noteEdit.title = openFileName;
						noteEdit.fileName = openFileName;
						noteEdit.filePath = openFilePath;

						// The loaded text is stored through the wrapper right away.
						if (!dbw.saveCurrentNote())
							Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_SHORT).show();
					} else {
						// show a progress dialog and use a separate thread
						runnable.cmd = EditorRunnable.ACTION_IMPORT_DATABASE;
						// The chosen database path reaches the worker as arg1.
						runnable.arg1 = file.getAbsolutePath();
						progressDlg = new ProgressDialog(this);
						progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDlg.setMessage(getString(R.string.importing));
						progressDlg.show();
						new Thread(runnable).start();
	    			}
				}
			} else
			if (requestCode == 102) {
				Bundle extras = data.getExtras();
				if (extras != null) {

					String encoding = "UTF-8"; // by default
					if (extras.getString("path") != null)
						encoding = extras.getString("encoding");

					// fileName and filePath are updated before writing, so they change even if the
					// write fails.
					noteEdit.fileName = extras.getString("filename");
					noteEdit.filePath = extras.getString("path");
					File file = new File(noteEdit.filePath, noteEdit.fileName);

					// An existing file is deleted and rewritten with the editor's text exactly as
					// held, in the chosen encoding.
					if (file.exists()) file.delete();

					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(file);
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(outputStream, encoding));
						writer.write(noteEdit.getText().toString());
						writer.close();
					}
					catch (OutOfMemoryError e) {
						Toast.makeText(EditorActivity.this,
								e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					catch (Exception e) {
						Toast.makeText(EditorActivity.this,
								e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					finally {
						try { outputStream.close(); } catch (Exception e) { }
					}
				}
			} else
			if (requestCode == 103 ||
					requestCode == 104) {

				// show a progress dialog and use a separate thread
				if (requestCode == 103)
					runnable.cmd = EditorRunnable.ACTION_SAVE_AS_JPEG;
				else
					runnable.cmd = EditorRunnable.ACTION_EXPORT_DATABASE;

				// cmd is set before the extras check, but the thread only starts when extras are
				// present.
				Bundle extras = data.getExtras();
				if (extras != null) {

					// ignore encoding with jpg or database

					String destFileName = extras.getString("filename");
					String destFilePath = extras.getString("path");
					File file = new File(destFilePath, destFileName);

					runnable.arg1 = file.getAbsolutePath();
					progressDlg = new ProgressDialog(this);
					progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDlg.setMessage(getString(R.string.exporting));
					progressDlg.show();

					Thread thread = new Thread(runnable);
					thread.start();
				}
			} else
			if (requestCode == MENU_SETTINGS) {

		        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		        int i = pref.getInt("Background", 0);
		    	noteEdit.setBackground(SettingsActivity.bgResIDs[i]);

		        i = pref.getInt("Typeface", 0);
		        noteEdit.setTypeface(SettingsActivity.typefaces[i]);

		        i = pref.getInt("ForeColor", 0);
		        noteEdit.setTextColor(SettingsActivity.foreColors[i]);

		        float size = pref.getFloat("TextSize", SettingsActivity.DEFAULT_TEXT_SIZE);
		        noteEdit.setTextSize(size);
			} else
			if (requestCode == MENU_SEARCH) {
				// The search result carries the note to open; a missing NoteID reads as 0.
				Bundle extras = data.getExtras();
				if (extras != null) {
					long noteID = extras.getLong("NoteID");
					NoteDatabaseWrapper dbw = new NoteDatabaseWrapper(this);
					if (!dbw.readNote(noteID))
						Toast.makeText(this, dbw.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
