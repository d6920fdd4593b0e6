/*
 * Displays a bitmap through a matrix built from two parts. The base matrix fits the image centred
 * in the view and is recomputed whenever the image or the layout size changes. The supp matrix
 * holds the zoom and pan. Every change rebuilds the display matrix as base followed by supp and
 * hands it to the ImageView, after center() has moved the image so it stays centred or edge to
 * edge. The MATRIX scale type set in the constructor makes the ImageView use that matrix.
 */
package com.gartalin.peacock.photo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView whose image matrix is a base matrix, fitting the image into the view, followed
 * by a zoom and pan ("supp") matrix. A supp scale of 1 shows the whole image fitted.
 */
public class ImageViewTouchBase extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private static final float ZOOM_STEP = 1.25f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final RectF mRect = new RectF();
	// the size given by the last layout
	private int mViewWidth = 0;
	private int mViewHeight = 0;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * With resetSupp false, the current zoom and pan carry over to the new bitmap. The base matrix
	 * is always recomputed for the new image size.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		if (bitmap == null)
			setImageDrawable(null);
		else
			setImageBitmap(bitmap);
		setBaseMatrix();
		if (resetSupp)
			mSuppMatrix.reset();
		setImageMatrix(getDisplayMatrix());
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// The supp matrix is only ever scaled uniformly, so its x scale is the zoom factor
		// relative to the fitted image.
		return mValues[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		// Scales by the ratio of the target scale to the current one, about the view centre. At
		// scale 2, zoomTo(2.5) applies 1.25.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, mViewWidth / 2f, mViewHeight / 2f);
		postTranslateCenter(0, 0);
	}

	public void zoomIn() {
		// Steps up by 1.25, capped at 4. From 3.5 the next step would be 4.375, so it lands on 4.
		zoomTo(Math.min(MAX_ZOOM, getScale() * ZOOM_STEP));
	}

	public void zoomOut() {
		// Never zooms out below the fitted size: 1.2 / 1.25 = 0.96 is raised to 1.
		zoomTo(Math.max(1f, getScale() / ZOOM_STEP));
	}

	public void postTranslateCenter(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getDisplayMatrix());
	}

	public void clear() {
		setImageDrawable(null);
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		setImageMatrix(getDisplayMatrix());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The layout size drives both the fit and the zoom centre, so it is stored before the
		// matrices are rebuilt.
		mViewWidth = right - left;
		mViewHeight = bottom - top;
		setBaseMatrix();
		center();
		setImageMatrix(getDisplayMatrix());
	}

	// Fits the image inside the view, centred, keeping its aspect ratio.
	private void setBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		if (d == null || mViewWidth <= 0 || mViewHeight <= 0)
			return;
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return;
		// The smaller ratio keeps the whole image visible. A 2000x1000 image in an 800x600 view
		// scales by min(0.4, 0.6) = 0.4 to 800x400, then shifts down by (600 - 400)/2 = 100.
		float scale = Math.min((float) mViewWidth / w, (float) mViewHeight / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((mViewWidth - w * scale) / 2f, (mViewHeight - h * scale) / 2f);
	}

	private Matrix getDisplayMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	// Moves the supp matrix so that an image smaller than the view is centred on that axis and
	// a larger one leaves no gap at the view's edges.
	private void center() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the image bounds through base and supp to find where the image currently lies on
		// screen.
		getDisplayMatrix().mapRect(mRect);
		mSuppMatrix.postTranslate(centerDelta(mRect.left, mRect.right, mViewWidth),
				centerDelta(mRect.top, mRect.bottom, mViewHeight));
	}

	private static float centerDelta(float start, float end, int size) {
		if (end - start < size)
			return (size - (end - start)) / 2f - start;
		// When the image is larger than the view, any gap at the start or end edge is pulled shut.
		// A start at 30 gives a move of -30.
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
