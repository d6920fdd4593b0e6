/*
 * Runs a slideshow on a SurfaceView by cycling through registered effects. start() asks the
 * current effect to prepare, the effect calls effectReady, and that schedules a DrawTick on the
 * Timer. Each tick advances the effect with step(), draws it to the locked surface canvas and
 * reschedules itself after the interval the effect returned. When an effect reports DONE, the tick
 * copies its final frame into the last-frame bitmap, picks and prepares the next effect in fixed
 * or random order, then sleeps out the rest of the display duration. mIsRuning, mTimer and
 * m_curEffect are shared between start/stop callers and the timer thread.
 */
package com.gartalin.peacock.photo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.gartalin.peacock.photo.doodle.DoodleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SlideShowView  extends SurfaceView 
	implements SlideShow.SlideContext, SurfaceHolder.Callback {
	public enum EffectSequence {fixed, randomly}; 
	
	protected Rect mRect = null;
	protected Bitmap mLastBmp = null;
	protected SlideShow.SlideSource mSource = null;
	protected List<SlideShow.SlideEffect> mEffects = new ArrayList<SlideShow.SlideEffect>();
	/**
	 * Index into mEffects of the effect being shown; start(), getCurEffect() and every tick read
	 * it, so at least one effect must be added before start().
	 */
	protected int m_curEffect = 0;
	/**
	 * Cleared by stop(); isCancelled() returns its negation so that effects preparing in the
	 * background can check it.
	 */
	protected boolean mIsRuning = false;
	/**
	 * start() replaces it each time because a cancelled Timer cannot schedule again, and stop()
	 * sets it to null.
	 */
	protected Timer mTimer = new Timer();
	/**
	 * Pause after each effect ends, in msec; setDurationTime keeps it within 1000..120000.
	 */
	protected long mDuration = DEFAULT_WAIT_INTERVAL;
	protected EffectSequence mEffectSequence = EffectSequence.randomly;
	protected Random mRandom = new Random();
	protected Paint mPaint = new Paint(); 
	protected static final long DEFAULT_EFFECT_TICK = 30;
	protected static final long DEFAULT_WAIT_INTERVAL = 4000;
	protected SurfaceHolder mHolder;
	protected DoodleView mDv;
	
	public SlideShowView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        
        mHolder = getHolder();
        mHolder.addCallback(this);
	}
	
	public void setDoodleView( DoodleView dv ) {
		mDv = dv;
	}
	
	/**
	 * Example: 500 becomes 1000, and 200000 becomes 120000.
	 */
	public void setDurationTime(int timeInMsecs) {
		mDuration = timeInMsecs;
		
		/*Constraint to abnormal value*/
		if(mDuration < 1000) mDuration = 1000;
		if(mDuration > 120000) mDuration = 120000;
	}
	
	 /**
	  * mDv must have been set through setDoodleView before the first layout, since it is
	  * dereferenced here.
	  */
	 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	        mDv.setLayout(changed, left, top, right, bottom);
	    }
	
	@Override
	public Bitmap lastBitmap() {
		
		// Created once, sized to displayRect and filled black, then reused; each tick that ends an
		// effect redraws it with that effect's final frame.
		if(mLastBmp == null) {
			final Rect r = displayRect();
			mLastBmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(mLastBmp);
		    mPaint.setColor(Color.rgb(0, 0, 0));
			canvas.drawRect(r, mPaint);  
		}
		return mLastBmp;
	}

	@Override
	public boolean isCancelled() {
		return !mIsRuning;
	}
	
	@Override
	public Rect displayRect() {
		// Taken from the view size on first use and cached afterwards.
		if(mRect == null) {
			mRect = new Rect(0, 0, getWidth(), getHeight());
		}
		
		return mRect;
	}

	int start() {
		// A second start() while running does nothing; drawing begins only when the prepared
		// effect calls effectReady.
		if(!mIsRuning) {
			mIsRuning = true;
			mTimer = new Timer();
			assert m_curEffect >=0 && m_curEffect < mEffects.size();
			getCurEffect().prepare(this, mSource);
			Log.i("SlideShowView", "start\n");
		}
		return 0;
	}
	
	int stop() {
		if(mIsRuning) {
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			getCurEffect().finish();
			mIsRuning = false;
			Log.i("SlideShowView", "stop\n");
		}
		return 0;
	}


	@Override
	public void effectReady(SlideShow.SlideEffect effect) {   
		// After stop() the timer is cancelled or null, so scheduling throws; the exception is
		// printed and no tick follows.
		try {
			mTimer.schedule(new DrawTick(), DEFAULT_EFFECT_TICK);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDraw(Canvas canvas) {
		// With no effects or when stopped, the whole display rect is filled with the paint's
		// current colour.
		if(mEffects.size() == 0 || !mIsRuning) {
			final Rect r = displayRect();
			canvas.drawRect(r, mPaint);
		}else {
			getCurEffect().draw(canvas, mPaint);
		}
	}

	/**
	 * Set Slide source.
	 * The source MUST NOT be null.
	 * @param src
	 */
	public void setEffectSource(SlideShow.SlideSource src) {
		assert src != null;
		mSource = src;
	}
	
	
	public void addEffect(SlideShow.SlideEffect effect) {
		mEffects.add(effect);
	}
	
	public void removeEffect(SlideShow.SlideEffect effect) {
		mEffects.remove(effect);
	}
	
	/**
	 * 
	 * Get current slide effect.  The returned value CAN NOT be null.
	 */
	public SlideShow.SlideEffect getCurEffect() {
		assert mEffects != null;
		final SlideShow.SlideEffect effect = mEffects.get(m_curEffect); 
		assert effect != null;
		return effect;
	}
	
	

	
	class DrawTick extends TimerTask {
		
		@Override
		public void run() {
			
			final int interval = getCurEffect().step();
			final Canvas canvas = mHolder.lockCanvas(null);
			onDraw(canvas);
			mHolder.unlockCanvasAndPost(canvas);
			if( interval == SlideShow.SlideEffect.DONE ) {		
				final long startTick = SystemClock.uptimeMillis();
				// Redrawing the finished effect into lastBitmap lets the next effect start from
				// its last frame through lastBitmap().
				Canvas bCanvas = new Canvas(lastBitmap());
				onDraw(bCanvas);
				getCurEffect().finish();
				
				if(mEffectSequence == EffectSequence.fixed) {
					// Fixed order wraps around: with 3 effects, index 2 goes back to 0.
					if(++m_curEffect >= mEffects.size()) m_curEffect = 0;
				}
				else if(mEffectSequence == EffectSequence.randomly) {
					// Seeding with the current uptime, the remainder picks an index in range; e.g.
					// with 3 effects and nextInt() of -7, abs gives 7 and 7 % 3 = 1.
					mRandom.setSeed(startTick);
					m_curEffect = Math.abs(mRandom.nextInt()) % mEffects.size();
				}
				getCurEffect().prepare(SlideShowView.this, mSource);
				
				// Example: with mDuration 4000 and a prepare taking 1500 ms the tick sleeps 2500
				// ms; a prepare longer than mDuration gives no sleep.
				final long prepareTime = SystemClock.uptimeMillis() - startTick;
				if(mDuration > prepareTime) {
					try {
						Thread.sleep(mDuration - prepareTime);
					}catch(InterruptedException ignore) {
					}
				}
				
				/*restart the timer*/
				this.cancel();
				// A tick that wakes after stop() finds the timer null: printed, nothing scheduled.
				try {
					mTimer.schedule(new DrawTick(), DEFAULT_EFFECT_TICK);
				}catch(Exception e) {
					e.printStackTrace();
				}
				Log.i("DrawTick", "Prepare Time = " + prepareTime + "\n");
			}
			else if(interval > 0)
			{
				// Only a positive interval schedules another tick. Zero, or a negative value other
				// than DONE, schedules none. A step that ends after stop() finds the timer null.
				this.cancel();
				try {
					mTimer.schedule(new DrawTick(), interval);
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				//drawTick pref timer too long.
				if( interval > 1000 ){
					Log.i("drawTick", "long timer warning: prefer time interval = " + interval + ".\n");
				}
			}
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public View getDoodleView() {
		return mDv;
	}
}
