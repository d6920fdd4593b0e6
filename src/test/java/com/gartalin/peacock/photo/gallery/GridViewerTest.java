/*
 * Drives MainGallery under Robolectric against pictures that GalleryDevice writes to storage root
 * 0, and checks the results through drawn pixels, view visibility and the file list. Each test
 * first writes its pictures. Then start() launches the service and the gallery, in that order, and
 * waits for the list. tearDown winds the activity down and shuts the device down. The helpers
 * share one coordinate model, a grid of eight 96-pixel cells across 800 pixels: cellX and cellY
 * turn an index into a touch point for tap, and viewerBitmap waits for the progress bar before
 * reading what the viewer shows.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.gartalin.peacock.photo.gallery.GalleryDevice.draw;
import static com.gartalin.peacock.photo.gallery.GalleryDevice.near;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gartalin.peacock.util.StorageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The thumbnail grid, the sort track bar, the viewer and its film strip, from MainGallery's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class GridViewerTest {
	/**
	 * Opaque ARGB colours for the test pictures; decoded JPEG pixels are checked against them with
	 * near rather than assertEquals, since JPEG is lossy.
	 */
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
	/**
	 * Set by start(), or by a test that starts the gallery itself; it stays null when a test never
	 * got that far, which tearDown checks.
	 */
	private ActivityController<MainGallery> mController;
	private MainGallery mGallery;

	@Before
	public void setUp() throws Exception {
		GalleryDevice.storage(null);
	}

	@After
	public void tearDown() {
		// A test that failed before the gallery started leaves mController null; the activity is
		// otherwise taken through pause, stop and destroy in lifecycle order, and shutdown runs in
		// both cases.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		GalleryDevice.shutdown();
	}

	/**
	 * Service first, then gallery, then a check that the list loaded; a test that must change the
	 * database in between repeats these steps by hand.
	 */
	private void start() throws Exception {
		GalleryDevice.startService();
		mController = GalleryDevice.startGallery();
		mGallery = mController.get();
		assertTrue(GalleryDevice.waitForList());
	}

	/** A 640x400 picture, its left half one colour and its right half another. */
	private static void halves(String name, int left, int right) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		// Fills the whole bitmap with the right colour, then clips to x 0 to 319 so that drawColor
		// paints only the left half.
		bmp.eraseColor(right);
		Canvas c = new Canvas(bmp);
		c.clipRect(0, 0, 320, 400);
		c.drawColor(left);
		try (FileOutputStream out = new FileOutputStream(new File(StorageDevice.getDevRootPath(0), name))) {
			// PNG keeps both colours exact, as PNG is lossless and ignores the quality argument.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Makes the thumbnail that peacock.db keeps for the picture unreadable. */
	private static void breakThumbnail(String name) {
		// Opens the database in device root 0's ~peacock folder and overwrites the thumb column of
		// the file row with that name with three bytes that are not an image; if no row has the
		// name, nothing changes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StorageDevice.getDevRootPath(0)
				+ "/~peacock/peacock.db", null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues broken = new ContentValues();
		broken.put("thumb", new byte[] { 1, 2, 3 });
		db.update("file", broken, "name=?", new String[] { name });
		db.close();
	}

	/**
	 * Centre pixel of a drawable at its own size; tests compare it exactly with a cell's centre
	 * pixel, so the cell must draw that resource with its centre pixel unchanged there.
	 */
	private int resourceCentre(int id) {
		Bitmap bmp = BitmapFactory.decodeResource(mGallery.getResources(), id);
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	/**
	 * One down and one up at the same point, 50 ms apart and sharing one down time, so the view
	 * sees a quick tap rather than a drag.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The centre of grid cell i: eight 96-pixel columns centred in 800. */
	private static float cellX(int i) {
		// Example: cell 9 is column 1 of row 1, so x = 16 + 96 + 48 = 160 and y = 96 + 48 = 144;
		// the 16 is half of 800 minus 8 × 96.
		return 16 + (i % 8) * 96 + 48;
	}

	private static float cellY(int i) {
		return (i / 8) * 96 + 48;
	}

	private Bitmap viewerBitmap() {
		// The wait's result is ignored: after 5 seconds the current drawable is read anyway, and
		// the cast fails if it is not a BitmapDrawable.
		GalleryDevice.waitFor(() -> mGallery.mProgressBar.getVisibility() != View.VISIBLE, 5000);
		return ((BitmapDrawable) mGallery.mImage.getDrawable()).getBitmap();
	}

	private void openViewer(int index) {
		// Outside multi-select, tapping a cell opens the viewer; waiting for its bitmap makes the
		// following checks see the decoded picture.
		tap(mGallery.mGrid, cellX(index), cellY(index));
		viewerBitmap();
	}

	@Test
	public void cellsShowPlaceholderThenThumbnailOrErrorPicture() throws Exception {
		GalleryDevice.picture(0, "a.jpg", 300, 200, RED, 100000);
		GalleryDevice.picture(0, "b.jpg", 300, 200, BLUE, 100000);
		GalleryDevice.startService();
		// b's thumbnail is broken after the service starts and before the gallery opens, so the
		// gallery meets the altered row when it draws cell 1.
		breakThumbnail("b.jpg");
		mController = GalleryDevice.startGallery();
		mGallery = mController.get();
		assertTrue(GalleryDevice.waitForList());

		// Drawn at once, cell 0 still shows the placeholder's centre pixel, because its thumbnail
		// has not been decoded yet.
		Bitmap grid = draw(mGallery.mGrid);
		int placeholder = resourceCentre(R.drawable.pic_default);
		assertEquals(placeholder, grid.getPixel((int) cellX(0), (int) cellY(0)));
		// A condition that is never true turns waitFor into a plain 500 ms wait, which gives the
		// thumbnails time to decode.
		GalleryDevice.waitFor(() -> false, 500);
		grid = draw(mGallery.mGrid);
		assertTrue(near(grid.getPixel((int) cellX(0), (int) cellY(0)), RED));
		// Cell 1, whose stored thumbnail cannot be decoded, shows the error picture.
		assertEquals(resourceCentre(R.drawable.pic_err), grid.getPixel((int) cellX(1), (int) cellY(1)));
	}

	@Test
	public void trackBarShowsWhileScrollingAndJumpsToALetter() throws Exception {
		// The first letters of the 200 names cycle from a to z: letters a to r get eight files
		// each and s to z get seven, so a to l fill indices 0 to 95 and the first m file,
		// m012.jpg, lands at index 96 in name order.
		for (int i = 0; i < 200; i++) {
			GalleryDevice.picture(0, (char) ('a' + i % 26) + String.format("%03d.jpg", i), 120, 100, BLUE, 100000);
		}
		start();
		// The bar stays hidden until the grid scrolls; moving to the last picture's page makes it
		// show.
		assertEquals(View.INVISIBLE, mGallery.mTrackBar.getVisibility());
		mGallery.mGrid.setSelected(199);
		mGallery.mGrid.moveToSelectedPage(true);
		assertTrue(GalleryDevice.waitFor(() -> mGallery.mTrackBar.getVisibility() == View.VISIBLE, 3000));

		draw(mGallery.mTrackBar);
		// 28 letter slots across the bar's inner 720 pixels, from x 40: slot 13 is "M"
		tap(mGallery.mTrackBar, 40 + 13 * 720 / 28 + 12, 40);
		// In integer arithmetic the tap lands at x = 40 + 9360 / 28 + 12 = 40 + 334 + 12 = 386,
		// inside slot 13, and the grid selects the first file of that letter.
		assertEquals(96, mGallery.mGrid.getSelected());
		assertEquals("m012.jpg", SysManager.getFileList().getFileName(96));
	}

	@Test
	public void dateTrackBarSelectsTheTouchedMonth() throws Exception {
		// the 15th of every third month from January 2007; names run against the dates
		Calendar day = Calendar.getInstance();
		// Picture i is dated the 15th of month (i % 4) × 3 in year 2007 + i / 4 and is named 11 −
		// i, with the time given in seconds; for example, i = 4 is January 2008 and is named
		// 07.jpg.
		for (int i = 0; i < 12; i++) {
			day.clear();
			day.set(2007 + i / 4, i % 4 * 3, 15);
			GalleryDevice.picture(0, String.format("%02d.jpg", 11 - i), 120, 100, BLUE, day.getTimeInMillis() / 1000);
		}
		start();
		// In name order, index 4 would hold 04.jpg, dated October 2008; finding 07.jpg there below
		// shows that the click put the list in date order.
		mGallery.mBtnSort.performClick();
		draw(mGallery.mTrackBar);
		// 74 month slots across the bar's inner 720 pixels, from x 40: slot 25 is January 2008
		tap(mGallery.mTrackBar, 40 + (25 * 720 + 360) / 74, 40);
		assertEquals(4, mGallery.mGrid.getSelected());
		assertEquals("07.jpg", SysManager.getFileList().getFileName(4));
	}

	@Test
	public void anEmptyListsTrackBarIgnoresATouch() throws Exception {
		start();
		mGallery.mBtnSort.performClick();
		draw(mGallery.mTrackBar);
		// With no pictures at all, a tap on the date bar must not fail; the count check only
		// confirms that the list stayed empty.
		tap(mGallery.mTrackBar, 400, 40);
		assertEquals(0, SysManager.getFileList().getCount());
	}

	@Test
	public void aLateDecodeKeepsTheSelectedPicture() throws Exception {
		GalleryDevice.picture(0, "a.jpg", 640, 400, RED, 100000);
		GalleryDevice.picture(0, "b.jpg", 640, 400, GREEN, 100000);
		start();
		openViewer(0);
		Thread.sleep(700);
		mGallery.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		// b decodes meanwhile, and its result waits on the main looper
		Thread.sleep(700);
		// a is chosen again through the film strip before b's result is handled; once the 200 ms
		// wait lets that result through, the viewer must still show red, not b's green.
		mGallery.mFilmStrip.setSelected(0);
		mGallery.mFilmStrip.onSelect(0);
		GalleryDevice.waitFor(() -> false, 200);
		assertTrue(near(viewerBitmap().getPixel(320, 200), RED));
	}

	@Test
	public void tapOpensViewerAndKeysStepWithWrapping() throws Exception {
		GalleryDevice.picture(0, "a.jpg", 640, 400, RED, 100000);
		GalleryDevice.picture(0, "b.jpg", 640, 400, GREEN, 100000);
		GalleryDevice.picture(0, "c.jpg", 640, 400, BLUE, 100000);
		start();
		// Tapping cell 1 opens the viewer on b, and the film strip shows and selects the same
		// index.
		openViewer(1);
		assertEquals(View.VISIBLE, mGallery.mImage.getVisibility());
		assertEquals(View.VISIBLE, mGallery.mFilmStrip.getVisibility());
		assertEquals(1, mGallery.mFilmStrip.getSelected());
		Bitmap shown = viewerBitmap();
		assertEquals(640, shown.getWidth());
		assertTrue(near(shown.getPixel(320, 200), GREEN));

		mGallery.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertTrue(near(viewerBitmap().getPixel(320, 200), BLUE));
		Thread.sleep(700);
		// NEXT from c at index 2 wraps to a at index 0, and PREVIOUS from a wraps back to c.
		mGallery.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals(0, mGallery.mFilmStrip.getSelected());
		assertTrue(near(viewerBitmap().getPixel(320, 200), RED));
		Thread.sleep(700);
		mGallery.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertEquals(2, mGallery.mFilmStrip.getSelected());

		View screen = mGallery.getWindow().getDecorView();
		// A tap in the picture's middle hides the film strip and the zoom controls; a second tap
		// brings the strip back.
		tap(screen, 400, 240);
		assertEquals(View.INVISIBLE, mGallery.mFilmStrip.getVisibility());
		assertEquals(View.INVISIBLE, mGallery.mBtnZoomIn.getVisibility());
		tap(screen, 400, 240);
		assertEquals(View.VISIBLE, mGallery.mFilmStrip.getVisibility());

		// BACK leaves the viewer for the grid.
		mGallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, mGallery.mGrid.getVisibility());
		assertEquals(View.INVISIBLE, mGallery.mImage.getVisibility());
	}

	@Test
	public void rotateTurnsThePictureByQuarterTurns() throws Exception {
		// Left half red and right half blue, so the direction of a turn can be read from which
		// half ends up on top.
		halves("a.png", RED, BLUE);
		start();
		openViewer(0);
		mGallery.mBtnRotateRight.performClick();
		// The rotated bitmap arrives later, so the test polls until the width equals the old
		// height.
		assertTrue(GalleryDevice.waitFor(() -> viewerBitmap().getWidth() == 400, 5000));
		Bitmap turned = viewerBitmap();
		assertEquals(400, turned.getWidth());
		assertEquals(640, turned.getHeight());
		// A right turn makes the 640x400 picture 400x640 and moves its left half to the top: (200,
		// 100) is red and (200, 540) is blue.
		assertTrue(near(turned.getPixel(200, 100), RED));
		assertTrue(near(turned.getPixel(200, 540), BLUE));
		// Turning left undoes it, and the left half is red again at (100, 200).
		mGallery.mBtnRotateLeft.performClick();
		assertTrue(GalleryDevice.waitFor(() -> viewerBitmap().getWidth() == 640, 5000));
		Bitmap back = viewerBitmap();
		assertEquals(640, back.getWidth());
		assertTrue(near(back.getPixel(100, 200), RED));
	}

	@Test
	public void rotatingBeforeTheFullDecodeKeepsTheGridThumbnail() throws Exception {
		GalleryDevice.picture(0, "a.jpg", 640, 400, RED, 100000);
		// All three pictures are red; b's File is kept so that its contents can be overwritten
		// after the list has loaded.
		File b = GalleryDevice.picture(0, "b.jpg", 640, 400, RED, 100000);
		GalleryDevice.picture(0, "c.jpg", 640, 400, RED, 100000);
		start();
		// b's file and c's thumbnail become unreadable
		try (FileOutputStream out = new FileOutputStream(b)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		breakThumbnail("c.jpg");
		// the grid decodes its thumbnails as it draws them
		draw(mGallery.mGrid);
		GalleryDevice.waitFor(() -> false, 500);
		// No wait follows the tap, so the rotation starts before the full picture can have been
		// decoded.
		tap(mGallery.mGrid, cellX(0), cellY(0));
		mGallery.mBtnRotateRight.performClick();
		// queued bitmaps are freed three seconds after the viewer's last image
		GalleryDevice.waitFor(() -> false, 4000);
		mGallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back in the grid, cell 0 must still draw its red thumbnail after the viewer's bitmaps
		// have been freed.
		assertTrue(near(draw(mGallery.mGrid).getPixel((int) cellX(0), (int) cellY(0)), RED));

		// the error picture that an unreadable file shows is shared with the grid
		openViewer(1);
		mGallery.mBtnRotateRight.performClick();
		GalleryDevice.waitFor(() -> false, 4000);
		mGallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Cell 2, whose thumbnail is broken, must still draw the error picture after the viewer
		// showed that same picture for b, rotated it and let its bitmaps be freed.
		assertEquals(resourceCentre(R.drawable.pic_err), draw(mGallery.mGrid).getPixel((int) cellX(2), (int) cellY(2)));
	}

	@Test
	public void zoomPanAndViewport() throws Exception {
		GalleryDevice.picture(0, "a.jpg", 640, 400, RED, 100000);
		start();
		openViewer(0);
		mGallery.mBtnZoomIn.performClick();
		assertEquals(1.25f, mGallery.mImage.getScale(), 0.01f);
		float[] before = new float[9], after = new float[9];
		mGallery.mImage.getImageMatrix().getValues(before);
		View screen = mGallery.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// Dragging 100 pixels to the left in two moves pans the zoomed picture and lowers the
		// matrix's x translation.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 350, 240, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 300, 240, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 300, 240, 0));
		mGallery.mImage.getImageMatrix().getValues(after);
		assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X]);
		mGallery.mBtnZoomOut.performClick();
		assertEquals(1f, mGallery.mImage.getScale(), 0.01f);

		// The viewport button switches between crop and fit, and its icon follows the mode in
		// force.
		mGallery.mBtnViewport.performClick();
		assertEquals(ImageView.ScaleType.CENTER_CROP, mGallery.mImage.getScaleType());
		assertEquals(R.drawable.viewport_crop, shadowOf(mGallery.mBtnViewport.getDrawable()).getCreatedFromResId());
		mGallery.mBtnViewport.performClick();
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, mGallery.mImage.getScaleType());
		assertEquals(R.drawable.viewport_fit, shadowOf(mGallery.mBtnViewport.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void effectsChangeTheShownColours() throws Exception {
		// With channels 0x20, 0x40 and 0x80, each expected result is easy to compute.
		int colour = 0xFF204080;
		GalleryDevice.picture(0, "a.jpg", 640, 400, colour, 100000);
		start();
		openViewer(0);
		mGallery.mBtnEffect.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 gives each channel 255 minus its value: 0xDF, 0xBF and 0x7F.
		assertTrue(near(draw(mGallery.mImage).getPixel(400, 240), 0xFFDFBF7F));
		mGallery.mBtnEffect.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Item 2's grey is 0.69 × 32 + 0.18 × 64 + 0.13 × 128 = 50.24, truncated to 50, with blue
		// at 0.
		int grey = (int) (0.69f * 0x20 + 0.18f * 0x40 + 0.13f * 0x80);
		assertTrue(near(draw(mGallery.mImage).getPixel(400, 240), Color.rgb(grey, grey, 0)));
		mGallery.mBtnEffect.performClick();
		// Item 0 brings the original colour back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(near(draw(mGallery.mImage).getPixel(400, 240), colour));
	}

	@Test
	public void multiSelectTapsCheckAndUncheckCells() throws Exception {
		GalleryDevice.picture(0, "a.jpg", 300, 200, RED, 100000);
		GalleryDevice.picture(0, "b.jpg", 300, 200, BLUE, 100000);
		start();
		mGallery.mBtnMultiSelect.performClick();
		assertEquals(R.drawable.multi_select_enable,
				shadowOf(mGallery.mBtnMultiSelect.getDrawable()).getCreatedFromResId());
		int check = resourceCentre(R.drawable.checked);
		Bitmap checkBmp = BitmapFactory.decodeResource(mGallery.getResources(), R.drawable.checked);
		// The centre of the check mark, which is drawn 4 pixels inside cell 0's top-left corner at
		// (16, 0).
		int x = 16 + 4 + checkBmp.getWidth() / 2, y = 4 + checkBmp.getHeight() / 2;

		tap(mGallery.mGrid, cellX(0), cellY(0));
		assertEquals(check, draw(mGallery.mGrid).getPixel(x, y));
		// In multi-select, a tap checks the cell instead of opening the viewer, so the grid stays
		// visible.
		assertEquals(View.VISIBLE, mGallery.mGrid.getVisibility());
		tap(mGallery.mGrid, cellX(0), cellY(0));
		// A second tap on the same cell removes the mark.
		assertFalse(check == draw(mGallery.mGrid).getPixel(x, y));

		// Leaving multi-select gives the button back its normal icon.
		mGallery.mBtnMultiSelect.performClick();
		assertEquals(R.drawable.multi_select, shadowOf(mGallery.mBtnMultiSelect.getDrawable()).getCreatedFromResId());
	}
}
