package com.evvazo.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Runs the app as a person would: EditorActivity from the launcher intent, its views clicked,
 * the main looper idled after each step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<EditorActivity> controller;
	protected EditorActivity activity;

	protected EditorActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evvazo.notepad");
		controller = Robolectric.buildActivity(EditorActivity.class, launch).setup();
		activity = controller.get();
		return activity;
	}

	/** Leaves the editor as Home does (pause, stop) and launches it again. */
	protected EditorActivity restart() {
		controller.pause().stop().destroy();
		return start();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static void accept() {
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	protected static void chooseMenuItem(int index) {
		shadowOf(dialog()).clickOnItem(index);
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	protected void type(String text) {
		activity.noteEdit.append(text);
		idle();
	}

	/** Waits for EditorRunnable's worker until its message has closed the progress dialog. */
	protected void waitForWorker() throws InterruptedException {
		for (int i = 0; i < 500 && activity.progressDlg != null; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Feeds an activity's answer back to the editor as the app receives it. */
	protected void returnResult(Activity from) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	protected DrawerLayout drawerLayout() {
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	/** Lets the drawer's animation run frame by frame until it settles. */
	protected void settleDrawer() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawerLayout().computeScroll();
		}
	}

	protected static String query(String sql, String... args) {
		SQLiteDatabase db = new NoteDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			if (sb.length() > 0) sb.append(';');
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i == 0 ? "" : ",").append(c.getString(i));
		}
		c.close();
		db.close();
		return sb.toString();
	}
}
