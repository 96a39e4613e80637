/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not served): it
 * keeps its settings and every hit it is asked to send, so a test can read what was sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String propertyId;
	private boolean exceptionReporting;
	private String appVersion;
	private String screenName;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void enableExceptionReporting(boolean enable) {
		exceptionReporting = enable;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Records the hit with the tracker's property, app version and current screen name.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&tid", propertyId);
		if (appVersion != null) {
			hit.put("&av", appVersion);
		}
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		if (params != null) {
			hit.putAll(params);
		}
		hits.add(hit);
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
