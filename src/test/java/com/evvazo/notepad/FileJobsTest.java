/*
 * Runs the Open and Save as jobs end to end. The editor's buttons start FileBrowser for a result,
 * and the test builds that browser from the recorded intent. It then picks a folder, file, name or
 * encoding and feeds the answer back. Checks read the written files, the Notes table, the toasts
 * and the note list.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Open and Save as, through FileBrowser as the editor starts it and receives its answer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest extends AppTestBase {

	private File storage;

	/**
	 * Storage is mounted and its folder made before the editor starts. The toolbox tab is selected
	 * before each test uses the file buttons.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		start();
		click(R.id.toolbox_button);
	}

	/** The FileBrowser that the editor has just started for a result. */
	private FileBrowser browser(int request) {
		// peek leaves the request queued for returnResult. The request extra must match the job:
		// 101 open, 102 text, 103 JPEG, 104 backup.
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(request, intent.getIntExtra("request", 0));
		return Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
	}

	private static void tapRow(FileBrowser browser, String name) {
		ListView list = (ListView) browser.findViewById(R.id.file_list);
		ListAdapter adapter = list.getAdapter();
		// Rows match by their shown text, so a folder needs its trailing '/' and the parent row is
		// '..'.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).equals(name)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	private static void encoding(FileBrowser browser, String name) {
		Spinner spinner = (Spinner) browser.findViewById(R.id.encoding_spinner);
		// A name the spinner does not offer leaves its selection as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(name))
				spinner.setSelection(i);
	}

	private void saveAs(int menuIndex, int request, String encoding) {
		click(R.id.save_as_button);
		chooseMenuItem(menuIndex);
		FileBrowser browser = browser(request);
		encoding(browser, encoding);
		click(browser.findViewById(R.id.choose_button));
		returnResult(browser);
	}

	private void openFile(String folder, String name) {
		click(R.id.file_open_button);
		FileBrowser browser = browser(101);
		tapRow(browser, folder + "/");
		// The encoding is set before the file tap, because in open mode that tap sends the answer
		// at once.
		encoding(browser, "ISO-8859-1");
		tapRow(browser, name);
		returnResult(browser);
	}

	@Test
	public void openTextFileInItsEncodingMakesANewSavedNote() throws Exception {
		File folder = new File(storage, "texts");
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "menu.txt"))) {
			out.write("Café\r\nCrème".getBytes(StandardCharsets.ISO_8859_1));
		}
		openFile("texts", "menu.txt");
		// Read as ISO-8859-1, the accents survive, CRLF comes back as LF and a final newline is
		// added. The new note is titled by the file name.
		assertEquals("Café\nCrème\n", activity.noteEdit.getText().toString());
		assertEquals("menu.txt,menu.txt," + folder.getAbsolutePath(),
				query("select Title, FileName, FilePath from Notes"));
		assertEquals("menu.txt", ((NoteListView.Item) activity.noteList.getAdapter().getItem(0)).title);

		// With every insert failing, the second open must leave the typed draft in the editor.
		new NoteDatabaseHelper(activity).getWritableDatabase()
				.execSQL("create trigger full before insert on Notes begin select raise(abort, 'disk full'); end");
		activity.noteEdit.reset();
		type("draft");
		openFile("texts", "menu.txt");
		assertEquals("draft", activity.noteEdit.getText().toString());
	}

	@Test
	public void saveAsTextWritesTheNoteInTheChosenEncoding() throws Exception {
		type("Grüße");
		saveAs(0, 102, "ISO-8859-1");
		// The name the browser offered becomes noteEdit.fileName. The file holds the note's
		// ISO-8859-1 bytes.
		File file = new File(storage, activity.noteEdit.fileName);
		assertArrayEquals("Grüße".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void saveAsJpegWritesAPicture() throws Exception {
		type("A picture of this note");
		click(R.id.save_as_button);
		chooseMenuItem(1);
		FileBrowser browser = browser(103);
		// The offered name is read before choosing, since the worker writes the JPEG under it.
		String name = ((EditText) browser.findViewById(R.id.filename_text)).getText().toString();
		click(browser.findViewById(R.id.choose_button));
		returnResult(browser);
		waitForWorker();
		try (FileInputStream in = new FileInputStream(new File(storage, name))) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
	}

	@Test
	public void backupCopiesTheDatabase() throws Exception {
		type("backed up");
		click(R.id.new_button);
		type("current");
		saveAs(2, 104, "UTF-8");
		waitForWorker();
		assertEquals(string(R.string.notice_completed), toast());
		// Backup writes a byte-for-byte copy of the app database into the chosen folder.
		assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("notepad.db").toPath()),
				Files.readAllBytes(new File(storage, "notepad.db").toPath()));
	}

	@Test
	public void openingABackupImportsItAndReloadsTheList() throws Exception {
		type("backed up");
		click(R.id.new_button);
		new File(storage, "backup").mkdirs();
		// The copy holds only 'backed up'. Opening it after a later note was added replaces the
		// database, so one note is listed and loaded.
		Files.copy(activity.getDatabasePath("notepad.db").toPath(), new File(storage, "backup/notepad.db").toPath());
		type("written later");
		click(R.id.new_button);
		assertEquals(2, activity.noteList.getAdapter().getCount());

		openFile("backup", "notepad.db");
		waitForWorker();
		assertEquals(1, activity.noteList.getAdapter().getCount());
		assertEquals("backed up", activity.noteEdit.getText().toString());
		assertEquals("backed up", query("select Note from Notes"));
	}

	@Test
	public void pickerRefusesAnEmptyNameGoesUpAndBackCancels() {
		type("kept");
		click(R.id.save_as_button);
		chooseMenuItem(0);
		FileBrowser browser = browser(102);
		((EditText) browser.findViewById(R.id.filename_text)).setText(" ");
		click(browser.findViewById(R.id.choose_button));
		assertEquals(string(R.string.warning_file_not_selected), toast());
		assertFalse(browser.isFinishing());
		// '..' moves to the parent folder, whose path becomes the title.
		tapRow(browser, "..");
		assertEquals(storage.getParent(), browser.getTitle().toString());
		// Back gives RESULT_CANCELED. Feeding that back must write nothing into storage.
		browser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		returnResult(browser);
		assertEquals(0, storage.list().length);
	}

	@Test
	public void storageAbsentAndEmptyNoteAreRefused() {
		// An empty note is refused with its own warning. With storage removed, both Open and Save
		// as of a typed note show the missing-storage warning.
		click(R.id.save_as_button);
		assertEquals(string(R.string.warning_note_empty), toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.file_open_button);
		assertEquals(string(R.string.warning_sd_absent), toast());
		type("text");
		click(R.id.save_as_button);
		assertEquals(string(R.string.warning_sd_absent), toast());
	}
}
