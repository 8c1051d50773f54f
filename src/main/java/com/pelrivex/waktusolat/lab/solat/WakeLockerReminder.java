/*
 * Follows the same single-lock pattern as WakeLocker, but with its own static lock under a
 * separate tag. A reminder can therefore hold and release the CPU independently of the other lock.
 * acquireAwake does nothing while its lock is held, and releaseWakeLock nulls the reference and
 * clears isAwake even if the release throws.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockerReminder {
	private static PowerManager.WakeLock wakeLockReminder;

	/**
	 * Set on acquire and cleared only in releaseWakeLock, not when the timeout ends the lock.
	 */
	public static boolean isAwake = false;

	public static void acquireAwake(Context ctx, long timeoutInMillis) {
		if (wakeLockReminder == null || !wakeLockReminder.isHeld()) {
			releaseWakeLock();
			PowerManager pm = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
			wakeLockReminder = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MyCpuLockReminder");
			wakeLockReminder.setReferenceCounted(false);
			wakeLockReminder.acquire(timeoutInMillis);
			isAwake = true;
		}
	}

	public static void releaseWakeLock() {
		if (wakeLockReminder != null) {
            try {
                try {
                    if (wakeLockReminder.isHeld()) {
                        try {
                            wakeLockReminder.release();
                        } catch (RuntimeException r) {
                            r.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                wakeLockReminder = null;
                isAwake = false;
            }
		}
	}
}
