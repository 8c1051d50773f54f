/*
 * Reacts to ad load events for a banner frame. On a failed load, it reads the hosts file and looks
 * for "admob". If the word is absent, it hides the ad frame on the main thread. If the word is
 * present, it leaves the frame as it is. On a successful load, it hides the optional placeholder
 * text.
 */
package com.zenvavio.lib.adutils.listener;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AdmobListener extends AdListener {
    private static final String TAG = "AdUtil::AdListener";
    protected FrameLayout adFrame;
    protected TextView placeholder;

    public AdmobListener(FrameLayout adFrame, TextView placeholder) {
        this.adFrame = adFrame;
        this.placeholder = placeholder;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);

        boolean hasAdBlocker;

        try {
            String adurl = "admob";

            // Any error while opening or reading the file is treated the same as finding no match.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));

            String line = null;
            hasAdBlocker = false;

            while ((line = br.readLine()) != null) {
                // The match is a case-sensitive substring test, so any line containing "admob"
                // counts, including comment lines.
                if (line.contains(adurl)) {
                    hasAdBlocker = true;
                    break;
                }
            }
            br.close();
        }
        catch (Exception ex) {
            hasAdBlocker = false;
        }

        if (hasAdBlocker) {
            Log.d(TAG, "THERE IS AD BLOCKER");
        }
        else {
            Log.d(TAG, "NO AD BLOCKER DETECTED");
        }

        //hide ad area
        if (!hasAdBlocker) {
            // Posting to the main looper keeps the view change on the UI thread, whichever thread
            // delivered the callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adFrame.setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // The placeholder is optional, so a null one is simply skipped.
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }

        Log.d(TAG, "AD RECEIVED");

    }
}
