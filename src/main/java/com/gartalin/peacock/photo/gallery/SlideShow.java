package com.gartalin.peacock.photo.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class SlideShow {
	
	/**
	 * The slide source. 
	 *
	 */
	public static interface SlideSource {
		/**
		 * Items start with status OK. The constructor is package-private, so only classes in this
		 * package can create them.
		 */
		static public class SlideSourceItem {
			public  String 			url;
			public	SlideSource.Ret status = SlideSource.Ret.OK;

			SlideSourceItem() {}
		}
		
		/**
		 * The view reads only OK as normal. Both error values are for the source to report, and
		 * how to react is left to the caller.
		 */
		public enum Ret {
			//Normal
			OK,
			//Here is the end of the source.
			ErrorFatal,
			//The source meet some temporary problem (such as no internet connection),
			//And might have some to be normal later.
			ErrorTryAgain,
		} 
		
		/**
		 * get next file from the source 
		 * @return SlideSource.SlideSourceItem
		 */
		public SlideSourceItem nextFile( boolean h_width );
	}
	
	
	
	
	/**
	 * A slide effect
	 *
	 */
	public static interface SlideEffect {
		/**
		 * Returned by step() to end the effect. The view then keeps its last frame, calls
		 * finish(), picks the next effect and prepares it.
		 */
		static public final int DONE = -1;
		
		/**
		 * Do the preparing work, such as creating the effect parameter, resizing the bitmap.
		 * and decoding them in new thread.  When these all done, call SlideContext.effectReady to notify
		 * the SlideContext.
		 * @param sc	Where this effect work on
		 * @param src   The slide source.
		 * @return the SlideSource.Ret value.
		 */
		public SlideSource.Ret prepare(SlideContext sc, SlideSource src);
		
		/**
		 * Do the effect calculate work, such compute the m_step, Etc.  
		 * @return the keyframe interval in msec. -1 for the whole effect is done.
		 */
		public int step();
		
		/**
		 * draw the canvas.
		 */
		public void draw(Canvas canvas, Paint paint);
		
		/**
		 * do some finishing work.
		 */
		public void finish();
	}
	
	
	/**
	 * info about Slide show context, such as the SurfaceView.
	 */
	public interface SlideContext {
		
		/**
		 * The screen size.
		 */
		public Rect displayRect();
		
		/**
		 * Notify that the effect has been prepared and is ready to run.
		 */
		public void effectReady(SlideEffect effect);
		
		/**
		 * get the bitmap holding the last shown frame
		 */
		public Bitmap lastBitmap();
		
		/**
		 * check if this is a cancelled work.
		 */
		public boolean isCancelled();
		
		/**
		 * get the DoodleView object
		 */
		public View getDoodleView();
		
	}
}
