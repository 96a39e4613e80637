/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (not served):
 * builds the parameter map of a screen-view hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public ScreenViewBuilder() {
			params.put("&t", "screenview");
		}

		public ScreenViewBuilder set(String name, String value) {
			params.put(name, value);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
