/*
 * Stand-in for the OneSignal push SDK (a push service: not rebuilt). A received push, as handed to
 * NotificationExtenderService.onNotificationProcessing.
 */
package com.onesignal;

public class OSNotificationReceivedResult {
	public OSNotificationPayload payload;
}
