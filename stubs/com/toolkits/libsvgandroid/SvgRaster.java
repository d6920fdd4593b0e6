/*
 * Stand-in for the device's native SVG renderer (libsvgandroid): the same static Java API, with
 * the parsing and rasterising done here by the jsvg library. Each handle keeps one parsed
 * document; a render draws it into a BufferedImage of the area and copies the pixels onto the
 * Canvas. A negative width or height mirrors the picture on that axis.
 */
package com.toolkits.libsvgandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SvgRaster {
	private static class Handle {
		SVGDocument document;
		boolean antialias;
	}

	private static final Map<Long, Handle> sHandles = Collections.synchronizedMap(new HashMap<Long, Handle>());
	private static long sNextId = 1;

	public static long svgAndroidCreate() {
		synchronized (sHandles) {
			long id = sNextId++;
			sHandles.put(id, new Handle());
			return id;
		}
	}

	public static int svgAndroidParseBuffer(long id, String buffer) {
		Handle h = sHandles.get(id);
		if (h == null || buffer == null)
			return -1;
		SVGDocument doc = new SVGLoader().load(
				new ByteArrayInputStream(buffer.getBytes(StandardCharsets.UTF_8)), null, LoaderContext.createDefault());
		h.document = doc;
		return doc != null ? 0 : -1;
	}

	public static int svgAndroidSetAntialiasing(long id, boolean on) {
		Handle h = sHandles.get(id);
		if (h == null)
			return -1;
		h.antialias = on;
		return 0;
	}

	public static int svgAndroidRenderToArea(long id, Canvas canvas, int x, int y, int w, int h) {
		Handle handle = sHandles.get(id);
		if (handle == null || handle.document == null)
			return -1;
		int width = Math.abs(w);
		int height = Math.abs(h);
		if (width == 0 || height == 0)
			return 0;

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		Object aa = handle.antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
		handle.document.render(null, g, new ViewBox(0, 0, width, height));
		g.dispose();

		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		// (x, y) is the picture's origin; a negative size lays it out towards smaller x or y.
		canvas.save();
		canvas.translate(x, y);
		canvas.scale(w < 0 ? -1 : 1, h < 0 ? -1 : 1);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
		bitmap.recycle();
		return 0;
	}

	public static int svgAndroidDestroy(long id) {
		return sHandles.remove(id) != null ? 0 : -1;
	}
}
