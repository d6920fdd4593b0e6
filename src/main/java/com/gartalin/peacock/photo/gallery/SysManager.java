/*
 * Holds the photo app's state in static fields shared by the whole process: the file list, a
 * 640-entry thumbnail cache and a 4-entry viewer cache, the slideshow index and duration, and the
 * chosen storage device. It also holds the small-image filter and that device's ignored-folder
 * list. init loads the settings from SharedPreferences and must run first: until then sSettings is
 * null, so the save and filter-list methods do nothing. Ignored folders are stored per device, and
 * setSelectedDeviceId saves the old device's list before loading the new one. isSlideModeEnable
 * reads a boot environment variable once and caches the result.
 */
package com.gartalin.peacock.photo.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;

import com.gartalin.libs.UbootEnv;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.LruCache;

public class SysManager {
    private static final String TAG = "SysManager";

    public static final String PREFS_NAME = "PEACOCK_PHOTO_SETTING";

    public static final String PERFS_IGNORE_FOLDER_PREFIX = "IgnoreFolder";
    /**
     * Per-device keys: the count key for device 1 is "IgnoreFount1", and its first folder is
     * stored under "1IgnoreFolder0".
     */
    public static final String PERFS_IGNORE_FOLDER_COUNT = "IgnoreFount";
    public static final String PERFS_IGNORE_SMALL = "IgnoreSmall";
    public static final String PERFS_SLIDESHOW_DURATION = "SSDuration";
    public static final String PERFS_STORAGE_DEVICE = "StgDevId";

    private static Context sContext;
    private static SharedPreferences sSettings;
    private static DbFileArray sFileList = new DbFileArray();
    /**
     * CACHE_CAPACITY is declared further down, but as a compile-time constant its value 640 is
     * inlined here. If it stopped being a constant, this field would be built with capacity 0.
     */
    private static LruCache<Long, Bitmap> sCache = new LruCache<Long, Bitmap>(SysManager.CACHE_CAPACITY);
    private static LruCache<Long, Bitmap> sViewerCache = new LruCache<Long, Bitmap>(SysManager.VIEWER_CACHE_CAPACITY);
    /**
     * -1 means the boot environment has not been read yet. After the first call it holds the
     * parsed value, or 0.
     */
    private static int sPlayModeEnvValue = -1;
    
    private static int sSlideShowIndex = 0;
    private static int sSlideShowDuration = 3000;
    private static int sSelectedDeviceId = 0;
    private static boolean sFilterSmall = false;
    private static String[] sFilterFolderList;
    private static final int CACHE_CAPACITY = 640;
    private static final int VIEWER_CACHE_CAPACITY = 4;

    public static final String UBOOT_ENV_PLAY_MODE = "photo_ui_slideshow_mode";

    public static long getDatabaseVersion() {
        return sFileList.getDatabaseVersion();
    }

    public static void init(Context context) {
        sContext = context;
        assert (sContext != null);

        sSettings = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sSettings != null) {
            sFilterSmall = sSettings.getBoolean(PERFS_IGNORE_SMALL, false);
            sSlideShowDuration = sSettings.getInt(PERFS_SLIDESHOW_DURATION, 3000);
            sSelectedDeviceId = sSettings.getInt(PERFS_STORAGE_DEVICE, 0);
            changeFilterList(sSelectedDeviceId);
        }
    }

    public static void changeFilterList(int devId) {
        sFilterFolderList = null;
        if (sSettings != null) {
            // With no stored count, or a count of 0, the list stays null rather than becoming an
            // empty array. Missing folder entries read back as "".
            int count = sSettings.getInt(PERFS_IGNORE_FOLDER_COUNT + devId, 0);
            if (count > 0) {
                sFilterFolderList = new String[count];
                for (int i = 0; i < count; i++) {
                    sFilterFolderList[i] = sSettings.getString(devId + PERFS_IGNORE_FOLDER_PREFIX
                            + i, "");
                }
            }
            Log.i(TAG, "read settings.\n");
            Log.i(TAG, " FilterSmall=" + sFilterSmall + " FilterCount=" + count);
        }
    }

    private final static String MAIL_PATH_REL = "~wmtmail/";

    public static void saveFilterList(int devId) {
        if (sSettings != null) {
            SharedPreferences.Editor editor = sSettings.edit();
            
            int count = (sFilterFolderList==null) ? 0 : sFilterFolderList.length;
            editor.putInt(PERFS_IGNORE_FOLDER_COUNT + devId, count);

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (MAIL_PATH_REL.equals(sFilterFolderList[i])) {
                        Log.i(TAG, "ignore mail path: " + MAIL_PATH_REL);
                        continue;
                    }
                    editor.putString(devId + PERFS_IGNORE_FOLDER_PREFIX + i, sFilterFolderList[i]);
                }
            }

            editor.commit();
        }
    }

    public static void save() {
        if (sSettings != null) {
            SharedPreferences.Editor editor = sSettings.edit();
            editor.putBoolean(PERFS_IGNORE_SMALL, sFilterSmall);
            editor.putInt(PERFS_SLIDESHOW_DURATION, sSlideShowDuration);
            editor.putInt(PERFS_STORAGE_DEVICE, sSelectedDeviceId);
            editor.commit();

            // Global settings are committed first. Then the current device's folder list is
            // written in a separate commit.
            saveFilterList(sSelectedDeviceId);

            Log.i(TAG, "save settings.\n");
        }
    }

    public static DbFileArray getFileList() {
        return sFileList;
    }

    public static LruCache<Long, Bitmap> getThumbCache() {
        return sCache;
    }

    public static LruCache<Long, Bitmap> getViewerCache() {
        return sViewerCache;
    }

    public static int getSlideShowIndex() {
        return sSlideShowIndex;
    }
    
    public static void setSlideShowIndex(int index) {
        sSlideShowIndex = index;
    }

    public static int getSlideShowDuration() {
        return sSlideShowDuration;
    }

    public static void setSlideShowDuration(int value) {
        sSlideShowDuration = value;
    }
    
    public static int getSelectedDeviceId() {
        return sSelectedDeviceId;
    }
    
    public static void setFilterSmallContent(boolean checked) {
        sFilterSmall = checked;
    }

    public static boolean getFilterSmallContent() {
        return sFilterSmall;
    }

    public static void setSelectedDeviceId(int deviceId) {
        // Only device ids 0 to 2 are accepted. Other values are logged and change nothing.
        if (deviceId >= 0 && deviceId < 3) {
            // save old device's settings
            saveFilterList(sSelectedDeviceId);

            sSelectedDeviceId = deviceId;

            // fetch new device's settings
            changeFilterList(sSelectedDeviceId);
        } else {
            Log.i(TAG, "Invalid device ID:" + deviceId + ".\n");
        }
    }

    public static String[] getFilterFolderList() {
        return sFilterFolderList;
    }

    public static void setFilterFolderList(String[] filterList) {
        sFilterFolderList = filterList;
    }
    
    public static MediaPlayer sMediaPlayer = null;
    
    public static boolean isSlideModeEnable() {
        // The environment is read only on the first call. A null value, a parse failure or any
        // exception leaves 0, which means slide mode is off. Any other parsed number turns it on.
        if (sPlayModeEnvValue < 0) {
            sPlayModeEnvValue = 0;
            try {
                String mode = UbootEnv.getEnv(UBOOT_ENV_PLAY_MODE);
                Log.i(TAG, "isSlideModeEnable, getEnv:" + UBOOT_ENV_PLAY_MODE + "=" + mode);
                if (mode != null) {
                    sPlayModeEnvValue = Integer.parseInt(mode);
                }
           } catch(Exception e) {
               e.printStackTrace();
               sPlayModeEnvValue = 0;
           }
        }

        return sPlayModeEnvValue!=0;
    }
}
