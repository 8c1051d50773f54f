/*
 * Stand-in for the OneSignal push SDK (a push service: not rebuilt). The payload of a push: only
 * its additionalData, which NotificationExtender reads.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
	public JSONObject additionalData;
}
