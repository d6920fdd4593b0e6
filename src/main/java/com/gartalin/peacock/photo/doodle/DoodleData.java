/*
 * Plain snapshot of an object's size and top-left position, used to save or exchange geometry.
 */
package com.gartalin.peacock.photo.doodle;

public class DoodleData {
    public static final String TAG = "DoodleData";
    public float mWidth;
    public float mHeight;
    public float mX0;
    public float mY0;
}
