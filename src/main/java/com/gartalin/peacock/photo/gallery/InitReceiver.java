/*
 * On the boot-completed broadcast, reads the next alarm time that SetWallPaper saved and schedules
 * it again through SetWallPaper.SetOneAlarm. Other actions are only logged.
 */
package com.gartalin.peacock.photo.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class  InitReceiver  extends BroadcastReceiver 
{  
       
      public void onReceive(Context context, Intent intent)  
      {  
    	  String action =  intent.getAction();
    	  Log.v(TAG,"action= "+action);
    	  if (Intent.ACTION_BOOT_COMPLETED.equals(action) == true ) {
    		  long next_alarm_time = SetWallPaper.loadTitlePref(context, SetWallPaper.INDEX_TIME);
    		  // A stored time of zero or less schedules nothing.
    		  if ( next_alarm_time > 0 ) {
	    		  SetWallPaper.SetOneAlarm(context, next_alarm_time);
	    		  Log.v(TAG,"BOOT_COMPLETED SetOneAlarm:"+next_alarm_time);
    		  }
    	  }
      }
      private static final String TAG = "InitReceiver";
}
