package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener; the stand-in views never call it.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}
}
