/*
 * Prepares and animates slide transitions for a slideshow. A prepare call renders the next slide
 * into an offscreen display-sized buffer: one centred photo, or, in a non-normal play mode that
 * has collage layouts, several photos placed by a layout with a frame image on top. step advances
 * the frame counter, and each draw paints the previous slide and reveals a part of the buffer that
 * grows with that counter, as cover, push, shutter or cut-in shutter. Static state holds the play
 * mode, the per-mode layouts loaded by initSlideShowXml and a shared show counter that rotates the
 * layouts; finish frees the buffer.
 */
package com.gartalin.peacock.photo.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.photo.gallery.SlideShow.SlideContext;
import com.gartalin.peacock.photo.gallery.SlideShow.SlideSource;
import com.gartalin.peacock.photo.gallery.SlideShow.SlideSource.Ret;
import com.gartalin.peacock.photo.gallery.SlideShow.SlideSource.SlideSourceItem;
import com.gartalin.peacock.util.ImageDecoder;

import java.util.ArrayList;

public class EffectSingleBitmap implements SlideShow.SlideEffect {
	public final static String TAG="EffectSingleBitmap";
	/**
	 * Static, so it counts prepare calls across every instance; prepareCollage takes it modulo the
	 * layout count.
	 */
	protected static int mShowCount = 0;
	/**
    * {
    *   param style effect style is (cover, push, shutter, shutter cutin)
    * }
    */
	public enum EffectStyle{
		COVER,
		PUSH,
		SHUTTER,
		SHUTTER_CUTIN
	}
	/**
    * Slide direction definition
    */
	public static final int SlideDirTop = 1;
	public static final int SlideDirBottom = 2;
	public static final int SlideDirLeft = 4;
	public static final int SlideDirRight = 8;
	public static final int SlideDirLeftTop = (SlideDirLeft|SlideDirTop);
	public static final int SlideDirLeftBottom = (SlideDirLeft|SlideDirBottom);
	public static final int SlideDirRightTop = (SlideDirRight|SlideDirTop);
	public static final int SlideDirRightBottom = (SlideDirRight|SlideDirBottom);
	public static final int SlideDirIn = 16;
	public static final int SlideDirOut = 32;

	/**
    * Playing mode definition
    */
	public static final int PLAY_MODE_NORMAL = 0;
	public static final int PLAY_MODE_REMINISCENTLY = 1;
	public static final int PLAY_MODE_ACTIVITY = 2;
	public static final int PLAY_MODE_ROMANTIC = 3;
	public static final int PLAY_MODE_TRANQUIL = 4;
	public static final int PLAY_MODE_FRESH = 5;
	public static final int PLAY_MODE_MAX_COUNT = PLAY_MODE_FRESH + 1;
	
	private static int sCurPlayMode = PLAY_MODE_NORMAL;
	/**
	 * Indexed by play mode and filled only by initSlideShowXml, which must run before prepare or
	 * getBackgroundMusic reads an entry.
	 */
	private static ArrayList<CollageDesc> mCollageDesc[] = new ArrayList[PLAY_MODE_MAX_COUNT];

	public static void setPlayMode(int PlayMode){
		sCurPlayMode = PlayMode;
		// Out-of-range modes fall back to normal, e.g. 7 becomes 0.
		if (sCurPlayMode > PLAY_MODE_FRESH || sCurPlayMode < PLAY_MODE_NORMAL) {
			sCurPlayMode = PLAY_MODE_NORMAL;
		}
		Log.i(TAG, "setPlayMode:" + sCurPlayMode);
	}

	public static int getPlayMode() {
		return sCurPlayMode;
	}
  public static void initSlideShowXml(){
    for (int i = 0; i < mCollageDesc.length; i ++) {
      mCollageDesc[i] = SlideShowXml.getGollageDescList(i);
    }
  }

  /**
   * Each Num/Den pair is a fraction of the display size: on an 800-wide display, centerX 1/4 puts
   * the cell centre at x 200, and width 2/5 makes the cell 320 wide.
   */
  public static class CollageFrameDesc {
    int centerXNum;
    int centerXDen;
    int centerYNum;
    int centerYDen;
    int widthNum;
    int widthDen;
    int heightNum;
    int heightDen;
    int angle; //degree
  }

  public static class CollageDesc {
    CollageFrameDesc[] desc;
    int playMode;
    String frameFilePath; // frame file path
    String musicFilePath; //background music file path
  }

  public static String getBackgroundMusic(int playMode) {
    if (playMode > PLAY_MODE_FRESH || playMode < PLAY_MODE_NORMAL) {
      playMode = PLAY_MODE_NORMAL;
    }
    // Only the first layout of the mode supplies the music.
    CollageDesc gollageDesc = mCollageDesc[playMode].get(0);
    if (gollageDesc != null) {
      return gollageDesc.musicFilePath;
    }
    return null;
  }
	private static final int SHUTTER_SIZE = 80;
	private static final int CUT_IN_SHUTTER_SIZE = 80;
	protected EffectStyle mStyle; 
	protected int mDirection;
	protected SlideContext mContext;
	protected int mCurStep;
	/**
	 * Frames per transition; every draw method scales its cut rectangle by mCurStep/mTotalSteps.
	 */
	protected int mTotalSteps=40;
	/**
	 * Display-sized RGB_565 buffer for the next slide, created by the prepare methods when absent,
	 * reused across slides and freed by finish.
	 */
	protected Bitmap mNextBmp = null;
	protected long mLastTick;
	
	protected EffectSingleBitmap() {
	}
	
	public EffectSingleBitmap(EffectStyle style, int direction) {	
		mStyle = style;
		mDirection = direction;
	}

	public void draw(Canvas canvas, Paint paint) {
		switch(mStyle) {
		case COVER:
			drawCover(canvas, paint, mDirection);
			break;
		case PUSH:
			drawPush(canvas, paint, mDirection);

			break;
		case SHUTTER:
			drawShutter(canvas, paint, mDirection);

			break;
		case SHUTTER_CUTIN:
			drawShutterCutIn(canvas, paint, mDirection);
			break;
		}
	}
	
	public void finish() {
		if (mNextBmp != null) {
			mNextBmp.recycle();
			mNextBmp = null;
		}
	}

	public Ret prepare(SlideContext context, SlideSource source) {
		Ret ret = Ret.ErrorFatal;

		// A collage is used only outside normal mode and only when the mode has layouts; the
		// counter rises even when preparation fails.
		if (sCurPlayMode == PLAY_MODE_NORMAL || mCollageDesc[sCurPlayMode].size() <= 0) {
			ret =  prepareSingle(context, source);
		} else {
			ret = prepareCollage(context, source);
		}
		mShowCount ++;
		return ret;
	}

	public Ret prepareSingle(SlideContext context, SlideSource source) {
		Log.i(TAG, "Prepare\n");
		mContext = context;
		mCurStep = 0;
		mLastTick = 0;
		Ret ret = Ret.ErrorFatal;

		if (source == null)
			return ret;

		if (mContext.isCancelled()) return ret;
		Rect rcDisp = mContext.displayRect();
		SlideSourceItem item = source.nextFile(false);
		
		if (mNextBmp == null) {
			mNextBmp = Bitmap.createBitmap(rcDisp.width(), rcDisp.height(), 
					Bitmap.Config.RGB_565);
		}
		// When the item is not OK, the buffer keeps what it held before, and the slide is still
		// reported ready with OK.
		if (item.status == Ret.OK) {
			Canvas nextCanvas = new Canvas(mNextBmp);
			Paint  nextPaint = new Paint();
			nextPaint.setAntiAlias(true);
			nextPaint.setStyle(Paint.Style.FILL);
			nextPaint.setColor(Color.rgb(0, 0, 0));
			nextCanvas.drawRect(rcDisp, nextPaint);
			if (!SysManager.getFileList().isReady()) {
				return Ret.ErrorFatal;
			}
			// Cancellation is checked on both sides of the decode, which may be slow, so a
			// cancelled show draws nothing more.
			if (mContext.isCancelled()) return Ret.ErrorFatal;

			Bitmap bmp = null;
			bmp = ImageDecoder.loadFile(item.url,rcDisp.width(), rcDisp.height());
			if (mContext.isCancelled()) return Ret.ErrorFatal;

			if (bmp != null) {		
				// Centred: a 600x480 picture on an 800x480 display is drawn at x 100, y 0.
				nextCanvas.drawBitmap(bmp, (rcDisp.width()-bmp.getWidth())/2,
						(rcDisp.height()-bmp.getHeight())/2, nextPaint);
				bmp.recycle();
			}
			// The doodle view is given the picture's path and draws onto the same buffer above the
			// photo.
			DoodleView view = (DoodleView)mContext.getDoodleView();
			view.setPath(item.url);
			view.drawDoodle(nextCanvas, nextPaint);
		}

		// A cancel that arrives after drawing still returns OK but skips the ready notice.
		if (!mContext.isCancelled())
			mContext.effectReady(this);
		return Ret.OK;
	}

	public Ret prepareCollage(SlideContext context, SlideSource source) {
		mContext = context;
		mCurStep = 0;
		mLastTick = 0;
		if (source == null) {
			return Ret.ErrorFatal;
		}
		Rect rcDisp = mContext.displayRect();
		if (mNextBmp == null) {
			mNextBmp = Bitmap.createBitmap(rcDisp.width(), rcDisp.height(), Bitmap.Config.RGB_565);
		}
		Canvas nextCanvas = new Canvas(mNextBmp);
		Paint  nextPaint = new Paint();
		nextPaint.setAntiAlias(true);
		nextPaint.setStyle(Paint.Style.FILL);
		nextPaint.setColor(Color.rgb(0, 0, 0));
		nextCanvas.drawRect(rcDisp, nextPaint);

    // Layouts rotate with the shared counter: after 7 shows with 3 layouts, index 1 is used.
    int frameDescIndex = mShowCount % mCollageDesc[sCurPlayMode].size();
		Log.i(TAG, "prepareCollage index = " + frameDescIndex);
    CollageDesc frameDesc = mCollageDesc[sCurPlayMode].get(frameDescIndex);
    for (int i = 0; i < frameDesc.desc.length; i ++) {
      if (mContext.isCancelled()) return Ret.ErrorFatal;
      CollageFrameDesc desc = frameDesc.desc[i];
      // Each cell takes the next file; a cell whose item is not OK stays black, and that file is
      // not tried again.
      SlideSourceItem item = source.nextFile(false);
      if (item.status == Ret.OK) {
        int centerX = rcDisp.width() * desc.centerXNum / desc.centerXDen;
        int centerY = rcDisp.height() * desc.centerYNum / desc.centerYDen;
        int displayRectWidth = rcDisp.width() * desc.widthNum / desc.widthDen;
        int displayRectHeight = rcDisp.height() * desc.heightNum / desc.heightDen;
        Bitmap sourceBmp = null;
        if (!SysManager.getFileList().isReady()) {
          return Ret.ErrorFatal;
        }
        if (mContext.isCancelled()) {
          return Ret.ErrorFatal;
        }
        sourceBmp = ImageDecoder.loadFile(item.url, displayRectWidth,
        displayRectHeight, 65814);
        if (mContext.isCancelled()) {
          return Ret.ErrorFatal;
        }

        Bitmap bmap = null;

        try {

                Matrix matrix = new Matrix ();
                matrix.postScale(1, 1);
                // setRotate replaces the matrix, so only the rotation by minus the cell angle
                // applies, and createBitmap returns a bitmap large enough to hold the rotated
                // crop.
                matrix.setRotate(-desc.angle);
                // The crop to cell size is centred horizontally and taken from the top row: a
                // 400x300 decode in a 320x240 cell gives Offsetx 40 and Offsety 30, and keeps x
                // 40..360, y 0..240.
                int Offsetx = (sourceBmp.getWidth() - displayRectWidth) / 2;
                int Offsety = (sourceBmp.getHeight() - displayRectHeight) / 2;
                if(Offsetx > 0 && Offsety > 0){
                    bmap = Bitmap.createBitmap(sourceBmp, Offsetx, 0, displayRectWidth,displayRectHeight,matrix,true);
                }else if(Offsetx > 0){
                    bmap = Bitmap.createBitmap(sourceBmp, Offsetx, 0, displayRectWidth,sourceBmp.getHeight(),matrix,true);
                }else if(Offsety > 0){
                    bmap = Bitmap.createBitmap(sourceBmp, 0, 0, sourceBmp.getWidth(),displayRectHeight,matrix,true);
                }else{
                    bmap = Bitmap.createBitmap(sourceBmp, 0, 0, sourceBmp.getWidth(), sourceBmp.getHeight(),matrix,true);
                }
                // createBitmap can return the source itself when nothing changes, so the source is
                // recycled only when a new bitmap was made.
                if(!sourceBmp.equals(bmap))
                    sourceBmp.recycle();
                // The result is centred on the cell centre, so the extra size from rotation
                // spreads evenly around it.
                nextCanvas.drawBitmap(bmap, centerX - (bmap.getWidth()/2),
                    centerY - (bmap.getHeight()/2), nextPaint);
                bmap.recycle();
        } catch (Exception e) {
                e.printStackTrace();
        }
      }
    }

    if (mContext.isCancelled()) return Ret.ErrorFatal;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = true;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(frameDesc.frameFilePath, options);
    // Ceiling ratios, and the larger one becomes the sample size: a 1600x960 frame on an 800x480
    // display gives 2 and 2, so the frame decodes at half size.
    int wRatio = (options.outWidth + rcDisp.width() - 1) / rcDisp.width(); // round up
    int hRatio = (options.outHeight + rcDisp.height() - 1) / rcDisp.height(); // round up
    options.inSampleSize = wRatio > hRatio ? wRatio : hRatio;
    // A bounds read that yields no size gives ratios of 0, so the factor is raised to 1.
    if (options.inSampleSize <= 0) {
      options.inSampleSize = 1;
    }
    options.inJustDecodeBounds = false;
    Bitmap bmp = BitmapFactory.decodeFile(frameDesc.frameFilePath, options);
    // The frame is drawn last, stretched over the cells. A missing frame leaves the cells bare.
    if (bmp != null)
      nextCanvas.drawBitmap(bmp, null, rcDisp, nextPaint);

		if (!mContext.isCancelled())
			mContext.effectReady(this);
		return Ret.OK;
	}

	public int step() {
		mCurStep++;
		if (mCurStep >= mTotalSteps) {
			// With 40 steps, 39 calls return 30 and the 40th returns DONE.
			return DONE;
		}
		return 30;
	}
	
	/**
	 * The old slide is painted whole, then the same rectangle of the next slide is copied in
	 * place, so the new picture is uncovered without moving. For left at step 10 of 40 on an
	 * 800-wide bitmap, the rectangle is x 0..200; right gives x 600..800, and corner directions
	 * trim both axes.
	 */
	public void drawCover(Canvas mCanvas, Paint mPaint,int Direction) {
		Bitmap bmp = mContext.lastBitmap();
		mCanvas.drawBitmap(bmp, 0, 0, mPaint);
		
		Rect rcCut = new Rect(0, 0, mNextBmp.getWidth(), mNextBmp.getHeight());
		
		if (mCurStep < mTotalSteps) {
			// The field is rewritten to left, so later frames take the left path without logging
			// again.
			if (0 != (mDirection&~15)) {
				Log.i("drawCover", "Direction Dose not support!\n");
				mDirection = SlideDirLeft;
			}

			if (0 != (mDirection&SlideDirLeft)) {
				rcCut.right = rcCut.left + rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirTop)) {
				rcCut.bottom = rcCut.top + rcCut.height() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirRight)) {
				
				rcCut.left = rcCut.right - rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if  (0 != (mDirection&SlideDirBottom)) {
				rcCut.top = rcCut.bottom - rcCut.height()* mCurStep/mTotalSteps;
			}
		}

		mCanvas.drawBitmap(mNextBmp, rcCut, rcCut, mPaint);
	}
	
	/**
	 * Source and destination differ here: for left at step 10 of 40 on an 800-wide bitmap, the
	 * source is x 600..800 of the next slide and the destination is x 0..200, so the next slide's
	 * right edge enters from the left; right maps source 0..200 to destination 600..800.
	 */
	public void drawPush(Canvas mCanvas, Paint mPaint,int Direction) {
		Bitmap bmp = mContext.lastBitmap();
		mCanvas.drawBitmap(bmp, 0, 0, mPaint);
		
		Rect rcCut = new Rect(0, 0, mNextBmp.getWidth(), mNextBmp.getHeight());
		
		if (mCurStep < mTotalSteps) {
			if (0 != (mDirection & ~15)) {
				Log.i("drawCover", "Direction Dose not support!\n");
				mDirection = SlideDirLeft;
			}

			if (0 != (mDirection&SlideDirLeft)) {
				rcCut.left = rcCut.right - rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirTop)) {
				rcCut.top = rcCut.bottom - rcCut.height() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirRight)) {
				
				rcCut.right = rcCut.left + rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if  (0 != (mDirection&SlideDirBottom)) {
				rcCut.bottom = rcCut.top + rcCut.height()* mCurStep/mTotalSteps;
			}
		}
		
		Rect rcDest = new Rect(rcCut);
		
		// offsetTo uses the last slide's size, so both bitmaps are expected to share the display
		// size.
		rcCut.offsetTo(bmp.getWidth() - rcCut.right, bmp.getHeight() - rcCut.bottom);
		
		mCanvas.drawBitmap(mNextBmp, rcDest, rcCut, mPaint);
	}

	public void drawShutter(Canvas canvas, Paint paint,int Direction) {
		Bitmap bmp = mContext.lastBitmap();
		canvas.drawBitmap(bmp, 0, 0, paint);
		
		Rect rcShutter = new Rect(mContext.displayRect());
		
		if (mCurStep < mTotalSteps) {			
			int nShutter;
			
			if (0 != (mDirection&~15)) {
				Log.i("drawCover", "Direction Dose not support!\n");
				mDirection = SlideDirLeft;
			}
			
			// 12 is left or right: those directions cut the display into vertical strips 80 px
			// wide, and the others into rows 80 px high, so an 800-wide display gives 10 strips.
			// Pixels past the last whole strip appear only on the final frame.
			if (0 != (mDirection&12)) {
				nShutter = (rcShutter.width() / SHUTTER_SIZE);
				rcShutter.right = rcShutter.left+SHUTTER_SIZE;
			} else {
				nShutter = (rcShutter.height() / SHUTTER_SIZE);
				rcShutter.bottom = rcShutter.top+SHUTTER_SIZE;
			}
			
			Rect rcCut = new Rect(rcShutter);

			// The cut grows inside the first strip as in drawCover; left at step 20 of 40 shows x
			// 0..40.
			if (0 != (mDirection&SlideDirLeft)) {
				rcCut.right = rcCut.left + rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirTop)) {
				rcCut.bottom = rcCut.top + rcCut.height() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirRight)) {
				
				rcCut.left = rcCut.right - rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if  (0 != (mDirection&SlideDirBottom)) {
				rcCut.top = rcCut.bottom - rcCut.height()* mCurStep/mTotalSteps;
			}

			for (int i=0; i< nShutter; i++) {
				canvas.drawBitmap(mNextBmp, rcCut, rcCut,  paint);
				
				if (0 != (mDirection&12)) {
					rcCut.offset(rcShutter.width(), 0);
				} else {
					rcCut.offset(0, rcShutter.height());
				}
			}
		} else {
			// The final frame draws the whole next slide, which also covers any remainder.
			canvas.drawBitmap(mNextBmp, 0, 0, paint);
		}
	}
	
	public void drawShutterCutIn(Canvas mCanvas,Paint mPaint,int Direction) {
		Bitmap bmp = mContext.lastBitmap();
		mCanvas.drawBitmap(bmp, 0, 0, mPaint);
		
		Rect rcShutter = new Rect(mContext.displayRect());
		
		if (mCurStep < mTotalSteps) {			
			int nShutter;
			
			if (0 != (mDirection & ~15)) {
				Log.i("drawCover", "Direction Dose not support!\n");
				mDirection = SlideDirLeft;
			}
			
			if (0 != (mDirection&12)) {
				nShutter = (rcShutter.width() / CUT_IN_SHUTTER_SIZE);
				rcShutter.right = rcShutter.left+CUT_IN_SHUTTER_SIZE;
			} else {
				nShutter = (rcShutter.height() / CUT_IN_SHUTTER_SIZE);
				rcShutter.bottom = rcShutter.top+CUT_IN_SHUTTER_SIZE;
			}
			
			Rect rcCut = new Rect(rcShutter);

			if (0 != (mDirection&SlideDirLeft)) {
				rcCut.left = rcCut.right - rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirTop)) {
				rcCut.top = rcCut.bottom - rcCut.height() * mCurStep/mTotalSteps;
			}
			
			if (0 != (mDirection&SlideDirRight)) {
				
				rcCut.right = rcCut.left + rcCut.width() * mCurStep/mTotalSteps;
			}
			
			if  (0 != (mDirection&SlideDirBottom)) {
				rcCut.bottom = rcCut.top + rcCut.height()* mCurStep/mTotalSteps;
			}
		
			// Within each strip this works like drawPush: left at step 20 of 40 in the 0..80 strip
			// takes source x 40..80, and offsetTo places it at x 0..40.
			Rect rcDest = new Rect(rcCut);
			
			rcCut.offsetTo(rcShutter.width() -rcCut.right, rcShutter.height() - rcCut.bottom);
			
			// Both rectangles move together by one strip, so each strip slides in its own content.
			for (int i=0; i< nShutter; i++) {
				mCanvas.drawBitmap(mNextBmp, rcDest, rcCut,  mPaint);
				
				if (0 != (mDirection&12)) {
					rcCut.offset(rcShutter.width(), 0);
					rcDest.offset(rcShutter.width(), 0);
				} else {
					rcCut.offset(0, rcShutter.height());
					rcDest.offset(0, rcShutter.height());
				}
			}
		} else {
			mCanvas.drawBitmap(mNextBmp, 0, 0, mPaint);
		}
	}
}
