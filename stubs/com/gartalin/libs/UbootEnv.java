/*
 * Stand-in for the device's U-Boot environment: a variable is answered from the Java system
 * property of the same name, or null when there is none.
 */
package com.gartalin.libs;

public class UbootEnv {
	public static String getEnv(String name) {
		return System.getProperty(name);
	}
}
