package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a Google Maps line: keeps its points and whether it is shown.
 */
public class Polyline {

	private final List<LatLng> points;
	private boolean visible = true;

	public Polyline(List<LatLng> points) {
		this.points = points;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
