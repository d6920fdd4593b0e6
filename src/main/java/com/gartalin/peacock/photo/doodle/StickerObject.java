/*
 * Scalable picture sticker drawn from one of the bundled SVG resources through a native SvgRaster
 * handle. Geometry lives in transient pixel fields and in serialized fractions of the view size.
 * finalizeSupply converts the pixels to fractions, and initSupply converts them back and parses
 * the SVG again. A touch first goes through isInHandleArea or contains, which choose a status;
 * actionMove then moves or resizes according to that status. drawHandleBitmap places the scale
 * handle on the corner facing the view centre. It then folds back any negative size left by
 * resizing and records the flip in mXUpset or mYUpset, which draw uses when rendering.
 */
package com.gartalin.peacock.photo.doodle;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.toolkits.libsvgandroid.SvgRaster;
import com.gartalin.peacock.photo.gallery.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class StickerObject implements DoodleObject, Serializable {
    public final static String TAG = "StickerObject";
    private static final long serialVersionUID = 1;
    private static final int STATUS_NULL = 0;
    private static final int STATUS_MOVE = 1;
    private static final int STATUS_SCALE_1ST = 2;
    private static final int STATUS_SCALE_2ND = 3;
    private static final int STATUS_SCALE_3RD = 4;
    private static final int STATUS_SCALE_4TH = 5;
    /**
     * Resource table indexed by the sticker id. Valid ids are 0 to 29; any other id throws when
     * the resource is looked up.
     */
    private static final int[] mSvgIds = {
        R.raw.wmt_heart,
        R.raw.wmt_two_sixteeth_notes_1,
        R.raw.wmt_santa_hat,
        R.raw.wmt_flag_of_china,
        R.raw.wmt_jack_pirate_logo,      // pirate
        R.raw.wmt_plane_silhouet,
        R.raw.wmt_basketball,
        R.raw.wmt_soccer_ball,
        R.raw.wmt_clock,
        R.raw.wmt_cd_dvd,
        R.raw.wmt_pencil,
        R.raw.wmt_balin_book,   // book
        R.raw.wmt_flower,
        R.raw.wmt_tree,
        R.raw.wmt_cup_of_coffee,
        R.raw.wmt_sheep,
        R.raw.wmt_magnifying_glass, //glass
        R.raw.wmt_cartoon_eye,
        R.raw.wmt_a_new_computer,
        R.raw.wmt_decorative_sun,
        R.raw.wmt_fire_extinguisher,
        R.raw.wmt_glasses,
        R.raw.wmt_house,
        R.raw.wmt_padlock,
        R.raw.wmt_thumbtack_pushpin,
        R.raw.wmt_warning_notification,
        R.raw.wmt_teddy_bear,
        R.raw.wmt_alarm_clock,
        R.raw.wmt_red_umbrella,
        R.raw.wmt_glossy_emoticons,
    };
    private int mId = 0;
    private transient RectF mRectF;
    private transient float mX0;
    private transient float mY0;
    private transient float mWidth;
    private transient float mHeight;
    /**
     * Set when a resize has dragged one edge past the opposite one. These flags are serialized, so
     * the flip persists through finalizeSupply and initSupply.
     */
    private boolean mXUpset = false;
    private boolean mYUpset = false;
    private int mStatus = STATUS_NULL;
    /**
     * Default size as fractions of the view, used by the constructor; finalizeSupply overwrites
     * them with the current size.
     */
    private double mRelWidth = 0.125;
    private double mRelHeight = 0.22;
    private double mRelX0 = 0.0;
    private double mRelY0 = 0.0;
    /**
     * Native parser handle; it is released in finalize.
     */
    private long svgId;

    public class StickerData extends DoodleData {
    };

    public StickerObject(DoodleView doodleView, int id, float x, float y) {

        mWidth = (float) (mRelWidth * doodleView.mWidth);
        mHeight = (float) (mRelHeight * doodleView.mHeight);
        mId = id;
        mX0 = x - mWidth / 2;
        mY0 = y - mHeight / 2;

        // Example on an 800x480 view: the sticker is 100 by 105.6 pixels and is centred on the
        // touch point. A touch at (20,460) gives mX0=-30, which is clamped to 0. It gives
        // mY0=407.2, which is clamped to 480-105.6=374.4, so the sticker stays inside the view.
        if (mX0 < 0) {
            mX0 = 0;
        } else if (mX0 > (doodleView.mWidth - mWidth)) {
            mX0 = doodleView.mWidth - mWidth;
        }

        if (mY0 < 0) {
            mY0 = 0;
        } else if (mY0 > (doodleView.mHeight - mHeight)) {
            mY0 = doodleView.mHeight - mHeight;
        }

        // Hit-test box for contains and intersect. It is refreshed only here, in initSupply and in
        // drawHandleBitmap.
        mRectF = new RectF(mX0, mY0, mX0 + mWidth, mY0 + mHeight);

        Resources res = doodleView.getContext().getResources();
        // Reads the whole SVG text as UTF-8, line by line with the newlines restored. It then
        // hands the text to the native parser with antialiasing turned on.
        InputStream is = res.openRawResource(mSvgIds[id]);

        try {
            StringBuilder sb = new StringBuilder();

            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();

            svgId = SvgRaster.svgAndroidCreate();
            SvgRaster.svgAndroidParseBuffer(svgId, sb.toString());
            // Anti-aliasing - enable or disable / on or off
            SvgRaster.svgAndroidSetAntialiasing(svgId, true);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Runs when the sticker is garbage collected and frees the native parse result.
        SvgRaster.svgAndroidDestroy(svgId);
    }

    @Override
    public void initSupply(DoodleView doodleView) {

        // Rebuilds pixel geometry from the saved fractions, so the sticker keeps the same share of
        // the view after a size change. The SVG is parsed again into a new handle.
        mX0 = (float) (mRelX0 * doodleView.mWidth);
        mY0 = (float) (mRelY0 * doodleView.mHeight);
        mWidth = (float) (mRelWidth * doodleView.mWidth);
        mHeight = (float) (mRelHeight * doodleView.mHeight);
        mRectF = new RectF(mX0, mY0, mX0 + mWidth, mY0 + mHeight);

        Resources res = doodleView.getContext().getResources();
        InputStream is = res.openRawResource(mSvgIds[mId]);

        try {
            StringBuilder sb = new StringBuilder();

            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();

            svgId = SvgRaster.svgAndroidCreate();
            SvgRaster.svgAndroidParseBuffer(svgId, sb.toString());
            // Anti-aliasing - enable or disable / on or off
            SvgRaster.svgAndroidSetAntialiasing(svgId, true);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
    }

    @Override
    public void finalizeSupply(DoodleView doodleView) {
        // Example: mX0=200 and mWidth=100 on an 800-wide view are stored as 0.25 and 0.125.
        mRelX0 = mX0 / doodleView.mWidth;
        mRelY0 = mY0 / doodleView.mHeight;
        mRelWidth = mWidth / doodleView.mWidth;
        mRelHeight = mHeight / doodleView.mHeight;
    }

    @Override
    public void drawHandleBitmap(DoodleView doodleView, Canvas canvas, Paint paint) {
        float ptX, ptY;
        // Picks the corner facing the view centre. Example on an 800-wide view with mX0=100 and
        // mWidth=100: the sticker's centre at 150 lies 250 left of 400, so the handle goes on the
        // right edge at x=200.
        float fromViewCenterX = mX0 + mWidth / 2 - doodleView.mWidth / 2;
        float fromViewCenterY = mY0 + mHeight / 2 - doodleView.mHeight / 2;
        if (fromViewCenterX < 0) {
            // Adding |mWidth/2| yields the larger of the two edges whatever the sign of mWidth.
            // With mX0=100 and mWidth=-40 it gives 100, the right edge on screen. Subtracting, in
            // the other branch, gives the smaller edge.
            ptX = mX0 + mWidth / 2 + Math.abs(mWidth / 2);
            if (fromViewCenterY < 0) {
                ptY = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
            } else {
                ptY = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
            }
        } else {
            ptX = mX0 + mWidth / 2 - Math.abs(mWidth / 2);
            if (fromViewCenterY < 0) {
                ptY = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
            } else {
                ptY = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
            }
        }

        // The scale bitmap is centred on the chosen corner; HandleBitmap.init must have run first,
        // because the bitmap is measured here.
        canvas.drawBitmap(HandleBitmap.getBmpScale(), ptX - HandleBitmap.getBmpScale().getWidth() / 2,
                ptY - HandleBitmap.getBmpScale().getHeight() / 2, paint);
        // Resizing past the opposite edge leaves a negative size. This folds it back so mX0 is the
        // left edge and the width is positive, and toggles mXUpset. Example: mX0=100 and
        // mWidth=-40 become mX0=60 and mWidth=40. The height is handled the same way below.
        if (mWidth < 0) {
            mX0 += mWidth;
            mWidth = -mWidth;
            mXUpset = !mXUpset;
        }
        if (mHeight < 0) {
            mY0 += mHeight;
            mHeight = -mHeight;
            mYUpset = !mYUpset;
        }

        // Hit tests use this box, so they follow the geometry as of the last handle draw.
        mRectF.set(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
    	// Positions and sizes are truncated to whole pixels. A flipped axis is passed as its far
    	// edge with a negated size: x=60 and w=40 with mXUpset become x=100 and w=-40.
    	int x = (int) mX0;
    	int y = (int) mY0;
    	int w = (int) mWidth;
    	int h = (int) mHeight;
    	if (mXUpset) {
    	    x += w;
    	    w = -w;
    	}
    	if (mYUpset) {
    	    y += h;
    	    h = -h;
    	}

    	SvgRaster.svgAndroidRenderToArea(svgId, canvas, x, y, w, h);
    }

    @Override
    public boolean isInHandleArea(DoodleView doodleView, float x, float y) {
        RectF rect = new RectF();
        float ptX, ptY;
        // offset added to STATUS_SCALE_1ST to pick the scale corner
        int corner;
        // Must pick the same corner as drawHandleBitmap. Corner 0 to 3 means bottom-right,
        // top-right, bottom-left and top-left, matching STATUS_SCALE_1ST to STATUS_SCALE_4TH in
        // actionMove.
        float fromViewCenterX = mX0 + mWidth / 2 - doodleView.mWidth / 2;
        float fromViewCenterY = mY0 + mHeight / 2 - doodleView.mHeight / 2;
        if (fromViewCenterX < 0) {
            ptX = mX0 + mWidth / 2 + Math.abs(mWidth / 2);
            if (fromViewCenterY < 0) {
                corner = 0;
                ptY = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
            } else {
                corner = 1;
                ptY = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
            }
        } else {
            ptX = mX0 + mWidth / 2 - Math.abs(mWidth / 2);
            if (fromViewCenterY < 0) {
                corner = 2;
                ptY = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
            } else {
                corner = 3;
                ptY = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
            }
        }

        // The hit area is the scale bitmap's own size centred on the corner. The halves use
        // integer division, so a 45-pixel bitmap reaches 22 pixels each way.
        rect.set(ptX - HandleBitmap.getBmpScale().getWidth() / 2,
                ptY - HandleBitmap.getBmpScale().getHeight() / 2,
                HandleBitmap.getBmpScale().getWidth() / 2 + ptX,
                HandleBitmap.getBmpScale().getHeight() / 2 + ptY);

        // Unlike contains, a miss here leaves mStatus unchanged.
        boolean bRet = false;
        if (rect.contains(x, y)) {
            // Corner 1 becomes STATUS_SCALE_2ND, corner 2 STATUS_SCALE_3RD, and so on.
            mStatus = STATUS_SCALE_1ST;
            mStatus += corner;
            bRet = true;
        }

        return bRet;
    }

    @Override
    public boolean contains(float x, float y) {
        boolean bRet = false;
        // A hit inside the box selects moving. A miss sets STATUS_NULL, so a later actionMove
        // changes nothing.
        if (mRectF.contains(x, y)) {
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
        // Same status rule as contains, tested against a rectangle in view coordinates.
        if (RectF.intersects(mRectF, rect)) {
            mStatus = STATUS_MOVE;
            bRet = true;
        } else {
            mStatus = STATUS_NULL;
        }

        return bRet;
    }

    @Override
    public void actionMove(DoodleView doodleView, float dx, float dy) {

        // Each scale status moves only the edges at the dragged corner and keeps the opposite
        // edges fixed. STATUS_NULL matches no branch.
        if (mStatus == STATUS_MOVE) {
            mX0 = mX0 + dx;
            mY0 = mY0 + dy;
        } else if (mStatus == STATUS_SCALE_1ST) {
            mWidth = mWidth + dx;
            mHeight = mHeight + dy;
        } else if (mStatus == STATUS_SCALE_2ND) {
            // Example: with mY0=100, mHeight=50 and dy=10, mY0 becomes 110 and mHeight becomes 40,
            // so the bottom stays at 150.
            mWidth = mWidth + dx;
            mHeight = mHeight - dy;
            mY0 = mY0 + dy;
        } else if (mStatus == STATUS_SCALE_3RD) {
            // The left edge follows the finger while the right edge stays fixed. Dragging past the
            // right edge makes mWidth negative until drawHandleBitmap folds it back.
            mWidth = mWidth - dx;
            mX0 = mX0 + dx;
            mHeight = mHeight + dy;
        } else if (mStatus == STATUS_SCALE_4TH) {
            mWidth = mWidth - dx;
            mX0 = mX0 + dx;
            mHeight = mHeight - dy;
            mY0 = mY0 + dy;
        }
    }

    public void changeStatus() {
    }

    @Override
    public void resetStatus() {
        mStatus = STATUS_NULL;
    }

    @Override
    public int getDoodleType() {
        return TYPE_STICKER;
    }

    @Override
    public DoodleData storeData() {
        // Snapshots size and position but not the flip flags or the hit box.
        StickerData data = new StickerData();
        data.mWidth = mWidth;
        data.mHeight = mHeight;
        data.mX0 = mX0;
        data.mY0 = mY0;
        return data;
    }

    @Override
    public void setData(DoodleData data) {
        // Accepts any DoodleData without a cast. The hit box is refreshed only on the next
        // drawHandleBitmap.
        mWidth = data.mWidth;
        mHeight = data.mHeight;
        mX0 = data.mX0;
        mY0 = data.mY0;
    }

    @Override
    public void switchData(DoodleData data) {
        // Exchanges geometry with the snapshot, so applying it twice with the same snapshot
        // restores both. The cast throws for data that is not a StickerData.
        StickerData stkData = (StickerData) data;
        float tmpWidth = stkData.mWidth;
        float tmpHeight = stkData.mHeight;
        float tmpx0 = stkData.mX0;
        float tmpy0 = stkData.mY0;

        stkData.mWidth = mWidth;
        stkData.mHeight = mHeight;
        stkData.mX0 = mX0;
        stkData.mY0 = mY0;

        mWidth = tmpWidth;
        mHeight = tmpHeight;
        mX0 = tmpx0;
        mY0 = tmpy0;
    }

    @Override
    public int getColor(int color_type) {
        // Stickers carry no color: getColor always reports transparent and setColor ignores its
        // arguments.
        return Color.TRANSPARENT;
    }

    @Override
    public void setColor(int color, int color_type) {
    }
}
