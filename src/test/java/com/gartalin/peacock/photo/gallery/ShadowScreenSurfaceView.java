/*
 * Gives each SurfaceView a holder whose lockCanvas returns a fresh Canvas over the static 800x480
 * bitmap sScreen, ignoring the dirty rect, and whose unlockCanvasAndPost only counts the frame in
 * sFrames; tests then read the pixels and the count.
 */
package com.gartalin.peacock.photo.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device's display surface: what is drawn on a SurfaceView lands in sScreen. */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
	/**
	 * Shared by all views and tests, so every frame paints over the last one; callers clear it
	 * themselves, and sFrames is never reset here.
	 */
	public static Bitmap sScreen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	public static int sFrames;

	private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(sScreen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			sFrames++;
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return mHolder;
	}
}
