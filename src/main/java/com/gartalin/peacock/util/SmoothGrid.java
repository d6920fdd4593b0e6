package com.gartalin.peacock.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

// SKELETON: to be written
public class SmoothGrid extends View {
	public static interface Supplier {
		int drawItem(Canvas canvas, Paint paint, Rect rect, int index, int status);

		int getCount();

		int itemWidth();

		int itemHeight();

		int onSelect(int index);
	}

	public static interface OnScrollListener {
		void onSmoothScroll(SmoothGrid view, int selected, int total);
	}

	public SmoothGrid(Context context) {
		super(context);
	}

	public void setSupplier(Supplier supplier) {
	}

	public void setLoopFocus(boolean loop) {
	}

	public void setOnScrollListener(OnScrollListener listener) {
	}

	public int getSelected() {
		return 0;
	}

	public void setSelected(int index) {
	}

	public void moveToSelectedPage(boolean smooth) {
	}

	public void onSelect(int index) {
	}

	public void invalidateItem(int index) {
	}

	public boolean isItemVisible(int index) {
		return false;
	}

	public void reset() {
	}

	public void stopScroll() {
	}
}
