package pl.com.solrolia.interfaces;

import android.location.Location;

/**
 * Called by RoadLocationListener with the GPS provider's news.
 */
public interface LocationInterface {

	void onLocationChanged(Location location);

	void onStatusChanged();

	void onProviderEnabled();

	void onProviderDisabled();
}
