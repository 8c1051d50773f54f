package com.zenvavio.lib.adutils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PremiumUtil {

    /**
     * Only this exact stored number counts as premium; the default 0 and any other value do not.
     */
    private static final int PREMIUM_STATUS = 2231;

    /** True only when the remove-ads purchase has been stored. */
    public static boolean isPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.remove_ads_status_pref_key), 0) == PREMIUM_STATUS;
    }
}
