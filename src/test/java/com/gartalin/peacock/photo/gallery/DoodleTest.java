/*
 * Robolectric tests of the HelloDoodle editor opened on a picture that the media-database service
 * indexes on device 0. setUp writes trip/pic.jpg and starts the service. Each test opens the
 * editor with an intent carrying that path and drives the DoodleView with synthetic touches and
 * with options and context items called directly. Results are read back from the view's objects,
 * from pixels drawn into a bitmap, from the saved JPEG and from the doodle column of peacock.db.
 * tearDown destroys any gallery a test started and then stops the listener and the service.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gartalin.peacock.photo.gallery.GalleryDevice.draw;
import static com.gartalin.peacock.photo.gallery.GalleryDevice.near;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.peacock.photo.doodle.BalloonObject;
import com.gartalin.peacock.photo.doodle.DoodleObject;
import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.photo.doodle.PathObject;
import com.gartalin.peacock.util.StorageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The doodle editor on a picture that peacock.db lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class DoodleTest {
	/**
	 * The single fill colour of the test picture. A pixel near it means nothing is drawn there,
	 * and a pixel far from it means a doodle covers that point.
	 */
	private static final int BACKGROUND = 0xFF336699;
	// HelloDoodle's menu ids
	private static final int BALLOON = Menu.FIRST, TITLE = Menu.FIRST + 1, STICKER = Menu.FIRST + 2,
			PAINT = Menu.FIRST + 3, UNDO = Menu.FIRST + 4, REDO = Menu.FIRST + 5,
			CLEAR = Menu.FIRST + 6, SAVE = Menu.FIRST + 7, EDIT = Menu.FIRST + 9,
			TEXT_COLOR = Menu.FIRST + 10, LINE_WIDTH = Menu.FIRST + 14, REMOVE = Menu.FIRST + 15;

	/**
	 * The 800 x 480 JPEG written in setUp under trip/ on device 0, dated 100000 seconds.
	 */
	private File mPicture;
	/**
	 * Set only by tests that start MainGallery. tearDown destroys it when it is non-null.
	 */
	private ActivityController<MainGallery> mGalleryController;
	/**
	 * Set by open(), along with mView, each time the editor is opened. A second open() replaces
	 * both.
	 */
	private HelloDoodle mDoodle;
	private DoodleView mView;

	@Before
	public void setUp() throws Exception {
		// storage(null) makes a new temporary root, so each test starts with its own files.
		GalleryDevice.storage(null);
		mPicture = GalleryDevice.picture(0, "trip/pic.jpg", 800, 480, BACKGROUND, 100000);
		// Started after the picture is written, so the picture is already on disk when the service
		// begins on the root.
		GalleryDevice.startService();
	}

	@After
	public void tearDown() {
		if (mGalleryController != null) {
			// The lifecycle steps run in order, and before shutdown(), so the activity goes away
			// while the service is still running.
			mGalleryController.pause().stop().destroy();
		}
		GalleryDevice.shutdown();
	}

	/**
	 * Builds the same intent the gallery's doodle button sends, as the first test checks: the
	 * custom action plus the picture path in the extra "name".
	 */
	private static Intent doodleIntent(String path) {
		return new Intent("wmt.intent.action.DOODLE").putExtra("name", path);
	}

	private void open(Intent intent) {
		// setup() runs create, start, resume and visible, so the view is laid out and has a size
		// before any touch or draw().
		mDoodle = Robolectric.buildActivity(HelloDoodle.class, intent).setup().get();
		// The content frame's first child is the view the activity set as its content, which the
		// tests expect to be the DoodleView.
		mView = (DoodleView) ((ViewGroup) mDoodle.findViewById(android.R.id.content)).getChildAt(0);
		// The condition never holds, so waitFor spends its full 100 ms letting background loading
		// and the main looper settle. Its false result is ignored.
		GalleryDevice.waitFor(() -> false, 100);
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both now. Each call makes a standalone event with meta
		// state 0.
		long now = SystemClock.uptimeMillis();
		mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * A down and an up at the same point, with no move between them.
	 */
	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A drag in four moves: the view ignores a first move under ten pixels. */
	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// Four equal steps. For the 150-pixel drag in selectedStickerMovesScalesAndIsRemoved, the
		// first move is 37.5 pixels, well past the ten-pixel threshold, and the fourth lands
		// exactly on (x1, y1).
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void menu(int id) {
		// Calls the handler directly with a bare item that carries only the id, without inflating
		// or showing a menu.
		mDoodle.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/**
	 * A fresh RoboMenu on each call keeps earlier states from leaking in. The result is whatever
	 * onPrepareOptionsMenu leaves after onCreateOptionsMenu.
	 */
	private boolean menuEnabled(int id) {
		Menu menu = new RoboMenu();
		mDoodle.onCreateOptionsMenu(menu);
		mDoodle.onPrepareOptionsMenu(menu);
		// Throws NullPointerException if the menu has no item with this id.
		return menu.findItem(id).isEnabled();
	}

	/**
	 * Opens peacock.db read-only under device 0's root. Returns "blob" when the doodle column is
	 * non-null and null otherwise, so the stored content itself is never compared.
	 */
	private String doodleColumn() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StorageDevice.getDevRootPath(0)
				+ "/~peacock/peacock.db", null, SQLiteDatabase.OPEN_READONLY);
		// Matches on the bare file name, so the trip/ folder plays no part in the lookup.
		Cursor c = db.rawQuery("SELECT doodle FROM file WHERE name=?", new String[] { "pic.jpg" });
		// Assumes pic.jpg has a row. With no row, the cursor is not on a row and the read below
		// throws.
		c.moveToFirst();
		String value = c.isNull(0) ? null : "blob";
		c.close();
		db.close();
		return value;
	}

	@Test
	public void viewerButtonOpensThePictureAndATapOpensTheMenu() throws Exception {
		mGalleryController = GalleryDevice.startGallery();
		MainGallery gallery = mGalleryController.get();
		assertTrue(GalleryDevice.waitForList());
		// Selects position 0, the only picture in the root.
		gallery.mGrid.onSelect(0);
		gallery.mBtnDoodle.performClick();
		// Robolectric records the intent the gallery started instead of launching it, so the test
		// can resolve it and open the editor itself.
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(mPicture.getPath(), intent.getStringExtra("name"));
		// resolveActivity checks that the manifest's intent filters send this intent to
		// HelloDoodle.
		assertEquals(HelloDoodle.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		open(intent);
		// The middle of the view shows the picture's colour. near() allows for the drift that JPEG
		// compression adds.
		assertTrue(near(draw(mView).getPixel(400, 240), BACKGROUND));
		// No options menu exists before the first tap; the tap on the picture creates it.
		assertNull(shadowOf(mDoodle).getOptionsMenu());
		tap(400, 240);
		assertNotNull(shadowOf(mDoodle).getOptionsMenu());
	}

	@Test
	public void optionsAddBalloonTitleStickerAndPath() {
		open(doodleIntent(mPicture.getPath()));
		// Each addition is preceded by a tap, which in the first test is what opens the options
		// menu.
		tap(150, 120);
		menu(BALLOON);
		assertEquals(DoodleObject.TYPE_BALLOON, mView.getCurObjectType());

		menu(TITLE);
		AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
		// OK with an empty title adds nothing, so the current object is still the balloon.
		GalleryDevice.press(title, AlertDialog.BUTTON_POSITIVE);
		assertEquals(DoodleObject.TYPE_BALLOON, mView.getCurObjectType());
		// The test expects the second TITLE to show the same dialog instance held in title, so it
		// types into that dialog's EditText before pressing OK.
		menu(TITLE);
		((EditText) title.findViewById(R.id.TitleEdit)).setText("Summer");
		GalleryDevice.press(title, AlertDialog.BUTTON_POSITIVE);
		assertEquals(DoodleObject.TYPE_TITLE, mView.getCurObjectType());

		tap(650, 360);
		menu(STICKER);
		GridView stickers = (GridView) mDoodle.findViewById(R.id.StickerGrid);
		// The grid offers 30 stickers. performItemClick with position 0 and id 0 picks the first
		// one.
		assertEquals(30, stickers.getAdapter().getCount());
		stickers.performItemClick(null, 0, 0);
		assertEquals(DoodleObject.TYPE_STICKER, mView.getCurObjectType());
		// The sticker is expected at the last tap, 650,360, so the pixel there no longer matches
		// the background.
		assertFalse(near(draw(mView).getPixel(650, 360), BACKGROUND));

		menu(PAINT);
		assertTrue(mView.isMenuPaintMode());
		// A horizontal stroke along y = 400 from x = 100 to 500. Its midpoint, 300,400, is checked
		// for the default black pen.
		drag(100, 400, 500, 400);
		Bitmap canvas = draw(mView);
		assertTrue(near(canvas.getPixel(300, 400), Color.BLACK));
	}

	@Test
	public void undoRedoAndClearFollowTheHistory() {
		open(doodleIntent(mPicture.getPath()));
		// A freshly opened editor has no history and no objects, so UNDO and CLEAR start disabled.
		assertFalse(menuEnabled(UNDO));
		assertFalse(menuEnabled(CLEAR));
		tap(650, 360);
		menu(STICKER);
		((GridView) mDoodle.findViewById(R.id.StickerGrid)).performItemClick(null, 3, 3);
		assertTrue(menuEnabled(UNDO));
		assertFalse(menuEnabled(REDO));

		menu(UNDO);
		// Undoing the only addition empties the canvas: isMenuClearNull turns true and the tapped
		// pixel shows the background again.
		assertTrue(mView.isMenuClearNull());
		assertTrue(near(draw(mView).getPixel(650, 360), BACKGROUND));
		assertTrue(menuEnabled(REDO));
		menu(REDO);
		assertFalse(mView.isMenuClearNull());
		// Redo turns disabled again once the one undone step has been redone.
		assertFalse(menuEnabled(REDO));

		// CLEAR is itself a history step, so a single UNDO brings every object back.
		menu(CLEAR);
		assertTrue(mView.isMenuClearNull());
		menu(UNDO);
		assertFalse(mView.isMenuClearNull());
	}

	@Test
	public void selectedStickerMovesScalesAndIsRemoved() {
		open(doodleIntent(mPicture.getPath()));
		tap(400, 240);
		menu(STICKER);
		((GridView) mDoodle.findViewById(R.id.StickerGrid)).performItemClick(null, 0, 0);
		DoodleObject sticker = mView.getCurObject();
		// mX0 is read before the drag so the move can be measured against it.
		float x0 = sticker.storeData().mX0;
		drag(400, 240, 550, 240);
		// The drag is 150 pixels right of the tap point, so the left edge should move by 150,
		// within 1 pixel to allow for float steps.
		assertEquals(x0 + 150, sticker.storeData().mX0, 1f);
		assertFalse(near(draw(mView).getPixel(550, 240), BACKGROUND));

		// the scale handle sits on the corner that faces the middle: here the top left
		float w = sticker.storeData().mWidth;
		// After the move the sticker sits right of the middle, so its handle is the top-left
		// corner at (mX0, mY0).
		float left = sticker.storeData().mX0, top = sticker.storeData().mY0;
		// The drag takes that corner 40 left and 20 up. Only the width is asserted, and it should
		// grow by exactly the horizontal 40.
		drag(left, top, left - 40, top - 20);
		assertEquals(w + 40, sticker.storeData().mWidth, 1f);

		// The context item acts on the current object. Removing the only object leaves the canvas
		// empty.
		mDoodle.onContextItemSelected(new RoboMenuItem(REMOVE));
		assertTrue(mView.isMenuClearNull());
	}

	@Test
	public void balloonEditAppliesOnOkAndCancelDiscards() {
		open(doodleIntent(mPicture.getPath()));
		tap(300, 200);
		menu(BALLOON);
		BalloonObject balloon = (BalloonObject) mView.getCurObject();

		// EDIT opens the balloon editor inside the activity, so its widgets are found with
		// mDoodle.findViewById.
		mDoodle.onContextItemSelected(new RoboMenuItem(EDIT));
		((EditText) mDoodle.findViewById(R.id.EditText)).setText("Hello");
		// The expected text size of 28 and outline width of 30 below follow from the balloon's
		// starting values and these buttons' steps. Changing either one changes those numbers.
		mDoodle.findViewById(R.id.BtnDecrease).performClick();
		mDoodle.findViewById(R.id.BtnIncrease).performLongClick();
		mDoodle.findViewById(R.id.BtnIncreaseOut).performLongClick();
		mDoodle.findViewById(R.id.BtnIncreaseOut).performLongClick();
		mDoodle.findViewById(R.id.BtnIncreaseOut).performLongClick();
		mDoodle.findViewById(R.id.BtnThought).performClick();
		// All changes apply only on OK: text, size, outline and type are checked after it.
		mDoodle.findViewById(R.id.BtnOk).performClick();
		assertEquals("Hello", balloon.getText());
		assertEquals(28, balloon.getTextSize());
		assertEquals(30, balloon.getOutlineWidth());
		assertEquals(BalloonObject.THOUGHT, balloon.getType());

		mDoodle.onContextItemSelected(new RoboMenuItem(EDIT));
		((EditText) mDoodle.findViewById(R.id.EditText)).setText("Bye");
		mDoodle.findViewById(R.id.BtnScream).performClick();
		// Cancel discards both the new text and the SCREAM type, leaving the values set by the
		// earlier OK.
		mDoodle.findViewById(R.id.BtnCancel).performClick();
		assertEquals("Hello", balloon.getText());
		assertEquals(BalloonObject.THOUGHT, balloon.getType());
	}

	@Test
	public void colourAndLineWidthDialogs() {
		open(doodleIntent(mPicture.getPath()));
		tap(300, 200);
		menu(BALLOON);
		BalloonObject balloon = (BalloonObject) mView.getCurObject();
		mDoodle.onContextItemSelected(new RoboMenuItem(TEXT_COLOR));
		Dialog picker = ShadowDialog.getLatestDialog();
		// TEXT_COLOR opens a ColorPickerDialog rather than an AlertDialog, so it is fetched
		// through ShadowDialog.
		assertTrue(picker instanceof ColorPickerDialog);
		View palette = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// Only an ACTION_UP is sent. The assert shows that the palette picks a colour on release
		// alone, without a down.
		long now = SystemClock.uptimeMillis();
		// the first swatch, full red, under the strip of the current colour
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 24, 52, 0));
		assertEquals(0xFFFF0000, balloon.getColor(DoodleObject.TEXT_COLOR));

		// With paint mode on, LINE_WIDTH sets the pen width instead of acting on the balloon.
		menu(PAINT);
		mDoodle.onContextItemSelected(new RoboMenuItem(LINE_WIDTH));
		AlertDialog width = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) width.findViewById(R.id.SeekBar01)).setProgress(20);
		assertEquals("20", ((TextView) width.findViewById(R.id.LineWidth)).getText().toString());
		GalleryDevice.press(width, AlertDialog.BUTTON_POSITIVE);
		assertEquals(20f, mView.getLineWidth(), 0f);

		// a cancelled change, then OK untouched on a path drawn since: the path keeps its width
		mDoodle.onContextItemSelected(new RoboMenuItem(LINE_WIDTH));
		width = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) width.findViewById(R.id.SeekBar01)).setProgress(30);
		// Cancel leaves the view's width at 20, so the stroke drawn next uses 20, not 30.
		GalleryDevice.press(width, AlertDialog.BUTTON_NEGATIVE);
		drag(100, 250, 300, 350);
		// A second PAINT is expected to leave paint mode, so the tap selects instead of drawing.
		// 200,300 is the midpoint of the stroke from 100,250 to 300,350.
		menu(PAINT);
		tap(200, 300);
		PathObject path = (PathObject) mView.getCurObject();
		mDoodle.onContextItemSelected(new RoboMenuItem(LINE_WIDTH));
		// OK with the bar untouched: the dialog holds the path's own 20, so the path keeps 20 and
		// not the cancelled 30.
		GalleryDevice.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(20f, path.getWidth(), 0f);
	}

	@Test
	public void saveWritesThePictureWithItsDoodles() {
		open(doodleIntent(mPicture.getPath()));
		tap(400, 240);
		menu(STICKER);
		((GridView) mDoodle.findViewById(R.id.StickerGrid)).performItemClick(null, 0, 0);
		menu(SAVE);
		// SAVE writes pic_doodle.jpg next to the original. Corner 20,20 still shows the picture,
		// and the centre shows the sticker.
		Bitmap saved = BitmapFactory.decodeFile(new File(mPicture.getParent(), "pic_doodle.jpg").getPath());
		assertTrue(near(saved.getPixel(20, 20), BACKGROUND));
		assertFalse(near(saved.getPixel(400, 240), BACKGROUND));
	}

	@Test
	public void backStoresTheDoodlesThatTheViewerShows() throws Exception {
		open(doodleIntent(mPicture.getPath()));
		tap(400, 240);
		menu(STICKER);
		((GridView) mDoodle.findViewById(R.id.StickerGrid)).performItemClick(null, 0, 0);
		// Adding a sticker writes nothing to the database until back is pressed.
		assertNull(doodleColumn());
		// a second back while saving starts no second save
		mDoodle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mDoodle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Exactly one toast appears, so the second back started no second save.
		assertEquals(1, ShadowToast.shownToastCount());
		// The save completes in the background. The test waits up to 5 seconds for the activity to
		// finish, and only then is the column set.
		assertTrue(GalleryDevice.waitFor(mDoodle::isFinishing, 5000));
		assertEquals("blob", doodleColumn());

		// Reopening the editor loads the stored doodles, so the canvas is not empty and the
		// sticker shows at the centre.
		open(doodleIntent(mPicture.getPath()));
		assertFalse(mView.isMenuClearNull());
		assertFalse(near(draw(mView).getPixel(400, 240), BACKGROUND));

		mGalleryController = GalleryDevice.startGallery();
		MainGallery gallery = mGalleryController.get();
		assertTrue(GalleryDevice.waitForList());
		gallery.mGrid.onSelect(0);
		// The viewer hides its progress bar once the picture is loaded, so the drawn image is
		// complete at that point.
		assertTrue(GalleryDevice.waitFor(() -> gallery.mProgressBar.getVisibility() != View.VISIBLE, 5000));
		Bitmap viewer = draw(gallery.mImage);
		assertTrue(near(viewer.getPixel(20, 20), BACKGROUND));
		assertFalse(near(viewer.getPixel(400, 240), BACKGROUND));
	}

	@Test
	public void aFolderTheDatabaseDoesNotListOpensAndSavesNothing() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StorageDevice.getDevRootPath(0)
				+ "/~peacock/peacock.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Deleting trip/ from the dir table leaves the file row in place but the folder unlisted.
		// The editor then loads nothing and stores nothing.
		db.delete("dir", "name=?", new String[] { "trip/" });
		db.close();
		open(doodleIntent(mPicture.getPath()));
		assertTrue(mView.isMenuClearNull());
		tap(400, 240);
		menu(STICKER);
		((GridView) mDoodle.findViewById(R.id.StickerGrid)).performItemClick(null, 0, 0);
		mDoodle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(GalleryDevice.waitFor(mDoodle::isFinishing, 5000));
		// The file row still exists, so doodleColumn finds pic.jpg, and null shows that back wrote
		// no doodles.
		assertNull(doodleColumn());
	}
}
