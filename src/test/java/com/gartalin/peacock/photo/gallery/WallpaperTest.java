/*
 * Tests the wallpaper feature end to end under Robolectric. SetWallPaper is opened with the
 * WMT.SET_WALLPAPER intent, either from the gallery's option dialog or directly, and its
 * thumbnails, set and delete buttons and frequency spinner are checked. ChangeWallPaperService and
 * the boot broadcast are checked through the shadow alarm manager and through
 * ShadowRecordingWallpaperManager.sWallpaper, which holds the last applied bitmap. Saved
 * wallpapers are written by hand into the app's files folder, and every test starts with
 * SetWallPaper's static prefs cleared and no recorded wallpaper.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Gallery;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** The wallpaper manager and the timed wallpaper change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowProtect.class, ShadowRecordingWallpaperManager.class })
public class WallpaperTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	// Set only by the test that launches MainGallery; tearDown closes it only when it is set.
	private ActivityController<MainGallery> mGalleryController;

	@Before
	public void setUp() throws Exception {
		// SetWallPaper keeps its preferences in a static field: a new device starts without them.
		Field prefs = SetWallPaper.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		// The field is static, so Field.set ignores the null receiver and clears the shared value.
		prefs.set(null, null);
		// Cleared so that a test asserting null sees only what its own service run applied.
		ShadowRecordingWallpaperManager.sWallpaper = null;
	}

	@After
	public void tearDown() {
		if (mGalleryController != null) {
			mGalleryController.pause().stop().destroy();
		}
		GalleryDevice.shutdown();
	}

	/** A saved wallpaper as SetWallPaper keeps it: a thumbnail named by time, and its ".big". */
	private File saved(long name, int color) throws Exception {
		// The file name is the number in decimal: saved(1000, …) writes files/1000 at 150x90 and
		// files/1000.big at 800x480. Both are filled with one colour, so a single pixel later
		// tells which picture was applied.
		File thumb = new File(mApp.getFilesDir(), Long.toString(name));
		write(thumb, 150, 90, color);
		write(new File(thumb.getPath() + ".big"), 800, 480, color);
		return thumb;
	}

	private static void write(File file, int w, int h, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// setup() takes the activity to resumed. The wait on a condition that is never true just lets
	// 1.5 seconds pass, so the manager's work settles before the test inspects it.
	private SetWallPaper openManager(Intent intent) {
		SetWallPaper manager = Robolectric.buildActivity(SetWallPaper.class, intent).setup().get();
		GalleryDevice.waitFor(() -> false, 1500);
		return manager;
	}

	@Test
	public void addToWallpaperSavesCheckedPictures() throws Exception {
		GalleryDevice.storage(null);
		GalleryDevice.picture(0, "a.jpg", 640, 480, 0xFFFF0000, 100000);
		GalleryDevice.picture(0, "b.jpg", 640, 480, 0xFF0000FF, 100000);
		GalleryDevice.startService();
		mGalleryController = GalleryDevice.startGallery();
		MainGallery gallery = mGalleryController.get();
		assertTrue(GalleryDevice.waitForList());
		gallery.mBtnMultiSelect.performClick();
		gallery.mGrid.onSelect(0);
		gallery.mGrid.onSelect(1);
		gallery.mBtnOption.performClick();
		// Index 1 fixes which option is clicked, so reordering the option list changes what this
		// test does.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		// Robolectric only records a started activity, so the intent is checked to resolve to
		// SetWallPaper and then used to build the manager by hand.
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals("WMT.SET_WALLPAPER", intent.getAction());
		assertEquals(SetWallPaper.class.getName(),
				mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		SetWallPaper manager = Robolectric.buildActivity(SetWallPaper.class, intent).setup().get();
		// The test polls up to 10 seconds for both entries, since they appear in mThumbs only
		// after the manager has saved them.
		assertTrue(GalleryDevice.waitFor(() -> manager.mThumbs.size() == 2, 10000));
		Gallery shown = (Gallery) manager.findViewById(R.id.gallery);
		assertEquals(2, shown.getAdapter().getCount());
		// mThumbs holds file paths: the thumbnail path decodes at 150x90, and the same path plus
		// .big decodes to the full picture.
		Bitmap thumb = BitmapFactory.decodeFile(manager.mThumbs.get(0));
		assertEquals(150, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
		assertNotNull(BitmapFactory.decodeFile(manager.mThumbs.get(0) + ".big"));
	}

	@Test
	public void moreThanThirtyShowsTooManyAndSavesNothing() throws Exception {
		saved(1000, 0xFFFF0000);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			list.add("/nowhere/" + i + ".jpg");
		}
		Intent intent = new Intent("WMT.SET_WALLPAPER").putStringArrayListExtra("WMT.SET_WALLPAPER", list);
		openManager(intent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.toomaxpic), shadowOf(dialog).getTitle().toString());
		assertEquals(2, mApp.getFilesDir().list().length);
	}

	@Test
	public void withoutWallpapersItSaysSoAndCloses() throws Exception {
		SetWallPaper manager = openManager(new Intent("WMT.SET_WALLPAPER"));
		assertEquals(mApp.getString(R.string.nowallpaper), ShadowToast.getTextOfLatestToast());
		assertTrue(GalleryDevice.waitFor(manager::isFinishing, 3000));
	}

	@Test
	public void setAppliesAndDeleteRemovesTheSelectedPicture() throws Exception {
		File thumb = saved(1000, 0xFF00FF00);
		saved(2000, 0xFF0000FF);
		SetWallPaper manager = openManager(new Intent("WMT.SET_WALLPAPER"));
		Gallery shown = (Gallery) manager.findViewById(R.id.gallery);
		shown.setSelection(0);
		// The pause lets the selection reach the manager before the wallpaper view is checked for
		// being enabled.
		GalleryDevice.waitFor(() -> false, 1500);
		assertTrue(manager.findViewById(R.id.wallpaper).isEnabled());

		manager.findViewById(R.id.set).performClick();
		assertTrue(GalleryDevice.waitFor(() -> ShadowRecordingWallpaperManager.sWallpaper != null, 10000));
		// Pixel (400, 240) is the centre of the 800x480 .big image; a bitmap only 150x90 like the
		// thumbnail would make getPixel throw.
		assertEquals(0xFF00FF00, ShadowRecordingWallpaperManager.sWallpaper.getPixel(400, 240));
		// FILE_INDEX stores the picture's numeric name, here 1000, not its position in the list.
		assertEquals(1000, SetWallPaper.loadTitlePref(mApp, SetWallPaper.FILE_INDEX));

		// A fresh manager reads the same files folder. Deleting its selected entry must remove
		// both 1000 and 1000.big, leaving 2 − 1 = 1 entry.
		SetWallPaper again = openManager(new Intent("WMT.SET_WALLPAPER"));
		((Gallery) again.findViewById(R.id.gallery)).setSelection(0);
		GalleryDevice.waitFor(() -> false, 100);
		again.findViewById(R.id.del).performClick();
		assertFalse(thumb.exists());
		assertFalse(new File(thumb.getPath() + ".big").exists());
		assertEquals(1, again.mThumbs.size());
	}

	@Test
	public void frequencySavesMinutesAndSetsTheAlarm() throws Exception {
		saved(1000, 0xFF00FF00);
		SetWallPaper manager = openManager(new Intent("WMT.SET_WALLPAPER"));
		Spinner spinner = (Spinner) manager.findViewById(R.id.Spinner_time);
		int[] minutes = mApp.getResources().getIntArray(R.array.ettings_check_frequency_values);
		// Position 2 picks minutes[2]. That value must be stored under INDEX_TIME and a repeating
		// alarm set every minutes[2] * 60000 ms, so 30 minutes would give 1,800,000 ms. The
		// alarm's intent must target ChangeWallPaperService.
		spinner.setSelection(2);
		GalleryDevice.waitFor(() -> false, 100);
		assertEquals(minutes[2], SetWallPaper.loadTitlePref(mApp, SetWallPaper.INDEX_TIME));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(minutes[2] * 60000L, alarm.getIntervalMs());
		assertEquals(ChangeWallPaperService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Position 0 must turn the timed change off, leaving no alarm scheduled.
		spinner.setSelection(0);
		GalleryDevice.waitFor(() -> false, 100);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void serviceSetsTheNextWallpaperWhenTheLauncherIsOnTop() throws Exception {
		saved(1000, 0xFFFF0000);
		saved(2000, 0xFF0000FF);
		SetWallPaper.SavePreferences(mApp, SetWallPaper.FILE_INDEX, 1000);
		GalleryDevice.topTask("com.android.launcher", "com.example.Other");
		ServiceController<ChangeWallPaperService> service =
				Robolectric.buildService(ChangeWallPaperService.class).create().startCommand(0, 1);
		GalleryDevice.waitFor(() -> false, 100);
		assertNull(ShadowRecordingWallpaperManager.sWallpaper);

		GalleryDevice.topTask("com.android.launcher", GalleryDevice.LAUNCHER);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(0xFF0000FF, ShadowRecordingWallpaperManager.sWallpaper.getPixel(10, 10));
		assertEquals(2000, SetWallPaper.loadTitlePref(mApp, SetWallPaper.FILE_INDEX));

		service.startCommand(0, 2);
		GalleryDevice.waitFor(() -> false, 100);
		assertEquals(0xFFFF0000, ShadowRecordingWallpaperManager.sWallpaper.getPixel(10, 10));
		assertEquals(1000, SetWallPaper.loadTitlePref(mApp, SetWallPaper.FILE_INDEX));
	}

	@Test
	public void serviceWaitsWhileNoTaskIsVisible() throws Exception {
		saved(1000, 0xFFFF0000);
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.emptyList());
		Robolectric.buildService(ChangeWallPaperService.class).create().startCommand(0, 1);
		GalleryDevice.waitFor(() -> false, 100);
		assertNull(ShadowRecordingWallpaperManager.sWallpaper);

		GalleryDevice.topTask("com.android.launcher", GalleryDevice.LAUNCHER);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(0xFFFF0000, ShadowRecordingWallpaperManager.sWallpaper.getPixel(10, 10));
	}

	@Test
	public void anUnreadableFullSizePictureIsDeletedAndLeavesNoRecycledImage() throws Exception {
		saved(1000, 0xFF00FF00);
		File broken = saved(2000, 0xFF0000FF);
		saved(3000, 0xFFFF0000);
		try (FileOutputStream out = new FileOutputStream(broken.getPath() + ".big")) {
			out.write(new byte[] { 1, 2, 3 });
		}
		SetWallPaper manager = openManager(new Intent("WMT.SET_WALLPAPER"));
		View image = manager.findViewById(R.id.wallpaper);
		assertTrue(image.isEnabled());
		// the next entry takes the deleted one's place and is decoded in turn
		manager.findViewById(R.id.del).performClick();
		GalleryDevice.waitFor(() -> false, 1500);
		assertFalse(broken.exists());
		assertEquals(1, manager.mThumbs.size());
		GalleryDevice.draw(image);
	}

	@Test
	public void bootSetsTheAlarmAgain() {
		mApp.getSharedPreferences("SetWallpaper", Context.MODE_PRIVATE).edit()
				.putLong(SetWallPaper.INDEX_TIME, 60).commit();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		GalleryDevice.waitFor(() -> false, 100);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		assertEquals(3600000L, alarms.peekNextScheduledAlarm().getIntervalMs());
	}
}
