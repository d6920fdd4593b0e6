/*
 * Robolectric tests of MainGallery's file list. Each test writes pictures into a new storage root,
 * and start() then launches the media-database service and the gallery and waits until
 * SysManager's DbFileArray reports ready. Tests press the gallery's buttons, menu items and dialog
 * rows, and check the order and contents through mList, the files on disk and the shared
 * preferences.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.WmtDBListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/** The gallery's file list from the media database, from MainGallery's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class FileListTest {
	// MainGallery's menu ids
	private static final int MENU_FILTER_SMALL = 1005;
	private static final int MENU_FILTER_FOLDER = 1006;
	private static final int MENU_REFRESH = 1007;
	private static final int MENU_ABOUT = 1010;

	/**
	 * Fetched once per test instance, before setUp runs, and read after each gallery action.
	 */
	private final DbFileArray mList = SysManager.getFileList();
	private ActivityController<MainGallery> mController;
	private MainGallery mGallery;

	@Before
	public void setUp() throws Exception {
		GalleryDevice.storage(null);
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		GalleryDevice.shutdown();
	}

	/**
	 * Pictures must be written before start() to appear in the first list.
	 * refreshFindsAddedPicture covers a picture added later.
	 */
	private void start() throws Exception {
		GalleryDevice.startService();
		mController = GalleryDevice.startGallery();
		mGallery = mController.get();
		assertTrue(GalleryDevice.waitForList());
	}

	/** a: blue, newest; B: green, oldest; c: red. */
	private void threePictures() throws Exception {
		// The capture times order the files by date as B (100000), c (200000), then a (300000).
		GalleryDevice.picture(0, "a.jpg", 300, 200, 0xFF0000FF, 300000);
		GalleryDevice.picture(0, "B.jpg", 300, 200, 0xFF00FF00, 100000);
		GalleryDevice.picture(0, "c.jpg", 300, 200, 0xFFFF0000, 200000);
	}

	private String[] names() {
		// The names are in the list's current order, which the sort, filter and delete tests
		// compare.
		String[] names = new String[mList.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mList.getFileName(i);
		}
		return names;
	}

	/**
	 * Opens the option dialog and clicks row which. Returns the dialog that click opened: the
	 * delete confirmation for 2 and the properties for 3.
	 */
	private AlertDialog option(int which) {
		mGallery.mBtnOption.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listShowsEveryPictureOnFillEnd() throws Exception {
		threePictures();
		GalleryDevice.picture(0, "trip/d.png", 300, 200, 0xFF808080, 400000);
		start();
		assertEquals(4, mList.getCount());
		// GridSupplier is an inner class, so mGallery.new binds it to this gallery; its count
		// should match the list's.
		assertEquals(4, mGallery.new GridSupplier().getCount());
		// The picture in the subfolder comes fourth, and its full path keeps the trip/ folder
		// under the device root.
		assertEquals(StorageDevice.getDevRootPath(0) + "/trip/d.png", mList.getFileFullPath(3));
		assertEquals(View.INVISIBLE, mGallery.mFileNotify.getVisibility());
	}

	@Test
	public void emptyRootShowsNoFiles() throws Exception {
		start();
		assertEquals(0, mList.getCount());
		assertEquals(View.VISIBLE, mGallery.mFileNotify.getVisibility());
		// With an empty root, the notice is shown with the no_files text.
		assertEquals(mGallery.getString(R.string.no_files), mGallery.mFileNotify.getText().toString());
	}

	@Test
	public void sortButtonCyclesNameDateColour() throws Exception {
		threePictures();
		start();
		// The default name order ignores case: B sits between a and c.
		assertArrayEquals(new String[] { "a.jpg", "B.jpg", "c.jpg" }, names());
		mGallery.mBtnSort.performClick();
		assertEquals(DbFileArray.SortType.BY_DATE, mList.getSortType());
		// The date order is oldest first: B at 100000, c at 200000, a at 300000.
		assertArrayEquals(new String[] { "B.jpg", "c.jpg", "a.jpg" }, names());
		mGallery.mBtnSort.performClick();
		// The third order goes by colour as this test sets it: red c, green B, blue a.
		assertArrayEquals(new String[] { "c.jpg", "B.jpg", "a.jpg" }, names());
		mGallery.mBtnSort.performClick();
		// A fourth press wraps back to name order.
		assertArrayEquals(new String[] { "a.jpg", "B.jpg", "c.jpg" }, names());
	}

	@Test
	public void filterSmallHidesAndShowsSmallPictures() throws Exception {
		GalleryDevice.picture(0, "big.jpg", 300, 300, 0xFF0000FF, 100000);
		// Same width, one third of the height. Only small.jpg is hidden by the filter, and a
		// second click of the item shows it again.
		GalleryDevice.picture(0, "small.jpg", 300, 100, 0xFF0000FF, 100000);
		start();
		shadowOf(mGallery).clickMenuItem(MENU_FILTER_SMALL);
		assertArrayEquals(new String[] { "big.jpg" }, names());
		shadowOf(mGallery).clickMenuItem(MENU_FILTER_SMALL);
		assertArrayEquals(new String[] { "big.jpg", "small.jpg" }, names());
	}

	@Test
	public void filterFolderExcludesUncheckedFoldersPerDevice() throws Exception {
		GalleryDevice.picture(0, "x/1.jpg", 300, 200, 0xFF0000FF, 100000);
		GalleryDevice.picture(0, "y/2.jpg", 300, 200, 0xFF0000FF, 100000);
		start();
		shadowOf(mGallery).clickMenuItem(MENU_FILTER_FOLDER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Robolectric prepares a dialog before it builds its list; a device prepares it after.
		mGallery.onPrepareDialog(4, dialog);
		// The dialog's rows are read only after onPrepareDialog has run.
		ListView rows = dialog.getListView();
		// rows: select/clear all, "/", "/x/", "/y/"
		assertTrue(rows.isItemChecked(3));
		assertEquals("/x/", rows.getItemAtPosition(2));
		// Unchecking row 2 excludes /x/, so only y/2.jpg remains after OK.
		rows.setItemChecked(2, false);
		GalleryDevice.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "2.jpg" }, names());

		// The preferences are read only after the gallery is destroyed, so the test expects the
		// exclusion to be stored by then.
		mController.pause().stop().destroy();
		mController = null;
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(SysManager.PREFS_NAME, Context.MODE_PRIVATE);
		// IgnoreFount0 holds 1 for the one folder excluded on device 0. 0IgnoreFolder0 stores that
		// folder as "x/", without the leading slash the dialog shows.
		assertEquals(1, prefs.getInt("IgnoreFount0", 0));
		assertEquals("x/", prefs.getString("0IgnoreFolder0", null));
	}

	@Test
	public void deleteRemovesSelectedAndCheckedFiles() throws Exception {
		threePictures();
		GalleryDevice.picture(0, "d.jpg", 300, 200, 0xFF0000FF, 100000);
		start();
		// Under name order, position 0 is a.jpg, which is the selection when nothing is
		// multi-selected.
		File a = new File(mList.getFileFullPath(0));
		GalleryDevice.press(option(2), AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.exists());
		assertArrayEquals(new String[] { "B.jpg", "c.jpg", "d.jpg" }, names());

		mGallery.mBtnMultiSelect.performClick();
		// Positions 0 and 2 of B, c, d are B and d, so only c should remain after the delete.
		mGallery.mGrid.onSelect(0);
		mGallery.mGrid.onSelect(2);
		GalleryDevice.press(option(2), AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "c.jpg" }, names());
		assertFalse(new File(StorageDevice.getDevRootPath(0), "d.jpg").exists());
		assertTrue(new File(StorageDevice.getDevRootPath(0), "c.jpg").exists());
	}

	@Test
	public void propertiesShowSizeAndDate() throws Exception {
		threePictures();
		start();
		// Position 1 under name order is B.jpg: 300 x 200, dated 100000 seconds.
		mGallery.mGrid.setSelected(1);
		AlertDialog dialog = option(3);
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("300 x 200"));
		// The seconds are turned into milliseconds and formatted with Date.toLocaleString, the
		// form the message is expected to contain.
		assertTrue(message, message.contains(new Date(100000 * 1000L).toLocaleString()));
	}

	@Test
	public void storageDialogSwitchesDevice() throws Exception {
		threePictures();
		// This picture sits only on device 1, so the list after the switch shows it alone.
		GalleryDevice.picture(1, "card.jpg", 300, 200, 0xFF0000FF, 100000);
		start();
		mGallery.mBtnStorage.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 of the storage dialog is device 1.
		dialog.getListView().setItemChecked(1, true);
		GalleryDevice.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, SysManager.getSelectedDeviceId());
		// The switch reloads the list in the background, so the test waits before checking the
		// root path and the names.
		assertTrue(GalleryDevice.waitForList());
		assertEquals(StorageDevice.getDevRootPath(1), mList.getRootPath());
		assertArrayEquals(new String[] { "card.jpg" }, names());
	}

	@Test
	public void refreshFindsAddedPicture() throws Exception {
		threePictures();
		start();
		// This picture is written after the list loaded, so it is missing until refresh rescans
		// the root.
		GalleryDevice.picture(0, "new.jpg", 300, 200, 0xFF0000FF, 100000);
		shadowOf(mGallery).clickMenuItem(MENU_REFRESH);
		assertTrue(GalleryDevice.waitFor(() -> mList.getCount() == 4, 10000));
		// Under name order, new.jpg comes after a, B and c.
		assertEquals("new.jpg", mList.getFileName(3));
	}

	@Test
	public void aboutShowsVersions() throws Exception {
		start();
		shadowOf(mGallery).clickMenuItem(MENU_ABOUT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		assertTrue(message, message.contains(mGallery.getString(R.string.app_name)));
		assertTrue(message, message.contains("1.0"));
		assertTrue(message, message.contains("1.2.3"));
	}

	@Test
	public void mediaBroadcastsForSdCard() throws Exception {
		GalleryDevice.picture(1, "card.jpg", 300, 200, 0xFF0000FF, 100000);
		// Storage device 1 is stored before start(), so the gallery opens on the card and lists
		// its one picture.
		RuntimeEnvironment.getApplication().getSharedPreferences(SysManager.PREFS_NAME, 0).edit()
				.putInt(SysManager.PERFS_STORAGE_DEVICE, 1).commit();
		start();
		assertEquals(1, mList.getCount());
		assertFalse(ShadowToast.showedToast(mGallery.getString(R.string.media_removed)));

		// as the system sends them: the mount point as a file: URI
		Uri card = Uri.fromFile(new File(StorageDevice.getDevRootPath(1)));
		mGallery.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		// The broadcasts are delivered through the main looper, so each one needs a short wait
		// before its toast can be checked.
		GalleryDevice.waitFor(() -> false, 100);
		assertEquals(mGallery.getString(R.string.media_mounted), ShadowToast.getTextOfLatestToast());
		mGallery.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, card));
		GalleryDevice.waitFor(() -> false, 100);
		assertEquals(mGallery.getString(R.string.media_removed), ShadowToast.getTextOfLatestToast());
		mGallery.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, card));
		GalleryDevice.waitFor(() -> false, 100);
		assertEquals(mGallery.getString(R.string.media_bad_removal), ShadowToast.getTextOfLatestToast());
		// After a bad removal the list is no longer ready until the service reports again.
		assertFalse(mList.isReady());

		// the service answers a poll with wmtdb_fill_end_sdcard, which reloads the list
		WmtDBListener.pollState();
		// The poll's answer makes the list ready again, holding the card's one picture.
		assertTrue(GalleryDevice.waitForList());
		assertEquals(1, mList.getCount());
	}
}
