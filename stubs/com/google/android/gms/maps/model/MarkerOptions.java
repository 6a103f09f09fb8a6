package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker options: keeps the position, the flat flag and the icon.
 */
public class MarkerOptions {

	private LatLng position;
	private boolean flat;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
