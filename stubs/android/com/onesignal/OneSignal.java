/*
 * Stand-in for the OneSignal push SDK (a push service: not rebuilt). sendTag keeps the tags
 * locally; idsAvailable answers with this install's own id, as no push server is reachable.
 */
package com.onesignal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal {

	public interface IdsAvailableHandler {
		void idsAvailable(String userId, String registrationId);
	}

	static final Map<String, String> tags = new HashMap<String, String>();
	private static final String userId = UUID.randomUUID().toString();

	public static void sendTag(String key, String value) {
		tags.put(key, value);
	}

	public static void idsAvailable(IdsAvailableHandler handler) {
		handler.idsAvailable(userId, null);
	}
}
