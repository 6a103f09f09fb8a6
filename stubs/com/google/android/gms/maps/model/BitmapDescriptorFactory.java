package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker image factory.
 */
public class BitmapDescriptorFactory {

	public static final float HUE_ORANGE = 30.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
