/*
 * Replaces the static verify() of the class named in @Implements so that it returns true in every
 * test class that lists this shadow in @Config.
 */
package com.gartalin.peacock.photo.gallery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A licensed device: the copy-protection check passes. Tests begin behind it. */
@Implements(className = "com.gartalin.libs.Protect")
public class ShadowProtect {
	@Implementation
	public static boolean verify() {
		return true;
	}
}
