/*
 * Stand-in for the StartApp interstitial, an ad service that is not rebuilt here: showAd and
 * loadAd only log that they were called. No ad is fetched or shown.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public void showAd() {
		Log.i("StartAppAd", "showAd");
	}

	public void loadAd() {
		Log.i("StartAppAd", "loadAd");
	}
}
