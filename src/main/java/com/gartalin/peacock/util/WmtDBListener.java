package com.gartalin.peacock.util;

import android.content.Context;
import android.content.IntentFilter;

// SKELETON: to be written
public class WmtDBListener {
	public static final String[] WMTDB_DEVICE_NAME = { "LocalDisk", "sdcard", "udisk" };

	public static void startWithContent(Context context) {
	}

	public static boolean sockEstablished() {
		return false;
	}

	public static void pollState() {
	}

	public static void getDeviceDB() {
	}

	public static void refreshDb(String rootPath) {
	}

	public static void stop() {
	}

	public static IntentFilter getDefaultFilter() {
		return new IntentFilter();
	}
}
