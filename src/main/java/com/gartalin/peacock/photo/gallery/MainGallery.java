/*
 * Runs a photo gallery activity with a thumbnail grid page, a full-screen viewer page with a
 * one-row film strip, and launchers for the slideshow, doodle and wallpaper activities. The file
 * list comes from a shared DbFileArray, and a broadcast receiver follows database lock, sync and
 * fill events and SD-card events for the selected storage device, reloading the list through
 * storageDeviceChange. Thumbnails and full images are decoded on one WorkThread by DecodeThumbReq
 * subclasses. Their results come back through two Handlers that fill the row-id keyed caches and
 * redraw. showPage switches the views between pages, and multi-select checks, kept by item index,
 * feed the per-device saved playlist, deletion, wallpaper and slideshow choices.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.libs.Protect;
import com.gartalin.libs.Util;
import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.ImageDecoder;
import com.gartalin.peacock.util.LruCache;
import com.gartalin.peacock.util.SmoothGrid;
import com.gartalin.peacock.util.StorageDatabase;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.WmtDBListener;
import com.gartalin.peacock.util.WorkReq;
import com.gartalin.peacock.util.WorkThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainGallery extends Activity {
	public static final String TAG = "MainGallery";

	/**
	 * Prefix of the per-device playlist preferences file. The selected device id is appended, so
	 * device 1 uses "PEACOCK_PLAYLIST1" and each storage device keeps its own saved list.
	 */
	public static final String PREFS_PLAYLIST = "PEACOCK_PLAYLIST";

	/**
	 * Message what-code that both decode handlers check; the requests' end() methods set it before
	 * sending.
	 */
	private static final int HANDLER_ID_DECODE_THUMB = 1000;
	/**
	 * Ids passed to showDialog and built in onCreateDialog. Dialogs removed with removeDialog
	 * before being shown are rebuilt each time, so their text reflects current state. The rest are
	 * built once, and only the storage, duration and folder dialogs are refreshed in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ID_PLAY_MODE = 0;
	private static final int DIALOG_ID_EFFECT_MODE = 1;
	private static final int DIALOG_ID_STORAGE_DEVICE = 2;
	private static final int DIALOG_ID_SLIDESHOW_DURATION = 3;
	private static final int DIALOG_ID_FILTER_FOLDER = 4;
	private static final int DIALOG_ID_DELETE_FILE = 5;
	private static final int DIALOG_ID_OPTIONS = 6;
	private static final int DIALOG_ID_ABOUT = 7;
	private static final int DIALOG_ID_PHOTO_PROPERTIES = 8;
	private static final int DIALOG_ID_COVER_LIST = 9;
	private static final int DIALOG_ID_LOADLIST = 10;
	private static final int DIALOG_ID_VALID_PROMPT = 11;
	private static final int DIALOG_ID_LIST_SELECT = 12;
	private static final int DIALOG_ID_NO_FILE = 13;
	private static final int DIALOG_ID_BG_MUSIC_SELECT = 14;

	/**
	 * Size of one grid and film-strip cell. toThumbFormat crops thumbnails to the cell minus the
	 * border on each side, 96 - 2 * 4 = 88 pixels square, and the strip is laid out exactly one
	 * cell tall.
	 */
	public static final int ITEM_WIDTH = 96;
	public static final int ITEM_HEIGHT = 96;
	public static final int ITEM_BORDER = 4;
	/**
	 * Bounds handed to the decoder for grid thumbnails; the result is then cropped to 88x88 when
	 * both sides reach 96.
	 */
	public static final int THUMB_WIDTH = 160;
	public static final int THUMB_HEIGHT = 120;
	/**
	 * True once the saved playlist has been loaded into the multi-select checks. While it is set,
	 * "add to playlist" overwrites the saved list without asking, and Back in the grid offers to
	 * save before leaving. It is cleared after a save and when multi-select is turned off.
	 */
	public boolean bListLoaded = false;


	ProgressBar mProgressBar;
	TextView mFileNotify;
	/**
	 * Bounds for full viewer decodes; onCreate replaces these defaults with the display's width
	 * and height.
	 */
	public int VIEWER_IMAGE_MAX_WIDTH = 1280;
	public int VIEWER_IMAGE_MAX_HEIGHT = 1280;

	// The play dialog: which choices it offers, and which one was picked
	private int mPlaySelection = 0;
	/**
	 * Which pictures the slideshow plays: MULTIPLE_SELECT, LIST_SELECT or ALL_SELECT.
	 * slideShowMode sets it and showPage reads it when it starts the slideshow.
	 */
	private int mPlayWhat = 0;

	/**
	 * slideShowMode adds the dialog position to a base code. With three choices (multiple, list,
	 * all) the base is 100, so positions 0, 1, 2 give 100, 101, 102. With two choices (list, all)
	 * the base is 101, giving 101 and 102.
	 */
	private static final int LIST_SELECT = 101;
	private static final int MULTIPLE_SELECT = 100;
	private static final int ALL_SELECT = 102;
	/**
	 * Pages for showPage. The cascade page changes no views but is still recorded as the current
	 * page.
	 */
	public static final int PAGE_TYPE_GRID = 1;
	public static final int PAGE_TYPE_CASCADE = 2;
	public static final int PAGE_TYPE_VIEWER = 3;
	public static final int PAGE_TYPE_SLIDESHOW = 4;
	/**
	 * Positions in the effect dialog's item array. The dialog passes its clicked position straight
	 * to setImageEffect, so the array order must match these values.
	 */
	private static final int EFFECT_TYPE_ORIGINAL = 0;
	private static final int EFFECT_TYPE_NEGATIVE = 1;
	private static final int EFFECT_TYPE_OLD_PHOTO = 2;

	/**
	 * Positions in the options dialog's item array, matched directly against the clicked position.
	 */
	private static final int OPTION_TYPE_ADD2PLAYLIST = 0;
	private static final int OPTION_TYPE_ADD2WALLPAPER = 1;
	private static final int OPTION_TYPE_DELETE = 2;
	private static final int OPTION_TYPE_PROPERTIES = 3;

	/**
	 * Keys inside a playlist preferences file. CONTENT_INDEX plus the position ("index0",
	 * "index1", ...) holds each path, and CONTENT_TOTAL_COUNT holds how many paths there are.
	 */
	public static final String CONTENT_INDEX = "index";
	public static final String CONTENT_TOTAL_COUNT = "count";

	/**
	 * Menu ids used with menu.add and matched in onOptionsItemSelected; the sort ids sit in the
	 * 2000 range.
	 */
	private static final int MENU_GROUP_NONE = 0;
	private static final int MENU_ID_FILMSTRIP = 1001;
	private static final int MENU_ID_WALLPAPER = 1003;
	private static final int MENU_ID_SLIDESHOW_BG_MUSIC = 1004;
	private static final int MENU_ID_FILTER_SMALL = 1005;
	private static final int MENU_ID_FILTER_FOLDER = 1006;
	private static final int MENU_ID_REFRESH_DATABASE = 1007;
	private static final int MENU_ID_STORAGE_DEVICE = 1008;
	private static final int MENU_ID_SLIDESHOW_DURATION = 1009;
	private static final int MENU_ID_ABOUT = 1010;

	private static final int MENU_ID_SORT_BY_DIR = 2001;
	private static final int MENU_ID_SORT_BY_DATE = 2002;
	private static final int MENU_ID_SORT_BY_COLOR = 2003;

	/**
	 * Taken from SysManager when the activity object is constructed, which is before onCreate
	 * calls SysManager.init. Positions in this list are the item indexes used by both grids, the
	 * row-id lookups and the multi-select map.
	 */
	DbFileArray mFileList = SysManager.getFileList();
	/**
	 * The thumbnail grid page and the one-row strip under the viewer. Both draw the same file
	 * list, and the strip's selection decides which picture the viewer shows.
	 */
	SmoothGrid mGrid;
	SmoothGrid mFilmStrip;

	ImageButton mBtnSort;
	ImageButton mBtnPlay;
	ImageButton mBtnOption;
	ImageButton mBtnRotateLeft;
	ImageButton mBtnRotateRight;
	ImageButton mBtnEffect;
	ImageButton mBtnViewport;
	ImageButton mBtnStorage;
	ImageButton mBtnZoomIn;
	ImageButton mBtnZoomOut;
	ImageButton mBtnDoodle;
	ImageButton mBtnMultiSelect;

	/**
	 * Full-size viewer, created in code and added over FrameLayout01. Most handlers test its
	 * visibility to know whether the viewer page is showing.
	 */
	DoodleView mImage;
	private Paint mPaint;

	/**
	 * Track bar and its helper, bound to the main grid; the helper is reset whenever the list is
	 * reloaded or re-sorted.
	 */
	SortTrackBar mTrackBar;
	SortTrackBarHelper mTrackHelper;

	/**
	 * Single worker that runs every thumbnail and viewer decode request. It is started in onCreate
	 * and stopped with doExit in onDestroy, and its pending queue is cleared whenever the grid
	 * page is shown.
	 */
	WorkThread mDecodeThread = new WorkThread();
	/**
	 * Shared bitmaps: the default shown while a thumbnail decodes, the error image for failed
	 * decodes, and the checkmark drawn on selected cells. The caches may hold these same objects
	 * under many row ids, and onDestroy recycles them.
	 */
	Bitmap mDummyThumb = null;
	Bitmap mFailedThumb = null;
	Bitmap mItemChecked = null;
	/**
	 * Thumbnail and full-image caches, both keyed by database row id and both obtained from
	 * SysManager.
	 */
	LruCache<Long, Bitmap> mCache = SysManager.getThumbCache();
	LruCache<Long, Bitmap> mViewerCache = SysManager.getViewerCache();

	public static Resources sResources;
	/**
	 * Set by dbStatusReceiver(true) and nulled by dbStatusReceiver(false), so at most one receiver
	 * is registered at a time.
	 */
	BroadcastReceiver mBroadcastReceiver = null;

	/**
	 * The page last passed to showPage without an early return. GridSupplier.onSelect toggles
	 * between grid and viewer based on it.
	 */
	private int mCurPageType = PAGE_TYPE_GRID;
	private String mCurViewerImagePath;
	GestureDetector mImageGestureDetector;

	/**
	 * Reset to 360 by the strip whenever a new picture is selected, unless mIgnoreSelected asks to
	 * keep it.
	 */
	private int mRotateDegree = 0;

	/**
	 * Set by the receiver when a broadcast names the selected device's database file, and cleared
	 * when another device is picked. While it is set, the progress bar is left showing after
	 * initXml and during a fill.
	 */
	private boolean mDBLocked = false;

	/**
	 * Becomes true only on a fill-end broadcast; until then the refresh-database menu item does
	 * nothing.
	 */
	private boolean mIsDbIdle = false;
	private boolean mIsMultiSelect = false;
	/**
	 * Set after the slideshow XML has loaded; the slideshow page returns early while it is false.
	 */
	private boolean mIsInitSlideXmlFinished = false;
	/**
	 * Set just before the doodle activity is started, so that the next onResume refreshes the
	 * viewer once.
	 */
	private boolean bDoodleHandled = false;

	/**
	 * Identity of the picture shown in the viewer, written by the strip's onSelect. Rotation, the
	 * doodle intent and the viewer handler read these fields.
	 */
	private long mCurViewerImageRowId;
	private int mCurViewerImageIndex;

	/**
	 * Set by the rotate buttons so that the strip's next onSelect leaves mRotateDegree alone.
	 */
	private boolean mIgnoreSelected = false;

	/**
	 * Runs initXml. initXml cancels it and sets the field to null from the timer thread once it is
	 * done, which is why onDestroy checks for null.
	 */
	Timer mTimer = new Timer();

	/**
	 * Cleared when the launching intent carries a "path" extra; the folder-filter menu item then
	 * does nothing.
	 */
	private boolean mEnableFilter = true;
	/**
	 * Maps an item index to its checked flag for multi-select. fetchFilelist creates it sized to
	 * the file count, and only when there is at least one file. Keys are positions in the current
	 * sort order, and the sort button turns multi-select off, which clears the map, whenever the
	 * order changes.
	 */
	LruCache<Integer, Boolean> mMultiSelectMap;

	/**
	 * Rotated-away viewer bitmaps waiting to be recycled, and the timer that frees them. The list
	 * is touched from the decode thread, timer threads and the UI thread, so each access locks on
	 * the list itself.
	 */
	Timer mTimerRecycle = null;
	ArrayList<Bitmap> mNeedRecycleBmpList = new ArrayList<Bitmap>();

	/**
	 * Runs on the thread that created the activity, so cache writes and redraws for grid
	 * thumbnails happen on the UI thread. arg1 is the row id and arg2 the item index. Only the
	 * grid or strip that is currently visible is redrawn.
	 */
	Handler mDecodeHandlerGrid = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_ID_DECODE_THUMB) {
				Bitmap bmp = (Bitmap) msg.obj;
				// end() narrowed the row id to int for arg1; it is widened back here to form the
				// cache key.
				mCache.put((long) msg.arg1, bmp);
				if (mGrid.getVisibility() == View.VISIBLE)
					mGrid.invalidateItem(msg.arg2);
				else if (mFilmStrip.getVisibility() == View.VISIBLE)
					mFilmStrip.invalidateItem(msg.arg2);
			}
		}
	};
	/**
	 * Receives full-size viewer decodes and rotations on the UI thread.
	 */
	Handler mDecodeHandlerViewer = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_ID_DECODE_THUMB) {
				Log.i(TAG, "mDecodeHandlerViewer change Image");
				Bitmap bmp = (Bitmap) msg.obj;
				// Caching the error image for a failed decode means the strip finds a bitmap next
				// time and does not queue the same decode again.
				if (bmp == null) {
					bmp = mFailedThumb;
				}
				mViewerCache.put((long) msg.arg1, bmp);
				// The image is shown only when the result belongs to the item currently selected
				// in the strip or viewer. A late result for an earlier item is only cached.
				if (bmp != null && (msg.arg2 == mFilmStrip.getSelected()
						|| msg.arg2 == mCurViewerImageIndex)) {
					mProgressBar.setVisibility(View.INVISIBLE);
					mImage.setImageBitmapResetBase(bmp, true);
					mImage.buildDrawingCache();
					Log.i(TAG, "mDecodeHandlerViewer do change Image");
					mImage.postInvalidate();
				}
				// Any pending recycle timer is replaced. When bitmaps are queued, the new timer
				// first fires 3000 ms later. RecycleBmp(true) frees the whole queue and cancels
				// the timer, so it normally runs once despite the 1000 ms period.
				if (mTimerRecycle != null) {
					mTimerRecycle.cancel();
					mTimerRecycle = null;
				}
				int size = 0;
				synchronized (mNeedRecycleBmpList) {
					size = mNeedRecycleBmpList.size();
				}
				if (size > 0) {
					mTimerRecycle = new Timer();
					mTimerRecycle.schedule(new RecycleBmp(true), 3000, 1000);
				}
			}
		}
	};

	/**
	 * Builds the views and starts background work in a fixed order. Window flags come before
	 * setContentView, SysManager.init before the file list reads its settings, and widgets before
	 * setupListener. The decode thread starts before the first page can queue requests, and the
	 * database receiver is registered before the listener connects.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate\n");
		super.onCreate(savedInstanceState);
		boolean bVerify = Protect.verify();

		if (!bVerify) {
			finish();
		} else {
			// Window features must be requested before setContentView adds content, or the
			// platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// keep screen on
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setContentView(R.layout.main);

			// The display size becomes the viewer's decode bound; a 1024x600 screen makes viewer
			// requests ask for 1024x600.
			Display display = getWindowManager().getDefaultDisplay();
			VIEWER_IMAGE_MAX_WIDTH = display.getWidth();
			VIEWER_IMAGE_MAX_HEIGHT = display.getHeight();
			sResources = getResources();

			SysManager.init(this);
			// The small-content filter is read after SysManager.init, so the saved setting applies
			// to the first fetch.
			mFileList.setFilterSmallContent(SysManager.getFilterSmallContent());

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Style.FILL);

			// Both resources pass through toThumbFormat like decoded thumbnails. A resource at
			// least 96x96 therefore ends up as an 88x88 centre crop, and its full decode is
			// recycled.
			if (mDummyThumb == null) // preserve resource for caching
				mDummyThumb = toThumbFormat(
						BitmapFactory.decodeResource(sResources,
								R.drawable.pic_default), 0);
			if (mFailedThumb == null) // preserve resource for caching
				mFailedThumb = toThumbFormat(
						BitmapFactory.decodeResource(sResources,
								R.drawable.pic_err), 0);
			mItemChecked = BitmapFactory.decodeResource(sResources,
					R.drawable.checked);


			mBtnSort = (ImageButton) findViewById(R.id.btnSort);
			mBtnPlay = (ImageButton) findViewById(R.id.btnPlay);
			mBtnOption = (ImageButton) findViewById(R.id.btnOption);
			mBtnMultiSelect = (ImageButton) findViewById(R.id.btnMultiSelect);
			mBtnRotateLeft = (ImageButton) findViewById(R.id.btnRotateLeft);
			mBtnRotateRight = (ImageButton) findViewById(R.id.btnRotateRight);
			mBtnEffect = (ImageButton) findViewById(R.id.btnEffect);
			mBtnViewport = (ImageButton) findViewById(R.id.btnViewport);
			mBtnStorage = (ImageButton) findViewById(R.id.btnStorage);
			mBtnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
			mBtnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
			mBtnDoodle = (ImageButton) findViewById(R.id.btnDoodle);

			mImage = new DoodleView(this, DoodleView.DOODLE_SHOW);
			mImage.setDrawingCacheEnabled(true);
			mImage.setWillNotCacheDrawing(false);
			mImage.setWillNotDraw(false);
			// Fed from dispatchTouchEvent with the touches no view consumed. It pans a zoomed
			// image and shows or hides the viewer controls.
			mImageGestureDetector = new GestureDetector(this,
					new ImageGestureListener());

			mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
			mFileNotify = (TextView) findViewById(R.id.FileNotifyText);

			// Both grids must exist before the track helper, which takes mGrid, and before any
			// showPage call.
			mGrid = createMainGrid();
			mFilmStrip = createFilmStripGrid();
			mTrackBar = new SortTrackBar(this);
			mTrackHelper = new SortTrackBarHelper(this, mTrackBar, mGrid);
			mTrackBar.setSelected(0);
			mTrackBar.setSupplier(mTrackHelper);
			mTrackBar.setFocusable(true);
			mTrackBar.setFocusableInTouchMode(true);
			mTrackBar.setVisibility(View.INVISIBLE);

			RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.RelativeLayout01);
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.FrameLayout01);

			FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			frameLayout.addView(mImage, lpImage);

			// The grid fills from under the play button to the bottom. The strip is one cell tall
			// and the track bar 60 pixels, both pinned to the bottom. Children added later draw on
			// top, so the track bar sits over the strip and the strip over the grid.
			RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lpGrid.addRule(RelativeLayout.BELOW, R.id.btnPlay);
			lpGrid.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			RelativeLayout.LayoutParams lpStrip = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, ITEM_HEIGHT);
			lpStrip.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			RelativeLayout.LayoutParams lpTrack = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 60);
			lpTrack.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relLayout.addView(mGrid, lpGrid);
			relLayout.addView(mFilmStrip, lpStrip);
			relLayout.addView(mTrackBar, lpTrack);

			setupListener();

			// Started before showPage, because drawing the grid queues thumbnail requests on it.
			mDecodeThread.start();

			showPage(PAGE_TYPE_GRID);
			buildConn();

			mIsInitSlideXmlFinished = false;
			// First check after 1 s, then every 3 s until initXml cancels the timer.
			mTimer.schedule(new initXml(), 1000, 3000);

			// Left showing until initXml or a fill broadcast hides it.
			mProgressBar.setVisibility(View.VISIBLE);
			updateIcons();
		}
	}

	/**
	 * Runs on the timer thread in two ticks. The first tick that finds the database socket
	 * established polls the listener's state and marks the connection. The following tick loads
	 * the slideshow XML, stops the timer and, unless the database is locked, hides the progress
	 * bar. The XML therefore loads at least one 3 s period after the connection is seen.
	 */
	public class initXml extends TimerTask {
		private boolean bConnRun = false;
		private boolean bConnRunFinished = false;

		 initXml() {
			bConnRun = false;
			bConnRunFinished = false;
		}

		@Override
		public void run() {
			if (!bConnRun) {
				if (WmtDBListener.sockEstablished()) {
					WmtDBListener.pollState();

					bConnRun = true;
					bConnRunFinished = true;
				}
			} else {
				// Both flags are set together, so this branch runs on the first tick after the
				// connection; the ready-flag check stops a second load.
				if (bConnRunFinished
						&& (true != mIsInitSlideXmlFinished)) {
					// Cancelling from inside the task lets this run finish; the timer field is
					// nulled here, on the timer thread.
					mTimer.cancel();
					 mTimer = null;

					EffectSingleBitmap.initSlideShowXml();
					mIsInitSlideXmlFinished = true;

					if (!mDBLocked) {
						// This runs on the timer thread; the view is changed on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								mProgressBar.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Loads the slideshow XML and sets the ready flag directly, without waiting for the database
	 * connection as initXml does.
	 */
	public class initSlideShowXmlThread implements Runnable {
		@Override
		public void run() {
			EffectSingleBitmap.initSlideShowXml();
			mIsInitSlideXmlFinished = true;
		}
	}

	/**
	 * The receiver is registered before the listener starts, and onDestroy stops the listener
	 * before unregistering, so the receiver is in place for as long as the listener runs.
	 */
	private void buildConn() {
		dbStatusReceiver(true);

		WmtDBListener.startWithContext(this);
	}

	/**
	 * A MediaPlayer held by SysManager that is still playing is stopped whenever this activity
	 * comes back to the front.
	 */
	@Override
    protected void onResume() {
		Log.i(TAG, "onResume\n");
		super.onResume();

		MediaPlayer mp = SysManager.sMediaPlayer;
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
		}

		// The viewer is refreshed only after a doodle start from this activity, and only once.
		if (bDoodleHandled) {
			mImage.forceRefresh();
			bDoodleHandled = false;
		}
	}

	/**
	 * Releases in order: the shared bitmaps, then the decode thread. When views exist it next
	 * drops the file list and caches through storageDeviceChange(false). It then stops the timer,
	 * the viewer, the database listener and receiver, and finally saves SysManager's state.
	 */
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy\n");
		super.onDestroy();

		if (mDummyThumb != null) {
			mDummyThumb.recycle();
		}
		if (mFailedThumb != null) {
			mFailedThumb.recycle();
		}
		if (mItemChecked != null) {
			mItemChecked.recycle();
		}
		mDecodeThread.doExit();
		// Without a licence onCreate finishes before any view exists.
		if (mImage != null) {
			storageDeviceChange(false);
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mImage != null) {
			mImage.deinit();
		}
		WmtDBListener.stop();
		dbStatusReceiver(false);
		SysManager.save();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop\n");
		super.onStop();
	}

	/**
	 * Looks at the most recent task. When its base activity is the launcher class named here, this
	 * activity finishes itself at pause time.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		String homeStr = "com.android.launcher.Launcher";
		Log.i(TAG, "*****************PAUSE\n");

		ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<RecentTaskInfo> recentList = mActivityManager
				.getRecentTasks(12, 0);
		recentList.size();
		for (int i = 0; i < 1; i++) {
			RecentTaskInfo info = recentList.get(i);
			Intent intent = new Intent(info.baseIntent);
			Log.i(TAG, "========" + intent.getComponent().getPackageName() + " " + intent.getComponent().getClassName());
			if (homeStr.equals(intent.getComponent().getClassName())) {
				this.finish();
				break;
			}
		}
	}

	/**
	 * Both caches are dropped. The grid then draws default images and queues decodes again as
	 * cells are drawn.
	 */
	@Override
    public void onLowMemory() {
		Log.i(TAG, "onLowMemory\n");
		clearCache();
		super.onLowMemory();
	}

	/**
	 * Loads the file list for the selected device. With reset, the list is closed and rebuilt from
	 * the device's root path and three sources of paths. An optional "path" extra narrows the list
	 * and disables the folder filter. An optional "ignore" extra and the saved filter folders are
	 * added as excluded paths. Without reset the current settings are kept. Afterwards the
	 * multi-select map, the empty-list notice, the icons and the track bar follow the new
	 * contents.
	 */
	public void fetchFilelist(boolean reset) {
		// Device id 1 is the SD card here. Its media state is only reported by toast and does not
		// stop the load.
		if (SysManager.getSelectedDeviceId() == 1) {
			String strStatus = Environment.getExternalStorageState();
			if (strStatus.contentEquals(Environment.MEDIA_REMOVED))
				Toast.makeText(this, R.string.media_removed, Toast.LENGTH_SHORT)
						.show();
			else if (strStatus.contentEquals(Environment.MEDIA_BAD_REMOVAL))
				Toast.makeText(this, R.string.media_bad_removal,
						Toast.LENGTH_SHORT).show();
			else if (strStatus.contentEquals(Environment.MEDIA_CHECKING))
				Toast.makeText(this, R.string.media_checking, Toast.LENGTH_SHORT)
						.show();
		}

		if (reset) {
			mFileList.term();

			Intent intent = getIntent();
			if (null != intent) {
				Bundle extra = intent.getExtras();
				if (null != extra) {
					mFileList.resetPath();
					mFileList.setRootPath(StorageDevice
							.getDevRootPath(SysManager.getSelectedDeviceId()));

					String path = extra.getString("path");
					if (null != path) {
						mFileList.setSelectedPath(path);
						mEnableFilter = false;
					}

					String ignore = extra.getString("ignore");
					if (null != ignore) {
						mFileList.addExcludePath(ignore);
					}
				}
				else {
					mFileList.resetPath();
					mFileList.setRootPath(StorageDevice.getDevRootPath(SysManager.getSelectedDeviceId()));
				}
			}

			String[] list = SysManager.getFilterFolderList();
			if (null != list) {
				for ( int i = 0; i < list.length; i++) {
					 mFileList.addExcludePath(list[i]);
				}
			}
		}

		// When init returns 0 the list is sorted by name, which is where the sort button's cycle
		// starts.
		if (mFileList.init(1) == 0)
			mFileList.sortFiles(DbFileArray.SortType.BY_NAME);
		// A new map is made only for a non-empty list; with no files the previous map, or null, is
		// kept.
		if (mFileList.getCount() > 0) {
			mMultiSelectMap = new LruCache<Integer, Boolean>(mFileList
					.getCount());
		}

		// The notice shows when the list is not ready as well as when it is empty.
		if (!mFileList.isReady() || mFileList.getCount() <= 0) {
			mFileNotify.setText(R.string.no_files);
			mFileNotify.setVisibility(View.VISIBLE);
		} else {
			mFileNotify.setVisibility(View.INVISIBLE);
		}

		updateIcons();
		mTrackHelper.reset();
	}

	/**
	 * Switches the gallery to the selected device's root. With connected true the list is
	 * reloaded; with false it is closed and any playing music is stopped. Both paths reset grid
	 * and strip and return to the grid page. Device changes, filter changes and fill-end
	 * broadcasts all come through here.
	 */
	protected void storageDeviceChange(boolean connected) {
		clearCache();

		mFileList.setRootPath(StorageDevice.getDevRootPath(SysManager.getSelectedDeviceId()));
		mImage.setRootPath();

		if (connected) {
			mFileNotify.setText(R.string.searching_files);
			mFileNotify.setVisibility(View.VISIBLE);
			fetchFilelist(true);
		} else {
			mFileNotify.setText(R.string.no_files);
			mFileNotify.setVisibility(View.VISIBLE);

			mFileList.term();
			MediaPlayer mp = SysManager.sMediaPlayer;
			if (null != mp) {
				if (mp.isPlaying()) {
					mp.stop();
				}
			}
		}
		mGrid.reset();
		mFilmStrip.reset();
		showPage(PAGE_TYPE_GRID);
	}

	/**
	 * After both caches drop their bitmaps, System.gc only requests a collection from the VM.
	 */
	public void clearCache() {
		mCache.clear();
		mViewerCache.clear();
		System.gc();
	}

	/**
	 * Registers or removes the receiver for database and SD-card broadcasts. The receiver runs on
	 * the main thread, so it may touch views directly. A start call while a receiver is registered
	 * does nothing.
	 */
	public void dbStatusReceiver(boolean bStart) {
		if (bStart) {
			if (mBroadcastReceiver == null) {
				mBroadcastReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						Log.d("MainGallery Receiver", action);

						// These actions are database file paths. Each maps to a device id
						// (LocalDisk 0, sdcard 1, udisk 2) and locks only when it names the
						// selected device.
						if (action.equals("/LocalDisk/~peacock/peacock.db")) {
							if (SysManager.getSelectedDeviceId() == 0) {
								mDBLocked = true;
							}
						} else if (action.equals("/sdcard/~peacock/peacock.db")) {
							if (SysManager.getSelectedDeviceId() == 1) {
								mDBLocked = true;
							}
						} else if (action.equals("/udisk/~peacock/peacock.db")) {
							if (SysManager.getSelectedDeviceId() == 2) {
								mDBLocked = true;
							}
						}

						// The remaining actions carry a device name from WMTDB_DEVICE_NAME,
						// indexed by the selected id. Their toasts and state changes therefore
						// apply only to events about the selected device.
						if (action.contains("wmtdb_socket_conn")
								&& action
										.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager
												.getSelectedDeviceId()])) {
							Toast.makeText(MainGallery.this, R.string.wmt_db_connect,
									Toast.LENGTH_SHORT).show();
							mIsDbIdle = false;
						} else if (action.contains("wmtdb_sync_start")
								&& action
										.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager
												.getSelectedDeviceId()])) {
							Toast.makeText(MainGallery.this, R.string.wmt_db_sync_start,
									Toast.LENGTH_SHORT).show();
							mIsDbIdle = false;
						} else if (action.contains("wmtdb_sync_end")
								&& action
										.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager
												.getSelectedDeviceId()])) {
							Toast.makeText(MainGallery.this, R.string.wmt_db_sync_end,
									Toast.LENGTH_SHORT).show();
						} else if (action.contains("wmtdb_fill_start")) {
							if (action
									.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager
											.getSelectedDeviceId()])) {
								Toast.makeText(MainGallery.this,
										R.string.wmt_db_fill_start,
										Toast.LENGTH_SHORT).show();
							}

							// While unlocked, a fill start hides the progress bar; while locked,
							// it shows it.
							if (mDBLocked == false) {
								if (mProgressBar.getVisibility() == View.VISIBLE) {
									mProgressBar.setVisibility(View.INVISIBLE);
								}
								// reload while the list is still empty
								if (mFileList == null || mFileList.getCount() <= 0) {
									storageDeviceChange(true);
								}
							} else if (mDBLocked) {
								mProgressBar.setVisibility(View.VISIBLE);
							}
						} else if (action.contains("wmtdb_fill_end")
								|| action.equals("wmtdb_fill_end")) {
							if (mProgressBar.getVisibility() == View.VISIBLE) {
								mProgressBar.setVisibility(View.INVISIBLE);
							}
							if (action
									.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager
											.getSelectedDeviceId()])) {
								mIsDbIdle = true;
								storageDeviceChange(true);
								Toast.makeText(MainGallery.this,
										R.string.wmt_db_fill_end,
										Toast.LENGTH_SHORT).show();
							} else if (action.equals("wmtdb_fill_end")) {
								mIsDbIdle = true;
								storageDeviceChange(true);
								Toast.makeText(MainGallery.this,
										R.string.wmt_db_fill_end,
										Toast.LENGTH_SHORT).show();
							}
						}

						// Platform media events matter only when the SD card (id 1) is selected.
						// Only a bad removal drops the list. A plain removal or a mount just shows
						// a toast, and a fresh list arrives with the next fill end.
						if (SysManager.getSelectedDeviceId() == 1) {
							if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
								mIsDbIdle = false;
								Toast.makeText(MainGallery.this, R.string.media_removed,
										Toast.LENGTH_SHORT).show();
							} else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
								mIsDbIdle = false;
								storageDeviceChange(false);
								Toast.makeText(MainGallery.this,
										R.string.media_bad_removal,
										Toast.LENGTH_SHORT).show();
							} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
								Toast.makeText(MainGallery.this, R.string.media_mounted,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				};

				// register receiver
				IntentFilter filter = WmtDBListener.getDefaultFilter();
				registerReceiver(mBroadcastReceiver, filter, null, null);

				Log.i(TAG, " registerReceiver\n");
			}
		} else {
			// Only a registered receiver is unregistered. Nulling the field lets a later start
			// register a new one.
			if (mBroadcastReceiver != null)
				unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;

			Log.i(TAG, " unregisterReceiver\n");
		}
	}

	/**
	 * Deletes what the delete dialog listed. In the viewer that is the strip's picture; in
	 * multi-select, every checked item; otherwise the grid's selected item.
	 */
	protected void deleteSelectedFile() {
		if (mImage.getVisibility() == View.VISIBLE) {
			mFileList.deleteFile(mFilmStrip.getSelected());
		} else {
			if (mIsMultiSelect) {
				// Backwards, as each deletion moves the later files down by one.
				for (int i = mFileList.getCount() - 1; i >= 0; i--) {
					Boolean bSelected = mMultiSelectMap.get(i);
					if (null != bSelected && bSelected) {
						mFileList.deleteFile(i);
					}
				}
				// Indexes after the deleted items have shifted, so the old checks no longer point
				// at the same files.
				mMultiSelectMap.clear();
			} else {
				mFileList.deleteFile(mGrid.getSelected());
			}
		}
	}

	/**
	 * Builds the confirmation text from the same three cases as deleteSelectedFile. With two items
	 * checked, the text is the confirm line, then one line per path, then " ?" on its own line.
	 * The delete dialog is rebuilt before each show, so the text is current.
	 */
	protected String genDelteFileMessage() {
		String path, msg;
		if (mImage.getVisibility() == View.VISIBLE) {
			path = mFileList.getFileFullPath(mFilmStrip.getSelected());
			msg = getText(R.string.delete_file_confirm) + "\n" + path + " ?";
		} else {
			if (mIsMultiSelect) {
				msg = (String) getText(R.string.delete_file_confirm);
				for (int i = 0; i < mFileList.getCount(); i++) {
					Boolean bSelected = mMultiSelectMap.get(i);
					if (null != bSelected && bSelected) {
						msg += "\n" + mFileList.getFileFullPath(i);
					}
				}

				msg += "\n ?";
			} else {
				path = mFileList.getFileFullPath(mGrid.getSelected());
				msg = getText(R.string.delete_file_confirm) + "\n" + path
						+ " ?";
			}
		}
		return msg;
	}

	/**
	 * Returns the dimensions and capture time, or the unknown text when the index has no entry.
	 * captime is in seconds; multiplying by the long 1000L gives milliseconds without int
	 * overflow.
	 */
	protected String genPhotoMessage(int index) {
		StorageDatabase.DbFile file = mFileList.getFileByIndex(index);
		String msg;

		if (null == file)
			msg = (String) getText(R.string.unknown);
		else {
			msg = "";
			msg += "-- " + file.mmInfo.width + " x " + file.mmInfo.height + "\n";
			Date d = new Date(file.captime * 1000L);
			msg += "-- " + d.toLocaleString();
		}
		return msg;
	}

	/**
	 * Leaving multi-select clears every check and redraws the grid so the checkmarks disappear.
	 */
	protected void setMultiSelect(boolean multiSelectEnable) {
		mIsMultiSelect = multiSelectEnable;

		updateIcons();
		if (mIsMultiSelect == false) {
			mGrid.postInvalidate();
			if (mMultiSelectMap != null)
				mMultiSelectMap.clear();
		}
	}

	/**
	 * Builds each dialog the first time its id is shown, or again after a removeDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_PLAY_MODE:
			AlertDialog.Builder builderPlayMode = new AlertDialog.Builder(this);
			builderPlayMode.setTitle(R.string.play_mode);
			builderPlayMode.setIcon(R.drawable.play);
			builderPlayMode.setItems(R.array.play_mode_list,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EffectSingleBitmap.setPlayMode(which);
							Log.i(TAG, "play mode = "
									+ EffectSingleBitmap.getPlayMode());
							showPage(PAGE_TYPE_SLIDESHOW);
						}
					});
			dialog = builderPlayMode.create();
			break;
		case DIALOG_ID_EFFECT_MODE:
			AlertDialog.Builder builderEffectMode = new AlertDialog.Builder(
					this);
			builderEffectMode.setTitle(R.string.effect_mode);
			builderEffectMode.setIcon(R.drawable.effect);
			builderEffectMode.setItems(R.array.effect_mode_list,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setImageEffect(which);
						}
					});
			dialog = builderEffectMode.create();
			break;
		case DIALOG_ID_STORAGE_DEVICE:
			AlertDialog.Builder builderStorageDevice = new AlertDialog.Builder(
					this);
			builderStorageDevice.setIcon(R.drawable.storage_device);
			builderStorageDevice.setTitle(R.string.storage_device);
			// The checked position is the device id, so the order of storage_device_list must
			// match ids 0, 1 and 2. onPrepareDialog checks the current device each time the dialog
			// opens.
			builderStorageDevice.setSingleChoiceItems(
					R.array.storage_device_list, 0, null);
			builderStorageDevice.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							AlertDialog d = (AlertDialog) dialog;
							int index = d.getListView()
									.getCheckedItemPosition();
							// Only a real change acts. The lock is cleared, the device saved, its
							// database requested, the old list dropped and the listener polled.
							// The new list loads when the fill-end broadcast for that device
							// arrives.
							if (index != SysManager.getSelectedDeviceId()) {
								mDBLocked = false;
								SysManager.setSelectedDeviceId(index);
								WmtDBListener.getDeviceDB();
								storageDeviceChange(false);
								updateIcons();
								WmtDBListener.pollState();
								if (mProgressBar.getVisibility() == View.INVISIBLE) {
									mProgressBar.setVisibility(View.VISIBLE);
								}
							}
						}
					});
			builderStorageDevice.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderStorageDevice.create();
			break;
		case DIALOG_ID_SLIDESHOW_DURATION:
			AlertDialog.Builder builderSlideShowDuration = new AlertDialog.Builder(
					this);
			builderSlideShowDuration.setIcon(R.drawable.slideshow_duration);
			builderSlideShowDuration.setTitle(R.string.slideshow_duration);
			builderSlideShowDuration.setSingleChoiceItems(
					R.array.slideshow_duration_list, 0, null);
			builderSlideShowDuration.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							AlertDialog d = (AlertDialog) dialog;
							int index = d.getListView()
									.getCheckedItemPosition();
							// Position to milliseconds: 0 gives 3000, 1 gives 5000, 2 gives 10000,
							// 3 gives 20000, and 4 or more gives 60000. A position of -1, nothing
							// checked, keeps the current duration.
							int duration = SysManager.getSlideShowDuration();
							if (index >= 4)
								duration = 60000;
							else if (index == 3)
								duration = 20000;
							else if (index == 2)
								duration = 10000;
							else if (index == 1)
								duration = 5000;
							else if (index == 0)
								duration = 3000;
							SysManager.setSlideShowDuration(duration);
						}
					});
			builderSlideShowDuration.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderSlideShowDuration.create();
			break;
		case DIALOG_ID_FILTER_FOLDER:
			// No dialog is built, and null is returned, when the list is not ready or has no
			// folders.
			if (!mFileList.isReady()) {
			} else {
				int countDir = mFileList.getDirCount();
				if (countDir <= 0) {
					Toast.makeText(this, R.string.no_files, Toast.LENGTH_SHORT).show();
				} else {
					// Row 0 is a select/clear-all entry; row i + 1 is folder array index i.
					String list[] = new String[countDir + 1];
					list[0] = "------------------"
							+ getText(R.string.select_clear_all) + "------------------";
					for (int i = 0; i < countDir; i++) {
						StorageDatabase.DbPath dp = mFileList.getDirByArrayIndex(i);
						if (dp != null && dp.name != null)
							list[i + 1] = "/" + dp.name;
						else
							list[i + 1] = "";
					}
					AlertDialog.Builder builderFilterFolder = new AlertDialog.Builder(
							this);
					builderFilterFolder.setIcon(R.drawable.storage_device);
					builderFilterFolder.setTitle(R.string.filter_folder);
					builderFilterFolder.setMultiChoiceItems(list, null,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									// Ticking or unticking row 0 applies the same state to every
									// folder row.
									if (which == 0) {
										ListView l = ((AlertDialog) dialog)
												.getListView();
										for (int i = 1; i < l.getCount(); i++)
											l.setItemChecked(i, isChecked);
									}
								}
							});
					builderFilterFolder.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ListView l = ((AlertDialog) dialog)
											.getListView();
									// Unticked folders become the exclude list, which is null when
									// every folder is ticked. The list is then reloaded with it.
									List<String> list = new ArrayList<String>();
									mFileList.resetExcludePath();
									for (int i = 1; i < l.getCount(); i++) {
										if (!l.isItemChecked(i)) {
											StorageDatabase.DbPath dp = mFileList
													.getDirByArrayIndex(i - 1);
											if (dp != null)
												list.add(dp.name);
										}
									}
									String strList[] = null;
									if (list.size() > 0) {
										strList = new String[list.size()];
										list.toArray(strList);
									}
									SysManager.setFilterFolderList(strList);
									storageDeviceChange(true);
								}
							});
					builderFilterFolder.setNegativeButton(R.string.dialog_cancel,
							(android.content.DialogInterface.OnClickListener) null);
					dialog = builderFilterFolder.create();
				}
			}
			break;
		case DIALOG_ID_DELETE_FILE:
			AlertDialog.Builder builderDeleteFile = new AlertDialog.Builder(
					this);
			builderDeleteFile.setIcon(R.drawable.notice);
			builderDeleteFile.setTitle(R.string.delete_file);
			builderDeleteFile.setMessage(genDelteFileMessage());
			builderDeleteFile.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							deleteSelectedFile();
							Toast.makeText(MainGallery.this,
									R.string.file_delete, Toast.LENGTH_LONG)
									.show();
						}
					});
			builderDeleteFile.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderDeleteFile.create();
			break;
		case DIALOG_ID_OPTIONS:
			AlertDialog.Builder builderOptions = new AlertDialog.Builder(this);
			builderOptions.setTitle(R.string.options);
			builderOptions.setIcon(R.drawable.option);
			builderOptions.setItems(R.array.options_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings;
						switch (which) {
						// Saving a playlist needs multi-select; otherwise the valid-prompt dialog
						// is shown. With no saved list, or when the saved list was loaded into the
						// current checks, the checks are saved at once. Otherwise the overwrite
						// dialog asks first.
						case OPTION_TYPE_ADD2PLAYLIST:
							if (!mIsMultiSelect) {
								removeDialog(DIALOG_ID_VALID_PROMPT);
								showDialog(DIALOG_ID_VALID_PROMPT);
							} else {
								settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
								if (settings != null) {
									int count = settings.getInt(CONTENT_TOTAL_COUNT, 0);
									if (count == 0 || bListLoaded) {
										savePlayList();
										bListLoaded = false;
									} else if (!bListLoaded) {
										removeDialog(DIALOG_ID_COVER_LIST);
										showDialog(DIALOG_ID_COVER_LIST);
									}
								}
							}
							break;
						// Setting wallpaper also needs multi-select, and it uses the checked
						// items.
						case OPTION_TYPE_ADD2WALLPAPER:
							if (!mIsMultiSelect) {
								removeDialog(DIALOG_ID_VALID_PROMPT);
								showDialog(DIALOG_ID_VALID_PROMPT);
							} else {
								setWallpaperSet();
							}
							break;
						// Delete and properties need at least one file. Both dialogs are rebuilt
						// so they describe the current selection.
						case OPTION_TYPE_DELETE:
							if (mFileList != null
									&& mFileList.getCount() > 0) {
								removeDialog(DIALOG_ID_DELETE_FILE);
								showDialog(DIALOG_ID_DELETE_FILE);
							}
							break;
						case OPTION_TYPE_PROPERTIES:
							if (mFileList != null
									&& mFileList.getCount() > 0) {
								removeDialog(DIALOG_ID_PHOTO_PROPERTIES);
								showDialog(DIALOG_ID_PHOTO_PROPERTIES);
							}
							break;
						default:
							break;
						}
					}
				});

			dialog = builderOptions.create();
			break;
		case DIALOG_ID_ABOUT:
			String message;
			// The version name comes from the package manager, or is the unknown text when the
			// package lookup fails.
			String versionName = "";
			try {
				PackageManager manager = this.getPackageManager();
				String packageName = this.getPackageName();
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				versionName = (String) getText(R.string.unknown);
			}

			message = (String) getText(R.string.version) + ":" + versionName;

			AlertDialog.Builder builderAbout = new AlertDialog.Builder(this);
			builderAbout.setTitle(R.string.app_name);
			builderAbout.setIcon(R.drawable.icon);
			builderAbout.setMessage(message);
			builderAbout.setPositiveButton(R.string.dialog_ok,
					(android.content.DialogInterface.OnClickListener) null);
			builderAbout.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderAbout.create();
			break;
		case DIALOG_ID_PHOTO_PROPERTIES:
			AlertDialog.Builder builderPhotoProperties = new AlertDialog.Builder(
					this);
			// Properties describe the selected item of whichever grid is visible. The icon is its
			// current thumbnail, which may be the default image while decoding.
			int index;
			if (mGrid.getVisibility() == View.VISIBLE)
				index = mGrid.getSelected();
			else
				index = mFilmStrip.getSelected();
			builderPhotoProperties
					.setIcon(new BitmapDrawable(getThumb(index)));
			builderPhotoProperties.setTitle(mFileList.getFileFullPath(index));
			builderPhotoProperties.setMessage(genPhotoMessage(index));
			builderPhotoProperties.setPositiveButton(R.string.dialog_ok,
					(android.content.DialogInterface.OnClickListener) null);
			builderPhotoProperties.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderPhotoProperties.create();
			break;
		case DIALOG_ID_COVER_LIST:
			AlertDialog.Builder builderCover = new AlertDialog.Builder(this);
			builderCover.setTitle(R.string.cover);
			builderCover.setIcon(R.drawable.notice);
			builderCover.setMessage(R.string.prompt);
			builderCover.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							savePlayList();
							bListLoaded = false;
						}
					});
			builderCover.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderCover.create();
			break;
		case DIALOG_ID_LOADLIST:
			AlertDialog.Builder builderLoad = new AlertDialog.Builder(this);
			builderLoad.setTitle(R.string.load);
			builderLoad.setIcon(R.drawable.notice);
			builderLoad.setMessage(R.string.prompt_load);
			builderLoad.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							loadPlayList();
							bListLoaded = true;
						}
					});
			builderLoad.setNegativeButton(R.string.dialog_cancel,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderLoad.create();
			break;
		case DIALOG_ID_VALID_PROMPT:
			AlertDialog.Builder ValidBuilder = new AlertDialog.Builder(this);
			ValidBuilder.setTitle(R.string.savelist);
			ValidBuilder.setIcon(R.drawable.notice);
			ValidBuilder.setMessage(R.string.prompt_work);
			ValidBuilder
					.setPositiveButton(
							R.string.dialog_ok,
							(android.content.DialogInterface.OnClickListener) null);
			dialog = ValidBuilder.create();
			break;
		case DIALOG_ID_LIST_SELECT:
			AlertDialog.Builder selectBuilder = new AlertDialog.Builder(this);
			selectBuilder.setTitle(R.string.play_select);
			selectBuilder.setIcon(R.drawable.play);
			// The saved list's count for the current device decides which choices appear. This
			// dialog is shown only from the play button, which requires multi-select or a saved
			// list, so one branch below always sets mPlaySelection.
			SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
			int ListPlay = settings.getInt(CONTENT_TOTAL_COUNT, 0);
			int Option_Length = 1;
			if (mIsMultiSelect && ListPlay > 0)
				mPlaySelection = 3;
			else if (mIsMultiSelect)
				mPlaySelection = 1;
			else if (ListPlay > 0)
				mPlaySelection = 2;

			// With multi-select on and a saved list of five, there are 3 items: multiple, list,
			// all. Either condition alone gives 2 items. The last item is always play-all.
			if (mPlaySelection == 3)
				Option_Length = 3;
			else if (mPlaySelection == 2 || mPlaySelection == 1)
				Option_Length = 2;
			String[] item_list = new String[Option_Length];
			if (mPlaySelection == 3) {
				item_list[0] = new String(
						getResources().getString(R.string.play_multiple));
				item_list[1] = new String(
						getResources().getString(R.string.play_list));
			} else if (mPlaySelection == 1)
				item_list[0] = new String(
						getResources().getString(R.string.play_multiple));
			else if (mPlaySelection == 2)
				item_list[0] = new String(
						getResources().getString(R.string.play_list));

			item_list[Option_Length - 1] = new String(
					getResources().getString(R.string.play_all));
			selectBuilder.setItems(item_list,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							slideShowMode(which);
						}
					});
			dialog = selectBuilder.create();
			break;
		case DIALOG_ID_NO_FILE:
			AlertDialog.Builder builderNo = new AlertDialog.Builder(this);
			builderNo.setTitle(R.string.nofiles);
			builderNo.setIcon(R.drawable.notice);
			builderNo.setMessage(R.string.prompt_nofiles);
			builderNo.setPositiveButton(R.string.dialog_ok,
					(android.content.DialogInterface.OnClickListener) null);
			dialog = builderNo.create();
			break;
		}
		return dialog;
	}

	/**
	 * Gathers the checked paths in list order and hands them to the WMT.SET_WALLPAPER action. With
	 * none checked, it shows the no-file dialog instead.
	 */
	protected void setWallpaperSet() {
		Intent i = new Intent(this, MainSlideShow.class);
		ArrayList<String> listItems = new ArrayList<String>();
		for (int index = 0; index < mFileList.getCount(); index++) {
			Boolean bSelected = mMultiSelectMap.get(index);
			if (null != bSelected && bSelected) {
				String path = mFileList.getFileFullPath(index);
				if (path != null) {
					listItems.add(path);
				}
			}
		}
		if (listItems.size() <= 0) {
			removeDialog(DIALOG_ID_NO_FILE);
			showDialog(DIALOG_ID_NO_FILE);
		} else {
			i = new Intent();
			i.setAction("WMT.SET_WALLPAPER");
			i.putStringArrayListExtra("WMT.SET_WALLPAPER", listItems);
			startActivity(i);
		}
	}

	/**
	 * Media next/previous presses within 600 ms of the last accepted one are dropped.
	 */
	private static final int SHAKE_KEY_MIN_INTERVAL = 600;
	private long mLastShakeTick;

	/**
	 * Checks each saved path that is present in the current list, using a linear scan per path.
	 * Saved paths no longer in the list are skipped.
	 */
	protected void loadPlayList() {
		SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
		int count = settings.getInt(CONTENT_TOTAL_COUNT, 0);
		for (int pos = 0; pos < count; pos++) {
			String path = settings.getString(CONTENT_INDEX + pos, null);
			if (null == path)
				continue;
			for (int index = 0; index < mFileList.getCount(); index++) {
				if (!path.equals(mFileList.getFileFullPath(index)))
					continue;
				mMultiSelectMap.put(index, true);
				mGrid.invalidateItem(index);
				break;
			}
		}
	}

	/**
	 * Replaces the device's saved list with the checked paths, in list order. The cleared editor
	 * is committed only when at least one item is checked, so saving with nothing checked leaves
	 * the old list in place.
	 */
	protected void savePlayList() {
		int count = 0;
		SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
		if (null == settings)
			return;
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		Boolean IsCheck = false;
		for (int i = 0; i < mFileList.getCount(); i++) {
			IsCheck = mMultiSelectMap.get(i);
			if (null == IsCheck || !IsCheck)
				continue;
			editor.putString(CONTENT_INDEX + count,
				mFileList.getFileFullPath(i));
			count++;
		}

		if (count > 0) {
			editor.putInt(CONTENT_TOTAL_COUNT, count);
			editor.commit();
		}
	}

	/**
	 * Refreshes the dialogs that are reused between shows.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_STORAGE_DEVICE) {
			AlertDialog d = (AlertDialog) dialog;
			d.setIcon(getCurStorageIconId());
			d.getListView()
					.setItemChecked(SysManager.getSelectedDeviceId(), true);
		} else if (id == DIALOG_ID_SLIDESHOW_DURATION) {
			AlertDialog d = (AlertDialog) dialog;
			int index = 0;
			int duration = SysManager.getSlideShowDuration();
			// Maps the duration back to a position using lower bounds. A stored 7000 ms checks
			// position 1, and anything under 3000 ms checks position 0.
			if (duration >= 60000)
				index = 4;
			else if (duration >= 20000)
				index = 3;
			else if (duration >= 10000)
				index = 2;
			else if (duration >= 5000)
				index = 1;
			else if (duration >= 3000)
				index = 0;
			d.getListView().setItemChecked(index, true);
		} else if (id == DIALOG_ID_FILTER_FOLDER) {
			// Every row starts ticked, then folders named in the saved filter list are unticked;
			// row 0 stays ticked.
			ListView l = ((AlertDialog) dialog).getListView();
			int count = l.getCount();
			String[] dirFilterList = SysManager.getFilterFolderList();
			if (count > 0) {
				l.setItemChecked(0, true);
				for (int j = 1; j < count; j++) {
					StorageDatabase.DbPath dp = mFileList.getDirByArrayIndex(j - 1);
					l.setItemChecked(j, true);
					if (dp == null || dp.name == null
							|| dirFilterList == null)
						continue;
					for (int i = 0; i < dirFilterList.length; i++) {
						if (dp.name.equals(dirFilterList[i])) {
							l.setItemChecked(j, false);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Main grid. In multi-select a tap toggles that item's check; otherwise it opens the viewer on
	 * the item. showPage runs first, so the strip is already visible when its onSelect tests
	 * visibility.
	 */
	protected SmoothGrid createMainGrid() {
		SmoothGrid grid = new SmoothGrid(this);
		GridSupplier gridSp = new GridSupplier() {
			public int onSelect(int index) {
				if (mIsMultiSelect) {
					if (mMultiSelectMap != null) {
						Boolean bSelected = mMultiSelectMap.get(index);
						if (null != bSelected) {
							mMultiSelectMap.put(index, !bSelected);
						} else {
							mMultiSelectMap.put(index, true);
						}
						mGrid.invalidateItem(index);
					}
				} else {
					if (mFileList.isReady()) {
						showPage(PAGE_TYPE_VIEWER);
						mFilmStrip.setSelected(index);
						mFilmStrip.moveToSelectedPage(true);
						mFilmStrip.onSelect(index);
					}
				}
				return 0;
			}
		};
		grid.setSupplier(gridSp);
		grid.setLoopFocus(true);
		return grid;
	}

	/**
	 * Film strip. Its onLayout re-selects the current item after every layout, so the viewer loads
	 * the picture once the shown strip has been laid out.
	 */
	protected SmoothGrid createFilmStripGrid() {
		SmoothGrid grid = new SmoothGrid(this) {
			protected void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				onSelect(getSelected());
			}
		};

		GridSupplier stripSp = new GridSupplier() {
			public int onSelect(int index) {
				// Keeps the grid's selection in step with the strip. A cached full image is shown
				// at once. Otherwise the thumbnail is shown and stored in the viewer cache, the
				// progress bar is shown, and a full decode with no rotation is queued. The viewer
				// handler replaces the image when that decode arrives.
				if (mFilmStrip.getVisibility() != View.INVISIBLE && mFileList.isReady()) {
					mGrid.setSelected(index);

					Long rowId = mFileList.getFileRowId(index);
					Bitmap bmp = mViewerCache.get(rowId);
					String fileName = mFileList.getFileFullPath(index);

					// Picking a new picture resets the counter to 360. After a rotate button, the
					// next onSelect keeps the counter instead and clears the flag.
					if (mIgnoreSelected == false) {
						mRotateDegree = 360;
						android.util.Log.d(TAG, "New angle is " + mRotateDegree);
					}
					else {
						mIgnoreSelected = false;
					}
					
					if (bmp != null) {
						mProgressBar.setVisibility(View.INVISIBLE);
						mImage.setImageBitmapResetBase(bmp, true);
					} else {
						// show the thumbnail while the full image is decoded
						mViewerCache.put(rowId, mCache.get(rowId));
						mProgressBar.setVisibility(View.VISIBLE);

						mImage.setImageBitmapResetBase(mCache.get(rowId), true);

						if (fileName != null) {
							DecodeThumbReq req = new ViewerDecodeReq();
							req.mGridIndex = index;
							req.mWidth = VIEWER_IMAGE_MAX_WIDTH;
							req.mHeight = VIEWER_IMAGE_MAX_HEIGHT;
							req.mFileName = fileName;
							req.mHandler = mDecodeHandlerViewer;
							req.mRowId = rowId;
							req.mAngle = 0;
							mDecodeThread.addReq(req);
						}
					}
					mCurViewerImagePath = fileName;
					mCurViewerImageRowId = rowId;
					mCurViewerImageIndex = index;
					mImage.setPath(fileName);
					mImage.postInvalidate();
				}
				return 0;
			}
		};
		grid.setSupplier(stripSp);
		grid.setLoopFocus(true);
		return grid;
	}

	/**
	 * BY_DIR and BY_NAME share one icon, as does any other type.
	 */
	protected int getCurSortIconId() {
		DbFileArray.SortType s = mFileList.getSortType();
		return ((s == DbFileArray.SortType.BY_DIR) ? R.drawable.sort_name
				: (s == DbFileArray.SortType.BY_DATE) ? R.drawable.sort_date
						: (s == DbFileArray.SortType.BY_COLOR) ? R.drawable.sort_color
								: R.drawable.sort_name);
	}

	/**
	 * Ids outside 0 to 2 show the internal-storage icon.
	 */
	protected int getCurStorageIconId() {
		int d = SysManager.getSelectedDeviceId();
		return ((d == 0) ? R.drawable.storage_device_internal
				: (d == 1) ? R.drawable.storage_device_sd
						: (d == 2) ? R.drawable.storage_device_udisk
								: R.drawable.storage_device_internal);
	}

	/**
	 * Lighter icon set for the options menu, with the same id mapping.
	 */
	protected int getCurStorageIconIdLight() {
		int d = SysManager.getSelectedDeviceId();
		return ((d == 0) ? R.drawable.storage_device_internal_light
				: (d == 1) ? R.drawable.storage_device_sd_light
						: (d == 2) ? R.drawable.storage_device_udisk_light
								: R.drawable.storage_device_internal_light);
	}

	/**
	 * Syncs the sort, storage, viewport and multi-select buttons with the current state.
	 */
	protected void updateIcons() {
		mBtnSort.setImageResource(getCurSortIconId());
		mBtnStorage.setImageResource(getCurStorageIconId());
		if (mImage.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
			mBtnViewport.setImageResource(R.drawable.viewport_crop);
		} else {
			mBtnViewport.setImageResource(R.drawable.viewport_fit);
		}
		if (mIsMultiSelect) {
			mBtnMultiSelect.setImageResource(R.drawable.multi_select_enable);
		} else {
			mBtnMultiSelect.setImageResource(R.drawable.multi_select);
		}
	}

	/**
	 * Turns the list-select position into mPlayWhat. It then either asks for a play mode, whose
	 * click starts the slideshow, or starts the slideshow in normal mode. A which of -1 means no
	 * list dialog was shown, and everything plays. Example: with two choices offered as multiple
	 * and all, position 1 gives ALL_SELECT.
	 */
	protected void slideShowMode(int which) {
		if (which >= 0) {
			if (mPlaySelection == 3) {
				mPlayWhat = which + MULTIPLE_SELECT;
			} else if (mPlaySelection == 2) {
				mPlayWhat = which + LIST_SELECT;
			} else if (mPlaySelection == 1) {
				if (which == 0)
					mPlayWhat = MULTIPLE_SELECT;
				else
					mPlayWhat = ALL_SELECT;
			}
		} else {
			mPlayWhat = ALL_SELECT;
		}

		if (SysManager.isSlideModeEnable()) {
			showDialog(DIALOG_ID_PLAY_MODE);
		} else {
			EffectSingleBitmap.setPlayMode(EffectSingleBitmap.PLAY_MODE_NORMAL);

			showPage(PAGE_TYPE_SLIDESHOW);
		}
	}

	/**
	 * Supplier shared by both grids. getCount is 0 until the list is ready, and the main grid and
	 * strip override onSelect.
	 */
	public class GridSupplier implements SmoothGrid.Supplier {
		public int drawItem(Canvas canvas, Paint paint, Rect rect, int index,
				int status) {
			Rect rcDst = new Rect(rect);
			// The thumbnail is drawn when the status value-2 bit is clear. A bitmap larger than
			// the cell is centre-cropped: a 160-wide image in a 96-wide cell has xOffset 32, so
			// source columns 32 to 120 fill the 88-wide inset area. A smaller bitmap gets negative
			// offsets and is drawn centred: an 88x88 thumbnail gets -4, -4 and lands 4 pixels in
			// from each edge.
			if ((status & 2) == 0) {
				Bitmap bmp = getThumb(index);
				if (bmp != null) {
					paint.setStyle(Style.FILL);

					rcDst.inset(ITEM_BORDER, ITEM_BORDER);

					int xOffset = (bmp.getWidth() - rect.width()) / 2;
					int yOffset = (bmp.getHeight() - rect.height()) / 2;

					if (xOffset > 0 || yOffset > 0) {
						Rect rcSrc = new Rect(xOffset, yOffset,
								xOffset + rcDst.width(), yOffset
										+ rcDst.height());
						canvas.drawBitmap(bmp, rcSrc, rcDst, paint);
					} else
						canvas.drawBitmap(bmp, rect.left - xOffset, rect.top
								- yOffset, paint);
				}
			}

			// With the value-1 status bit, a 6-pixel blue frame at inset 3 and a 1-pixel white
			// line at inset 5 are drawn around the cell.
			if ((status & 1) != 0) {
				paint.setStyle(Style.STROKE);
				paint.setColor(0xFF0066CC);
				paint.setStrokeWidth(6);
				rcDst.set(rect);
				rcDst.inset(3, 3);
				canvas.drawRect(rcDst, paint);

				rcDst.inset(2, 2);
				paint.setStrokeWidth(1);
				paint.setColor(Color.WHITE);
				canvas.drawRect(rcDst, paint);
			}

			// Checked items get the checkmark at the cell's top-left, inside the border.
			if (mIsMultiSelect && mMultiSelectMap != null) {
				Boolean bSelected = mMultiSelectMap.get(index);
				if (null != bSelected && bSelected) {
					canvas.drawBitmap(mItemChecked, rect.left + ITEM_BORDER,
							rect.top + ITEM_BORDER, mPaint);
				}
			}

			return 0;
		}

		public int getCount() {
			return (!mFileList.isReady()) ? 0 : mFileList.getCount();
		}

		public int itemWidth() {
			return ITEM_WIDTH;
		}

		public int itemHeight() {
			return ITEM_HEIGHT;
		}

		/**
		 * Default tap handling, which toggles between grid and viewer.
		 */
		public int onSelect(int index) {
			if (mFileList.isReady()) {
				if (mCurPageType == PAGE_TYPE_GRID)
					showPage(PAGE_TYPE_VIEWER);
				else
					showPage(PAGE_TYPE_GRID);
			}
			return 0;
		}
	}

	protected void setupListener() {
		// Reads the current device's saved list count to decide whether the choice dialog is
		// needed.
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
				int ListPlay = settings.getInt(CONTENT_TOTAL_COUNT, 0);
				if (mIsMultiSelect || ListPlay > 0) {
					removeDialog(DIALOG_ID_LIST_SELECT);
					showDialog(DIALOG_ID_LIST_SELECT);
				} else {
					slideShowMode(-1);
				}
			}
		});

		mBtnSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cycles name, date, colour, name. A type outside this cycle, such as BY_DIR from
				// the menu, stays as it is and is sorted again.
				DbFileArray.SortType newSortType, oldSortType = mFileList.getSortType();
				newSortType = oldSortType;
				if (newSortType == DbFileArray.SortType.BY_NAME)
					newSortType = DbFileArray.SortType.BY_DATE;
				else if (newSortType == DbFileArray.SortType.BY_DATE)
					newSortType = DbFileArray.SortType.BY_COLOR;
				else if (newSortType == DbFileArray.SortType.BY_COLOR)
					newSortType = DbFileArray.SortType.BY_NAME;
				mFileList.sortFiles(newSortType);
				mTrackHelper.reset();
				updateIcons();
				// A new order invalidates the index-keyed checks, so multi-select is turned off
				// and both grids go back to item 0.
				if (oldSortType != mFileList.getSortType()) {
					setMultiSelect(false);
					mGrid.setSelected(0);
					mGrid.moveToSelectedPage(true);
					mFilmStrip.setSelected(0);
					mFilmStrip.moveToSelectedPage(true);
				}
			}
		});

		mBtnRotateLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRotateDegree -= 90;
				mRotateDegree %= 360;
				if (mRotateDegree == -720) {
					mRotateDegree = -360;
				}
				// The value handed on is -90, a quarter turn left, on each press. The request
				// rotates the bitmap in the viewer cache, so each press turns the shown image a
				// further quarter. mIgnoreSelected keeps the strip's next onSelect from resetting
				// the counter.
				mIgnoreSelected = true;
				mRotateDegree = -90;
				setImageRotateAngle(mRotateDegree);
			}
		});

		mBtnRotateRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRotateDegree += 90;
				mRotateDegree %= 360;
				if (mRotateDegree == 720) {
					mRotateDegree = 360;
				}
				mIgnoreSelected = true;
				// As with the left button, but the value handed on is +90.
				mRotateDegree = 90;
				setImageRotateAngle(mRotateDegree);
			}
		});

		mBtnZoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "zoom in");
				// Switches to the MATRIX scale type before zooming, and drops the drawing cache
				// that effect and decode updates build.
				mImage.setScaleType(ImageView.ScaleType.MATRIX);
				mImage.zoomIn();
				mImage.destroyDrawingCache();
			}
		});

		mBtnZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "zoom out");
				mImage.setScaleType(ImageView.ScaleType.MATRIX);
				mImage.zoomOut();
				mImage.destroyDrawingCache();
			}
		});

		mBtnDoodle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "doodle");

				Toast.makeText(MainGallery.this, R.string.doodle, Toast.LENGTH_SHORT).show();

				// The doodle activity gets the picture's path as "name" and its row id as "id".
				// With no activity for the action nothing opens, but the refresh flag stays set
				// for the next resume.
				Intent intent = new Intent();
				intent.setAction("wmt.intent.action.DOODLE");
				Bundle bundle = new Bundle();
				bundle.putString("name", mCurViewerImagePath);
				bundle.putLong("id", mCurViewerImageRowId);
				intent.putExtras(bundle);

				try {
					bDoodleHandled = true;
					startActivity(intent);
				}
				catch (ActivityNotFoundException anfe) {
				}
			}
		});

		mBtnEffect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_EFFECT_MODE);
			}
		});

		mBtnViewport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets zoom to 1, then swaps between centre-crop and fit-inside.
				mImage.zoomTo(1);
				if (mImage.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
					mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else {
					mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				updateIcons();
			}
		});

		mBtnStorage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_STORAGE_DEVICE);
			}
		});

		mBtnOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_OPTIONS);
			}
		});

		mBtnMultiSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Needs files. When multi-select turns on with a saved list not yet loaded, it
				// offers to load that list.
				if (!mFileList.isReady() || mFileList.getCount() <= 0) {
					Toast.makeText(MainGallery.this, R.string.no_files, Toast.LENGTH_SHORT).show();
					return;
				}
				setMultiSelect(!mIsMultiSelect);
				if (mIsMultiSelect == false)
					bListLoaded = false;
				else {
					SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
					if (settings != null) {
						int count = settings.getInt(CONTENT_TOTAL_COUNT, 0);
						if (count > 0 && !bListLoaded) {
							showDialog(DIALOG_ID_LOADLIST);
						}
					}
				}
			}
		});
	}

	/**
	 * Queues a rotation for the viewer's picture. If its full image is cached, the request carries
	 * it as cacheBmp and rotates it without decoding; ViewerDecodeReq never cancels such a
	 * request. Otherwise the file is decoded again with square bounds and then rotated. The
	 * progress bar stays in front until the viewer handler shows the result.
	 */
	protected void setImageRotateAngle(int degree) {
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.bringToFront();
		mProgressBar.postInvalidate();
		DecodeThumbReq req = new ViewerDecodeReq();
		Long rowId = mFileList.getFileRowId(mCurViewerImageIndex);
		Bitmap bmp = mViewerCache.get(rowId);
		if (bmp != null) {
			req.cacheBmp = bmp;
		}
		req.mGridIndex = mCurViewerImageIndex;
		req.mWidth = VIEWER_IMAGE_MAX_WIDTH;
		req.mHeight = VIEWER_IMAGE_MAX_HEIGHT;
		req.mFileName = mCurViewerImagePath;
		req.mHandler = mDecodeHandlerViewer;
		req.mRowId = mCurViewerImageRowId;
		req.mAngle = degree;
		mDecodeThread.addReq(req);
	}

	/**
	 * Sets a colour filter on the viewer. Unknown values are logged and leave the current filter
	 * in place; the original effect clears it.
	 */
	protected void setImageEffect(int effect) {
		ColorFilter cf = null;

		switch (effect) {
		case EFFECT_TYPE_ORIGINAL:
			break;
		case EFFECT_TYPE_NEGATIVE:
			// Each row of the 4x5 matrix computes one output channel as a weighted sum of R, G, B
			// and A plus an offset. Here each colour becomes 255 minus itself, and alpha is
			// unchanged.
			cf = new ColorMatrixColorFilter(new float[] { -1, 0, 0, 0, 255, 0,
					-1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 });
			break;
		case EFFECT_TYPE_OLD_PHOTO:
			// Every colour channel becomes 0.69 R + 0.18 G + 0.13 B, a grey level, and blue is
			// lowered by a further 50. Alpha is unchanged.
			cf = new ColorMatrixColorFilter(new float[] { 0.69f, 0.18f, 0.13f,
					0, 0, 0.69f, 0.18f, 0.13f, 0, 0, 0.69f, 0.18f, 0.13f, 0,
					-50, 0, 0, 0, 1, 0 });
			break;
		default:
			Log.i(TAG, "setImageEffect, unknown effect " + effect + "\n");
			return;
		}

		mImage.setColorFilter(cf);
		mImage.buildDrawingCache();
		mImage.postInvalidate();
		return;
	}

	/**
	 * Back from the viewer returns to the grid. In the grid, with a loaded playlist in
	 * multi-select, it asks whether to save, then finishes either way. Media next/previous step
	 * through the strip in the viewer.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bEaten = false;
		Log.i(TAG, "onKeyDown. key code=" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mImage.getVisibility() == View.VISIBLE) {
				showPage(PAGE_TYPE_GRID);
			} else if (mGrid.getVisibility() == View.VISIBLE && mIsMultiSelect && bListLoaded) {
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.notice)
				.setTitle(R.string.savelist)
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						savePlayList();
						finish();
					}
				})
				.show();
			} else {
				return super.onKeyDown(keyCode, event);
			}
			bEaten = true;
		} else if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
				|| (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
			long tick = System.currentTimeMillis();
			// The tick is recorded before the viewer check, so presses outside the viewer also
			// restart the 600 ms window.
			if (tick - mLastShakeTick < SHAKE_KEY_MIN_INTERVAL) {
				Log.i(TAG, "Repeating shake key, ignore.");
				return true;
			}
			mLastShakeTick = tick;
			if (mImage.getVisibility() == View.VISIBLE) {
				Log.i(TAG, "next photo.");

				// A visible progress bar means a decode is pending, so stepping waits for it.
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					Log.i(TAG, "decoding, ignore.");
					return true;
				}

				int cur = mFilmStrip.getSelected();
				if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
					cur++;
				} else {
					cur--;
				}
				// Wraps both ways: with 10 files, next from 9 gives 0 and previous from 0 gives 9.
				if (cur >= mFileList.getCount())
					cur = 0;
				if (cur < 0)
					cur = mFileList.getCount() - 1;
				mFilmStrip.setSelected(cur);
				mFilmStrip.moveToSelectedPage(true);
				mFilmStrip.onSelect(cur);
				bEaten = true;
			}
		}
		if (bEaten)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The gesture detector sees only the touches that no view consumed.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent m) {
		if (!super.dispatchTouchEvent(m))
			return mImageGestureDetector.onTouchEvent(m);
		else
			return true;
	}

	/**
	 * A drag pans the image only while it is zoomed beyond scale 1. A tap in the viewer hides or
	 * shows the strip and the viewer buttons together.
	 */
	private class ImageGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mImage != null && mImage.getVisibility() == View.VISIBLE
					&& mImage.getScale() > 1.0F) {
				mImage.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mFilmStrip.getVisibility() == View.VISIBLE) {
				mFilmStrip.setVisibility(View.INVISIBLE);
				mBtnSort.setVisibility(View.INVISIBLE);
				mBtnPlay.setVisibility(View.INVISIBLE);
				mBtnOption.setVisibility(View.INVISIBLE);
				mBtnRotateLeft.setVisibility(View.INVISIBLE);
				mBtnRotateRight.setVisibility(View.INVISIBLE);
				mBtnViewport.setVisibility(View.INVISIBLE);
				mBtnEffect.setVisibility(View.INVISIBLE);
				mBtnStorage.setVisibility(View.INVISIBLE);
				mBtnZoomIn.setVisibility(View.INVISIBLE);
				mBtnZoomOut.setVisibility(View.INVISIBLE);
				mBtnDoodle.setVisibility(View.INVISIBLE);
			} else if (mImage.getVisibility() == View.VISIBLE) {
				mFilmStrip.setVisibility(View.VISIBLE);
				mBtnSort.setVisibility(View.VISIBLE);
				mBtnPlay.setVisibility(View.VISIBLE);
				mBtnOption.setVisibility(View.VISIBLE);
				mBtnRotateLeft.setVisibility(View.VISIBLE);
				mBtnRotateRight.setVisibility(View.VISIBLE);
				mBtnViewport.setVisibility(View.VISIBLE);
				mBtnEffect.setVisibility(View.VISIBLE);
				mBtnStorage.setVisibility(View.VISIBLE);
				mBtnZoomIn.setVisibility(View.VISIBLE);
				mBtnZoomOut.setVisibility(View.VISIBLE);
				mBtnDoodle.setVisibility(View.VISIBLE);
			}
			return true;
		}
	}

	/**
	 * Returns a thumbnail without blocking. A cached bitmap is returned directly. Otherwise the
	 * default image is cached and returned, and a decode is queued if the database holds encoded
	 * thumbnail data. The default stays cached for the row, so the row is queued once until the
	 * handler stores the result or the request is cancelled. Rows with no thumbnail data keep the
	 * default image.
	 */
	public Bitmap getThumb(int index) {
		Bitmap bmp;

		if (!mFileList.isReady()) {
			bmp = mFailedThumb;
		} else {
			Long rowId = mFileList.getFileRowId(index);
			bmp = mCache.get(rowId);

			if (bmp == null) {
				byte[] jpegData = mFileList.getThumbData(index);

				if (jpegData != null) {
					DecodeThumbReq req = new DecodeThumbReq() {
						// Counts as cancelled once the item is off the visible grid or strip, or
						// when neither is visible.
						public boolean isCancelled() {
							if (mFilmStrip.getVisibility() == View.VISIBLE)
								return !mFilmStrip.isItemVisible(mGridIndex);
							if (mGrid.getVisibility() == View.VISIBLE)
								return !mGrid.isItemVisible(mGridIndex);

								return true;
						}

						// Puts null for the row where the default image was, so the default no
						// longer holds back a new decode for that row.
						public void cancel() {
							mCache.put(mRowId, null);
						}

						// Runs on the decode thread. A failed decode becomes the error image and a
						// good one is cropped; the bitmap then goes to the grid handler with its
						// row id and index.
						public void end() {
							if (mBmp == null) {
								mBmp = mFailedThumb;
							} else {
								mBmp = toThumbFormat(mBmp, mGridIndex);
							}
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = HANDLER_ID_DECODE_THUMB;
								msg.obj = mBmp;
								msg.arg1 = (int) mRowId;
								msg.arg2 = mGridIndex;
								mHandler.sendMessage(msg);
							}
						}
					};

					req.mGridIndex = index;
					req.mWidth = THUMB_WIDTH;
					req.mHeight = THUMB_HEIGHT;
					req.mHandler = mDecodeHandlerGrid;
					req.mEncodedData = jpegData;
					req.mRowId = rowId;
					mDecodeThread.addReq(req);
				}
				bmp = mDummyThumb;
				mCache.put(rowId, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Full-size viewer request. A plain decode is cancelled once the strip selects another item or
	 * the viewer is hidden. cancel writes cacheBmp back into the viewer cache, which is null for a
	 * plain decode. end forwards the result as it is, null included, and the handler replaces a
	 * null.
	 */
	protected class ViewerDecodeReq extends DecodeThumbReq {
		protected ViewerDecodeReq() {
		}
		public boolean isCancelled() {
			if (this.cacheBmp != null) {
				return false;
			} else {
				return (mFilmStrip.getSelected() != mGridIndex)
						|| (mImage.getVisibility() != View.VISIBLE);
			}
		}

		public void cancel() {
			mViewerCache.put(mRowId, this.cacheBmp);
		}

		public void end() {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = HANDLER_ID_DECODE_THUMB;
				msg.obj = mBmp;
				msg.arg1 = (int) mRowId;
				msg.arg2 = mGridIndex;
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Centre-crops to 88x88 when both sides reach 96, recycling the source; a 160x120 decode is
	 * cut from x 36, y 16. Smaller bitmaps are returned unchanged, and drawItem centres them. A
	 * null input gives null.
	 */
	public Bitmap toThumbFormat(Bitmap bmp, int index) {
		Bitmap bmpDst = null;

		if (null == bmp) {
			return bmpDst;
		}

		if (bmp.getWidth() >= ITEM_WIDTH && bmp.getHeight() >= ITEM_HEIGHT) {
			int w = ITEM_WIDTH - ITEM_BORDER * 2;
			int h = ITEM_HEIGHT - ITEM_BORDER * 2;

			bmpDst = Bitmap.createBitmap(bmp, (bmp.getWidth() - w) / 2,
					(bmp.getHeight() - h) / 2, w, h);
			bmp.recycle();
		} else {
			bmpDst = bmp;
		}
		return bmpDst;
	}


	/**
	 * Adds seven entries in display order, each with its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menu == null)
			return super.onCreateOptionsMenu(menu);
		int order = 0;

		menu.add(MENU_GROUP_NONE, MENU_ID_STORAGE_DEVICE, order++, R.string.storage_device).setIcon(R.drawable.storage_device_light);
		menu.add(MENU_GROUP_NONE, MENU_ID_REFRESH_DATABASE, order++, R.string.refresh_db).setIcon(R.drawable.refresh_db);
		menu.add(MENU_GROUP_NONE, MENU_ID_SLIDESHOW_BG_MUSIC, order++, R.string.slideshow_setting).setIcon(R.drawable.slideshow_setup);
		menu.add(MENU_GROUP_NONE, MENU_ID_WALLPAPER, order++, R.string.wallpaper_man).setIcon(R.drawable.slideshow_setup);
		menu.add(MENU_GROUP_NONE, MENU_ID_FILTER_SMALL, order++, R.string.filter_small).setIcon(R.drawable.filter_small);
		menu.add(MENU_GROUP_NONE, MENU_ID_FILTER_FOLDER, order++, R.string.filter_folder).setIcon(R.drawable.filter_folder);
		menu.add(MENU_GROUP_NONE, MENU_ID_ABOUT, order++, R.string.version).setIcon(R.drawable.about);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu == null)
			return super.onPrepareOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(MENU_ID_FILTER_SMALL);
		// The filter-small entry names the action a click will take, turning the filter on or off.
		if (SysManager.getFilterSmallContent())
			item.setTitle(R.string.cancel_filter_small);
		else
			item.setTitle(R.string.filter_small);
		item = menu.findItem(MENU_ID_STORAGE_DEVICE);
		item.setIcon(getCurStorageIconIdLight());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sort type is compared after the switch; any item that changes it sends both grids
		// back to item 0.
		DbFileArray.SortType oldSortType = mFileList.getSortType(), newSortType = DbFileArray.SortType.BY_NAME;
		switch (item.getItemId()) {
		case MENU_ID_FILMSTRIP:
			showPage(PAGE_TYPE_VIEWER);
			break;
		case MENU_ID_WALLPAPER:
			Intent i = new Intent();
			i.setAction("WMT.SET_WALLPAPER");
			startActivity(i);
			break;
		case MENU_ID_SLIDESHOW_BG_MUSIC:
			SlideshowBgMusicSetting.actionSetting(this);
			break;
		case MENU_ID_FILTER_SMALL:
			// Toggles the saved filter and the list's copy of it; the list is reloaded only when
			// it is ready.
			SysManager.setFilterSmallContent(!SysManager
					.getFilterSmallContent());
			mFileList.setFilterSmallContent(SysManager.getFilterSmallContent());
			if (mFileList.isReady())
				storageDeviceChange(true);
			break;
		case MENU_ID_FILTER_FOLDER:
			if (mFileList.isReady() && mEnableFilter) {
				removeDialog(DIALOG_ID_FILTER_FOLDER);
				showDialog(DIALOG_ID_FILTER_FOLDER);
			}
			break;
		case MENU_ID_REFRESH_DATABASE:
			// Refresh is asked for only while the database is idle, that is, after a fill end.
			if (mIsDbIdle)
				WmtDBListener.refreshDb(mFileList.getRootPath());
			break;
		case MENU_ID_STORAGE_DEVICE:
			showDialog(DIALOG_ID_STORAGE_DEVICE);
			break;
		case MENU_ID_SLIDESHOW_DURATION:
			showDialog(DIALOG_ID_SLIDESHOW_DURATION);
			break;
		case MENU_ID_SORT_BY_DIR:
			newSortType = DbFileArray.SortType.BY_DIR;
			mFileList.sortFiles(newSortType);
			break;
		case MENU_ID_SORT_BY_DATE:
			newSortType = DbFileArray.SortType.BY_DATE;
			mFileList.sortFiles(newSortType);
			break;
		case MENU_ID_SORT_BY_COLOR:
			newSortType = DbFileArray.SortType.BY_COLOR;
			mFileList.sortFiles(newSortType);
			break;
		case MENU_ID_ABOUT:
			aboutDialog();
			break;
		default:
			break;
		}
		if (oldSortType != mFileList.getSortType()) {
			mGrid.setSelected(0);
			mGrid.moveToSelectedPage(true);
			mFilmStrip.setSelected(0);
			mFilmStrip.moveToSelectedPage(true);
			updateIcons();
		}
		return true;
	}

	/**
	 * Formats the database version as three dotted parts: hundreds and above, tens, units. 123
	 * gives "1.2.3", and 1234 gives "12.3.4".
	 */
	private void aboutDialog() {
		long version = SysManager.getDatabaseVersion();
		Log.d("MainGallery", "********DATABASE VERSION IS " + version);
		String message = String.format(getString(R.string.about_content), getString(R.string.app_name),
				Util.getPackageVersion(this),
				String.format("%d.%d.%d", version / 100, version % 100 / 10, version % 10));

		View aboutView = LayoutInflater.from(this).inflate(R.layout.about_alert, null);
		TextView aboutTextView = (TextView) aboutView.findViewById(R.id.message);
		aboutTextView.setText(message);

		new AlertDialog.Builder(this).setTitle(R.string.version).setView(aboutView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * One unit of decode work, run on mDecodeThread. Callers set the fields before addReq; execute
	 * fills mBmp and then calls end(), which subclasses override to post the result. The base
	 * class never reports cancellation.
	 */
	public class DecodeThumbReq extends WorkReq {
		/**
		 * mEncodedData, when set, is decoded from memory; otherwise mFileName is decoded from
		 * file. With cacheBmp set there is no decode, and the viewer cache's bitmap is rotated
		 * instead.
		 */
		public Bitmap mBmp = null;
		public byte[] mEncodedData;
		public Handler mHandler;
		public long mRowId = -1;
		public int mGridIndex = -1;
		public int mWidth;
		public int mHeight;
		public String mFileName;
		public int mAngle;

		public Bitmap cacheBmp = null;

		public boolean isCancelled() {
			return false;
		}

		public void cancel() {
		};

		public void execute() {
			int decodeWidth = mWidth;
			int decodeHeight = mHeight;
			// Any non-zero angle squares the bounds on the larger side: 1280x800 bounds become
			// 1280x1280.
			mAngle = mAngle % 360;
			if (mAngle != 0) {
				if (decodeWidth > decodeHeight) {
					decodeHeight = decodeWidth;
				} else {
					decodeWidth = decodeHeight;
				}
			}
			if (cacheBmp == null) {
				if (mEncodedData != null) {
					mBmp = ImageDecoder.loadMem(mEncodedData, 0,
							mEncodedData.length, decodeWidth, decodeHeight);
				} else {
					mBmp = ImageDecoder.loadFile(mFileName, decodeWidth,
							decodeHeight);
				}
			}
			else {
				// The bitmap is read again from the viewer cache at run time, so a decode that
				// finished after this request was queued is the one rotated.
				cacheBmp = mViewerCache.get(mRowId);
				mBmp = cacheBmp;
			}

			if (mAngle != 0 && mBmp != null) {
				try {
					int size = 0;
					synchronized (mNeedRecycleBmpList) {
						size = mNeedRecycleBmpList.size();
					}
					// With more than 10 bitmaps waiting, a thread recycles all but the newest two,
					// and this request skips rotation and sends mBmp unrotated.
					if (size > 10) {
						new Thread(new RecycleBmp(false)).start();
					}
					if (size <= 10) {
						Log.i("decodeByteArray:", "angle = " + mAngle + "\n");
						Matrix m = new Matrix();
						m.postScale(1f, 1f);
						m.setRotate(mAngle);
						mBmp = Bitmap.createBitmap(mBmp, 0, 0,
								mBmp.getWidth(), mBmp.getHeight(), m, true);

						// The bitmap being replaced may still be on screen in mImage. It is queued
						// for later recycling instead of being recycled here. The viewer handler
						// then frees the queue about three seconds after the new image is set.
						// The grid's thumbnail, shown until the full decode arrives, and the
						// shared error image stay.
						synchronized (mViewerCache) {
							Bitmap tempBmpRecycle = mViewerCache.get(mRowId);
							if (tempBmpRecycle != null && tempBmpRecycle != mCache.get(mRowId)
									&& tempBmpRecycle != mFailedThumb) {
								synchronized (mNeedRecycleBmpList) {
									mNeedRecycleBmpList.add(tempBmpRecycle);
								}
							}
							mViewerCache.put(mRowId, mBmp);
						}
						Log.i("decodeByteArray:", "mBmp = " + mBmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			end();
		};

		public void end() {
		};
	}

	/**
	 * Recycles bitmaps queued by rotation. With bRecycleAll it frees and clears the whole queue.
	 * Otherwise it keeps the last two when more than two are queued: 12 queued leaves the two
	 * newest, while 2 queued frees both. It then cancels any pending recycle timer, including when
	 * run from a plain thread.
	 */
	public class RecycleBmp extends TimerTask {
		private boolean bRecycleAll = true;

		public RecycleBmp(boolean bRecycleAll) {
			this.bRecycleAll = bRecycleAll;
		}

		@Override
		public void run() {
			synchronized (mNeedRecycleBmpList) {
				int rest = 0;
				if (!bRecycleAll) {
					if (mNeedRecycleBmpList.size() > 2) {
						rest = 2;
					}
				}
				for (int i = 0; i < mNeedRecycleBmpList.size() - rest; i++) {
					Log.d(TAG, "RECYCLE bmp = " + mNeedRecycleBmpList.get(i));
					mNeedRecycleBmpList.get(i).recycle();
				}
				if (bRecycleAll) {
					mNeedRecycleBmpList.clear();
				} else {
					for (int i = mNeedRecycleBmpList.size() - rest - 1; i >= 0; i--) {
						Log.d(TAG, "remove index = " + i);
						mNeedRecycleBmpList.remove(i);
					}
					// notify must be called while holding the list's lock, which this block does.
					mNeedRecycleBmpList.notify();
				}
			}
			if (mTimerRecycle != null) {
				mTimerRecycle.cancel();
				mTimerRecycle = null;
			}
		}
	};

	/**
	 * Hides the progress bar, then shows the requested page's views. The viewer page turns the
	 * progress bar back on until the strip or the decode handler hides it. The slideshow page
	 * starts MainSlideShow instead of changing views. It returns early, without recording the
	 * page, when there are no files, the XML is not ready, or the chosen list is empty.
	 */
	public void showPage(int pageType) {
		mProgressBar.setVisibility(View.INVISIBLE);
		switch (pageType) {
		case PAGE_TYPE_GRID:
			// Pending decodes are dropped on return to the grid; the grid queues its own as it
			// draws.
			mDecodeThread.clearReqList();
			mImage.setVisibility(View.INVISIBLE);
			mFilmStrip.setVisibility(View.INVISIBLE);
			mGrid.setVisibility(View.VISIBLE);
			mBtnSort.setVisibility(View.VISIBLE);
			mBtnOption.setVisibility(View.VISIBLE);
			mBtnMultiSelect.setVisibility(View.VISIBLE);
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStorage.setVisibility(View.VISIBLE);
			mBtnRotateLeft.setVisibility(View.INVISIBLE);
			mBtnRotateRight.setVisibility(View.INVISIBLE);
			mBtnViewport.setVisibility(View.INVISIBLE);
			mBtnEffect.setVisibility(View.INVISIBLE);
			mBtnZoomIn.setVisibility(View.INVISIBLE);
			mBtnZoomOut.setVisibility(View.INVISIBLE);
			mBtnDoodle.setVisibility(View.GONE);
			break;
		case PAGE_TYPE_CASCADE:
			break;
		case PAGE_TYPE_VIEWER:
			mImage.setVisibility(View.VISIBLE);
			mFilmStrip.setVisibility(View.VISIBLE);
			mGrid.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mBtnMultiSelect.setVisibility(View.GONE);
			mBtnRotateLeft.setVisibility(View.VISIBLE);
			mBtnRotateRight.setVisibility(View.VISIBLE);
			mBtnViewport.setVisibility(View.VISIBLE);
			mBtnEffect.setVisibility(View.VISIBLE);
			mBtnZoomIn.setVisibility(View.VISIBLE);
			mBtnZoomOut.setVisibility(View.VISIBLE);
			mBtnDoodle.setVisibility(View.VISIBLE);
			break;
		case PAGE_TYPE_SLIDESHOW: {
			if (mFileList.isReady() && mFileList.getCount() > 0) {
				// wait until the slideshow xml has been loaded
				if (mIsInitSlideXmlFinished != true)
					return;

				// The slideshow starts from the grid's selected item.
				SysManager.setSlideShowIndex(mGrid.getSelected());
				String music_path = null;
				int mode = EffectSingleBitmap.getPlayMode();
				String musicTitle = null;
				SharedPreferences sp = this.getSharedPreferences(SlideshowBgMusicSetting.PREF_SLIDESHOW_BG_MUSIC_LIST, Activity.MODE_PRIVATE);
				if (null != sp) {
					musicTitle = sp.getString(SlideshowBgMusicSetting.PREFERENCE_BG_MUSIC+mode, null);
				}

				// Music is chosen per play mode. Option 0 of bg_music_option means none, and
				// option 1 uses the mode's built-in music. Any other title is a file path, used
				// when the file exists, falling back to the mode's music. Normal mode has no
				// built-in music, and with no saved title the other modes use their built-in
				// music.
				if (null != musicTitle) {
					String[] musicOptions = getResources().getStringArray(R.array.bg_music_option);

					if (null == musicOptions || musicTitle.equals(musicOptions[0])) {
						// no background music
					}
					else if (musicTitle.equals(musicOptions[1])) {
						if (mode != EffectSingleBitmap.PLAY_MODE_NORMAL) {
							music_path = EffectSingleBitmap.getBackgroundMusic(mode);
							Log.i(TAG, "play music:" + music_path);
						}
					}
					else {
						if ((new File(musicTitle)).exists()) {
							music_path = musicTitle;
						}
						else {
							if (mode != EffectSingleBitmap.PLAY_MODE_NORMAL)
								music_path = EffectSingleBitmap.getBackgroundMusic(mode);
						}

						Log.i(TAG, "play music:" + music_path);
					}
				}
				else if (mode != EffectSingleBitmap.PLAY_MODE_NORMAL) {
					music_path = EffectSingleBitmap.getBackgroundMusic(mode);
					Log.i(TAG, "play music:" + music_path);
				}


				// The silent setting overrides every choice above.
				Boolean isMute = sp.getBoolean(SlideshowBgMusicSetting.PREFERENCE_SILENT, false);
				if (isMute)
					music_path = null;

				Intent intent = new Intent(this, MainSlideShow.class);
				intent.putExtra(MainSlideShow.BG_MUSIC_FILE_KEY, music_path);

				// Multiple plays the checked paths; list plays the saved paths that still exist on
				// disk; play-all adds no list extra.
				if (mPlayWhat == MULTIPLE_SELECT) {
					ArrayList<String> listItems = new ArrayList<String>();
					for (int index = 0; index < mFileList.getCount(); index++) {
						Boolean bSelected = mMultiSelectMap.get(index);
						if (null != bSelected && bSelected) {
							String path = mFileList.getFileFullPath(index);
							if (path != null) {
								listItems.add(path);
							}
						}
					}
					if (listItems.size() <= 0) {
						removeDialog(DIALOG_ID_NO_FILE);
						showDialog(DIALOG_ID_NO_FILE);
						return;
					} else {
						intent.putStringArrayListExtra(MainSlideShow.PIC_FILE_LIST, listItems);
					}

				} else if (mPlayWhat == LIST_SELECT) {
					ArrayList<String> listItems = new ArrayList<String>();
					SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST + SysManager.getSelectedDeviceId(), MODE_PRIVATE);
					int count = settings.getInt(CONTENT_TOTAL_COUNT, 0);
					for (int index = 0; index < count; index++) {
						String path = settings.getString(CONTENT_INDEX + index, null);
						if (path != null && (new File(path)).exists()) {
							listItems.add(path);
						}
					}
					if (listItems.size() <= 0) {
						removeDialog(DIALOG_ID_NO_FILE);
						showDialog(DIALOG_ID_NO_FILE);
						return;
					} else {
						intent.putStringArrayListExtra(MainSlideShow.PIC_FILE_LIST, listItems);
					}
				}

				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_files, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}
		default:
			Log.i("MainGallery.showPage", "invalid page type");
			break;
		}
		mCurPageType = pageType;
	}
}
