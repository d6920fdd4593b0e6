/*
 * Shared fixture for the gallery tests. storage() picks a root and points the peacock.storage.root
 * property at it. picture() writes single-colour JPEGs there. startService() runs MediaDbService
 * on a free port, and startGallery() launches MainGallery after faking the task list and a mounted
 * SD card. waitFor() and press() step the main looper while the background threads work. All state
 * is static, so storage() must run before startService(), and shutdown() must run before the next
 * test.
 */
package com.gartalin.peacock.photo.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.WmtDBListener;
import com.gartalin.wmtdb.MediaDbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The device's part for tests and the launcher: a storage root with pictures, the media-database
 * service over it, the task list the gallery reads, and MainGallery started from its launcher
 * intent.
 */
public class GalleryDevice {
	public static final String LAUNCHER = "com.android.launcher.Launcher";
	/**
	 * Set by storage() and read by startService(), which needs it non-null.
	 */
	public static File sRoot;
	public static MediaDbService sService;

	/** A new storage root (or the given one) with the three device folders. */
	public static File storage(File root) throws IOException {
		sRoot = root != null ? root : Files.createTempDirectory("storage").toFile();
		System.setProperty("peacock.storage.root", sRoot.getPath());
		// Devices 0, 1 and 2 each get a folder, so the tests for the card on device 1 find theirs.
		for (int id = 0; id < 3; id++) {
			new File(StorageDevice.getDevRootPath(id)).mkdirs();
		}
		return sRoot;
	}

	/** Writes a w x h JPEG of one colour under device id's folder, dated captime seconds. */
	public static File picture(int id, String path, int w, int h, int color, long captime)
			throws IOException {
		File file = new File(StorageDevice.getDevRootPath(id), path);
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The capture time is in seconds and becomes the modification time in milliseconds. For
		// example, 100000 becomes 100000000. The date sort and the properties dialog depend on
		// this value.
		file.setLastModified(captime * 1000L);
		return file;
	}

	public static void startService() throws IOException {
		int port;
		// Binding port 0 lets the system choose a free port. It is read and the socket is closed
		// so the service can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The port is published through a system property so that code reading wmtdb.port reaches
		// this service instance.
		System.setProperty("wmtdb.port", Integer.toString(port));
		sService = MediaDbService.start(sRoot.getPath(), port);
	}

	/** The task on top: the newest recent task and the running one. */
	public static void topTask(String packageName, String className) {
		ComponentName top = new ComponentName(packageName, className);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		recent.baseIntent = new Intent().setComponent(top);
		// The one component is set as both the newest recent task and the running task's top
		// activity.
		shadowOf(am).setRecentTasks(Collections.singletonList(recent));
		ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
		running.topActivity = top;
		shadowOf(am).setTasks(Collections.singletonList(running));
	}

	/** MainGallery from the launcher intent, as the host starts it, with the SD card in. */
	public static ActivityController<MainGallery> startGallery() {
		Context app = RuntimeEnvironment.getApplication();
		// The gallery sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		topTask(app.getPackageName(), MainGallery.class.getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainGallery.class, launch).setup();
	}

	/**
	 * Lets the service, the listener and the main looper work until the condition holds; the
	 * looper's clock advances with the time waited.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// idleFor runs due main-looper tasks and moves its clock 50 ms per round. Real time
			// limits the loop: with a 100 ms timeout, the loop runs about three rounds before
			// returning false.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Sleeping gives the service and listener threads real time; idling the looper
				// alone does not run them.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** A dialog button press, which the dialog hands on through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click posts the button's handling to the main looper, and idle() runs it before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the gallery has loaded the selected device's list. */
	public static boolean waitForList() {
		return waitFor(() -> SysManager.getFileList().isReady(), 15000);
	}

	/** What the view shows, drawn into a bitmap of its size. */
	public static Bitmap draw(View view) {
		// The view must be laid out first, since createBitmap rejects a zero width or height.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/** Colours equal but for what JPEG and scaling change. */
	public static boolean near(int color, int expected) {
		// Each colour channel may differ by up to 23, and alpha is ignored. For example, a red of
		// 100 against 123 is near, but against 124 it is not.
		return Math.abs(Color.red(color) - Color.red(expected)) < 24
				&& Math.abs(Color.green(color) - Color.green(expected)) < 24
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
	}

	public static void shutdown() {
		// Works whether or not startService ran: a null sService is skipped, and clearing it makes
		// a second call stop only the listener.
		WmtDBListener.stop();
		if (sService != null) {
			sService.stop();
			sService = null;
		}
	}
}
