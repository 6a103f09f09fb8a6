package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker image: only its hue is kept.
 */
public class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
