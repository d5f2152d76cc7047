/*
 * Holds one eagerly created instance and offers static lookups for the current process ID and API
 * level.
 */
package com.jaldatec.android;

import android.os.Build;

public class Global {
	private final static Global g = new Global();

	private Global() {
		
	}
	
	public static Global getInstance() {
		return g;
	}
	
	public static int getProcessID() {
		return android.os.Process.myPid();
	}
	
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
}
