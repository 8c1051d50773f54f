/*
 * Shows the ad-removal reminder as an alert whose message comes from the NetworkOperator passed in
 * the arguments under "network_operator". The positive button closes the dialog and asks the
 * wrapper to start the purchase. The negative button only closes it. The wrapper is supplied
 * through setUpgradePremiumWrapper() and is not saved in the arguments. After the fragment is
 * recreated it is therefore null, and the positive button only dismisses.
 */
package com.zenvavio.lib.adutils.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenvavio.lib.adutils.R;
import com.zenvavio.lib.adutils.UpgradePremiumWrapper;
import com.zenvavio.lib.adutils.model.NetworkOperator;

public class UpgradePremiumReminderDialog extends DialogFragment {

    private NetworkOperator networkOperator;
    private UpgradePremiumWrapper upgradePremiumWrapper;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                            .setTitle("Hilangkan iklan")
                                            .setPositiveButton("Hilangkan iklan", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The dialog is dismissed before the buy flow
                                                    // starts, so it is not left behind the purchase
                                                    // screen.
                                                    dismiss();
                                                    // The reference is null when the setter was never
                                                    // called or the fragment was recreated, and in that
                                                    // case no purchase is attempted.
                                                    if (upgradePremiumWrapper != null) {
                                                        upgradePremiumWrapper.showUpgradeTransaction();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Requires arguments that contain the serialized operator, as showUpgradeReminder()
        // supplies; without an arguments bundle this line throws.
        this.networkOperator = (NetworkOperator) getArguments().getSerializable("network_operator");

        View view = inflater.inflate(R.layout.layout_dialog_fragment_reminder_ads, null);
        TextView reminderMessageTextView = (TextView) view.findViewById(R.id.reminderMessageTextView);
        if (networkOperator != null) {
        }
        // For an operator outside the three recognised names, getReminderMessage() returns an
        // empty string, so the text view shows nothing.
        reminderMessageTextView.setText(networkOperator.getReminderMessage());

        builder.setView(view);
        return builder.create();
    }

    /**
     * Must be called before the positive button is pressed for the purchase to start.
     */
    public void setUpgradePremiumWrapper(UpgradePremiumWrapper upgradePremiumWrapper) {
        this.upgradePremiumWrapper = upgradePremiumWrapper;
    }
}
