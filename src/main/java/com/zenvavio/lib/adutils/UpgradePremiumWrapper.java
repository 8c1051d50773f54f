/*
 * Sells a single ad-removal product through the in-app billing service and decides when to nudge
 * the user toward it. init() binds to the service, and each call adds one to a launch counter
 * stored in preferences. Once the service connects, a background thread checks for an existing
 * purchase and posts the result to the main thread. showUpgradeReminder() shows a reminder dialog
 * once enough launches have passed. From that dialog, showUpgradeTransaction() launches the buy
 * flow, whose result the host activity must forward to onActivityResult(). destroy() unbinds the
 * service.
 */
package com.zenvavio.lib.adutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zenvavio.lib.adutils.fragment.UpgradePremiumReminderDialog;
import com.zenvavio.lib.adutils.listener.UpgradePremiumListener;
import com.zenvavio.lib.adutils.model.NetworkOperator;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradePremiumWrapper implements Serializable {

    /**
     * Launch threshold for the reminder, compared with usageCount using >=; the sixth init() call
     * brings a fresh count to 6, and every launch from then on qualifies.
     */
    private static final int SHOW_REMINDER_USAGE_COUNT = 6;
    private static final String USAGE_COUNT_PREF_KEY = "USING_COUNT";
    private static final String REMINDER_HAS_SHOWN_PREF_KEY = "HAS_DIALOG_SHOWN";

    /**
     * Stays null until onServiceConnected runs, so showUpgradeTransaction() and the purchase-check
     * thread depend on the binding having completed first.
     */
    protected IInAppBillingService inAppBillingService;

    private AppCompatActivity activity;
    private String developerPayload;
    private String premiumSku;
    private UpgradePremiumListener upgradePremiumListener;
    private SharedPreferences preferences;

    private ServiceConnection inAppBillingServiceConnection;

    private boolean serviceConnected;

    /**
     * In-memory copy of the persisted launch count, loaded in the constructor and raised by one in
     * each init() call.
     */
    private int usageCount;

    /**
     * Only reads configuration and the stored count; nothing is bound until init() is called.
     */
    public UpgradePremiumWrapper(AppCompatActivity activity, UpgradePremiumListener upgradePremiumListener) {
        this.activity = activity;
        this.developerPayload = "kdlk";
        this.upgradePremiumListener = upgradePremiumListener;
        this.premiumSku = activity.getString(R.string.remove_ads_sku);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        usageCount = preferences.getInt(USAGE_COUNT_PREF_KEY, 0);
    }

    /**
     * A call made before init() does nothing, because the connection object is only created there.
     */
    public void destroy() {
        if (inAppBillingServiceConnection != null) {
            activity.unbindService(inAppBillingServiceConnection);
        }
    }

    public void init() {
        inAppBillingServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceConnected = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is wrapped before the thread starts, because the thread immediately
                // calls through inAppBillingService.
                serviceConnected = true;
                inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                CheckRemoveAdsPurchaseThread checkRemoveAdsPurchaseThread = new CheckRemoveAdsPurchaseThread();
                checkRemoveAdsPurchaseThread.start();
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The bind intent names an explicit package so it resolves only to the store app's billing
        // service.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, inAppBillingServiceConnection, Context.BIND_AUTO_CREATE);

        // The count rises as soon as binding is requested, whether or not the service ever
        // connects.
        usageCount += 1;
        preferences.edit().putInt(USAGE_COUNT_PREF_KEY, usageCount).apply();
    }

    /**
     * The host activity must forward its results here; only request code 2344, the code passed in
     * showUpgradeTransaction(), is handled, and a cancelled result changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2344) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // If the purchase JSON cannot be parsed, the exception is swallowed, so
                    // nothing is stored and the listener is not called.
                    JSONObject purchase = new JSONObject(purchaseData);
                    String sku = purchase.getString("productId");

                    if (sku.equals(premiumSku)) {
                        // Writes the same preference key and value as the purchase-check thread,
                        // so both paths leave identical state.
                        preferences.edit().putInt(activity.getString(R.string.remove_ads_status_pref_key), 2231).apply();
                        upgradePremiumListener.onPurchased();
                        Toast.makeText(activity, activity.getString(R.string.transaction_success_message), Toast.LENGTH_LONG).show();
                    }

                }
                catch (JSONException e) {
                }
            }
        }
    }

    /**
     * All four conditions must hold; for example, a non-premium user on a carrier with billing and
     * a count of 7 qualifies until the shown flag is set, and after that the check returns false
     * permanently.
     */
    public boolean shouldShowUpgradeReminder() {
        NetworkOperator networkOperator = new NetworkOperator(activity);
        return !PremiumUtil.isPremium(activity)
                && usageCount >= SHOW_REMINDER_USAGE_COUNT
                && !preferences.getBoolean(REMINDER_HAS_SHOWN_PREF_KEY, false)
                && networkOperator.isHasCarrierBilling();
    }

    public void showUpgradeReminder() {
        if (shouldShowUpgradeReminder() && !activity.isFinishing()) {
            // The no-argument Handler posts to the calling thread's looper, so the dialog appears
            // about 1000 ms later on that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putSerializable("network_operator", new NetworkOperator(activity));

                    // The flag is saved before the dialog is shown, so later calls to
                    // shouldShowUpgradeReminder() return false.
                    preferences.edit().putBoolean(REMINDER_HAS_SHOWN_PREF_KEY, true).apply();
                    UpgradePremiumReminderDialog upgradePremiumReminderDialog = new UpgradePremiumReminderDialog();
                    // The wrapper reaches the dialog through a setter rather than the arguments
                    // bundle.
                    upgradePremiumReminderDialog.setUpgradePremiumWrapper(UpgradePremiumWrapper.this);
                    upgradePremiumReminderDialog.setArguments(args);
                    upgradePremiumReminderDialog.show(activity.getSupportFragmentManager(), "UPGRADE_REMINDER");

                }
            }, 1000);

        }
    }

    public void showUpgradeTransaction() {
        try {
            // Requests a buy intent for the premium SKU as a one-time "inapp" item using billing
            // API version 3; a response code of 0 means the intent is usable.
            Bundle buyIntentBundle = inAppBillingService.getBuyIntent(3, activity.getPackageName(), premiumSku, "inapp", developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    // Request code 2344 routes the purchase result back through the host activity
                    // to onActivityResult().
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),2344, new Intent(), Integer.valueOf(0),  0, 0);
                }
                catch (IntentSender.SendIntentException e) {
                }
            }
            else {
                Toast.makeText(activity, "Unable to continue. Please try again later.", Toast.LENGTH_LONG).show();
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Runs the blocking remote purchase query off the main thread, then posts any preference write
     * and listener callback to the main looper.
     */
    public class CheckRemoveAdsPurchaseThread extends Thread {
        @Override
        public void run() {
            try {
                Log.d("AdUtils", "CHECKING PURCHASE STATUS");
                // A null continuation token requests only the first page of owned items.
                Bundle purchases = inAppBillingService.getPurchases(3, activity.getPackageName(), "inapp", null);
                ArrayList<String> skuList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // If the bundle has no item list, the loop throws, the generic catch absorbs the
                // exception, and no status is written.
                for (String sku : skuList) {
                    if (sku.equals(activity.getString(R.string.remove_ads_sku))) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                preferences.edit().putInt(activity.getString(R.string.remove_ads_status_pref_key), 2231).apply();
                                upgradePremiumListener.onPurchased();
                            }
                        });

                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
            }
        }
    }

}
