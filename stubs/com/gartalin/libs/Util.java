/*
 * Stand-in for the maker's utility library: the package version is the manifest's versionName.
 */
package com.gartalin.libs;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
	public static String getPackageVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
