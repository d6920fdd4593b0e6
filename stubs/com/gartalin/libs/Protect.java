/*
 * Stand-in for the maker's copy-protection library, which only the licensed device image holds.
 * It always refuses: the licence check stays in force everywhere but on a licensed device.
 */
package com.gartalin.libs;

public class Protect {
	public static boolean verify() {
		return false;
	}
}
