/*
 * Holds at most one partial wake lock so the CPU stays on for a bounded time. acquireAwake creates
 * a lock only when none is held. releaseWakeLock frees it and clears both the static reference and
 * the isAwake flag.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static boolean isAwake = false;

	public static void acquireAwake(Context ctx, long timeoutInMillis) {
		if (wakeLock == null || !wakeLock.isHeld()) {
			// Discards a lock that has already lapsed through its timeout before a new one
			// replaces it.
			releaseWakeLock();
			PowerManager pm = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MyCpuLock");
			// The lock is not reference counted, so one release frees it. The timeout also frees
			// it, but isAwake stays true until releaseWakeLock runs.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(timeoutInMillis);
			isAwake = true;
		}
	}

	public static void releaseWakeLock() {
		if (wakeLock != null) {
            try {
                try {
                    if (wakeLock.isHeld()) {
                        try {
                            wakeLock.release();
                        } catch (RuntimeException r) {
                            r.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                wakeLock = null;
                isAwake = false;
            }
		}
	}
}
