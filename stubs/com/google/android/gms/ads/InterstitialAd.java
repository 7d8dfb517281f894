/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (play-services-ads 17), which is not
 * served to this build. It fetches nothing: loadAd loads at once and reports onAdLoaded, and
 * show() puts up a plain full-screen dialog saying it is an ad (a non-personalised one when the
 * request asked for that with npa=1), reporting onAdOpened, then onAdClosed when the dialog is closed. The dialog is made on the context the ad was made with
 * (the application's in this app), which Robolectric, where this build runs, allows.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class InterstitialAd {
    private final Context context;
    private AdListener adListener;
    private AdRequest request;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** No real ad is served, so the unit id is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        loaded = true;
        // Reported at once on the caller's thread; the SDK reports it after an asynchronous load.
        adListener.onAdLoaded();
    }

    /**
     * Always false here; in the SDK true while a load runs.
     */
    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad once. */
    public void show() {
        loaded = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(context);
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        text.setText(extras != null && "1".equals(extras.getString("npa")) ? "Advertisement (non-personalised)" : "Advertisement");
        layout.addView(text);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                adListener.onAdClosed();
            }
        });
        dialog.show();
        adListener.onAdOpened();
    }
}
