/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not
 * served): hands out Trackers that keep their hits in memory instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker(propertyId);
	}
}
