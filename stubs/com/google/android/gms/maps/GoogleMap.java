package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for the Google Maps map: keeps the camera target and zoom, and hands out the markers
 * and lines it is given; it draws nothing.
 */
public class GoogleMap {

	LatLng target;
	float zoom;

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (update.zoom != null) {
			zoom = update.zoom;
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options.getPosition());
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(options.getPoints());
	}
}
