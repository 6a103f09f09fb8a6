/*
 * Reverse-geocodes a latitude and longitude off the UI thread and shows the result in a TextView.
 * execute takes latitude as the first argument and longitude as the second. The text has the form
 * "street number, postcode city", with each part passed through StaticFunctions.checkString. It is
 * empty when no address is found or the lookup fails.
 */
package pl.com.solrolia.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import pl.com.solrolia.StaticFunctions;

public class LocationAsyncTask extends AsyncTask<Double, Void, String> {

	TextView location = null;
	Context context = null;
	
	public LocationAsyncTask(Context context,TextView location) {
		this.context = context;
		this.location = location;
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// onPostExecute runs on the UI thread, so the view can be updated here.
		this.location.setText(result);
	}
	
	@Override
	protected String doInBackground(Double... params) {
		Geocoder gcd = new Geocoder(this.context, Locale.getDefault());

		String cityName = "";
		try {
			// Up to ten matches are requested, but only the first one is used.
			List<Address> addresses = gcd.getFromLocation(params[0], params[1], 10); 
			if (addresses != null && addresses.size() > 0) {
				Address add = addresses.get(0);
				cityName = StaticFunctions.checkString(add.getThoroughfare()) + " "
						+ StaticFunctions.checkString(add.getSubThoroughfare()) + ", "
						+ StaticFunctions.checkString(add.getPostalCode()) + " "
						+ StaticFunctions.checkString(add.getLocality());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return cityName;
	}

}
