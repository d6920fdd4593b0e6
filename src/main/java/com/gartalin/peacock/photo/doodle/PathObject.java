/*
 * Freehand stroke that can be moved but not resized. The stroke is kept twice: mPoints holds the
 * raw x,y samples and is serialized, while mPath and mBounds are transient. The path is shifted so
 * its top-left sits at the origin, and mX0,mY0 give its position on screen. Hit tests and drawing
 * translate by mX0,mY0 to work in these local coordinates. finalizeSupply saves the position as
 * fractions of the view size, and initSupply rebuilds path, bounds and position from them. After
 * deserialization, initSupply must therefore run before draw or any hit test.
 */
package com.gartalin.peacock.photo.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.Vector;

public class PathObject implements DoodleObject, Serializable {
    public final static String TAG = "PathObject";
    private static final long serialVersionUID = 1;
    private static final int STATUS_NULL = 0;
    private static final int STATUS_MOVE = 1;
    /**
     * Minimum hit-box size in pixels; bounds thinner than this are widened so the stroke can still
     * be picked.
     */
    private static final int PATH_TOLERANCE = 20;
    private transient Path mPath;
    /**
     * Flat list of alternating x and y values.
     */
    private Vector<Float> mPoints;
    private int mColor = Color.BLACK;

    private float mWidth = 10;
    private transient RectF mBounds;
    private double mRelX0, mRelY0;
    private transient float mX0, mY0;

    private int mStatus = STATUS_NULL;

    public PathObject(Path path, Vector<Float> points, int color, float width) {
        mPoints = new Vector<Float>(points);
        mPath = new Path(path);
        mColor = color;
        mWidth = width;
        mBounds = new RectF();
        mPath.computeBounds(mBounds, false);
        // Moving the path to the origin and keeping its old top-left in mX0,mY0 lets every other
        // method treat mX0,mY0 as the only position.
        mPath.offset(-mBounds.left, -mBounds.top);
        mX0 = mBounds.left;
        mY0 = mBounds.top;
        mBounds.offsetTo(0, 0);
        // The padding is centred on thin strokes. Example: a vertical stroke at x=50 from y=10 to
        // y=90 has bounds of width 0. After offsetTo those bounds are 0,0,0,80, and padding turns
        // them into left -10 and right 10 (20/2 in integer math is 10), while the height of 80 is
        // unchanged.
        if (mBounds.width() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left - PATH_TOLERANCE / 2, mBounds.top, mBounds.right
                    + PATH_TOLERANCE / 2, mBounds.bottom);
        }
        if (mBounds.height() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left, mBounds.top - PATH_TOLERANCE / 2, mBounds.right,
                    mBounds.bottom + PATH_TOLERANCE / 2);
        }
    }

    @Override
    public void initSupply(DoodleView doodleView) {

        mPath = new Path();

        // Needs at least one x,y pair and an even number of values, otherwise the get calls throw.
        int num = mPoints.size();
        float previousX = mPoints.get(0);
        float previousY = mPoints.get(1);
        float currentX = previousX;
        float currentY = previousY;
        mPath.moveTo(previousX, previousY);
        // Each sample becomes a control point, and the curve ends at the midpoint between it and
        // the next sample, which smooths corners. Example: points (0,0),(10,0),(20,10) give
        // moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,15,5), and the final lineTo then reaches
        // (20,10).
        for (int i = 2; i < num; i += 2) {
            currentX = mPoints.get(i);
            currentY = mPoints.get(i + 1);
            mPath.quadTo(previousX, previousY, (previousX + currentX) / 2,
                    (previousY + currentY) / 2);
            previousX = currentX;
            previousY = currentY;
        }

        // Without this step the stroke would stop at the last midpoint, short of the final sample.
        mPath.lineTo(previousX, previousY);

        // Same normalization and padding as the constructor; the position then comes from the
        // relative fields, not from the bounds.
        mBounds = new RectF();
        mPath.computeBounds(mBounds, false);
        mPath.offset(-mBounds.left, -mBounds.top);
        mBounds.offsetTo(0, 0);
        if (mBounds.width() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left - PATH_TOLERANCE / 2, mBounds.top, mBounds.right
                    + PATH_TOLERANCE / 2, mBounds.bottom);
        }
        if (mBounds.height() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left, mBounds.top - PATH_TOLERANCE / 2, mBounds.right,
                    mBounds.bottom + PATH_TOLERANCE / 2);
        }

        mX0 = (float) (mRelX0 * doodleView.mWidth);
        mY0 = (float) (mRelY0 * doodleView.mHeight);
    }

    @Override
    public void finalizeSupply(DoodleView doodleView) {
        // Example: mX0=200 in an 800-pixel-wide view saves 0.25, which initSupply turns into 120
        // on a 480-pixel-wide view.
        mRelX0 = mX0 / doodleView.mWidth;
        mRelY0 = mY0 / doodleView.mHeight;
    }

    @Override
    public void actionMove(DoodleView doodleView, float dx, float dy) {
        // Moves whenever called; unlike StickerObject it does not check mStatus.
        mX0 = mX0 + dx;
        mY0 = mY0 + dy;
    }

    @Override
    public boolean contains(float x, float y) {
        boolean bRet = false;

        // Maps the touch point into the path's local frame before testing the padded bounds. A hit
        // sets STATUS_MOVE and a miss clears it.
        if (mBounds.contains(x - mX0, y - mY0)) {
            mStatus = STATUS_MOVE;
            bRet = true;
        } else {
            mStatus = STATUS_NULL;
        }

        return bRet;
    }

    @Override
    public boolean intersect(RectF rect) {
        boolean bRet = false;
        // The query rectangle is shifted by -mX0,-mY0 so it is compared in the same local frame as
        // mBounds.
        if (RectF.intersects(mBounds, new RectF(rect.left - mX0, rect.top - mY0, rect.right - mX0,
                rect.bottom - mY0))) {
            mStatus = STATUS_MOVE;
            bRet = true;
        } else {
            mStatus = STATUS_NULL;
        }

        return bRet;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mWidth);
        // Translating and then reversing the translation leaves the canvas as it was for the next
        // object.
        canvas.translate(mX0, mY0);
        canvas.drawPath(mPath, paint);
        canvas.translate(-mX0, -mY0);
    }

    @Override
    public void drawHandleBitmap(DoodleView doodleView, Canvas canvas, Paint paint) {
        // 5-pixel dashes and gaps with phase 1. The effect is cleared at the end so later drawing
        // with this shared paint is solid.
        float intervals[] = new float[] {
                5.0f, 5.0f, 5.0f, 5.0f
        };
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 1);
        paint.setPathEffect(dashPathEffect);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.translate(mX0, mY0);
        canvas.drawRect(mBounds, paint);
        canvas.translate(-mX0, -mY0);
        paint.setPathEffect(null);
    }

    @Override
    public int getDoodleType() {
        return TYPE_PATH;
    }

    @Override
    public boolean isInHandleArea(DoodleView doodleView, float x, float y) {
        // Paths have no handles, so a press never starts scaling or rotating.
        return false;
    }

    @Override
    public void resetStatus() {
        mStatus = STATUS_NULL;
    }

    @Override
    public void setData(DoodleData data) {
        // Only position is restored; the cast throws ClassCastException for data that is not a
        // PathData.
        PathData pathData = (PathData) data;
        mX0 = pathData.mX0;
        mY0 = pathData.mY0;
    }

    @Override
    public DoodleData storeData() {
        PathData data = new PathData();
        data.mX0 = mX0;
        data.mY0 = mY0;
        return data;
    }

    @Override
    public void switchData(DoodleData data) {
        // Exchanges position with the snapshot, so calling it twice with the same snapshot returns
        // both to their starting values.
        PathData pathData = (PathData) data;
        float tmp;

        tmp = pathData.mX0;
        pathData.mX0 = mX0;
        mX0 = tmp;

        tmp = pathData.mY0;
        pathData.mY0 = mY0;
        mY0 = tmp;
    }

    @Override
    public int getColor(int color_type) {
        // One color for the whole stroke; color_type is ignored.
        return mColor;
    }

    @Override
    public void setColor(int color, int color_type) {
        mColor = color;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public class PathData extends DoodleData {
    };
}
