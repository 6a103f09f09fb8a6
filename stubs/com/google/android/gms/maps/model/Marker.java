package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker: keeps its position.
 */
public class Marker {

	private LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
