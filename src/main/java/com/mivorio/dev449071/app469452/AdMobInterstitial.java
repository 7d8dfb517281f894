/*
 * Loads and shows AdMob interstitial ads for the shared interstitial helper base. loadAd builds a
 * request with test devices and, when there is no personalised-ads consent, a non-personalised
 * extra, then creates a fresh ad object with a listener. showAd acts only on a loaded ad: it asks
 * AudioService to pause playback and shows the ad, and the close callback later resumes or clears
 * that pause before calling afterClosed. m_InterstitialAd is the shared state; it is set to null
 * on load failure, close and release, so isLoaded and showAd report false until a new load
 * completes.
 */
package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

	public AdMobInterstitial(String adKey) {
		m_adKey = adKey;
	}

	com.google.android.gms.ads.InterstitialAd m_InterstitialAd;
	String m_adKey;

	/**
	 * Adds every ID to the builder and returns that same builder. A null builder or an empty list
	 * leaves the builder unchanged, but devices itself must not be null because isEmpty is called
	 * on it.
	 */
	private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> devices) {
		if(builder != null && !devices.isEmpty()) {
			for(int i = 0; i < devices.size(); ++i) {
				builder.addTestDevice(devices.get(i));
			}
		}
		return builder;
	}

	@Override
	public final String getProviderName() { return "admob"; }

	@Override
	protected final boolean loadAd(Activity activity) {
		// A request already in flight is never replaced, because a new load starts only when there
		// is no ad object or the current one is not loading.
		if(activity != null && isEnabled() && (m_InterstitialAd == null || !m_InterstitialAd.isLoading())) {
		    AdRequest.Builder builder = new AdRequest.Builder();

			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

			// List of devices to show test ads on for any build.
			builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5","54ECB63777CA3A9837821C6F65597541","39AC1E0681DF6192A1296E1C7D59C841","EE6ADD045A3DB3B101625D6445959A80","62D023E4E59CB4BA182D1FE9D285D0E5","227AC149C3E11155016989EEA03C7765","40D0E80D3564CD8BAB1502DD480FCC84","E478379C828DDE4B9ED70FA2DF3EA108","C51A0605F37ACDBBE2B50644DF698F1B"));

			final String debugTestDeviceIds = "";
			if(!debugTestDeviceIds.isEmpty()) {
				List<String> deviceIdList = new ArrayList<>();
				if(!debugTestDeviceIds.isEmpty()) {
					String items[] = debugTestDeviceIds.split("\\s*,\\s*");
					deviceIdList = Arrays.asList(items);
				}
				builder = addTestDevices(builder, deviceIdList);
			}

			// If user has not consented to personalised ads, ensure we only serve non-personalised ads.
			if (!AdConsent.hasPersonalizedAdsConsent()) {
				Bundle extrasBundle = new Bundle();
				extrasBundle.putString("npa", "1");
				builder.addNetworkExtrasBundle(AdMobAdapter.class, extrasBundle);
			}

			AdRequest adRequest = builder.build();

			// A new ad object is built on every load and replaces any earlier one; it is tied to
			// the application context rather than the activity.
			m_InterstitialAd = new com.google.android.gms.ads.InterstitialAd(activity.getApplicationContext());

			m_InterstitialAd.setAdUnitId(m_adKey);

			m_InterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() { // Code to be executed when an ad finishes loading.
					if("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(m_adKey)) {
					}
				}

				@Override
				public void onAdOpened() {
					if("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(m_adKey)) {
					}
				}

				// Clearing the reference makes isLoaded false and lets the next loadAd pass its
				// isLoading check.
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(m_adKey)) {
					}

					// Code to be executed when an ad request fails.
					m_InterstitialAd = null;

					// Delay then reload
					afterLoadFailure();
				}

				@Override
				public void onAdClosed() {
					m_InterstitialAd = null;
					// Audio is restored only if showAd found the service. A non-null
					// pausedAudioItem is sent back with PLAY_IF_PAUSED and then cleared; otherwise
					// only the pending pause request is dropped.
					if(currentActivity != null && audioServiceExists) {
						unregisterPausedReceiver();
						if (pausedAudioItem != null) {
							Intent intent = new Intent("com.mivorio.dev449071.app469452.audio.action.PLAY_IF_PAUSED", null, currentActivity, AudioService.class);
							intent.putExtra("com.mivorio.dev449071.app469452.extra.AUDIO_ITEM", pausedAudioItem);
							currentActivity.startService(intent);

							pausedAudioItem = null;
						} else {
							audioPauseRequested = false;
						}
					}
					// The activity is cleared on every close, whether or not audio was handled.
					currentActivity = null;

					// Delay then preload
					afterClosed();
				}
			});

			// Load ads
			m_InterstitialAd.loadAd(adRequest);
		}
		// Reports true even when no request was started, for example with a null activity or with
		// AdMob disabled.
		return true;
	}

	@Override
	protected final boolean isEnabled() {
		// A missing entry counts as enabled, so only an explicit false turns AdMob off.
		Boolean value = AdConfig.getInstance().networkEnabled.get("admob");
		return value != null ? value : true;
	}

	@Override
	protected final boolean showAd(Activity activity) {
		if(isEnabled()) {
			if(m_InterstitialAd != null && m_InterstitialAd.isLoaded()) {
				broadcastManager = LocalBroadcastManager.getInstance(activity);
				// The activity is kept so that onAdClosed can restart audio through it.
				currentActivity = activity;

				registerPausedReceiver();

				// Ask audio service to pause playback now.
				audioPauseRequested = true;
				// startService returns null when no matching service exists, and that result sets
				// audioServiceExists.
				audioServiceExists = activity.startService(new Intent("com.mivorio.dev449071.app469452.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;

				// With no service, the pause state is undone and the receiver removed, so
				// onAdClosed skips the audio restore; the ad is still shown.
				if(!audioServiceExists) {
					Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");

					currentActivity = null;
					audioPauseRequested = false;

					unregisterPausedReceiver();
				}

				m_InterstitialAd.show();

				return true;
			}
		}

		// Reached when AdMob is disabled or no ad has finished loading.
		return false;
	}

	@Override
	protected final int getAdType() {
		return AdType.ADMOB;
	}

	@Override
	protected final boolean isLoaded() {
		return m_InterstitialAd != null && m_InterstitialAd.isLoaded();
	}

	@Override
	protected final void release() {
		// Only the reference is dropped, which makes isLoaded and showAd report no ad.
		if(m_InterstitialAd != null) {
			m_InterstitialAd = null;
		}
	}
}
