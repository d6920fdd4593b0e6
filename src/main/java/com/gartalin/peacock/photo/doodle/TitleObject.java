/*
 * Holds a text title as a filled and outlined path inside a box on a doodle canvas; the box can be
 * resized and mirrored. The constructor and updateTitlePath build the path by laying out the text
 * at a fixed size and scaling it into the box. Hit tests (isInHandleArea, contains, intersect) set
 * mStatus, and actionMove then moves, resizes or turns the path according to that status.
 * drawHandleBitmap draws the handle and also turns any negative width or height back into a
 * positive box with a flip flag. finalizeSupply must run before serializing and initSupply after
 * reading back, because the position and drawing objects are transient.
 */
package com.gartalin.peacock.photo.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

//////////////////////////////////////////////////////////
/////////////          TitleObject      //////////////////
/////////////////////////////////////////////////////////

public class TitleObject implements DoodleObject, Serializable {
	 public static final String TAG = "TitleObject";
	    
     /**
      * Scale statuses run 2 to 5 and rotate statuses 6 to 9, one per corner; STATUS_SCALE and
      * STATUS_ROTATE equal the first of each range, so a corner index 0 to 3 can be added to them.
      */
     private final static int STATUS_NULL = 0;
     private final static int STATUS_MOVE = 1;
     private final static int STATUS_SCALE = 2;
     private final static int STATUS_SCALE_1ST = 2;
     private final static int STATUS_SCALE_2ND = 3;
     private final static int STATUS_SCALE_3RD = 4;
     private final static int STATUS_SCALE_4TH = 5;
     private final static int STATUS_ROTATE = 6;
     private final static int STATUS_ROTATE_1ST = 6;
     private final static int STATUS_ROTATE_2ND = 7;
     private final static int STATUS_ROTATE_3RD = 8;
     private final static int STATUS_ROTATE_4TH = 9;
  
     private static final long serialVersionUID = 1L; 
     
     /**
      * Text is always laid out at this size, and the box size is reached by scaling the path, so
      * mWidth and mHeight against the bounds at this size give the scale factors.
      */
     private static final float INIT_TEXT_SIZE = 50f;
     
     /* Text */
     private String mText;
     
     /**
      * Null after deserialization until initSupply recreates them.
      */
     private transient Rect mRect;
     private transient RectF mRectF;
     private transient Path mPath;
     private transient Matrix mMatrix;
     
     /* Bounding box */
     private float mWidth= 200;
     private float mHeight= 200;
     /**
      * Top-left of the box in view pixels; being transient, it survives serialization only through
      * mRelX0 and mRelY0.
      */
     private transient float mX0= 100f;
     private transient float mY0= 100f;
     /**
      * Set when the box has been dragged inside out on that axis, so updateTitlePath mirrors the
      * glyphs on that axis.
      */
     private boolean mXUpset = false;
     private boolean mYUpset = false;
     
     /* Normalized address */
     private double mRelX0;
     /**
      * Position as a fraction of the view size. Example: mX0 540 in a 1080-wide view stores 0.5,
      * which becomes 360 on a 720-wide view, while mWidth stays in pixels.
      */
     private double mRelY0;

     /* Color */
     private int mFillColor= Color.WHITE;
     private int mOutlineColor= Color.BLACK; 
        
     /* Move status */
     private transient float mLastX;
     /**
      * Last touch point, set by a handle hit and advanced in the rotate branch of actionMove to
      * measure angle and distance from the box center.
      */
     private transient float mLastY;
     private int mStatus = STATUS_NULL;

    public TitleObject(String text , float x0, float y0){
        mText = text;
        mX0 = x0;
        mY0 = y0;
        mRect = new Rect();
        mRectF = new RectF();
        mPath = new Path();
        mMatrix = new Matrix();
        
        mPath.reset();
        Paint paint = new Paint();
        paint.setTextSize(INIT_TEXT_SIZE);
        paint.getTextBounds(mText, 0, mText.length(), mRect);
        // The baseline is pushed down by the ascent above it so the glyphs hang below (x0, y0)
        // rather than rising above it.
        paint.getTextPath(mText, 0, mText.length(), mX0, mY0-mRect.top, mPath);
        
        // No scaling yet: the path is at natural size, so the box equals the text bounds placed at
        // (x0, y0).
        mRectF.set(mX0, mY0, mX0+mRect.width(), mY0+mRect.height());
               
        mWidth = mRect.width();
        mHeight = mRect.height();
    }
    
    /**
     * Rebuilds the path from the text rather than from the current path, which is how setData and
     * switchData restore the shape. Example: bounds 100 wide and mWidth 200 give scaleX 2 about
     * mX0; with mXUpset the scale is -2, which puts the glyphs at mX0-200..mX0, and the offset of
     * 200 moves them back to mX0..mX0+200, mirrored.
     */
    public void updateTitlePath() {
        mPath.reset();
        Paint paint = new Paint();
        paint.setTextSize(INIT_TEXT_SIZE);
        paint.getTextBounds(mText, 0, mText.length(), mRect);
        paint.getTextPath(mText, 0, mText.length(), mX0, mY0-mRect.top, mPath);
        
        mRectF.set(mX0, mY0, mX0+mWidth, mY0+mHeight);
        
        float offsetX = 0f;
        float offsetY = 0f;
        float scaleX = mWidth / mRect.width();
        float scaleY = mHeight / mRect.height();
        if (mXUpset) {
            offsetX = mWidth;
            scaleX = -scaleX;
        }
        if (mYUpset) {
            offsetY = mHeight;
            scaleY = -scaleY;
        }
        mMatrix.setScale(scaleX, scaleY, mX0, mY0);
        mPath.transform(mMatrix);
        mPath.offset(offsetX, offsetY);
    }
    
    @Override
    public void initSupply(DoodleView view) {
        // Must run after deserialization and before any drawing, because the transient objects are
        // null until then.
        mRect = new Rect();
        mRectF = new RectF();
        mPath = new Path();
        mMatrix = new Matrix();
        
        mX0 = (float)(mRelX0 * view.mWidth);
        mY0 = (float)(mRelY0 * view.mHeight);
        updateTitlePath();

    }
    
    @Override
    public void finalizeSupply(DoodleView view) {
        // Must run before serializing, since mX0 and mY0 are transient and are not written.
        mRelX0 = mX0 / view.mWidth;
        mRelY0 = mY0 / view.mHeight;

    }
    
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Fill first, then stroke, so the outline lies on top; the shared paint is left in stroke
        // style with width 2.
        paint.setColor(mFillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath,paint);
            
        paint.setColor(mOutlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawPath(mPath,paint);
   }
    
    
    @Override
    public void drawHandleBitmap(DoodleView view, Canvas canvas, Paint paint) {
        float centerX = mX0 + mWidth/2;
        float centerY = mY0 + mHeight/2;
        
        // The handle goes on the corner facing the view center: a box left of center gets it on
        // the right edge, and a box above center gets it on the bottom edge. Math.abs keeps this
        // the geometric edge while the size is still negative: with mWidth -30, centerX + 15
        // equals mX0, the right edge.
        float fromViewCenterX = mX0 + mWidth/2 - view.mWidth/2;
        float fromViewCenterY = mY0 + mHeight/2 - view.mHeight/2;
        
        float sx = 0, sy = 0;
        if (fromViewCenterX < 0) {
            sx = centerX + Math.abs(mWidth/2);
            if (fromViewCenterY < 0) {
                sy = centerY + Math.abs(mHeight/2);
            } else {
                sy = centerY - Math.abs(mHeight/2);
            }
        } else {
            sx = centerX - Math.abs(mWidth/2);
            if (fromViewCenterY < 0) {
                sy = centerY + Math.abs(mHeight/2);
            } else {
                sy = centerY - Math.abs(mHeight/2);
            }
        }
        
        // Rotate statuses show the rotate bitmap; every other status, including none, shows the
        // scale bitmap.
        if (mStatus >= STATUS_ROTATE_1ST && mStatus <= STATUS_ROTATE_4TH) {
            canvas.drawBitmap(HandleBitmap.getBmpRotate(), sx - HandleBitmap.getBmpRotate().getWidth()/2, sy - HandleBitmap.getBmpRotate().getHeight()/2, paint);
        } else {
            canvas.drawBitmap(HandleBitmap.getBmpScale(), sx - HandleBitmap.getBmpScale().getWidth()/2, sy - HandleBitmap.getBmpScale().getHeight()/2, paint);
        }
        
        // A scale drag past the fixed corner leaves a negative size, which is corrected here.
        // Example: mX0 100 and mWidth -30 become mX0 70 and mWidth 30, and the flag toggles so a
        // rebuild reproduces the mirror the drag already made. mRectF is refreshed here, so hit
        // tests use the box as of the last draw.
        if (mWidth < 0) {
            mX0 = mX0 + mWidth;
            mWidth = -mWidth;
            mXUpset = mXUpset ? false : true;
        }
        if (mHeight < 0) {
            mY0 = mY0 + mHeight;
            mHeight = -mHeight;
            mYUpset = mYUpset ? false : true;
        }
        mRectF.set(mX0, mY0, mX0+mWidth, mY0+mHeight);
        
    }
    
    @Override
    public boolean isInHandleArea(DoodleView view, float x, float y) {
        // Repeats drawHandleBitmap's corner choice so the hit area matches the drawn handle; the
        // area is the scale bitmap's size, centered on that corner.
        RectF rect = new RectF();
        
        float centerX = mX0 + mWidth/2;
        float centerY = mY0 + mHeight/2;
        
        float fromViewCenterX = mX0 + mWidth/2 - view.mWidth/2;
        float fromViewCenterY = mY0 + mHeight/2 - view.mHeight/2;
        
        float sx = 0, sy = 0;
	   int corner = 0;
        if (fromViewCenterX < 0) {
            sx = centerX + Math.abs(mWidth/2);
            if (fromViewCenterY < 0) {
                sy = centerY + Math.abs(mHeight/2);
		corner = 0;
            } else {
                sy = centerY - Math.abs(mHeight/2);
		corner = 1;
            }
        } else {
            sx = centerX - Math.abs(mWidth/2);
            if (fromViewCenterY < 0) {
                sy = centerY + Math.abs(mHeight/2);
		corner = 2;
            } else {
                sy = centerY - Math.abs(mHeight/2);
		corner = 3;
            }
        }

        rect.set(sx - HandleBitmap.getBmpScale().getWidth()/2, sy - HandleBitmap.getBmpScale().getHeight()/2, sx + HandleBitmap.getBmpScale().getWidth()/2, sy + HandleBitmap.getBmpScale().getHeight()/2);

        if (rect.contains(x, y)) {
            mLastX = x;
            mLastY = y;
            // corner 0 = bottom-right, 1 = top-right, 2 = bottom-left, 3 = top-left, which actionMove
            // pairs with the opposite corner as the fixed pivot.
            mStatus = STATUS_SCALE + corner;
            return true;
        }

        return false;
    }
    
    @Override
    public boolean contains(float x, float y) {

        // A miss resets mStatus to none, clearing any handle status set earlier.
        if (mRectF.contains(x, y)) {
            mStatus = STATUS_MOVE;
            return true;
        } else {
            mStatus = STATUS_NULL;
            return false;
        }
    }
    
    @Override
    public boolean intersect(RectF rect) {
        // Same status rule as contains, tested by overlap with a rectangle.
        if (RectF.intersects(mRectF, rect)) {
            mStatus = STATUS_MOVE;
            return true;
        } else {
            mStatus = STATUS_NULL;
            return false;
        }
    }
    
    @Override
    public void actionMove(DoodleView view, float dx, float dy) {
        // Each branch transforms the current path step by step instead of rebuilding it.
        if (mStatus == STATUS_MOVE) {
            mX0 += dx;
            mY0 += dy;
            mPath.offset(dx, dy);
        } else if (mStatus == STATUS_SCALE_1ST && (mWidth + dx) != 0 && (mHeight + dy) != 0) {
            // Bottom-right handle, with the top-left corner fixed: the path scales by new size
            // over old size about mRectF's top-left. Example: width 100 and dx 20 give width 120
            // and a factor of 1.2. The nonzero guard keeps the path from collapsing, since the
            // next step would then divide by that zero size.
            mWidth += dx;
            mHeight += dy;
            mMatrix.setScale(mWidth/(mWidth - dx), mHeight/(mHeight - dy), mRectF.left, mRectF.top);
            mPath.transform(mMatrix);
        } else if (mStatus == STATUS_SCALE_2ND && (mWidth + dx) != 0 && (mHeight - dy) != 0) {
            mWidth += dx;
            mHeight -= dy;
            // Top-right handle: the top edge follows the finger, so mY0 moves by dy while the
            // bottom stays the pivot.
            mY0 += dy;
            mMatrix.setScale(mWidth/(mWidth - dx), mHeight/(mHeight + dy), mRectF.left, mRectF.bottom);
            mPath.transform(mMatrix);
        } else if (mStatus == STATUS_SCALE_3RD && (mWidth - dx) != 0 && (mHeight + dy) != 0) {
            mWidth -= dx;
            mHeight += dy;
            // Bottom-left handle: the left edge follows the finger, so mX0 moves by dx with the
            // right edge as pivot.
            mX0 += dx;
            mMatrix.setScale(mWidth/(mWidth + dx), mHeight/(mHeight - dy), mRectF.right, mRectF.top);
            mPath.transform(mMatrix);
        } else if (mStatus == STATUS_SCALE_4TH && (mWidth - dx) != 0 && (mHeight - dy) != 0) {
            mWidth -= dx;
            mHeight -= dy;
            // Top-left handle: both origin coordinates follow the finger, pivoting on the
            // bottom-right corner.
            mX0 += dx;
            mY0 += dy;
            mMatrix.setScale(mWidth/(mWidth + dx), mHeight/(mHeight + dy), mRectF.right, mRectF.bottom);
            mPath.transform(mMatrix);
        } else if (mStatus >= STATUS_ROTATE_1ST && mStatus <= STATUS_ROTATE_4TH) {
            float cx = mRectF.centerX();
            float cy = mRectF.centerY();
            // atan2 takes x first here and so measures from the y axis in the opposite sense; old
            // minus new is therefore the usual new minus old angle, and the path turns with the
            // finger. The R/R0 scale follows the finger's change in distance from the center.
            double angleOld = Math.atan2(mLastX - cx, mLastY - cy);
            double angleNew = Math.atan2(mLastX + dx - cx, mLastY + dy - cy);
            float R0 = (float) Math.sqrt((mLastX - cx) * (mLastX - cx) + (mLastY - cy) * (mLastY - cy));
            float R = (float) Math.sqrt((mLastX + dx - cx) * (mLastX + dx - cx) + (mLastY + dy - cy) * (mLastY + dy - cy));
            mMatrix.setScale(R / R0, R / R0, cx, cy);
            mPath.transform(mMatrix);
            mMatrix.setRotate((float) Math.toDegrees(angleOld - angleNew), cx, cy);
            mPath.transform(mMatrix);
            // Advancing the last point makes each step relative to the previous one.
            mLastX += dx;
            mLastY += dy;
        }
    }
    
    @Override
    public void resetStatus() {
        mStatus = STATUS_NULL;
    }
    
    @Override
    public int getDoodleType() {
        return TYPE_TITLE;
    }
    
    @Override
    public DoodleData storeData() {
        // Records only the box geometry and flip flags; text and colors are not included.
        TitleData  data = new TitleData();
        data.mWidth = mWidth;
        data.mHeight = mHeight;
        data.mX0 = mX0;
        data.mY0 = mY0;
        data.mXUpset = mXUpset;
        data.mYUpset = mYUpset;
        
        return data;
    }
    
    @Override
    public void setData( DoodleData data )        {

       mWidth = data.mWidth;
       mHeight = data.mHeight;
       mX0 = data.mX0;
       mY0 = data.mY0;
       // The cast requires a record from a TitleObject; any other DoodleData subclass throws
       // ClassCastException.
       mXUpset = ((TitleData)data).mXUpset;
       mYUpset = ((TitleData)data).mYUpset;
       
       updateTitlePath();
    }
    
    @Override
    public void switchData( DoodleData data ) {
        // Swaps rather than copies, so afterwards the record holds the state just left, and
        // applying it again switches back.
        float tmpWidth = ((TitleData)data).mWidth;
        float tmpHeight= ((TitleData)data).mHeight;
        float tmpx0 = ((TitleData)data).mX0;
        float tmpy0 = ((TitleData)data).mY0;
        boolean tmpxu = ((TitleData) data).mXUpset;
        boolean tmpyu = ((TitleData)data).mYUpset;
        
        ((TitleData)data).mWidth = mWidth;
        ((TitleData)data).mHeight = mHeight;
        ((TitleData)data).mX0 = mX0;
        ((TitleData)data).mY0 = mY0;
        ((TitleData) data).mXUpset = mXUpset;
        ((TitleData)data).mYUpset = mYUpset;

        mWidth = tmpWidth; 
        mHeight = tmpHeight;
        mX0 = tmpx0;
        mY0 = tmpy0;
        mXUpset = tmpxu;
        mYUpset = tmpyu;

        updateTitlePath();
    }
    
   
    @Override
    public int getColor(int type) {

        // Any type other than FILL_COLOR selects the outline color, in both getColor and setColor.
        if( type == FILL_COLOR ) {
            return ( mFillColor );
        } else {
            return ( mOutlineColor );
        }    
    }
    
    @Override
    public void setColor(int color, int type) {

        if (type == FILL_COLOR) {
            mFillColor = color;
        } else {
            mOutlineColor = color;
        }
    }
    
    /**
     * As a non-static inner class, each record keeps a reference to the TitleObject that created
     * it; width, height and origin are inherited from DoodleData.
     */
    public class TitleData extends DoodleData {
        public boolean mXUpset;
        public boolean mYUpset;

    }
    
}
