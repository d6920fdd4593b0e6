/*
 * A photo view that lets the user place doodle objects (freehand paths, balloons, stickers and
 * titles) over an image, and save them with that image. In edit mode the image and the unselected
 * objects are cached in two bitmaps, and the selected object is drawn live between them. In show
 * mode the base class draws the image and every object is painted on top. Touches either record a
 * stroke (paint mode), move the selected object, or drag a selection rectangle; each edit becomes
 * a command in CommandHistoryManager so it can be undone and redone. Objects are Java-serialized
 * into a blob of a SQLite database, keyed by folder and file name; setPath must run before layout
 * or drawing, because it creates mObjectManager.
 */
package com.gartalin.peacock.photo.doodle;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ContextMenu;
import android.view.MotionEvent;

import com.gartalin.peacock.photo.gallery.ImageViewTouchBase;
import com.gartalin.peacock.photo.gallery.R;
import com.gartalin.peacock.photo.gallery.SysManager;
import com.gartalin.peacock.util.ImageDecoder;
import com.gartalin.peacock.util.StorageDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DoodleView extends ImageViewTouchBase {

	public static final String TAG = "DoodleView";
	public static final int SCREEN_WIDTH = 800;
	public static final int SCREEN_HEIGHT = 480;
	private static final int VIEWER_IMAGE_MAX_HEIGHT = 1280;
	private static final int VIEWER_IMAGE_MAX_WIDTH = 1280;
	/**
	 * Set from the view bounds in onLayout; both cache bitmaps are allocated at this size.
	 */
	public int mWidth, mHeight;
	/**
	 * In DOODLE_EDIT the view takes touches and uses the cache bitmaps; in DOODLE_SHOW touches go
	 * to the base class and every object is drawn directly.
	 */
	public static final int DOODLE_EDIT = 0;
	public static final int DOODLE_SHOW = 1;

	private String mCurFilePath = null;
	/**
	 * mBitmapBack is opaque and holds the image plus every object listed before the selected one.
	 * mBitmapFront is transparent and holds the objects listed after it, so a drag only redraws
	 * the selected object each frame.
	 */
	private Canvas mCanvasBack, mCanvasFront;
	private Bitmap mBitmapBack, mBitmapFront;
	/**
	 * A 1x1 bitmap that deinit points the canvases at, so they stop referring to bitmaps it
	 * recycles.
	 */
	private static Bitmap mBitmapFree;
	private Paint mBitmapPaint;
	private Path mPath;
	private Paint mPathPaint;
	/**
	 * The x and y values of the stroke in progress, stored in pairs and handed to PathObject on
	 * touch up.
	 */
	private Vector<Float> mPoints;
	private int mPathColor = Color.BLACK;
	private float mPathWidth = 5;
	/**
	 * Last accepted touch point; it also sets where objects added from the menu are placed.
	 */
	private float mX, mY;
	private static final float TOUCH_TOLERANCE = 10;
	private static final float PAINT_TOLERANCE = 4;
	/**
	 * mTouchMoved tells a tap from a drag in touch_up. mTouchUp stays true from touch up until the
	 * next touch down, and handles are drawn only during that time.
	 */
	private boolean mTouchMoved = false;
	private boolean mTouchUp = false;
	private Bitmap mBackground = null;
	private ObjectManager mObjectManager;
	/**
	 * Created or updated on touch down over an object, and stored in the history only when a drag
	 * ends.
	 */
	private ChangeCommand mChangeCmd;
	/**
	 * Anchor of the selection rectangle; -1 means no rectangle is being dragged.
	 */
	private float mTouchRectX = -1, mTouchRectY = -1;
	private Paint mTouchRectPaint;
	private DashPathEffect mTouchRectEffect;
	private CommandHistoryManager mCmdManager = new CommandHistoryManager();
	private Paint mPaint;
	private boolean mPaintMode = false;
	private int mViewType;
	private RectF mTouchRectF;

	public static final int EDIT_MENU_ID = 10;
	public static final int TEXTCOLOR_MENU_ID = 11;
	public static final int FILLCOLOR_MENU_ID = 12;
	public static final int OUTLINECOLOR_MENU_ID = 13;
	public static final int PAINT_MENU_ID = 4;
	public static final int LINECOLOR_MENU_ID = 14;
	public static final int LINEWIDTH_MENU_ID = 15;
	public static final int REMOVE_MENU_ID = 16;
	public static final int CANCEL_MENU_ID = 17;

	/**
	 * Opened relative to the root path of the currently selected storage device.
	 */
	public static final String DATABASE_NAME = "~peacock/peacock.db";
	private static final String DATABASE_TABLE_FILES = "file";
	private static final String DATABASE_TABLE_PATHS = "dir";
	private static final String DATABASE_COL_ROWID = "ROWID";
	private static final String DATABASE_COL_DOODLE = "doodle";
	/**
	 * Stays null if opening fails; objects then live only in memory and outputObject does nothing.
	 */
	private SQLiteDatabase mDb = null;

	static {
		// Runs once when the class loads, so every instance shares the library and mBitmapFree.
		System.loadLibrary("svgandroid");
		mBitmapFree = Bitmap.createBitmap(1, 1, Config.RGB_565);
	}

	public DoodleView(Context context, int viewType) {
		super(context);
		HandleBitmap.init(context);
		mCanvasBack = new Canvas();
		mCanvasFront = new Canvas();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPath = new Path();
		mPathPaint = new Paint();
		mPoints = new Vector<Float>();
		mPathPaint.setColor(mPathColor);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeWidth(mPathWidth);

		mTouchRectPaint = new Paint(Paint.DITHER_FLAG);
		// Dashes and gaps of 5 pixels each, with a phase of 1, for the selection rectangle.
		mTouchRectEffect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		mTouchRectPaint.setPathEffect(mTouchRectEffect);
		mTouchRectPaint.setColor(Color.GRAY);
		mTouchRectPaint.setStyle(Paint.Style.STROKE);
		mTouchRectPaint.setStrokeWidth(2);

		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(4);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(18);

		mViewType = viewType;
		mTouchRectF = new RectF();
		if (mDb == null) {
			String rootpath = StorageDevice.getDevRootPath(SysManager
					.getSelectedDeviceId());
			// A failure to open is swallowed, leaving mDb null; inputObject then starts from an
			// empty ObjectManager.
			try {
				mDb = SQLiteDatabase.openDatabase(rootpath + "/" + DATABASE_NAME,
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * In edit mode the image is decoded within 1280 by 1280 and given to the base class; in both
	 * modes the doodle objects for this file are then loaded.
	 */
	public void setPath(String filepath) {
		mCurFilePath = new String(filepath);
		if (mCurFilePath != null && mViewType == DOODLE_EDIT) {
			mBackground = ImageDecoder.loadFile(mCurFilePath,
					VIEWER_IMAGE_MAX_WIDTH, VIEWER_IMAGE_MAX_HEIGHT);
			setImageBitmapResetBase(mBackground, true);
		}
		inputObject();
	}

	/**
	 * Closes and reopens the database after the selected storage device changes; the path comes
	 * from SysManager again.
	 */
	public void setRootPath() {

		if (mDb != null) {
			mDb.close();
			mDb = null;
		}

		if (mDb == null) {
			String rootpath = StorageDevice.getDevRootPath(SysManager
					.getSelectedDeviceId());
			try {
				mDb = SQLiteDatabase.openDatabase(rootpath + "/" + DATABASE_NAME,
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reloads the objects from the database, dropping in-memory changes that were never written by
	 * outputObject.
	 */
	public void forceRefresh() {
		inputObject();
		invalidate();
	}

	/**
	 * Points each canvas at mBitmapFree before recycling, so no canvas keeps a recycled bitmap.
	 * The canvases are nulled, so the view can't draw in edit mode after this.
	 */
	public void deinit() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		if (mCanvasBack != null) {
			mCanvasBack.setBitmap(mBitmapFree);
			mCanvasBack = null;
		}

		if (mCanvasFront != null) {
			mCanvasFront.setBitmap(mBitmapFree);
			mCanvasFront = null;
		}
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}

		if (mBitmapBack != null) {
			mBitmapBack.recycle();
			mBitmapBack = null;
		}

		if (mBitmapFront != null) {
			mBitmapFront.recycle();
			mBitmapFront = null;
		}
	}

	/**
	 * Looks up the blob by folder and file name relative to the device root. Example: root
	 * "/mnt/sd" (length 7) and path "/mnt/sd/pics/a.jpg" give index_end 12, folder "pics/" (with
	 * its trailing slash) and filename "a.jpg".
	 */
	public void inputObject() {

		if (mDb == null) {
			mObjectManager = new ObjectManager();
		} else {
			ObjectManager loaded = null;
			byte[] doodle = null;

			// columns of the file table
			String[] fromFiles = new String[] {
					DATABASE_COL_ROWID,
					DATABASE_COL_DOODLE,
			};

			String[] fromPaths = new String[] { DATABASE_COL_ROWID,
					"dirid", "name" };

			String device = StorageDevice.getDevRootPath(SysManager
					.getSelectedDeviceId());
			int index = device.length();
			int index_end = mCurFilePath.lastIndexOf("/");
			// Files directly under the device root keep dirID 1. For "/mnt/sd/a.jpg", index_end is
			// 7, which is not greater than 7, so the folder lookup is skipped.
			long dirID = 1;

			if (index_end > index) {
				String folder = new String(mCurFilePath.substring(index + 1,
						index_end + 1));
				String whereClause = "name=?";
				Cursor cursor = mDb.query(DATABASE_TABLE_PATHS, fromPaths,
						whereClause, new String[] { folder }, null, null, null);
				int dirIndex = cursor.getColumnIndex("dirid");
				// A folder without a row matches no file.
				dirID = cursor.moveToFirst() ? cursor.getLong(dirIndex) : -1;
				cursor.close();
				cursor = null;
			}

			String filename = new String(mCurFilePath.substring(index_end + 1));

			// Only the numeric dirID is put into the text; the file name is passed as a bound
			// argument.
			String whereClause = "dirid=" + dirID + " AND name=?";

			Cursor cur = mDb.query(DATABASE_TABLE_FILES, fromFiles,
					whereClause, new String[] { filename }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();

				int index_doc = cur.getColumnIndex(DATABASE_COL_DOODLE);
				doodle = cur.getBlob(index_doc);
			}

			cur.close();
			cur = null;

			// Any failure to read leaves loaded null, so the file starts with an empty
			// ObjectManager.
			try {
				if (doodle != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(doodle);
					ObjectInputStream ois = new ObjectInputStream(bais);
					loaded = (ObjectManager) ois.readObject();
					ois.close();
				}
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			if (loaded != null) {
				mObjectManager = loaded;
				// A loaded manager is given initSupply, the same call onLayout and
				// updateObjectAbsolute make.
				mObjectManager.initSupply(this);
			} else {
				mObjectManager = new ObjectManager();
			}
		}
	}

	/**
	 * Runs finalizeSupply on the live manager, serializes it, and writes the bytes into the doodle
	 * column of the matching file row. update only changes existing rows; nothing is inserted when
	 * no row matches.
	 */
	public void outputObject() {

		if (mDb != null) {
			ByteArrayOutputStream baos = null;

			mObjectManager.finalizeSupply(this);

			try {
				baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(mObjectManager);
				oos.flush();
				oos.close();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put(DATABASE_COL_DOODLE, baos.toByteArray());

			String[] fromPaths = new String[] { DATABASE_COL_ROWID,
					"dirid", "name" };
			String device = StorageDevice.getDevRootPath(SysManager
					.getSelectedDeviceId());
			int index = device.length();
			int index_end = mCurFilePath.lastIndexOf("/");
			long dirID = 1;

			// Same folder and file lookup as inputObject, so a blob is written to the row it is
			// read from.
			if (index_end > index) {
				String folder = new String(mCurFilePath.substring(index + 1,
						index_end + 1));
				String whereClause = "name=?";
				Cursor cursor = mDb.query(DATABASE_TABLE_PATHS, fromPaths,
						whereClause, new String[] { folder }, null, null, null);
				int dirIndex = cursor.getColumnIndex("dirid");
				// A folder without a row matches no file.
				dirID = cursor.moveToFirst() ? cursor.getLong(dirIndex) : -1;
				cursor.close();
				cursor = null;
			}

			String filename = new String(mCurFilePath.substring(index_end + 1));

			String whereClause = "dirid=" + dirID + " AND name=?";

			mDb.update(DATABASE_TABLE_FILES, initialValues, whereClause,
					new String[] { filename });
		}
	}

	/**
	 * updateObjectRelative and updateObjectAbsolute expose the two conversions that outputObject
	 * and inputObject apply around storage.
	 */
	public void updateObjectRelative() {
		mObjectManager.finalizeSupply(this);
	}

	public void updateObjectAbsolute() {
		mObjectManager.initSupply(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// When the bounds change in edit mode, this leaves paint mode, runs initSupply,
		// reallocates both caches at the new size and rebuilds them. mObjectManager must already
		// exist.
		mWidth = right - left;
		mHeight = bottom - top;
		if (mViewType == DOODLE_EDIT && changed) {

			mPaintMode = false;

			mObjectManager.initSupply(this);

			if (mBitmapBack != null) {
				mBitmapBack.recycle();
				mBitmapBack = null;
			}

			if (mBitmapFront != null) {
				mBitmapFront.recycle();
				mBitmapFront = null;
			}

			mBitmapBack = Bitmap
					.createBitmap(mWidth, mHeight, Config.RGB_565);
			mCanvasBack.setBitmap(mBitmapBack);

			mBitmapFront = Bitmap.createBitmap(mWidth, mHeight,
					Config.ARGB_8888);
			mCanvasFront.setBitmap(mBitmapFront);

			if (mViewType == DOODLE_EDIT)
				updateCacheBitmap(true);
		}
	}

	/**
	 * Lets callers run the layout step, and so rebuild the caches, without a real layout pass.
	 */
	public void setLayout(boolean changed, int left, int top, int right,
			int bottom) {
		onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Edit mode draws the back cache, then the selected object, then the front cache. The
		// front cache is skipped when the selection is the last object, because nothing is drawn
		// into it then.
		if (mViewType == DOODLE_EDIT) {
			if (mObjectManager.mCurObject == null) {
				canvas.drawBitmap(mBitmapBack, 0, 0, mBitmapPaint);
			} else {
				canvas.drawBitmap(mBitmapBack, 0, 0, mBitmapPaint);
				mObjectManager.mCurObject.draw(canvas, mPaint);
				if (mObjectManager.mObjectList.lastElement() != mObjectManager.mCurObject)
					canvas.drawBitmap(mBitmapFront, 0, 0, mBitmapPaint);

			}
		} else {
			super.onDraw(canvas);
			if (!mObjectManager.mObjectList.isEmpty()) {
				int sz = mObjectManager.mObjectList.size();
				for (int i = 0; i < sz; i++) {
					DoodleObject obj = mObjectManager.mObjectList.get(i);
					obj.draw(canvas, mPaint);
				}

			}
		}

		// Colour and width are applied every frame because setLineColor and setLineWidth only
		// store the fields.
		if (mPaintMode) {
			mPathPaint.setColor(mPathColor);
			mPathPaint.setStrokeWidth(mPathWidth);
			canvas.drawPath(mPath, mPathPaint);
		} else {
			// The rectangle shows only while the finger is down and an anchor is set.
			if (!mTouchUp && mTouchRectX != -1) {
				canvas.drawRect(mTouchRectF, mTouchRectPaint);
			}
		}

		if (mTouchUp) {

			mPaint.setAlpha(255);
			if (mObjectManager.mCurObject != null) {
				mObjectManager.mCurObject.drawHandleBitmap(this, canvas, mPaint);
			}
		}
	}

	/**
	 * Draws every object from first to last, so later objects appear on top.
	 */
	public void drawDoodle(Canvas canvas, Paint paint) {
		if (!mObjectManager.mObjectList.isEmpty()) {
			int sz = mObjectManager.mObjectList.size();
			for (int i = 0; i < sz; i++) {
				DoodleObject obj = mObjectManager.mObjectList.get(i);
				obj.draw(canvas, mPaint);
			}

		}
	}

	/**
	 * Resets the tap and drag flags, then starts a stroke or does a hit test. A touch on the
	 * selected object's handle keeps the selection, and sets prev to cur so touch_up sees the same
	 * object.
	 */
	private void touch_start(float x, float y) {
		mTouchUp = false;
		mTouchMoved = false;
		mX = x;
		mY = y;

		if (mPaintMode) {
			mPath.reset();
			mPath.moveTo(x, y);
			mPoints.add(Float.valueOf(x));
			mPoints.add(Float.valueOf(y));
		} else {
			if ((mObjectManager.mCurObject != null)
					&& mObjectManager.mCurObject.isInHandleArea(this, x, y)) {
				mObjectManager.mPrevObject = mObjectManager.mCurObject;
			} else {
				DoodleObject obj = null;
				if (!mObjectManager.mObjectList.isEmpty()) {
					int sz = mObjectManager.mObjectList.size();
					// Hit-tests from the end of the list, so the topmost object wins; objects
					// below the hit have their status reset.
					for (int i = sz - 1; i >= 0; --i) {
						obj = mObjectManager.mObjectList.get(i);
						if (obj.contains(x, y)) {
							for (int j = i - 1; j >= 0; --j) {
								DoodleObject cur = mObjectManager.mObjectList
										.get(j);
								cur.resetStatus();
							}
							break;
						}
						obj = null;
					}
				}
				mObjectManager.mPrevObject = mObjectManager.mCurObject;
				mObjectManager.mCurObject = obj;
			}

			// One ChangeCommand is kept until a drag stores it; taps that don't move only update
			// it with the newly touched object.
			if (mObjectManager.mCurObject != null && mChangeCmd == null) {
				mChangeCmd = new ChangeCommand(mObjectManager.mCurObject);
				mTouchRectF.setEmpty();
			} else if (mObjectManager.mCurObject != null) {
				mChangeCmd.update(mObjectManager.mCurObject);
				mTouchRectF.setEmpty();
			} else {
				// no object is selected: start a selection rectangle
				mTouchRectX = x;
				mTouchRectY = y;
			}
		}
	}

	/**
	 * Paint mode adds a point only once the finger moves at least PAINT_TOLERANCE. It curves to
	 * the midpoint: from mX 100 to x 110 the curve ends at 105, with 100 as its control point.
	 */
	private void touch_move(float x, float y) {

		float dx = x - mX;
		float dy = y - mY;
		if (mPaintMode) {
			if (Math.abs(dx) >= PAINT_TOLERANCE
					|| Math.abs(dy) >= PAINT_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
				mPoints.add(Float.valueOf(mX));
				mPoints.add(Float.valueOf(mY));
				mTouchMoved = true;
			}
		} else {
			// mX and mY advance on every event, so actionMove gets deltas between events. Once
			// past TOUCH_TOLERANCE, mTouchMoved stays set and later small moves also apply.
			mX = x;
			mY = y;
			if (mTouchMoved || Math.abs(dx) >= TOUCH_TOLERANCE
					|| Math.abs(dy) >= TOUCH_TOLERANCE) {
				mTouchMoved = true;
				if (mObjectManager.mCurObject == null) {
					mTouchRectF.set(mTouchRectX, mTouchRectY, x, y);
				} // end if current object == null
				else {
					mObjectManager.mCurObject.actionMove(this, dx, dy);
				} // end else current object != null
			} // end if mTouchMoved || dx|dy >= TOUCH_TOLERANCE
		}
	}

	/**
	 * A paint drag becomes a PathObject. It is drawn into the back cache and added through an
	 * AddCommand stored in the history. A paint tap adds nothing and opens the context menu.
	 */
	private void touch_up(float x, float y) {
		mTouchUp = true;
		if (mPaintMode) {
			mPath.lineTo(mX, mY);
			mPoints.add(Float.valueOf(mX));
			mPoints.add(Float.valueOf(mY));

			if (mTouchMoved) {
				PathObject pathobj = new PathObject(mPath, mPoints, mPathColor,
						mPathWidth);
				AddCommand pathcmd = new AddCommand(mObjectManager, pathobj);
				mCmdManager.storeCommand(pathcmd);
				pathobj.draw(mCanvasBack, mPaint);
				pathcmd.execute();
			}
			mPath.reset();
			mPoints.clear();
			if (!mTouchMoved)
				((Activity) getContext()).openContextMenu(this);
		} else {
			// A tap on empty space with no previous selection opens the options menu. A second tap
			// on the selected object, outside its handle area, opens the context menu.
			if (!mTouchMoved) {
				if (mObjectManager.mCurObject == null) {
					if (mObjectManager.mCurObject == mObjectManager.mPrevObject) {
						((Activity) getContext()).openOptionsMenu();
					}
					mTouchRectX = -1;
					mTouchRectY = -1;
				} // end if mCurObject == null
				else {
					if (mObjectManager.mCurObject == mObjectManager.mPrevObject) {
						if (!mObjectManager.mCurObject.isInHandleArea(this, x,
								y)) {
							((Activity) getContext()).openContextMenu(this);
						}
					}
				} // end if not in handle area when cur == pre
			} // end if Move not happen
			else {
				if (mObjectManager.mCurObject != null) {
					if (mChangeCmd != null) {
						mCmdManager.storeCommand(mChangeCmd);
						mChangeCmd = null;
					}
				} // end if mCurObject != null
				else {
					// Normalizes a rectangle dragged up or left. A drag from (200,150) to (50,300)
					// has left 200 and right 50, and becomes left 50, right 200.
					if (mTouchRectF.left >= mTouchRectF.right) {
						mTouchRectF.set(mTouchRectF.right, mTouchRectF.top,
								mTouchRectF.left, mTouchRectF.bottom);
					}
					if (mTouchRectF.top >= mTouchRectF.bottom) {
						mTouchRectF.set(mTouchRectF.left, mTouchRectF.bottom,
								mTouchRectF.right, mTouchRectF.top);
					}
					DoodleObject obj = null;
					if (!mObjectManager.mObjectList.isEmpty()) {
						int sz = mObjectManager.mObjectList.size();
						// Selects the topmost object that intersects the rectangle, or nothing,
						// then clears the rectangle and its anchor.
						for (int i = sz - 1; i >= 0; --i) {
							obj = mObjectManager.mObjectList.get(i);
							if (obj.intersect(mTouchRectF)) {
								for (int j = i - 1; j >= 0; --j) {
									DoodleObject cur = mObjectManager.mObjectList
											.get(j);
									cur.resetStatus();
								}
								break;
							}
							obj = null;
						}
					}
					mObjectManager.mPrevObject = mObjectManager.mCurObject;
					mObjectManager.mCurObject = obj;
					mTouchRectF.setEmpty();
					mTouchRectX = -1;
					mTouchRectY = -1;
				}

			}
		}
	}

	/**
	 * Show mode gives the event to the base class and returns false. Edit mode rebuilds the caches
	 * on down and up, where the selection can change. A move only invalidates, because the moving
	 * object is drawn live.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if (mViewType == DOODLE_SHOW) {
			super.onTouchEvent(event);
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			updateCacheBitmap(false);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up(x, y);
			updateCacheBitmap(false);
			invalidate();
			break;
		}

		return true;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);

		// The items depend on the selection's type. getCurObjectType returns 0 when nothing is
		// selected, so only remove and cancel are added then.
		if (mPaintMode) {
			menu.add(0, PAINT_MENU_ID, 0, R.string.end_paint);
			menu.add(0, LINECOLOR_MENU_ID, 0, R.string.line_color);
			menu.add(0, LINEWIDTH_MENU_ID, 0, R.string.line_width);
			menu.add(0, CANCEL_MENU_ID, 0, R.string.cancel);
		} else {
			// balloon
			if (getCurObjectType() == DoodleObject.TYPE_BALLOON)
				menu.add(0, EDIT_MENU_ID, 0, R.string.edit);
			if (getCurObjectType() == DoodleObject.TYPE_BALLOON) {
				menu.add(0, TEXTCOLOR_MENU_ID, 0, R.string.text_color);
				menu.add(0, FILLCOLOR_MENU_ID, 0, R.string.fill_color);
				menu.add(0, OUTLINECOLOR_MENU_ID, 0, R.string.outline_color);
			}
			// title
			if (getCurObjectType() == DoodleObject.TYPE_TITLE) {
				menu.add(0, FILLCOLOR_MENU_ID, 0, R.string.fill_color);
				menu.add(0, OUTLINECOLOR_MENU_ID, 0, R.string.outline_color);
			}
			// painted path
			if (getCurObjectType() == DoodleObject.TYPE_PATH) {
				menu.add(0, LINECOLOR_MENU_ID, 0, R.string.line_color);
				menu.add(0, LINEWIDTH_MENU_ID, 0, R.string.line_width);
			}
			menu.add(0, REMOVE_MENU_ID, 0, R.string.remove);
			menu.add(0, CANCEL_MENU_ID, 0, R.string.cancel);
		}
	}

	/**
	 * Places a new balloon at the last touch point and selects it. Its AddCommand is stored and
	 * then executed, and the caches are rebuilt because the selection changed.
	 */
	public void onMenuBalloon() {
		mPaintMode = false;
		BalloonObject obj = new BalloonObject(this, mX, mY, null);
		mObjectManager.mPrevObject = mObjectManager.mCurObject;
		mObjectManager.mCurObject = obj;
		AddCommand addcmd = new AddCommand(mObjectManager, obj);
		mCmdManager.storeCommand(addcmd);
		addcmd.execute();
		updateCacheBitmap(false);
		invalidate();
	}

	public void onMenuSvg(int id) {
		mPaintMode = false;
		StickerObject obj = new StickerObject(this, id, mX, mY);
		mObjectManager.mPrevObject = mObjectManager.mCurObject;
		mObjectManager.mCurObject = obj;
		AddCommand svgcmd = new AddCommand(mObjectManager, obj);
		mCmdManager.storeCommand(svgcmd);
		svgcmd.execute();
		updateCacheBitmap(false);
		invalidate();
	}

	public void onMenuTitle(String name) {
		mPaintMode = false;
		TitleObject obj = new TitleObject(name, mX, mY);
		mObjectManager.mPrevObject = mObjectManager.mCurObject;
		mObjectManager.mCurObject = obj;
		AddCommand addcmd = new AddCommand(mObjectManager, obj);
		mCmdManager.storeCommand(addcmd);
		addcmd.execute();
		updateCacheBitmap(false);
		invalidate();
	}

	/**
	 * Toggles paint mode and clears the selection. The forced rebuild then finds no selected
	 * object, so every object goes into the back cache.
	 */
	public void onMenuPaint() {
		mObjectManager.mPrevObject = null;
		mObjectManager.mCurObject = null;
		if (mPaintMode)
			mPaintMode = false;
		else
			mPaintMode = true;
		updateCacheBitmap(true);
	}

	public boolean isMenuPaintMode() {
		return mPaintMode;
	}

	/**
	 * Rebuilds only when forced or the selection changed. The back cache is filled opaque and the
	 * base class draws the image into it. Objects before the selection go to the back cache,
	 * objects after it go to the front cache, and the selection itself is skipped. With no
	 * selection, everything goes to the back cache.
	 */
	private void updateCacheBitmap(boolean forceUpdate) {
		if (forceUpdate
				|| mObjectManager.mCurObject != mObjectManager.mPrevObject) {
			mBitmapFront.eraseColor(Color.TRANSPARENT);
			mCanvasBack.drawARGB(255, 0x18, 0x18, 0x18);
			super.onDraw(mCanvasBack);
			if (!mObjectManager.mObjectList.isEmpty()) {
				boolean findcur = false;
				int sz = mObjectManager.mObjectList.size();
				for (int i = 0; i < sz; i++) {
					DoodleObject obj = mObjectManager.mObjectList.get(i);
					if (findcur)
						obj.draw(mCanvasFront, mPaint);
					else if (obj == mObjectManager.mCurObject) {
						findcur = true;
					} else
						obj.draw(mCanvasBack, mPaint);
				}
			}
		}
	}

	/**
	 * Resets the object's status before it is removed, so handles aren't drawn; prev keeps the
	 * removed object so the rebuild sees a changed selection.
	 */
	public void onMenuRemove() {
		if (mObjectManager.mCurObject != null) {
			mObjectManager.mCurObject.resetStatus();
			RemoveCommand removecmd = new RemoveCommand(mObjectManager,
					mObjectManager.mCurObject);
			mCmdManager.storeCommand(removecmd);
			removecmd.execute();
			mObjectManager.mPrevObject = mObjectManager.mCurObject;
			mObjectManager.mCurObject = null;
			updateCacheBitmap(false);
			invalidate();
		}
	}

	public DoodleObject getCurObject() {
		return mObjectManager.mCurObject;
	}

	public int getCurObjectType() {
		return mObjectManager.mCurObject != null ? mObjectManager.mCurObject
				.getDoodleType() : 0;
	}

	/**
	 * Clears the selection before undoing, since the undone command may remove the selected
	 * object; the forced rebuild then redraws the result.
	 */
	public void onMenuUndo() {
		mPaintMode = false;
		mObjectManager.mCurObject = null;
		mObjectManager.mPrevObject = null;
		mCmdManager.undo();
		updateCacheBitmap(true);
		invalidate();
	}

	public boolean isMenuUndoNull() {
		return mCmdManager.undoNull();
	}

	public void onMenuRedo() {
		mPaintMode = false;
		mObjectManager.mCurObject = null;
		mObjectManager.mPrevObject = null;
		mCmdManager.redo();
		updateCacheBitmap(true);
		invalidate();
	}

	public boolean isMenuRedoNull() {
		return mCmdManager.redoNull();
	}

	public boolean isMenuClearNull() {
		return mObjectManager.mObjectList.isEmpty();
	}

	public void onMenuSave() {
		saveBitmap2file();
	}

	/**
	 * Does nothing on an empty list, so an empty ClearCommand never enters the history.
	 */
	public void onMenuClear() {
		mPaintMode = false;
		if (!mObjectManager.mObjectList.isEmpty()) {
			ClearCommand clearcmd = new ClearCommand(mObjectManager);
			mCmdManager.storeCommand(clearcmd);
			clearcmd.execute();
			mObjectManager.mCurObject = null;
			mObjectManager.mPrevObject = null;
			updateCacheBitmap(true);
			invalidate();
		}
	}

	public int getLineColor() {
		return mPathColor;
	}

	public void setLineColor(int color) {
		mPathColor = color;
	}

	public float getLineWidth() {
		return mPathWidth;
	}

	public void setLineWidth(float width) {
		mPathWidth = width;
	}

	/**
	 * Writes the back cache as a full-quality JPEG beside the source: "dir/a.jpg" becomes
	 * "dir/a_doodle.jpg". Clearing the selection first puts every object into the back cache. The
	 * result is view-sized, and false is returned if the file can't be opened.
	 */
	private boolean saveBitmap2file() {
		int index_end = mCurFilePath.lastIndexOf(".");
		String savePath = mCurFilePath.substring(0, index_end) + "_doodle"
				+ ".jpg";

		mObjectManager.mPrevObject = mObjectManager.mCurObject;
		mObjectManager.mCurObject = null;
		updateCacheBitmap(false);

		CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(savePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (stream == null)
			return false;

		boolean success = mBitmapBack.compress(format, quality, stream);

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}
}
