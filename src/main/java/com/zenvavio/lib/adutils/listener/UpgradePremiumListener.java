package com.zenvavio.lib.adutils.listener;

/**
 * The host screen's hook, called on the main thread once the remove-ads item is bought.
 */
public interface UpgradePremiumListener {
    /**
     * No purchase details are passed; the stored status is what PremiumUtil.isPremium reads.
     */
    void onPurchased();
}
