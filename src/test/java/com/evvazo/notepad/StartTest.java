/*
 * Asks the package manager for the app's launch intent and builds the activity it names. It checks
 * that the activity is EditorActivity, then draws the decor view into an ARGB_8888 bitmap and
 * writes it as a PNG.
 */
package com.evvazo.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does: the MAIN/LAUNCHER activity from the manifest, created,
 * started and resumed, then writes its window as a PNG (path in -Dscreenshot, or
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherStartsTheEditor() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent is null when no launcher activity is declared, so the check stops the
		// test before the component name is read.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(intent);
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		assertEquals(EditorActivity.class, activity.getClass());

		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view after setup. A zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String path = System.getProperty("screenshot");
		// A property that is missing or empty falls back to the default path.
		File file = new File(path == null || path.isEmpty() ? "target/screen.png" : path);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect here. The stream is closed by
			// the try block.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
