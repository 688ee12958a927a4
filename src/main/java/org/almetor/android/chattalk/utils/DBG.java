package org.almetor.android.chattalk.utils;

import android.util.Log;

import org.almetor.android.chattalk.BuildConfig;

/**
 * Log output. LogOut writes only in a debug build; LogOutF (the boot status lines) writes always.
 */
public class DBG {

	public static void LogOut(int level, String tag, String msg) {
		// DEBUG is fixed at build time, so release builds drop these lines; use LogOutF where
		// output must always appear.
		if (BuildConfig.DEBUG) {
			LogOutF(level, tag, msg);
		}
	}

	public static void LogOutF(int level, String tag, String msg) {
		Log.println(level, tag, msg);
	}
}
