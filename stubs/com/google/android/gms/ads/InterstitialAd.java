// Stand-in for Google Mobile Ads' interstitial: loadAd answers later on the main thread, show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * The request is ignored and loading always succeeds on the next main-loop pass;
	 * onAdFailedToLoad is never called, unlike the real class, which loads over the network and
	 * can fail.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only logs; the real show() displays a full-screen ad.
	 */
	public void show() {
		Log.i("InterstitialAd", "the interstitial " + adUnitId + " would show here");
	}
}
