/*
 * Contract shared by drawable doodle items. A caller hit-tests with contains, intersect or
 * isInHandleArea, and each of these can set an internal status that actionMove then acts on;
 * resetStatus clears it. finalizeSupply stores geometry relative to the view size, and initSupply
 * rebuilds pixel state from it. storeData, setData and switchData snapshot, restore or exchange
 * geometry.
 */
package com.gartalin.peacock.photo.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public interface DoodleObject {
    public final static int TYPE_BALLOON = 1;
    public final static int TYPE_TITLE = 2;
    public final static int TYPE_STICKER = 3;
    public final static int TYPE_PATH = 4;
    
    /**
     * Selectors passed to getColor and setColor; an implementation may ignore them, as PathObject
     * does.
     */
    public final static int TEXT_COLOR = 0;
    public final static int FILL_COLOR = 1;
    public final static int SECOND_FILL_COLOR = 2;
    public final static int OUTLINE_COLOR = 3;
    public final static int SECOND_OUTLINE_COLOR = 4;
    public final static int LINE_COLOR = 5;
    
    void initSupply(DoodleView doodleView);

    void finalizeSupply(DoodleView doodleView);

    void drawHandleBitmap(DoodleView doodleView, Canvas canvas, Paint paint);

    boolean isInHandleArea(DoodleView doodleView, float x, float y);

    boolean contains(float x, float y);

    boolean intersect(RectF rect);

    void actionMove(DoodleView doodleView, float dx, float dy);

    void draw(Canvas canvas, Paint paint);

    void resetStatus();

    int getDoodleType();

    void setData(DoodleData data);

    DoodleData storeData();

    void switchData(DoodleData data);
    
    int getColor(int color_type);
    
    void setColor(int color, int color_type);
}
