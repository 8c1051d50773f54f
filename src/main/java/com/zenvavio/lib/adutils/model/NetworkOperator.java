/*
 * Reads the current network operator name from the telephony service and upper-cases it. It marks
 * carrier billing as available for three exact names and maps each of those names to a reminder
 * message. It is Serializable so the dialog can receive it through a Bundle.
 */
package com.zenvavio.lib.adutils.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.Serializable;

public class NetworkOperator implements Serializable {
    private String name;
    private boolean hasCarrierBilling = false;

    public NetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.name = telephonyManager.getNetworkOperatorName();
        // A null operator name leaves name null and carrier billing false.
        if (name != null) {
            name = name.toUpperCase();

            // The comparison is an exact match after upper-casing, so "Xl" becomes "XL" and
            // matches, while a name with extra words does not.
            if (name.equals("TELKOMSEL") || name.equals("INDOSAT") || name.equals("XL")) {
                hasCarrierBilling = true;
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Compares against the upper-cased names set in the constructor; any other name yields an
     * empty string.
     */
    public String getReminderMessage() {
        String message = "";

        if (name.equals("TELKOMSEL")) {
            message = "Gunakan pulsa Telkomsel Anda untuk menghilangkan iklan. Caranya lihat di sini http://www.telkomsel.com/googleplay";
        }
        else if (name.equals("INDOSAT")) {
            message = "Gunakan pulsa Indosat Anda untuk menghilangkan iklan. Caranya lihat di sini http://indosat.com/id/personal/hiburan-asik/carrier-billing";
        }
        else if (name.equals("XL")) {
            message = "Gunakan pulsa XL Anda untuk menghilangkan iklan. Caranya lihat di sini http://www.xl.co.id/id/yang-baru/promosi/google-carrier-billing";
        }

        return message;
    }

    public boolean isHasCarrierBilling() {
        return hasCarrierBilling;
    }

    /**
     * The setters overwrite the fields without re-deriving anything, so setName() leaves the
     * billing flag unchanged, and a lower-case name set this way matches no message.
     */
    public void setHasCarrierBilling(boolean hasCarrierBilling) {
        this.hasCarrierBilling = hasCarrierBilling;
    }

    public void setName(String name) {

        this.name = name;
    }
}
