/*
 * Runs Robolectric checks on the note list in the drawer, driving the real activity through taps,
 * dialogs and drag events and then reading both the adapter's rows and the Notes and Folders
 * tables. The setup builds one fixture for every test and leaves the drawer open on it. The
 * private helpers find a row by its title and then click it, read its icon, list every title in
 * order or drop one row on another. Most of these helpers wait for the drawer to settle. The
 * teardown leaves edit mode, so a test may end while rows are still checked.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

/** The drawer's note list: notes n1 to n4 and folders F1 (holding n1) and F2. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteListJobsTest extends AppTestBase {

	/**
	 * Each text is typed into the editor, and the new button is clicked to store it as a note. The
	 * later queries by Note rely on this. The folder is set directly in SQL, so the activity is
	 * restarted to reload the list from the database before the drawer is opened.
	 */
	@Before
	public void notesAndFolders() {
		start();
		for (String note : new String[] { "n1", "n2", "n3", "n4" }) {
			type(note);
			click(R.id.new_button);
		}
		addFolder("F1");
		addFolder("F2");
		// F1 is the first folder added, so it has FolderID 1. The test that adds Work as the third
		// folder confirms this numbering.
		new NoteDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("update Notes set FolderID = 1 where Note = 'n1'");
		restart();
		click(R.id.drawer_button);
		settleDrawer();
	}

	@After
	public void leaveEditMode() {
		// This runs only when a test leaves the list in edit mode, and it leaves that mode through
		// the done button as a user would.
		if (activity.noteList.isEditing()) click(R.id.done_button);
	}

	private void addFolder(String name) {
		click(R.id.add_folder_button);
		((EditText) shadowOf(dialog()).getView()).setText(name);
		accept();
	}

	private NoteListAdapter adapter() {
		return (NoteListAdapter) activity.noteList.getAdapter();
	}

	/**
	 * This is a linear scan over the adapter, so a duplicate title resolves to the topmost row. A
	 * title that is not listed fails the test at once.
	 */
	private NoteListView.Item row(String title) {
		for (int i = 0; i < adapter().getCount(); i++)
			if (adapter().getItem(i).title.equals(title)) return adapter().getItem(i);
		throw new AssertionError(title + " not listed");
	}

	private void clickRow(String title) {
		// The click passes a null view and the row's adapter position. The drawer is settled
		// afterwards because some clicks close it or change the rows.
		activity.noteList.performItemClick(null, adapter().getPosition(row(title)), 0);
		settleDrawer();
	}

	private String titles() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter().getCount(); i++)
			sb.append(i == 0 ? "" : ",").append(adapter().getItem(i).title);
		return sb.toString();
	}

	private int icon(String title) {
		// This returns the resource id that Robolectric records for the drawable, so icons are
		// compared by id rather than by pixels.
		return shadowOf(((ImageView) row(title).viewHolder.findViewById(R.id.note_icon)).getDrawable())
				.getCreatedFromResId();
	}

	/** Drags the checked rows, held by the row of dragged, and drops them on the row of target. */
	private void drop(String dragged, String target) {
		// Both the start and the drop event go to the target row. Each event carries the dragged
		// row's view as local state, and this is the only thing that names what is held.
		View row = row(target).viewHolder;
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP })
			row.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
					.setLocalState(row(dragged).viewHolder).build());
		settleDrawer();
	}

	@Test
	public void foldersFirstThenNotesAndFoldersExpandAndNotesOpen() {
		// Folders come first, and F2 sits above F1. Note n1 is missing because F1 is closed, and
		// the notes run newest first. The count label of F1 reads 1 followed by the item string.
		assertEquals("F2,F1,n4,n3,n2", titles());
		assertEquals("1" + string(R.string.item),
				((TextView) row("F1").viewHolder.findViewById(R.id.createtime_label)).getText().toString());
		clickRow("F1");
		assertEquals("F2,F1,n1,n4,n3,n2", titles());
		clickRow("F1");
		assertEquals("F2,F1,n4,n3,n2", titles());

		// The typed draft is unsaved when n3 is opened. The query shows that it was stored as the
		// fifth note with IndexValue 500, which fits a step of 100 per new row.
		type("draft");
		clickRow("n3");
		assertEquals("n3", activity.noteEdit.getText().toString());
		assertEquals("draft", query("select Note from Notes where IndexValue = 500"));
		assertFalse(drawerLayout().isDrawerOpen(activity.findViewById(R.id.notelist_layout)));
	}

	@Test
	public void addFolderPutsItOnTopAndRefusesAnEmptyName() {
		addFolder("Work");
		assertEquals("Work", adapter().getItem(0).title);
		// Work is the third folder, so it gets FolderID 3 and IndexValue 300. Those numbers put it
		// above F2 at 200 and F1 at 100.
		assertEquals("Work,300", query("select Title, IndexValue from Folders where FolderID = 3"));
		addFolder("  ");
		assertEquals(string(R.string.warning_file_not_selected), toast());
		assertEquals("3", query("select count(*) from Folders"));

		// The trigger makes every insert into Folders abort. A failed insert must show the same
		// warning as a blank name and must leave the list unchanged.
		new NoteDatabaseHelper(activity).getWritableDatabase()
				.execSQL("create trigger full before insert on Folders begin select raise(abort, 'disk full'); end");
		addFolder("Home");
		assertEquals(string(R.string.warning_file_not_selected), toast());
		assertEquals("Work", adapter().getItem(0).title);
	}

	@Test
	public void editModeChecksRowsAndFoldersCheckTheirNotes() {
		// Opening F1 first makes n1 visible, so checking the folder can be seen to check its note.
		// Unchecking that note then unchecks the folder.
		clickRow("F1");
		click(R.id.edit_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.trashcan_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.add_folder_button).getVisibility());
		clickRow("F1");
		assertTrue(row("n1").isChecked);
		assertEquals(R.drawable.folder_checked, icon("F1"));
		assertEquals(R.drawable.doc_checked, icon("n1"));
		clickRow("n1");
		assertFalse(row("F1").isChecked);
		assertEquals(R.drawable.folder_unchecked, icon("F1"));
		assertEquals(R.drawable.doc_unchecked, icon("n1"));

		click(R.id.done_button);
		assertEquals(R.drawable.doc_empty, icon("n1"));
		// A long click outside edit mode still checks the folder and its notes. On a note, it also
		// enters edit mode.
		activity.noteList.onItemLongClick(activity.noteList, null, adapter().getPosition(row("F1")), 0);
		assertTrue(row("n1").isChecked);
		assertEquals(R.drawable.doc_checked, icon("n1"));
		click(R.id.done_button);
		activity.noteList.onItemLongClick(activity.noteList, null, adapter().getPosition(row("n3")), 0);
		settleDrawer();
		assertTrue(activity.noteList.isEditing());
		assertTrue(row("n3").isChecked);
		assertEquals(R.drawable.doc_checked, icon("n3"));
	}

	@Test
	public void renameTheFirstCheckedRow() {
		click(R.id.edit_button);
		clickRow("n3");
		click(R.id.rename_button);
		// The dialog opens with the title of the checked row. Renaming changes only the Title
		// column, so the note's text stays 'n3'.
		EditText input = (EditText) shadowOf(dialog()).getView();
		assertEquals("n3", input.getText().toString());
		input.setText("Groceries");
		accept();
		assertEquals("Groceries", ((TextView) row("Groceries").viewHolder.findViewById(R.id.title_label)).getText().toString());
		assertEquals("Groceries", query("select Title from Notes where Note = 'n3'"));

		click(R.id.rename_button);
		((EditText) shadowOf(dialog()).getView()).setText("");
		accept();
		assertEquals(string(R.string.warning_file_not_selected), toast());
	}

	@Test
	public void deleteCheckedNotesAndFoldersWithTheirNotes() {
		// Note n4 is opened in the editor before the delete. After n4 is deleted, the editor is
		// expected to show n3, the next note down. Deleting F1 also removes n1 from Notes.
		clickRow("n4");
		click(R.id.drawer_button);
		settleDrawer();
		click(R.id.edit_button);
		clickRow("n4");
		clickRow("F1");
		click(R.id.trashcan_button);
		accept();
		assertEquals("F2,n3,n2", titles());
		assertEquals("n2;n3", query("select Note from Notes order by NoteID"));
		assertEquals("F2", query("select Title from Folders"));
		assertEquals("n3", activity.noteEdit.getText().toString());
	}

	@Test
	public void dragAndDropMovesCheckedRowsAndTheOrderSurvivesAReload() {
		click(R.id.edit_button);
		clickRow("n2");
		drop("n2", "n3");
		// The expected 350 lies halfway between n3 at 300 and n4 at 400. That places n2 between
		// them in the descending order.
		assertEquals("F2,F1,n4,n2,n3", titles());
		assertEquals("0,350", query("select FolderID, IndexValue from Notes where Note = 'n2'"));

		clickRow("n4");
		clickRow("n3");
		// Dropping on a folder moves the checked notes into it, so they leave the list while F2 is
		// closed. Ordered by NoteID descending, n4 gets 200 and n3 gets 100.
		drop("n4", "F2");
		assertEquals("F2,F1,n2", titles());
		assertEquals("2,200;2,100", query("select FolderID, IndexValue from Notes where FolderID = 2 order by NoteID desc"));

		clickRow("F1");
		drop("F1", "F2");
		clickRow("n2");
		// Dropping a row onto itself is refused with the overlap warning.
		drop("n2", "n2");
		assertEquals(string(R.string.warning_overlapped_dragdrop), toast());

		restart();
		// After the restart, F1 stays above F2, and F2 counts its two moved notes.
		assertEquals("F1,F2,n2", titles());
		assertEquals("2" + string(R.string.item),
				((TextView) row("F2").viewHolder.findViewById(R.id.createtime_label)).getText().toString());
	}

	@Test
	public void dropsKeepTheirOrderWhenNeighboursLeaveNoRoomOrAnOpenFolderIsAbove() {
		clickRow("F1");
		click(R.id.edit_button);
		for (int i = 0; i < 10; i++) {
			// With F1 open, rows 0 to 5 are F2, F1, n1, n4, n3 and n2. Each pass lifts the bottom
			// row above its neighbour, and ten passes crowd the index values. The notes outside
			// any folder must still end with three distinct values.
			String lower = adapter().getItem(5).title;
			clickRow(lower);
			drop(lower, adapter().getItem(4).title);
		}
		assertEquals("3", query("select count(distinct IndexValue) from Notes where FolderID = 0"));

		String last = adapter().getItem(5).title;
		clickRow(last);
		drop(last, "n4");
		// The restart closes F1, so n1 is removed from the expected order before it is compared.
		String order = titles().replace(",n1", "");
		restart();
		assertEquals(order, titles());
	}

	@Test
	public void recycledRowsMapBackToTheirOwnItems() {
		for (int i = 0; i < 15; i++) {
			type("r" + i);
			click(R.id.new_button);
		}
		for (int i = 0; i < 15; i++) {
			// Fifteen extra notes and fifteen 50-pixel scrolls force rows to be reused. Each
			// visible child must then map back to the item at its own position.
			activity.noteList.scrollListBy(50);
			idle();
		}
		for (int i = 0; i < activity.noteList.getChildCount(); i++)
			assertSame(adapter().getItem(activity.noteList.getFirstVisiblePosition() + i),
					adapter().getItemByView(activity.noteList.getChildAt(i)));
	}
}
