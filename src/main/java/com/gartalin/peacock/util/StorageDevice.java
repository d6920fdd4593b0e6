/*
 * Builds a device's root folder by prefixing its fixed name with the peacock.storage.root
 * property. Ids outside 0 to 2 throw ArrayIndexOutOfBoundsException.
 */
package com.gartalin.peacock.util;

/**
 * The storage devices by id: 0 internal disk, 1 SD card, 2 USB disk. Their folders lie under the
 * one named by the system property peacock.storage.root, which is empty on the device itself.
 */
public class StorageDevice {
	private static final String[] DEV_ROOT_PATH = { "/LocalDisk", "/sdcard", "/udisk" };

	public static String getDevRootPath(int id) {
		return System.getProperty("peacock.storage.root", "") + DEV_ROOT_PATH[id];
	}
}
