/*
 * Runs a full-screen photo slide show that hands image paths one at a time to a SlideShowView and
 * can play looping background music. Paths come from a string list in the launching intent or,
 * when that extra is absent, from a shared file list whose position is kept in SysManager rather
 * than in this activity. onCreate builds the view, onResume registers a storage broadcast receiver
 * and posts a delayed start, onStop cancels that start and releases the shared player, and
 * onDestroy unregisters the receiver. A touch on the view or a bad media removal finishes the
 * activity.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.WmtDBListener;

import java.io.File;
import java.util.ArrayList;

public class MainSlideShow extends Activity implements SlideShow.SlideSource {
	public static final String TAG = "MainSlideShow"; 
	public static final String PLAY_MODE_KEY = "play_mode";
	public static final String BG_MUSIC_FILE_KEY = "music_path";
	public static final String PIC_FILE_LIST = "file_list";
	
	/**
	 * Taken from SysManager when the activity is constructed; nextFile reads it only while
	 * mArrayList is null.
	 */
	private DbFileArray mFileList	= SysManager.getFileList();
	/**
	 * Stays null when the intent carries no list, which switches nextFile to mFileList.
	 */
	private ArrayList<String> mArrayList = null;
	/**
	 * Position of the next path in mArrayList; it wraps back to 0 after the last entry.
	 */
	private int mArrayListIndex = 0;
	private SlideShowView mSlideShow;
	BroadcastReceiver mBroadcastReceiver = null;
	private DoodleView mDoodleView;
	/**
	 * Gives back the intent's string list, or null when the extra is missing; both branches return
	 * the same value.
	 */
	public ArrayList<String> getExtraList(){
		ArrayList<String> list = this.getIntent().getStringArrayListExtra(PIC_FILE_LIST);
		if(list == null){
			return null;
		}
		else {
			return list;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Screen settings
		setContentView(R.layout.slideshow);
		RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.RelativeLayout02);
		// Create SlideShowView
		mSlideShow = createSlideShowView();
		// The show is stopped before finish so that no more transitions run while the activity
		// closes.
		mSlideShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Touch to exit.
				mSlideShow.stop();
				finish();
			}
		});
		RelativeLayout.LayoutParams lpSlideShow = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		relLayout.addView(mSlideShow, lpSlideShow);
		// Read at the end of onCreate, which runs before onResume posts the start, so the source
		// is settled before playback.
		mArrayList = getExtraList();
	}
	
	/**
	 * Swaps the shared source; it has an effect only when the intent supplied no list.
	 */
	public void setFileList(DbFileArray fileList) {
		mFileList = fileList;
	}
	
	/**
	 * Registers this activity as the slide source, attaches a doodle view in show mode, and adds
	 * 24 transitions: eight cover and eight push in every direction, then four shutter and four
	 * shutter-cut-in. The slide duration comes from SysManager.
	 */
	protected SlideShowView createSlideShowView() {
		SlideShowView view = new SlideShowView(this);
		view.setEffectSource(this);
		// Kept in a field so that onDestroy can call deinit on it.
		mDoodleView = new DoodleView(this, DoodleView.DOODLE_SHOW);
		view.setDoodleView(mDoodleView);
		// Add effects to SlideShowView; the second argument is a direction code.
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirLeft));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirRight));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirBottom));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirLeftTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirLeftBottom));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirRightTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.COVER, EffectSingleBitmap.SlideDirRightBottom));

		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirLeft));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirRight));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirBottom));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirLeftTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirLeftBottom));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirRightTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.PUSH, EffectSingleBitmap.SlideDirRightBottom));
		
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER, EffectSingleBitmap.SlideDirLeft));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER, EffectSingleBitmap.SlideDirRight));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER, EffectSingleBitmap.SlideDirTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER, EffectSingleBitmap.SlideDirBottom));	
		
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER_CUTIN, EffectSingleBitmap.SlideDirLeft));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER_CUTIN, EffectSingleBitmap.SlideDirRight));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER_CUTIN, EffectSingleBitmap.SlideDirTop));
		view.addEffect(new EffectSingleBitmap(EffectSingleBitmap.EffectStyle.SHUTTER_CUTIN, EffectSingleBitmap.SlideDirBottom));	

		// Set duration time.
		view.setDurationTime(SysManager.getSlideShowDuration());
		return view;
	}
	
	@Override
	public SlideShow.SlideSource.SlideSourceItem nextFile(boolean rewind) {
		SlideShow.SlideSource.SlideSourceItem item = new SlideShow.SlideSource.SlideSourceItem();
		if (mArrayList == null) {
			// The position lives in SysManager, so it carries over to later shows that use the
			// same list.
			int index = SysManager.getSlideShowIndex();
			item.status = SlideShow.SlideSource.Ret.OK;
			item.url = mFileList.getFileFullPath(index);
			// With a count of 3 and index 2, this returns path 2 and stores 0, so the next call
			// starts over.
			if (++index >= mFileList.getCount()) {
				index = 0;
			}
			SysManager.setSlideShowIndex(index);
			return item;
			
		}
		else {
			// This works the same way on the intent list. With a single entry, the index stays at
			// 0 and the same path repeats.
			int index = mArrayListIndex;
			item.status = SlideShow.SlideSource.Ret.OK;
			item.url = mArrayList.get(index);
			if (++index >= mArrayList.size()) {
				index = 0;
			}
			mArrayListIndex = index;
		return item;
		
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		dbStatusReceiver(true);
		// The empty message only triggers mStartPlayHandler; the 500 ms delay holds playback back
		// until the resume has finished.
		mStartPlayHandler.sendMessageDelayed(new Message(), 500);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A start still pending would play after the screen has closed.
		mStartPlayHandler.removeCallbacksAndMessages(null);
		// Stops the transitions, then stops and releases the shared player.
		mSlideShow.stop();
		MediaPlayer player = SysManager.sMediaPlayer;
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			// Clearing the shared field means the next start sees no player instead of trying to
			// stop one that is already released.
			SysManager.sMediaPlayer = null;
		}
	}	

	@Override
	protected void onDestroy() {
		if ( null!=mDoodleView ){
			mDoodleView.deinit();
		}
		// This is the counterpart to the registration in onResume; registration is skipped while a
		// receiver exists, so repeated resumes register it only once.
		dbStatusReceiver(false);
		super.onDestroy();
	}

	/**
	 * Runs once, 500 ms after resume. Any player still held is stopped and released before a new
	 * one is created, so two background tracks never overlap.
	 */
	private Handler mStartPlayHandler = new Handler() {
		// The slide show starts first; music setup follows, and a failure there does not stop the
		// slides.
		public void handleMessage(Message msg) {
			mSlideShow.start();
			MediaPlayer player = SysManager.sMediaPlayer;
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
				SysManager.sMediaPlayer = null;
			}
			String bgMusicFile = getIntent().getStringExtra(BG_MUSIC_FILE_KEY);
			if (bgMusicFile != null) {
				// If there's background music, start to play.
				if (isMusicPlaying()) {
					Intent intent = new Intent();
					ComponentName className = new ComponentName("com.gartalin.MusicPlayer", "com.gartalin.MusicPlayer.MusicPlayService");
					intent.setComponent(className); 
					intent.putExtra("command","stop");
					startService(intent);
				}
				try {
					// create can return null. The shared field is set either way, and looping
					// starts only for a real player; exceptions are printed and swallowed.
					player = MediaPlayer.create(
							MainSlideShow.this,
							Uri.fromFile(new File(bgMusicFile)));
					SysManager.sMediaPlayer = player;
					if (player != null) {
						player.setLooping(true);
						player.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Reports false when the audio service cannot be obtained.
	 */
	boolean isMusicPlaying() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			return am.isMusicActive();
		}
		return false;
	}
	
	/**
	 * Only a removal finishes the activity; an added device is ignored.
	 */
	protected void storageDeviceChange(boolean isAdd) {
		if (!isAdd) {
			// Some device has been removed, we should finish playing.
			finish();
		}
	}
	
	/**
	 * Passing true registers a receiver if none is held, and passing false unregisters it and
	 * clears the field, so calls can repeat safely in either direction.
	 */
	public void dbStatusReceiver(boolean flag) {
		if (flag) {
			if (mBroadcastReceiver == null) {
				mBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						Log.d("MainSlideShow Receiver", action);
						// Only a bad removal ends the show; any other action the filter lets
						// through is just logged.
						if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
							finish();
						}
					}
				};
				IntentFilter filter = WmtDBListener.getDefaultFilter();
				// With a null permission and a null handler, any sender is accepted and onReceive
				// runs on the main thread.
				registerReceiver(mBroadcastReceiver, filter, null, null);
			}
		}
		else {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
			mBroadcastReceiver = null;
		}
	}
}
