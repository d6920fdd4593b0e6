/*
 * Decodes a file or a byte range into a bitmap sized for a target box, in two passes. A
 * bounds-only decode gives the picture size. From that, the largest power-of-two sample size that
 * still leaves the picture at least box-sized is chosen. The real decode is then scaled down
 * exactly, with filtering, when it is still too big. Fit mode uses the smaller of the two axis
 * ratios and cover mode the larger. Out-of-memory and runtime errors become null.
 */
package com.gartalin.peacock.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures for a box of the given size. The decoder samples by a power of two down to the
 * box, then the result is scaled down to fit within it, or, for the cover variant, to cover it.
 * Any failure gives null.
 */
public class ImageDecoder {

	public static Bitmap loadFile(String path, int width, int height) {
		return decode(path, null, 0, 0, width, height, false);
	}

	/**
	 * Scales to cover the box rather than fit within it, since the caller crops the result to the
	 * box. The flags value is not otherwise read.
	 */
	public static Bitmap loadFile(String path, int width, int height, int flags) {
		return decode(path, null, 0, 0, width, height, true);
	}

	public static Bitmap loadMem(byte[] data, int offset, int length, int width, int height) {
		return decode(null, data, offset, length, width, height, false);
	}

	private static Bitmap decode(String path, byte[] data, int offset, int length, int width,
			int height, boolean cover) {
		if ((path == null && data == null) || width <= 0 || height <= 0) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(path, data, offset, length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			float ratio = scaleRatio(options.outWidth, options.outHeight, width, height, cover);
			int sample = 1;
			// The sample doubles while halving again would still leave the picture at least
			// box-sized. Ratio 0.2 gives sample 4, since 0.2*8 = 1.6 > 1.
			while (ratio * sample * 2 <= 1f) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bmp = decode(path, data, offset, length, options);
			if (bmp == null) {
				return null;
			}
			// The ratio is recomputed from the decoded bitmap's actual size. A ratio of 1 or more
			// leaves the bitmap as it is, so pictures are never enlarged.
			ratio = scaleRatio(bmp.getWidth(), bmp.getHeight(), width, height, cover);
			if (ratio < 1f) {
				int w = Math.max(1, Math.round(bmp.getWidth() * ratio));
				int h = Math.max(1, Math.round(bmp.getHeight() * ratio));
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
				// createScaledBitmap can return the source bitmap itself, which must then not be
				// recycled.
				if (scaled != bmp) {
					bmp.recycle();
				}
				bmp = scaled;
			}
			return bmp;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Bitmap decode(String path, byte[] data, int offset, int length,
			BitmapFactory.Options options) {
		// A non-null data array takes priority over the path.
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, offset, length, options);
		}
		return BitmapFactory.decodeFile(path, options);
	}

	private static float scaleRatio(int w, int h, int boxWidth, int boxHeight, boolean cover) {
		float rw = (float) boxWidth / w;
		float rh = (float) boxHeight / h;
		return cover ? Math.max(rw, rh) : Math.min(rw, rh);
	}
}
