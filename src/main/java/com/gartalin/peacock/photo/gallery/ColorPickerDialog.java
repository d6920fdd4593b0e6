/*
 * Shows a dialog whose content is a custom view. The view draws an eight-by-three grid of colour
 * swatches below a strip filled with the caller's initial colour. It builds the colours once and
 * sizes itself from dp constants scaled by screen density. It outlines any swatch equal to the
 * initial colour. When a finger lifts over a swatch, it passes that colour to the listener and
 * dismisses the dialog.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A palette of colour swatches under a strip showing the current colour. A tap on a swatch hands
 * its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pick_color);
		setContentView(new PaletteView(getContext()));
	}

	private class PaletteView extends View {
		private static final int COLUMNS = 8;
		private static final int ROWS = 3;
		// sizes in dp
		private static final int CELL = 40;
		private static final int GAP = 4;
		private static final int STRIP = 24;

		// row 0: eight hues at full brightness, row 1: the same at half brightness, row 2: black to white
		private final int[] mColors = new int[COLUMNS * ROWS];
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mDensity;

		PaletteView(Context context) {
			super(context);
			mDensity = context.getResources().getDisplayMetrics().density;
			for (int i = 0; i < COLUMNS; i++) {
				// The eight columns split the hue circle into 45-degree steps, so column 3 gets
				// hue 135.
				float hue = i * 360f / COLUMNS;
				mColors[i] = Color.HSVToColor(new float[] { hue, 1f, 1f });
				mColors[COLUMNS + i] = Color.HSVToColor(new float[] { hue, 1f, 0.5f });
				// Greys spread evenly across the row: column 0 is 0, column 7 is 255, and column 3
				// is 3*255/7 = 109.
				int grey = i * 255 / (COLUMNS - 1);
				mColors[2 * COLUMNS + i] = Color.rgb(grey, grey, grey);
			}
		}

		private int px(int dp) {
			// Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 40 dp
			// gives 60 and 3 dp gives 4.5 + 0.5 = 5.
			return (int) (dp * mDensity + 0.5f);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measure specs are ignored and the view asks for exactly the grid's size: 4 +
			// 8*44 = 356 dp wide and 4 + 24 + 4 + 3*44 = 164 dp tall.
			setMeasuredDimension(px(GAP + COLUMNS * (CELL + GAP)), px(GAP + STRIP + GAP + ROWS * (CELL + GAP)));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mInitialColor);
			canvas.drawRect(px(GAP), px(GAP), getWidth() - px(GAP), px(GAP + STRIP), mPaint);
			for (int i = 0; i < mColors.length; i++) {
				int left = px(GAP + (i % COLUMNS) * (CELL + GAP));
				int top = px(GAP + STRIP + GAP + (i / COLUMNS) * (CELL + GAP));
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mColors[i]);
				canvas.drawRect(left, top, left + px(CELL), top + px(CELL), mPaint);
				if (mColors[i] == mInitialColor) {
					// outline in black on light swatches, white on dark ones
					int c = mColors[i];
					// This is a weighted brightness whose weights sum to 1000, so 128000 is a mid
					// level of 128 out of 255. Pure yellow scores 255*886 = 225930, which counts
					// as light and gets a black outline.
					boolean light = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 > 128000;
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(px(3));
					mPaint.setColor(light ? Color.BLACK : Color.WHITE);
					canvas.drawRect(left + px(2), top + px(2), left + px(CELL - 2), top + px(CELL - 2), mPaint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event is consumed so the rest of the gesture keeps coming to this view, but
			// only the finger lift picks a colour.
			if (event.getAction() != MotionEvent.ACTION_UP)
				return true;
			int col = (int) (event.getX() - px(GAP)) / px(CELL + GAP);
			int row = (int) (event.getY() - px(GAP + STRIP + GAP)) / px(CELL + GAP);
			// The int cast truncates toward zero, so a touch just left of or above the grid would
			// also give column or row 0; the coordinate checks rule those touches out. A touch in
			// the gap after a swatch counts as that swatch.
			if (event.getX() >= px(GAP) && event.getY() >= px(GAP + STRIP + GAP)
					&& col < COLUMNS && row < ROWS) {
				mListener.colorChanged(mColors[row * COLUMNS + col]);
				dismiss();
			}
			return true;
		}
	}
}
