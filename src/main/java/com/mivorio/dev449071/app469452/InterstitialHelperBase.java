package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * An interstitial ad provider. AdHelper loads the first enabled one and shows a loaded one. While
 * an ad is shown, AudioService is asked to pause; the item it reports paused is resumed on close.
 */
public abstract class InterstitialHelperBase {
    /** How long after a failed load, or after an ad closed, the next ad is loaded. */
    static final long RELOAD_DELAY_MILLIS = 30000;

    /** The screen showing the ad, while the audio handshake is running. */
    Activity currentActivity;
    /** AudioService was found when the pause was asked for. */
    boolean audioServiceExists;
    /** A pause was asked for and its PAUSED reply has not come yet. */
    boolean audioPauseRequested;
    /** The item AudioService paused for the ad. */
    AudioItem pausedAudioItem;
    /**
     * Must be set before either register or unregister method runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Bound to the main looper, so reloads run on the main thread whichever thread schedules them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a pending reload does not keep a closed screen alive; before the first load it
     * yields null.
     */
    private WeakReference<Activity> loadingActivity = new WeakReference<Activity>(null);

    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PAUSED broadcasts that nobody asked for are ignored, and only the first reply after
            // a request is kept.
            if (audioPauseRequested) {
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                audioPauseRequested = false;
            }
        }
    };

    /** Loads an ad; the activity is kept (weakly) for the reloads that follow. */
    final void load(Activity activity) {
        loadingActivity = new WeakReference<Activity>(activity);
        loadAd(activity);
    }

    protected void registerPausedReceiver() {
        broadcastManager.registerReceiver(pausedReceiver, new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    protected void unregisterPausedReceiver() {
        broadcastManager.unregisterReceiver(pausedReceiver);
    }

    protected void afterLoadFailure() {
        reloadLater();
    }

    protected void afterClosed() {
        reloadLater();
    }

    private void reloadLater() {
        // Every failure or close posts its own reload, 30 seconds later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // loadAd does nothing once the activity is gone.
                loadAd(loadingActivity.get());
            }
        }, RELOAD_DELAY_MILLIS);
    }

    /**
     * A subclass names its provider; the base reports "none".
     */
    public String getProviderName() {
        return "none";
    }

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean showAd(Activity activity);

    protected abstract void release();

    protected abstract int getAdType();

    protected abstract boolean isLoaded();
}
