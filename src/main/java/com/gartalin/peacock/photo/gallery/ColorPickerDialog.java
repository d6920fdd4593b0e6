package com.gartalin.peacock.photo.gallery;

import android.app.Dialog;
import android.content.Context;

// SKELETON: to be written
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
	}
}
