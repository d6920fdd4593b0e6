/*
 * A touch-driven horizontal selector: it splits a bar into mItemCount equal cells and draws a
 * cursor over the selected one, with all painting done by a TouchSupplier. A touch maps its x to a
 * cell, updates mSelected and notifies the supplier. Any touch shows the bar and restarts a 4000
 * ms timer that hides it again; a key press hides it at once. setSupplier must be called before
 * the first draw, and a draw must happen before a touch, because onDraw uses mSupplier and
 * onTouchEvent uses mRcBar without null checks.
 */
package com.gartalin.peacock.photo.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SortTrackBar extends View {
    // track dimensions
    public static final int LEFT_PADDING = 60;
    public static final int RIGHT_PADDING = 60;
    public static final int TOP_PADDING = 0;
    public static final int BOTTOM_PADDING = 4;
    public static final int CURSOR_WIDTH = 100;
    public static final int BAR_HEIGHT = 20;
    
    // show track interval
    public static final int SHOW_IDLE_INTERVAL = 4000;
    
    // providing surface for drawing.
    public static interface TouchSupplier {
        void drawBackground(Canvas canvas, Paint paint);
        void drawTrack(Canvas canvas, Paint paint, Rect area);
        void drawCursor(Canvas canvas, Paint paint, Rect area);
        void onTrackBarSelect(int index);
    }
    
    protected TouchSupplier mSupplier;
    protected int mSelected = 0;
    protected int mItemCount = 15;
    protected Rect mRcBar;
    protected boolean mkeepAlive = false;
    protected Rect mRcTmp = new Rect();
    protected Animation mAin, mAout;
    protected Paint mPaint;
    protected int mWidth = 0;
    protected int mHeight = 0;
    
    public SortTrackBar(Context context) {
        super(context);
        mAin = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
        mAout = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
   }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (!(getWidth() > 0 && getHeight() > 0))
            return;
        
        mSupplier.drawBackground(canvas, mPaint);
        
        // Rebuilt only on a size change. It is inset width/20 on each side and starts below the
        // cursor strip; at 800x100 it becomes (40, 24, 760, 96).
        if (mRcBar == null || mWidth != getWidth() || mHeight != getHeight()) {
            mRcBar = new Rect(getWidth()/20, BAR_HEIGHT + BOTTOM_PADDING + TOP_PADDING,
                getWidth() - getWidth()/20, getHeight() - BOTTOM_PADDING);
            mWidth = getWidth();
            mHeight = getHeight();
        }
        
        mSupplier.drawTrack(canvas, mPaint, mRcBar);
        if (mItemCount > 0) {
            // Integer cell width, e.g. 720/15 = 48. The cursor spans from the view top to the bar
            // top and is shifted right by mSelected cells.
            int cw = (mRcBar.width()/mItemCount);
            // draw cursor
            mRcTmp.left = mRcBar.left;
            mRcTmp.right = mRcTmp.left + cw;
            mRcTmp.bottom = mRcBar.top;
            mRcTmp.top = 0;
            mRcTmp.offset(mSelected*cw, 0);
            mSupplier.drawCursor(canvas, mPaint, mRcTmp);
        }
    }

    /**
     * An out-of-range index is ignored, but the view still redraws.
     */
    public void setSelected(int index) {
        if (index >= 0 && index < mItemCount) {
            mSelected = index;
        }
        
        postInvalidate();
    }

    public int getSelected() {
        return mSelected;
    }

    public void setCount(int count) {
        // A selection past the new count moves to the last cell.
        mItemCount = count;
        // With count 0 the selection falls to 0.
        if (mSelected >= count) mSelected = count > 0 ? count - 1 : 0;
        postInvalidate();
    }

    public void setSupplier(TouchSupplier supplier) {
        this.mSupplier = supplier;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key hides the bar; returning false leaves the key unconsumed.
        show(false);
        return false;
    }
    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        touch();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (mSupplier != null && mItemCount > 0) {
                // calculate selected item
                int x = (int)event.getX() - mRcBar.left;
                int selected = x*mItemCount/mRcBar.width();
                if (selected < 0) selected = 0;
                if (selected >= mItemCount) selected = mItemCount - 1;
                
                
                // update view
                setSelected(selected);
                
                // notify the supplier
                mSupplier.onTrackBarSelect(selected);
                
                invalidate();
                
                return true;
            }
        }
        return false;
    }

    public void show(boolean bShow) {
        if (bShow) {
            setVisibility(View.VISIBLE);
            bringToFront();
            startAnimation(mAin);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on every touch. It shows the bar if hidden and pushes the hide timer back to a full
     * interval.
     */
    public void touch() {
        if (getVisibility() == View.INVISIBLE) 
            show(true);
        
        mRedrawHandler.sleep(SHOW_IDLE_INTERVAL);
    }
    
    
    /**
     * A delayed message 0 hides the bar. sleep removes any pending one first, so only the latest
     * touch sets the deadline.
     */
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            show(false);
        }
        
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so hiding
     * runs on that thread.
     */
    private RefreshHandler mRedrawHandler = new RefreshHandler();
}
