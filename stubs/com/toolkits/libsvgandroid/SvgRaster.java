package com.toolkits.libsvgandroid;

import android.graphics.Canvas;

// SKELETON: to be written
public class SvgRaster {
	public static long svgAndroidCreate() {
		return 0;
	}

	public static int svgAndroidParseBuffer(long id, String buffer) {
		return 0;
	}

	public static int svgAndroidSetAntialiasing(long id, boolean on) {
		return 0;
	}

	public static int svgAndroidRenderToArea(long id, Canvas canvas, int x, int y, int w, int h) {
		return 0;
	}

	public static int svgAndroidDestroy(long id) {
		return 0;
	}
}
