/*
 * Caches the three handle images in static fields shared by every doodle object in the process.
 * init decodes each image only if it is not already loaded, so repeated calls cost little. The
 * getters only read the cache and return null until init has run. That makes init a precondition
 * for callers such as StickerObject, which measure the scale bitmap.
 */
package com.gartalin.peacock.photo.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gartalin.peacock.photo.gallery.R;

public class HandleBitmap {
    public final static String TAG = "HandleBitmap";
    public final static int MOVE = 0;
    public final static int SCALE = 1;
    public final static int ROTATE = 2;
    private static Bitmap mBmpMove = null;
    private static Bitmap mBmpScale = null;
    private static Bitmap mBmpRotate = null;

    /**
     * The Context is used only to reach Resources; the decoded bitmaps are static and stay cached
     * after that Context is gone.
     */
    static void init(Context context) {
        if (mBmpMove == null) {
            mBmpMove = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.handle_move);
        }

        if (mBmpScale == null) {
            mBmpScale = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.handle_scale);
        }

        if (mBmpRotate == null) {
            mBmpRotate = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.handle_rotate);
        }
    }

    /**
     * Maps MOVE, SCALE or ROTATE to its cached bitmap; any other value returns null.
     */
    static Bitmap getBitmap(int action) {
        Bitmap bitmap = null;
        switch (action) {
            case MOVE:
                bitmap = mBmpMove;
                break;
            case SCALE:
                bitmap = mBmpScale;
                break;
            case ROTATE:
                bitmap = mBmpRotate;
                break;
        }
        return bitmap;
    }

    static Bitmap getBmpMove() {
        return mBmpMove;
    }

    static Bitmap getBmpScale() {
        return mBmpScale;
    }

    static Bitmap getBmpRotate() {
        return mBmpRotate;
    }
}
