package com.gartalin.peacock.photo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

// SKELETON: to be written
public class ImageViewTouchBase extends ImageView {
	public ImageViewTouchBase(Context context) {
		super(context);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
	}

	public float getScale() {
		return 1f;
	}

	public void zoomTo(float scale) {
	}

	public void zoomIn() {
	}

	public void zoomOut() {
	}

	public void postTranslateCenter(float dx, float dy) {
	}

	public void clear() {
	}
}
