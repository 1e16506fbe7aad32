// Stand-in for the ad network's full-screen ad: loaded by loadAd at once; show() logs
// "shown <unit id>" under the tag InterstitialAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null)
			listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Logs only, where the real ad opens full-screen.
	 */
	public void show() {
		Log.i("InterstitialAd", "shown " + adUnitId);
	}
}
