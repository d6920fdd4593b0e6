/*
 * Sets the wallpaper to the next picture in a saved rotation, but only while the home launcher is
 * the top task. Each start posts a message to a handler; when the launcher is not on top, a
 * RE_TEST_TOP retry is posted every 3 seconds and re_test_top records that one is pending. The
 * place in the rotation is kept in preferences as the key of the last picture used, so it survives
 * restarts. Once a picture is set, or no picture is found, the service stops itself with the
 * latest start id.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChangeWallPaperService extends Service {
	
	private static final String TAG = "ChangeWallPaperService";
	private static final int INIT = 1;
	private static final int RE_START = 2;
	private static final int RE_TEST_TOP = 3; 

	/**
	 * Id of the latest start; stopSelf(startId) stops the service only when no later start has
	 * arrived since.
	 */
	private int startId;
	/**
	 * While true, a new start only advances the saved position through RE_START, so the pending
	 * retry later lands one picture further on.
	 */
	private boolean re_test_top = false;

	public ArrayList<String> mThumbs;
	
	private 
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INIT:
					Log.v(TAG, "INIT");
					SetNextFile();
				break;
				case RE_START:
					Log.v(TAG, "RE_START");
					GetNextFilePos();
				break;
				case RE_TEST_TOP:
					re_test_top = false;
					Log.v(TAG, "RE_TEST_TOP");
					SetNextFile();
				break;
			}
		}		
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(TAG, "onStart:"+ startId);
		this.startId = startId;
		if(re_test_top)
		{
			mHandler.sendMessage(mHandler.obtainMessage(RE_START));
		}
		else
		{
			mHandler.sendMessage(mHandler.obtainMessage(INIT));
		}
	}

	@Override
	public void onDestroy() {
		// Pending retries are dropped before the list is released, because a retry would reload
		// the list and use it.
		mHandler.removeCallbacksAndMessages(null);
		SetWallPaper.Release(mThumbs);
	}

	private void SetNextFile()
	{
		if(isLaucherTop())
		{
			int pos = GetNextFilePos();
			if(pos >= 0)
			{
				File file = new File(mThumbs.get(pos) + SetWallPaper.BIGPIC);
				if(file.isFile())
				{
					Log.v(TAG, file.getPath());

					try {
						Bitmap bmap = BitmapFactory.decodeFile(file.getPath());
						if(bmap != null)
						{
							setWallpaper(bmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					finally
					{
						stopSelf(startId);
					}
				}
				else
				{
					stopSelf(startId);
				}
			}
			else
			{
				stopSelf(startId);
			}
		}
		else
		{
			// Launcher is not in front; check again later
			mHandler.sendMessageDelayed(mHandler.obtainMessage(RE_TEST_TOP),3000);
			re_test_top = true;
		}
	}        

	private int GetNextFilePos()
	{
		SetWallPaper.Release(mThumbs);
		mThumbs = SetWallPaper.findWallpapers(this);
		if((mThumbs != null) && (mThumbs.size() > 0)){
			int pos = 0;
			long next_file = 0;
			// The saved value is the key of the last picture used, and the first entry in list
			// order with a larger key comes next. Example: saved 200 and keys 100, 200, 300 give
			// pos 2 and save 300; the next call finds nothing above 300, wraps to pos 0 and saves
			// 100.
			long file_time = SetWallPaper.loadTitlePref(this, SetWallPaper.FILE_INDEX);
			int size = mThumbs.size();
	
			for (int i = 0; i < size; i++) {
				next_file =  SetWallPaper.getFileNameToLong(mThumbs.get(i));
				if(next_file > file_time)
				{
					pos = i;
					break;
				}
			}
			
			// No newer file found: wrap around to the first one
			if(next_file <=  file_time)
			{
				next_file =  SetWallPaper.getFileNameToLong(mThumbs.get(0));
				pos = 0;
			}
			SetWallPaper.SavePreferences(this, SetWallPaper.FILE_INDEX, next_file);
			return pos;
		}
		// No pictures gives -1, and SetNextFile then stops without touching the wallpaper.
		return -1;
	}

	/**
	 * Only the topmost task is checked, by the exact class name of its top activity. An empty task
	 * list, which the system gives callers that see no tasks, counts as not on top.
	 */
	private boolean isLaucherTop() {
		String homeStr = "com.android.launcher.Launcher";
		ActivityManager am =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> recentTasks = am.getRunningTasks(1);

		for (int i = 0; i < recentTasks.size(); i++) {
			RunningTaskInfo info = recentTasks.get(i);

			if(homeStr.equals(info.topActivity.getClassName()))
			{
				return true;
			}
		}
		
		return false;
	}

}
