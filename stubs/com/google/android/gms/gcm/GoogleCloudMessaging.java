/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not
 * served): register() makes the registration token locally from the sender ids, the package and
 * a random id of this instance, and answers the same token for the same senders.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.content.Context;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final String packageName;
	private final String instanceId = UUID.randomUUID().toString();
	private final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleCloudMessaging(Context context) {
		packageName = context == null ? "" : context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder senders = new StringBuilder();
		for (String id : senderIds) {
			if (id == null || id.trim().isEmpty()) {
				throw new IOException("INVALID_SENDER");
			}
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(id.trim());
		}
		String key = senders.toString();
		String token = tokens.get(key);
		if (token == null) {
			String seed = packageName + "|" + key + "|" + instanceId;
			token = "gcm-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
			tokens.put(key, token);
		}
		return token;
	}
}
