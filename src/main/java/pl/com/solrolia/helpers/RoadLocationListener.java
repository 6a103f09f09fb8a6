/*
 * Forwards each LocationListener event to a LocationInterface callback, dropping the provider
 * arguments. Each new fix is also stored in MyApplication, where RoadMediaRecorder reads it to
 * geotag photos.
 */
package pl.com.solrolia.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.interfaces.LocationInterface;

public class RoadLocationListener implements LocationListener {

	LocationInterface callback = null;
	
	public RoadLocationListener(LocationInterface callback) {
		this.callback = callback;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.callback.onLocationChanged(location);
		// The callback sees the fix before it becomes the last known location.
		MyApplication.setLastKnownLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		this.callback.onStatusChanged();
	}

	@Override
	public void onProviderEnabled(String provider) {
		this.callback.onProviderEnabled();
	}

	@Override
	public void onProviderDisabled(String provider) {
		this.callback.onProviderDisabled();
	}
}
