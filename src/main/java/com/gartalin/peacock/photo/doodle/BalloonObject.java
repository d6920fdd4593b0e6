/*
 * Models a comic speech balloon: a box given by origin and size, plus a pin point that the tail or
 * the thought bubbles reach toward. Pixel geometry is transient and mirrored as fractions of the
 * view size; finalizeSupply writes the fractions before serialization, and initSupply rebuilds
 * pixels, path and box against the current view afterward. Hit tests set mStatus, which actionMove
 * reads to decide whether a drag moves the body, the pin or one corner. Geometry changes end in
 * updateBalloonPath, which refills the mPath and mRect that drawing and hit tests use, while
 * storeData, setData and switchData exchange geometry snapshots with the undo commands.
 */
package com.gartalin.peacock.photo.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.Serializable;

public class BalloonObject implements DoodleObject, Serializable 
{
    public static final String TAG = "BalloonObject";
    private static final long serialVersionUID = 1L;
    /**
     * Snapshot type for undo that adds the pin to the inherited box fields. setData and switchData
     * cast to it, so any other DoodleData subtype fails there with a ClassCastException.
     */
    public class BalloonData extends DoodleData
    {
        public float mXPin;
        public float mYPin;
    }
    
    /**
     * Shape codes held in mType. updateBalloonPath and showText switch on them; CAPTION, POINTER
     * and any unlisted value take the default branch, which draws an oval.
     */
    public static final int SPEECH = 0;
    public static final int RECTANGLE = 1;
    public static final int THOUGHT = 2;
    public static final int WHISPER = 3;
    public static final int ROUNDED = 4;
    public static final int SCREAM = 5;
    public static final int CAPTION = 6;
    public static final int POINTER = 7;
    
    /**
     * Drag state set by the hit tests and read by actionMove. The four scale codes must stay
     * consecutive and in this order, because isInHandleArea computes the status as
     * STATUS_SCALE_1ST plus a corner index from 0 to 3.
     */
    private static final int STATUS_NULL = 0;
    private static final int STATUS_MOVE = 1;
    private static final int STATUS_PIN_MOVE = 2;
    private static final int STATUS_SCALE_1ST = 3;
    private static final int STATUS_SCALE_2ND = 4;
    private static final int STATUS_SCALE_3RD = 5;
    private static final int STATUS_SCALE_4TH = 6;

    private int mStatus = STATUS_NULL;
    private int mType = SPEECH;
    private String mText = "ABC";
    /**
     * Text size in pixels, also used as the line height when drawRectText wraps the text.
     */
    private int mTextSize = 18;
    /**
     * Outline width as seen on screen; draw strokes at twice this value and the fill then covers
     * the inner half.
     */
    private int mOutlineWidth = 4;
    private int mTextColor = Color.BLACK;
    private int mFillColor = Color.WHITE;
    private int mOutlineColor = Color.BLACK;
    /**
     * Pixel geometry, rebuilt from the mRel fractions by initSupply after deserialization. Width
     * and height can turn negative while a corner is dragged past the opposite edge, so code
     * reading them either uses Math.abs or orders the edges itself.
     */
    private transient float mWidth;
    private transient float mHeight;
    private transient float mX0;
    private transient float mY0;
    private transient float mXPin;
    private transient float mYPin;
    /**
     * Geometry as fractions of the view size, the form that survives serialization. A new balloon
     * takes 25% by 22% of the view, and the position fractions keep their defaults until
     * finalizeSupply first writes them.
     */
    private double mRelWidth = 0.25;
    private double mRelHeight = 0.22;
    private double mRelX0 = 0;
    private double mRelY0 = 0;
    private double mRelXPin = 0;
    private double mRelYPin = 0;
    /**
     * Recreated by the constructor and initSupply and refilled by updateBalloonPath, which keeps
     * left at most right and top at most bottom in mRect.
     */
    private transient Path mPath;
    private transient RectF mRect;

    public BalloonObject(DoodleView view, float x, float y, String text)
    {
        // null keeps the placeholder text
        if (text != null) mText = text;
        // Centers a box of the default relative size on the tap point, then pushes it back inside
        // the view. Example: an 800 by 600 view gives a 200 by 132 box; a tap at (50, 50) gives an
        // origin of (-50, -16), clamped to (0, 0).
        mWidth = (float) (mRelWidth * view.mWidth);
        mHeight = (float) (mRelHeight * view.mHeight);
        mX0 = x - mWidth/2;
        mY0 = y - mHeight/2;
        if (mX0 < 0) mX0 = 0;
        else if (mX0 > view.mWidth - mWidth) mX0 = view.mWidth - mWidth;
        if (mY0 < 0) mY0 = 0;
        else if (mY0 > view.mHeight - mHeight) mY0 = view.mHeight - mHeight;
        // The pin starts on the box corner facing the view's center, so the tail points inward;
        // for the tap above that is the bottom-right corner, (200, 132).
        if (x < view.mWidth/2)
            mXPin = mX0 + mWidth;
        else
            mXPin = mX0;
        if (y < view.mHeight/2)
            mYPin = mY0 + mHeight;
        else
            mYPin = mY0;
        
        // mPath and mRect must exist before updateBalloonPath runs, since it writes into both
        // rather than creating them.
        mPath = new Path();
        mRect = new RectF(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
        mPath.setFillType(Path.FillType.WINDING);
        mPath.reset();
        updateBalloonPath();
    }
    
    /**
     * Rebuilds pixel geometry from the stored fractions for the current view size and recreates
     * the transient path and box. A deserialized object has null mPath and mRect until this runs,
     * so it must come before any drawing or hit test.
     */
    @Override
    public void initSupply(DoodleView view)
    {
        mX0 = (float) (mRelX0 * view.mWidth);
        mY0 = (float) (mRelY0 * view.mHeight);
        mWidth = (float) (mRelWidth * view.mWidth);
        mHeight = (float) (mRelHeight * view.mHeight);
        mXPin = (float) (mRelXPin * view.mWidth);
        mYPin = (float) (mRelYPin * view.mHeight);
 
        mPath = new Path();
        mRect = new RectF(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
        mPath.setFillType(Path.FillType.WINDING);
        updateBalloonPath();
    }
    
    /**
     * Inverse of initSupply: converts pixel geometry to fractions of this view so that a saved
     * balloon scales to another view size. Example: an mX0 of 200 in an 800-wide view stores 0.25,
     * which initSupply turns into 100 in a 400-wide view.
     */
    @Override
    public void finalizeSupply(DoodleView view)
    {
        mRelX0 = mX0 / view.mWidth;
        mRelY0 = mY0 / view.mHeight;
        mRelWidth = mWidth / view.mWidth;
        mRelHeight = mHeight / view.mHeight;
        mRelXPin = mXPin / view.mWidth;
        mRelYPin = mYPin / view.mHeight;
    }

    /**
     * Hit test on the body box only, ignoring the tail. It overwrites mStatus either way, so a hit
     * arms a whole-balloon move and a miss clears any handle status set earlier by isInHandleArea.
     */
    @Override
    public boolean contains(float x, float y)
    {
        if (mRect.contains(x, y)) {
            mStatus = STATUS_MOVE;
            return true;
        }
        mStatus = STATUS_NULL;
        return false;
    }

    /**
     * Same as contains, but for a rectangle that overlaps the body box.
     */
    @Override
    public boolean intersect(RectF rect)
    {
        if (RectF.intersects(mRect, rect)) {
            mStatus = STATUS_MOVE;
            return true;
        }
        mStatus = STATUS_NULL;
        return false;
    }

    /**
     * Applies one drag step according to mStatus. Body moves are not clamped to the view, while
     * the pin is held 20 pixels inside each view edge.
     */
    @Override
    public void actionMove(DoodleView view, float dx, float dy)
    {
        if (mStatus == STATUS_MOVE) {
            mX0 += dx;
            mY0 += dy;
        }
        else if (mStatus == STATUS_PIN_MOVE) {
            mXPin += dx;
            mYPin += dy;
            // Example: in an 800-wide view, a pin dragged to x 790 is held at 780.
            if (mXPin <= 20) 
                mXPin = 20;
            else if (mXPin >= view.mWidth - 20)
                mXPin = view.mWidth - 20;
            if (mYPin <= 20) 
                mYPin = 20;
            else if (mYPin >= view.mHeight - 20)
                mYPin = view.mHeight - 20;
        }
        else if (mStatus == STATUS_SCALE_1ST) {
            // Each scale case keeps the corner opposite the dragged one fixed: a case that moves
            // the left or top edge shifts the origin by the delta and shrinks the size by the same
            // amount. SCALE_1ST drags the bottom-right corner, 2ND the top-right, 3RD the
            // bottom-left and 4TH the top-left.
            mWidth += dx;
            mHeight += dy;
        }
        else if (mStatus == STATUS_SCALE_2ND) {
            mWidth += dx;
            mHeight -= dy;
            mY0 += dy;
        }
        else if (mStatus == STATUS_SCALE_3RD) {
            mWidth -= dx;
            mHeight += dy;
            mX0 += dx;
        }
        else if (mStatus == STATUS_SCALE_4TH) {
            // Example: dx 10 and dy 5 on a box at (100, 50) sized 200 by 100 give origin (110, 55)
            // and size 190 by 95, so the right edge stays at 300 and the bottom at 150. Dragging
            // past the fixed edge makes the size negative.
            mWidth -= dx;
            mHeight -= dy;
            mX0 += dx;
            mY0 += dy;
        }
        // Runs in every status, including STATUS_NULL, where no geometry changes.
        updateBalloonPath();
    }
    
    /**
     * Ends a gesture; after this, actionMove changes no geometry until a hit test arms a new
     * status.
     */
    @Override
    public void resetStatus()
    {
        mStatus = STATUS_NULL;
    }

    @Override
    public int getDoodleType()
    {
        return TYPE_BALLOON;
    }
    
    /**
     * Copies the pixel geometry and the pin into a new snapshot. Text, type, colours and sizes are
     * not captured, so commands built on it undo geometry only.
     */
    @Override
    public DoodleData storeData()
    {
        BalloonData myData = new BalloonData();
        myData.mWidth = mWidth;
        myData.mHeight = mHeight;
        myData.mX0 = mX0;
        myData.mY0 = mY0;
        myData.mXPin = mXPin;
        myData.mYPin = mYPin;
        return myData;
    }
    
    /**
     * Restores a snapshot from storeData and rebuilds the path, so drawing and hit tests match the
     * restored box.
     */
    @Override
    public void setData(DoodleData data)
    {
        mWidth = data.mWidth;
        mHeight = data.mHeight;
        mX0 = data.mX0;
        mY0 = data.mY0;
        mXPin = ((BalloonData)data).mXPin;
        mYPin = ((BalloonData)data).mYPin;
        updateBalloonPath();
    }
    
    /**
     * Exchanges the object's geometry with the snapshot in place: after the call the snapshot
     * holds what the object had, so a second call brings back the first state. The temporaries are
     * needed because the snapshot fields are overwritten before the object reads them back.
     */
    @Override
    public void switchData(DoodleData data)
    {
        float tmpWidth, tmpHeight, tmpx0, tmpy0, tmpxPin, tmpyPin;
        BalloonData ballData = (BalloonData)data;
        tmpWidth = ballData.mWidth;
        tmpHeight = ballData.mHeight;
        tmpx0 = ballData.mX0;
        tmpy0 = ballData.mY0;
        tmpxPin = ballData.mXPin;
        tmpyPin = ballData.mYPin;
        
        ballData.mWidth = mWidth;
        ballData.mHeight = mHeight;
        ballData.mX0 = mX0;
        ballData.mY0 = mY0;
        ballData.mXPin = mXPin;
        ballData.mYPin = mYPin;
        mWidth = tmpWidth;
        mHeight = tmpHeight;
        mX0 = tmpx0;
        mY0 = tmpy0;
        mXPin = tmpxPin;
        mYPin = tmpyPin;
        updateBalloonPath();
    }
    
    /**
     * Tests the pin handle first, so where it overlaps the scale handle the pin wins. Each hit
     * area is the size of its handle bitmap, centered on the handle point. A miss returns false
     * and leaves mStatus as it was.
     */
    @Override
    public boolean isInHandleArea(DoodleView view, float x, float y)
    {
        float xx = 0;
        float yy = 0;
        int corner = 0;
        RectF rect = new RectF();
        
        // rx and ry are the box center's offset from the view center, and the scale handle goes on
        // the box corner that faces the view center; Math.abs keeps the edge correct when the size
        // is negative. Example: an 800 by 600 view with a box at (0, 0) sized 200 by 132 gives rx
        // -300 and ry -234, so the handle sits at (200, 132) as corner 0.
        float rx = mX0+mWidth/2 - view.mWidth/2;
        float ry = mY0+mHeight/2 - view.mHeight/2;
        // corner 0 to 3 names the corner: right-bottom, right-top, left-bottom, left-top. Each
        // matches a scale case in actionMove.
        if (rx < 0) {
            xx = mX0+mWidth/2 + Math.abs(mWidth/2);
            if (ry < 0) {
                yy = mY0+mHeight/2 + Math.abs(mHeight/2);
                corner = 0;
            } else {
                yy = mY0+mHeight/2 - Math.abs(mHeight/2);
                corner = 1;
            }
        } else {
            xx = mX0+mWidth/2 - Math.abs(mWidth/2);
            if (ry < 0) {
                yy = mY0+mHeight/2 + Math.abs(mHeight/2);
                corner = 2;
            } else {
                yy = mY0+mHeight/2 - Math.abs(mHeight/2);
                corner = 3;
            }
        }

        rect.set(mXPin - HandleBitmap.getBmpMove().getWidth()/2,
                mYPin - HandleBitmap.getBmpMove().getHeight()/2,
                mXPin + HandleBitmap.getBmpMove().getWidth()/2,
                mYPin + HandleBitmap.getBmpMove().getHeight()/2);
        if (rect.contains(x, y)) {
            mStatus = STATUS_PIN_MOVE;
            return true;
        }
        
        rect.set(xx - HandleBitmap.getBmpScale().getWidth()/2,
                 yy - HandleBitmap.getBmpScale().getHeight()/2,
                 xx + HandleBitmap.getBmpScale().getWidth()/2,
                 yy + HandleBitmap.getBmpScale().getHeight()/2);
        if (rect.contains(x, y)) {
            mStatus = STATUS_SCALE_1ST;
            mStatus += corner;
            return true;
        }

        return false;
    }
    
    /**
     * Draws the pin and scale handles at the same points isInHandleArea tests, so the two methods
     * must change together. It also mutates geometry: after drawing, a negative width or height is
     * folded back into a positive size.
     */
    @Override
    public void drawHandleBitmap(DoodleView view, Canvas canvas, Paint paint)
    {
        float x = 0;
        float y = 0;
        
        float rx = mX0+mWidth/2 - view.mWidth/2;
        float ry = mY0+mHeight/2 - view.mHeight/2;
        
        if (rx < 0) {
            x = mX0+mWidth/2 + Math.abs(mWidth/2);
        } else {
            x = mX0+mWidth/2 - Math.abs(mWidth/2);
        }
        if (ry < 0) {
            y = mY0+mHeight/2 + Math.abs(mHeight/2);
        } else {
            y = mY0+mHeight/2 - Math.abs(mHeight/2);
        }
        canvas.drawBitmap(HandleBitmap.getBmpMove(), 
                mXPin - HandleBitmap.getBmpMove().getWidth()/2,
                mYPin - HandleBitmap.getBmpMove().getHeight()/2,
                paint);
        canvas.drawBitmap(HandleBitmap.getBmpScale(),
                 x - HandleBitmap.getBmpScale().getWidth()/2,
                 y - HandleBitmap.getBmpScale().getHeight()/2,
                 paint);
    
        // normalize a negative size left over from scaling past the opposite edge
        if (mWidth < 0) {
            // Example: an mX0 of 100 with an mWidth of -40 becomes an mX0 of 60 with an mWidth of
            // 40, the same span from 60 to 100.
            mX0 += mWidth;
            mWidth = -mWidth;
        }
        if (mHeight < 0) {
            mY0 += mHeight;
            mHeight = -mHeight;
        }
        // Rebuild, since the normalization may have moved the origin.
        updateBalloonPath();
    }
    
    private void updateBalloonPath2()
    {
        float left, right, top, bottom;
        if (mWidth > 0) {
            left = mX0;
            right = mX0 + mWidth;
        } else {
            left = mX0 + mWidth;
            right = mX0;
        }
        if (mHeight > 0) {
            top = mY0;
            bottom = mY0 + mHeight;
        } else {
            top = mY0 + mHeight;
            bottom = mY0;
        }

        Rect rect = new Rect((int)left, (int)top, (int)right, (int)bottom);
        Region rgrect = new Region(rect);
        Path path = new Path();
        path.reset();
        mPath.reset();
        mRect.set(left, top, right, bottom);
        switch (mType) {
        case SPEECH:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        case RECTANGLE:
            mPath.addRect(mRect, Path.Direction.CCW);
            break;
        case THOUGHT:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        case WHISPER:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        case ROUNDED:
            mPath.addRoundRect(mRect, 20, 20, Path.Direction.CCW);
            break;
        case SCREAM:
            mPath.addPath(getScreamRect());
            break;
        default:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        }
        rgrect.setPath(mPath, rgrect);
        
        if (mYPin > mY0 + mHeight/2) {
            top = mY0 + mHeight/2;
            bottom = mYPin;
        } else {
            top = mYPin;
            bottom = mY0 + mHeight/2;
        }
        if (mXPin > mX0 + mWidth/2 + Math.abs(mWidth)) {
            left = mX0 + mWidth/2 - Math.abs(mWidth);
            right = mXPin;
        } else if (mXPin < mX0 + mWidth/2 - Math.abs(mWidth)/10) {
            left = mXPin;
            right = mX0 + mWidth/2 + Math.abs(mWidth);
        } else {
            left = mX0 + mWidth/2 - Math.abs(mWidth);
            right = mX0 + mWidth/2 + Math.abs(mWidth);
        }
        rect.set((int)left, (int)top, (int)right, (int)bottom);
        Region rgpin = new Region(rect);
        mPath.reset();
        if (mType == THOUGHT) {
            mPath.addPath(getThoughtCircle());
        } else {
            mPath.moveTo(mX0 + mWidth/2 - Math.abs(mWidth)/10, mY0 + mHeight/2);
            mPath.lineTo(mXPin, mYPin);
            mPath.lineTo(mX0 + mWidth/2 + Math.abs(mWidth)/10, mY0 + mHeight/2);
            mPath.close();
        }
        rgpin.setPath(mPath, rgpin);
        rgrect.op(rgpin, Region.Op.UNION);
        mPath.reset();
        mPath = rgrect.getBoundaryPath();
    }
    
    /**
     * Rebuilds mRect as the box with ordered edges and refills mPath with the tail contour
     * followed by the body contour; mPath keeps the WINDING fill type set where it was created.
     * The tail is a triangle from two base points on the box's center line, a tenth of the width
     * to either side, out to the pin, while THOUGHT uses a chain of circles instead.
     */
    private void updateBalloonPath()
    {
        float left = 0;
        float right = 0;
        float top = 0;
        float bottom = 0;
        
        if (mWidth > 0) {
            left = mX0;
            right = mX0 + mWidth;
        } else {
            left = mX0 + mWidth;
            right = mX0;
        }
        if (mHeight > 0) {
            top = mY0;
            bottom = mY0 + mHeight;
        } else {
            top = mY0 + mHeight;
            bottom = mY0;
        }
    
        mRect.set(left, top, right, bottom);
        mPath.reset();
        if (mType == THOUGHT) {
            mPath.addPath(getThoughtCircle());
        } else {
            // The base points are visited in opposite order when the pin is above the center,
            // which gives the triangle the same turning direction on either side. Example: a width
            // of 200 with center x 100 puts the base points at x 80 and 120.
            if (mYPin > mY0 + mHeight/2) {
                mPath.moveTo(mX0 + mWidth/2 - Math.abs(mWidth)/10, mY0 + mHeight/2);
                mPath.lineTo(mXPin, mYPin);
                mPath.lineTo(mX0 + mWidth/2 + Math.abs(mWidth)/10, mY0 + mHeight/2);
            } else {
                mPath.moveTo(mX0 + mWidth/2 + Math.abs(mWidth)/10, mY0 + mHeight/2);
                mPath.lineTo(mXPin, mYPin);
                mPath.lineTo(mX0 + mWidth/2 - Math.abs(mWidth)/10, mY0 + mHeight/2);
            }
            mPath.close();
        }
        // THOUGHT and WHISPER share the SPEECH oval body; they differ only in the tail and, for
        // WHISPER, the dashed outline drawn in draw.
        switch (mType) {
        case SPEECH:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        case RECTANGLE:
            mPath.addRect(mRect, Path.Direction.CCW);
            break;
        case THOUGHT:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        case WHISPER:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        case ROUNDED:
            mPath.addRoundRect(mRect, 20, 20, Path.Direction.CCW);
            break;
        case SCREAM:
            mPath.addPath(getScreamRect());
            break;
        default:
            mPath.addOval(mRect, Path.Direction.CCW);
            break;
        }
    }
    
    /**
     * Paints in three passes on the caller's paint: outline, fill, then text. The outline is drawn
     * only when the fill is fully opaque, as a stroke twice mOutlineWidth wide, and the fill then
     * covers its inner half. Example: an outline width of 4 strokes 8 pixels, of which 4 stay
     * visible outside the shape.
     */
    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if (Color.alpha(mFillColor) == 255) {
            paint.setColor(mOutlineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mOutlineWidth*2);
            if (mType == WHISPER) {
                DashPathEffect dash = new DashPathEffect(new float[] {5,5,5,5}, 1);
                paint.setPathEffect(dash);
            }
            canvas.drawPath(mPath, paint);
            // The paint is shared, so the dash effect is removed before the fill and text passes.
            if (mType == WHISPER) {
                paint.setPathEffect(null);
            }
        }

        paint.setColor(mFillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, paint);
        
        // Leaves the caller's paint in FILL style with the text colour, and drawRectText also sets
        // its text size.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mTextColor);
        showText(canvas, paint, mText);
    }
    
    /**
     * Builds thought bubbles from the pin toward the box center: a circle of radius 4 on the pin,
     * then circles along that line, each 3 larger than the last, with gaps of 18, 28, 38 and so
     * on, stopping once the distance passes the pin-to-center length. Example: a length of 100
     * gives circles at distances 0, 18, 46 and 84 with radii 4, 7, 10 and 13; the next, at 132, is
     * past the end.
     */
    private Path getThoughtCircle()
    {
        Path path = new Path();
        path.reset();
        float centerx = mX0 + mWidth/2;
        float centery = mY0 + mHeight/2;
        float sx = centerx - mXPin;
        float sy = centery - mYPin;
        double hypo = Math.sqrt(sx*sx + sy*sy);
        float x = mXPin;
        float y = mYPin;
        float radius = 4;
        path.addCircle(x, y, radius, Path.Direction.CCW);
        // When the pin sits on the center, the length is 0, the loop never runs and only the pin
        // circle is drawn.
        double ds = 18;
        x = mXPin + (float)(sx*ds/hypo);
        y = mYPin + (float)(sy*ds/hypo);
        radius += 3;
        for (int i=1; ds<=hypo; i++) {
            path.addCircle(x, y, radius, Path.Direction.CCW);
            ds += (18 + i*10);
            x = mXPin + (float)(sx*ds/hypo);
            y = mYPin + (float)(sy*ds/hypo);
            radius += 3;
        }
        return path;
    }
    
    /**
     * Builds a jagged closed outline around the box center. The rate arrays give six points of the
     * upper-left quarter as fractions of the half width and half height, from (cx, cy - 0.75 hh)
     * to the left midpoint (cx - hw, cy). The next three loops mirror them into the lower-left,
     * lower-right and upper-right quarters, ending back at the first point, and Math.abs makes a
     * negative size give the same shape.
     */
    private Path getScreamRect()
    {
        float[] mXRates = {0, 0.256f, 0.41f, 0.718f, 0.744f, 1};
        float[] mYRates = {0.75f, 1f, 0.667f, 0.708f, 0.292f, 0};
        float cx = mX0 + mWidth/2;
        float cy = mY0 + mHeight/2;
        float hw =  Math.abs(mWidth)/2;
        float hh = Math.abs(mHeight)/2;
        
        Path path = new Path();
        path.reset();
        path.moveTo(cx-mXRates[0]*hw, cy-mYRates[0]*hh);
        for (int i=1; i<6; i++) {
            path.lineTo(cx-mXRates[i]*hw, cy-mYRates[i]*hh);
        }
        for (int i=4; i>=0; i--) {
            path.lineTo(cx-mXRates[i]*hw, cy+mYRates[i]*hh);
        }
        for (int i=1; i<6; i++) {
            path.lineTo(cx+mXRates[i]*hw, cy+mYRates[i]*hh);
        }
        for (int i=4; i>=0; i--) {
            path.lineTo(cx+mXRates[i]*hw, cy-mYRates[i]*hh);
        }
        path.close();
        return path;
    }
    
    /**
     * Wraps text by character width into lines no wider than width, keeps at most floor(height /
     * size) lines, and draws each line centered horizontally with the block centered vertically.
     * nums holds each line's start index, with the text end after the last one, and wids holds
     * each line's width.
     */
    private void drawRectText(Canvas canvas, Paint paint, String text, 
            float x, float y, float width, float height)
    {
        float[] widths = new float[text.length()];
        float size = mTextSize;
        paint.setTextSize(size);
        int count = paint.getTextWidths(text, 0, text.length(), widths);
        float lines = height/size;
        float wid = 0;
        int i, j=1, m = 0;
        int nums[] = new int[(int)lines+1];
        float wids[] = new float[(int)lines];
        nums[0] = 0;
        for (i=0; i<count; i++) {
            wid += widths[i];
            // When adding character i overflows the line, the line ends before it and i-- makes
            // the loop take the same character again as the first of the next line. Breaks stop
            // once the line limit is reached, and text past the last line is not drawn.
            if (wid > width && j <= lines) {
                nums[j] = i;
                wids[j-1] = wid - widths[i];
                wid = 0;
                m = i;
                i--;
                j++;
            }
        }
        // Below the limit, the remainder becomes the last line; otherwise j steps back to the
        // number of lines already recorded. Empty text, or a box shorter than one line, takes the
        // else branch with j becoming 0, so nothing is drawn.
        if (m<count && j<=lines) {
            nums[j] = count;
            wids[j-1] = wid;
        } else {
            j--;
        }
        // Baseline of the first line: the j-line block is centered in the box, then one size is
        // added because drawText places text on its baseline. Example: height 100, size 18 and two
        // lines give baselines at y + 50 and y + 68.
        float h = height/2 + y - j*size/2 + size;
        for (i=0; i<j; i++) {
            canvas.drawText(text, nums[i], nums[i+1], 
                    width/2 + x - wids[i]/2, h + i*size, paint);
        }
    }
    
    /**
     * Chooses the text box inside the shape: RECTANGLE and ROUNDED use the whole box, and every
     * other type uses the central 70.7% on each axis, whose corners lie on the inscribed oval
     * since 0.707 squared plus 0.707 squared is about 1. The negative-size branches use the far
     * edge as origin, so both signs give the same box. Example: an mX0 of 300 with an mWidth of
     * -200 gives left 100, width 141.4 and x 129.3.
     */
    private void showText(Canvas canvas, Paint paint, String text)
    {
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;
        
        if (mWidth < 0) {
            switch (mType) {
            case SPEECH:
                width = -mWidth *0.707f;
                x = mX0+mWidth + (-mWidth*0.293f)/2;
                break;
            case RECTANGLE:
                width = -mWidth;
                x = mX0 + mWidth;
                break;
            case THOUGHT:
                width = -mWidth *0.707f;
                x = mX0+mWidth + (-mWidth*0.293f)/2;
                break;
            case WHISPER:
                width = -mWidth *0.707f;
                x = mX0+mWidth + (-mWidth*0.293f)/2;
                break;
            case ROUNDED:
                width = -mWidth;
                x = mX0 + mWidth;
                break;
            case SCREAM:
                width = -mWidth *0.707f;
                x = mX0+mWidth + (-mWidth*0.293f)/2;
                break;
            default:
                width = -mWidth *0.707f;
                x = mX0+mWidth + (-mWidth*0.293f)/2;
                break;
            }
        } else {
            switch (mType) {
            case SPEECH:
                width = mWidth *0.707f;
                x = mX0+mWidth *0.293f/2;
                break;
            case RECTANGLE:
                width = mWidth;
                x = mX0;
                break;
            case THOUGHT:
                width = mWidth *0.707f;
                x = mX0+mWidth *0.293f/2;
                break;
            case WHISPER:
                width = mWidth *0.707f;
                x = mX0+mWidth *0.293f/2;
                break;
            case ROUNDED:
                width = mWidth;
                x = mX0;
                break;
            case SCREAM:
                width = mWidth *0.707f;
                x = mX0+mWidth *0.293f/2;
                break;
            default:
                width = mWidth *0.707f;
                x = mX0+mWidth *0.293f/2;
                break;
            }
        }
        if (mHeight < 0) {
            switch (mType) {
            case SPEECH:
                height = -mHeight *0.707f;
                y = mY0+mHeight + (-mHeight*0.293f)/2;
                break;
            case RECTANGLE:
                height = -mHeight;
                y = mY0 + mHeight;
                break;
            case THOUGHT:
                height = -mHeight *0.707f;
                y = mY0+mHeight + (-mHeight*0.293f)/2;
                break;
            case WHISPER:
                height = -mHeight *0.707f;
                y = mY0+mHeight + (-mHeight*0.293f)/2;
                break;
            case ROUNDED:
                height = -mHeight;
                y = mY0 + mHeight;
                break;
            case SCREAM:
                height = -mHeight *0.707f;
                y = mY0+mHeight + (-mHeight*0.293f)/2;
                break;
            default:
                height = -mHeight *0.707f;
                y = mY0+mHeight + (-mHeight*0.293f)/2;
                break;
            }
        } else {
            switch (mType) {
            case SPEECH:
                height = mHeight *0.707f;
                y = mY0+mHeight *0.293f/2;
                break;
            case RECTANGLE:
                height = mHeight;
                y = mY0;
                break;
            case THOUGHT:
                height = mHeight *0.707f;
                y = mY0+mHeight *0.293f/2;
                break;
            case WHISPER:
                height = mHeight *0.707f;
                y = mY0+mHeight *0.293f/2;
                break;
            case ROUNDED:
                height = mHeight;
                y = mY0;
                break;
            case SCREAM:
                height = mHeight *0.707f;
                y = mY0+mHeight *0.293f/2;
                break;
            default:
                height = mHeight *0.707f;
                y = mY0+mHeight *0.293f/2;
                break;
            }
        }
    
        drawRectText(canvas, paint, text, x, y, width, height);
    }
    
    public String getText()
    {
        return mText;
    }
    
    /**
     * Only stores the text; nothing is rebuilt because the text is laid out again on each draw.
     */
    public void setText(String text)
    {
        mText = text;
    }

    public int getTextSize()
    {
        return mTextSize;
    }
    
    public void setTextSize(int size)
    {
        mTextSize = size;
    }

    public int getOutlineWidth()
    {
        return mOutlineWidth;
    }
    
    public void setOutlineWidth(int width)
    {
        mOutlineWidth = width;
    }

    public int getType()
    {
        return mType;
    }
    
    /**
     * Rebuilds the path at once because both body and tail depend on the type; codes that are not
     * listed draw as the default oval.
     */
    public void setType(int type)
    {
        mType = type;
        updateBalloonPath();
    }
    
    /**
     * Returns 0 for a selector that matches none of the three colours.
     */
    @Override
    public int getColor(int which)
    {
        if (which == TEXT_COLOR) {
            return mTextColor;
        } else if (which == FILL_COLOR) {
            return mFillColor;
        } else if (which == OUTLINE_COLOR) {
            return mOutlineColor;
        }
        return 0;
    }

    /**
     * A selector that matches none of the three colours changes nothing.
     */
    @Override
    public void setColor(int color, int which)
    {
        if (which == TEXT_COLOR) {
            mTextColor = color;
        } else if (which == FILL_COLOR) {
            mFillColor = color;
        } else if (which == OUTLINE_COLOR) {
            mOutlineColor = color;
        }
    }
}
