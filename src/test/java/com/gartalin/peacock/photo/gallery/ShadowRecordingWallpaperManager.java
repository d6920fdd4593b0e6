/*
 * Shadow for WallpaperManager whose four-argument setBitmap stores the bitmap in sWallpaper and
 * returns 1, so a test reads back what was set.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's wallpaper service: it keeps the last bitmap set as wallpaper. */
@Implements(WallpaperManager.class)
public class ShadowRecordingWallpaperManager {
	/**
	 * Static and never cleared here, so it holds the last bitmap across tests.
	 */
	public static Bitmap sWallpaper;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		sWallpaper = bitmap;
		return 1;
	}
}
