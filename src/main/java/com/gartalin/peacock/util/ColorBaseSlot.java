/*
 * Looks up the colour for a slot index. Valid indexes are 0 to 14; anything else throws
 * ArrayIndexOutOfBoundsException.
 */
package com.gartalin.peacock.util;

/**
 * The 15 colour slots of the colour sort, from the greys through the hues. The media database
 * stores each picture's slot as its major colour index.
 */
public class ColorBaseSlot {
	private static final int[] CB_COLORS = {
		0xFF000000, 0xFF808080, 0xFFFFFFFF, 0xFFFF0000, 0xFFFF8000,
		0xFFFFFF00, 0xFF80FF00, 0xFF00FF00, 0xFF00FF80, 0xFF00FFFF,
		0xFF0080FF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF, 0xFFFF0080,
	};

	public static int getCBColor(int index) {
		return CB_COLORS[index];
	}
}
