/*
 * Writes old-schema notepad.db files by hand and stamps them version 1 or 0, then opens them
 * through the app or NoteDatabaseHelper. The first test checks that old rows survive the upgrade
 * and get folder, index and drawing values. The second checks that an upgrade or create that fails
 * partway leaves the file's columns and version as they were.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.SQLException;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A version-1 database, from before drawings and folders, opened by the app. */
public class DatabaseUpgradeTest extends AppTestBase {

	@Test
	public void versionOneDatabaseIsUpgradedInPlaceAndListed() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("notepad.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE Notes (NoteID INTEGER PRIMARY KEY, Title TEXT, FileName TEXT,"
				+ " FilePath TEXT, Note TEXT, CreateTime DATETIME)");
		for (String title : new String[] { "old", "older" })
			db.execSQL("insert into Notes (Title, FileName, FilePath, Note, CreateTime) values (?, ?, ?, ?, ?)",
					new Object[] { title, title + ".txt", "", title + " text", "2012-03-04 05:06:07" });
		// With version 1, the next open by the helper upgrades this file rather than creating it.
		db.setVersion(1);
		db.close();

		start();
		assertEquals(2, activity.noteList.getAdapter().getCount());
		// The row inserted second, 'older', is listed at position 0.
		assertEquals("older", ((NoteListView.Item) activity.noteList.getAdapter().getItem(0)).title);
		// Each row gets FolderID 0 and IndexValue 100 or 200, and four zero bytes of Splines,
		// which hex() shows as eight zeros.
		assertEquals("0,100,00000000;0,200,00000000",
				query("select FolderID, IndexValue, hex(Splines) from Notes order by NoteID"));
		assertEquals("0", query("select count(*) from Folders"));

		// Position 1 is 'old', and its text loads with no strokes.
		activity.noteList.performItemClick(null, 1, 0);
		idle();
		assertEquals("old text", activity.noteEdit.getText().toString());
		assertEquals(0, activity.noteEdit.splines.size());
	}

	/**
	 * Passes only if opening for writing throws SQLException. fail() raises an AssertionError,
	 * which this catch does not take.
	 */
	private static void openFails(NoteDatabaseHelper helper) {
		try {
			helper.getWritableDatabase();
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void aFailedUpgradeOrCreateIsRolledBack() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("notepad.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Its FolderID makes the upgrade's second ALTER fail; its table makes CREATE fail at version 0.
		db.execSQL("CREATE TABLE Notes (NoteID INTEGER PRIMARY KEY, Title TEXT, FolderID INTEGER)");
		db.setVersion(1);
		db.close();
		NoteDatabaseHelper helper = new NoteDatabaseHelper(RuntimeEnvironment.getApplication());
		openFails(helper);
		// Reopening the file shows version 1 and the original three columns, so the ALTER that ran
		// before the failure was undone.
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		assertEquals(1, db.getVersion());
		assertEquals(3, db.rawQuery("select * from Notes", null).getColumnCount());

		// At version 0 the helper creates the schema instead. CREATE TABLE Notes fails because the
		// table exists, and the version must stay 0.
		db.setVersion(0);
		db.close();
		openFails(helper);
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		assertEquals(0, db.getVersion());
		db.close();
	}
}
