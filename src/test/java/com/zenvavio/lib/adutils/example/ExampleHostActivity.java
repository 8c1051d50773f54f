package com.zenvavio.lib.adutils.example;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.zenvavio.lib.adutils.PremiumUtil;
import com.zenvavio.lib.adutils.UpgradePremiumWrapper;
import com.zenvavio.lib.adutils.listener.UpgradePremiumListener;

/**
 * Example host of the adutils library (not part of the app): counts a use and checks past
 * purchases on start, may show the upgrade reminder, offers a "remove ads" button and hides it
 * once the item is bought.
 */
public class ExampleHostActivity extends AppCompatActivity implements UpgradePremiumListener {

    public Button removeAdsButton;
    private UpgradePremiumWrapper upgradePremiumWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatActivity needs an AppCompat theme, set before super.onCreate() or it throws.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        removeAdsButton = new Button(this);
        removeAdsButton.setText("Remove ads");
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradePremiumWrapper.showUpgradeTransaction();
            }
        });
        setContentView(removeAdsButton);
        // A purchase already recorded hides the button at once, before the wrapper checks again.
        if (PremiumUtil.isPremium(this)) {
            // Needs removeAdsButton assigned above, since onPurchased() hides it.
            onPurchased();
        }

        // The button's listener uses this field; clicks cannot arrive before onCreate() returns.
        upgradePremiumWrapper = new UpgradePremiumWrapper(this, this);
        upgradePremiumWrapper.init();
        upgradePremiumWrapper.showUpgradeReminder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the wrapper can finish a purchase flow it started.
        upgradePremiumWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy() so the wrapper lets go of the activity first.
        upgradePremiumWrapper.destroy();
        super.onDestroy();
    }

    @Override
    public void onPurchased() {
        removeAdsButton.setVisibility(View.GONE);
    }
}
