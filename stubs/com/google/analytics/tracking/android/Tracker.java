/*
 * Stand-in for the analytics library's Tracker, which can't be had here: events go to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(EasyTracker.TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}
