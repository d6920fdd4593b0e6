/*
 * Starts the gallery once under Robolectric as a manual run, not a check, since it asserts nothing
 * and fails only if a step throws. It prepares storage and the media service through
 * GalleryDevice, then launches MainGallery. It prints which of three outcomes it saw: closed at
 * once, list loaded, or list not loaded. Last, it draws the window's decor view into a bitmap and
 * writes that bitmap as a PNG.
 */
package com.gartalin.peacock.photo.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): does the device's part (storage folder, media-database service,
 * task list), starts MainGallery from its launcher intent, reports what the screen shows and saves
 * a screenshot as target/start-screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGallery {
	@Test
	public void start() throws Exception {
		// An empty peacock.storage.root and a missing one both fall back to target/storage, and a
		// relative path is made absolute before GalleryDevice.storage gets it.
		String root = System.getProperty("peacock.storage.root", "");
		GalleryDevice.storage(new File(root.isEmpty() ? "target/storage" : root).getAbsoluteFile());
		GalleryDevice.startService();
		System.out.println("Storage root: " + GalleryDevice.sRoot);

		ActivityController<MainGallery> controller = GalleryDevice.startGallery();
		MainGallery gallery = controller.get();
		// The finishing check comes first, so waitForList is asked only about a gallery that
		// stayed open.
		if (gallery.isFinishing()) {
			System.out.println("MainGallery closed at once: the licence check (Protect.verify) refused"
					+ " on this machine.");
		} else if (GalleryDevice.waitForList()) {
			System.out.println("MainGallery shows " + SysManager.getFileList().getCount()
					+ " pictures of " + SysManager.getFileList().getRootPath());
		} else {
			System.out.println("MainGallery started; the media list did not load.");
		}

		View screen = gallery.getWindow().getDecorView();
		// Math.max(1, …) keeps createBitmap from getting a zero width or height, which it rejects;
		// that happens when the decor view was never laid out, as for a gallery that closed
		// itself. The black fill then shows wherever nothing was drawn.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()),
				Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLACK);
		screen.draw(new Canvas(shot));
		File png = new File("target/start-screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);

		// An unlicensed MainGallery stays as it closed itself.
		if (!gallery.isFinishing()) {
			controller.pause().stop().destroy();
		}
		GalleryDevice.shutdown();
	}
}
