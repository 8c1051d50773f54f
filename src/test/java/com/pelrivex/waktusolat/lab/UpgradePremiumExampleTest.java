/*
 * Exercises the adutils library through ExampleHostActivity: counting uses, the Telkomsel reminder
 * after six uses, the reminder's buy button, and a purchase reported by a bound billing service.
 * use is the shared step, and each call starts a new host activity. In one test, five calls show
 * no dialog and the sixth shows the reminder.
 */
package com.pelrivex.waktusolat.lab;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zenvavio.lib.adutils.PremiumUtil;
import com.zenvavio.lib.adutils.UpgradePremiumWrapper;
import com.zenvavio.lib.adutils.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradePremiumExampleTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** One use: starts the example host, lets the billing check and the reminder's delay run out. */
	private static ExampleHostActivity use() throws InterruptedException {
		ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class).setup();
		// The first idle runs what onCreate posted. Joining the purchase-check threads, with no
		// timeout, waits for the billing check. idleFor then moves the looper clock two seconds so
		// the reminder's delayed post runs.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof UpgradePremiumWrapper.CheckRemoveAdsPurchaseThread) {
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return c.get();
	}

	private ExampleHostActivity sixUsesOnTelkomsel() throws InterruptedException {
		// The operator name set here is the one the reminder's message starts with.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Telkomsel");
		for (int i = 0; i < 5; i++) {
			use();
			// Null means no alert dialog has been shown yet in this test.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		return use();
	}

	@Test
	public void initWithTheStandInLeavesTheUserNotPremium() throws Exception {
		ExampleHostActivity host = use();
		// Without a billing service bound by the test, the check finds no purchase and the button
		// stays visible.
		assertFalse(PremiumUtil.isPremium(app));
		assertEquals(View.VISIBLE, host.removeAdsButton.getVisibility());
	}

	@Test
	public void reminderShowsAfterSixUsesOnTelkomsel() throws Exception {
		sixUsesOnTelkomsel();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		TextView message = shadowOf(dialog).getView().findViewById(com.zenvavio.lib.adutils.R.id.reminderMessageTextView);
		assertTrue(message.getText().toString().startsWith("Gunakan pulsa Telkomsel"));
	}

	@Test
	public void reminderButtonAsksForABuyIntentAndUnpaidGrantsNothing() throws Exception {
		ExampleHostActivity host = sixUsesOnTelkomsel();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The request for a buy intent ends in this toast, and nothing is granted.
		assertEquals("Unable to continue. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(PremiumUtil.isPremium(app));
		assertEquals(View.VISIBLE, host.removeAdsButton.getVisibility());
	}

	@Test
	public void aTestsOwnPurchaseMakesTheUserPremium() throws Exception {
		// A Stub whose purchasedSkus holds the remove-ads SKU reports that item as already bought.
		IInAppBillingService.Stub paid = new IInAppBillingService.Stub();
		paid.purchasedSkus.add(app.getString(com.zenvavio.lib.adutils.R.string.remove_ads_sku));
		// Robolectric hands this binder to a bindService call with this billing bind intent, so
		// the host's check sees the purchase.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), paid);
		ExampleHostActivity host = use();
		assertTrue(PremiumUtil.isPremium(app));
		// onPurchased hides the button once the check reports the item.
		assertEquals(View.GONE, host.removeAdsButton.getVisibility());
	}
}
