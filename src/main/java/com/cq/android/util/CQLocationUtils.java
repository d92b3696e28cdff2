package com.cq.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Static location and geocoding helpers. Failures are logged and turned into empty strings or a
 * fixed message rather than thrown, so callers test the result instead of catching.
 */
public class CQLocationUtils {

	private static final String TAG = CQLocationUtils.class.getSimpleName();


	/*************************************
	 * Get the lat, long of the Current Location.
	 * 
	 * @param context - Application context.
	 * @return - The lat, long.
	 ************************************/
	public static String[] getCurrentLocationCoordinates(Context context) {
		// Both entries stay "" when no enabled provider matches, there is no last fix, or any call
		// throws. A cached fix is read and no fresh update is requested.
		String CurrentLatLon[] = new String[2];

		CurrentLatLon[0] = "";
		CurrentLatLon[1] = "";

		try {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
			Criteria criteria = new Criteria(); 
			criteria.setAccuracy(Criteria.ACCURACY_FINE); 
			criteria.setAltitudeRequired(false); 
			criteria.setBearingRequired(false); 
			criteria.setCostAllowed(true); 
			// The true flag limits the choice to enabled providers. Fine accuracy is only a
			// preference, so a coarser provider may still be chosen.
			String provider = locationManager.getBestProvider(criteria, true);
			Location location = locationManager.getLastKnownLocation(provider);
			CurrentLatLon[0] = location.getLatitude()+"";
			CurrentLatLon[1] = location.getLongitude()+"";
		} catch (Exception ex) {
            Log.e(TAG, "Error identifying current location: " + ex.toString());
        }
		return CurrentLatLon;
	}

	/*************************************
	 * Clear the lat, long of the Search Location Coordinates.
	 * 
	 * @param context - Application context.
	 ************************************/
	public static void clearSearchLocationCoordinates(Context context) {
		Log.d(TAG, "Clearing Search Location Coordinates");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Empty strings are stored instead of removing the keys, so later reads get "" rather than
		// their default. commit() writes synchronously.
		editor.putString("lat", "");
		editor.putString("lon", "");
		editor.commit();
	}


	/*************************************
	 * Get the distance from the current location to an address.
	 * 
	 * @param context - Application context.
	 * @param endAddress - The end address.
	 * @return - The distance to the address.
	 ************************************/
	public static String getDistanceTo(Context context, String endAddress) {
		double distancMiles = 0.0;
		double mile = 1609.344; // one mile = 1609.344 meters
		String msg;
		try {
			String CurrentCoords[] = CQLocationUtils.getCurrentLocationCoordinates(context);
			String DestinationCoords[] = CQLocationUtils.getCoordinates(context, endAddress);

			Location currentLocation = new Location("current");
			currentLocation.setLatitude(Double.parseDouble(CurrentCoords[0]));
			currentLocation.setLongitude(Double.parseDouble(CurrentCoords[1]));

			Location destinationLocation = new Location("destination");
			destinationLocation.setLatitude(Double.parseDouble(DestinationCoords[0]));
			destinationLocation.setLongitude(Double.parseDouble(DestinationCoords[1]));

			// Worked example: 3218.688 m / 1609.344 = 2.0, shown as "2 miles".
			distancMiles = currentLocation.distanceTo(destinationLocation)/mile;
		} catch (Exception ex) {
            Log.e(TAG, "Error getting distance to: " + ex.toString());
        }
		// Any distance not above zero gives "cannot resolve". That covers an unresolved address,
		// where parseDouble("") throws, and identical points. A distance above zero but under 0.5
		// mile shows as "0 miles".
		msg = (distancMiles > 0) ? String.valueOf(Math.round(distancMiles)) + " miles" : "cannot resolve";
		return msg;
	}

	/*************************************
	 * Get the coordinates of an address.
	 * 
	 * @param context - Application context.
	 * @param address - The search address.
	 * @return - The lat, long.
	 ************************************/
	public static String[] getCoordinates(Context context, String address) {
		List<Address> foundAdresses;
		String latLon[] = new String[2];
		latLon[0] = "";
		latLon[1] = "";
		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
		try {
			// Only the first geocoder match is requested. With no match, both entries stay "".
			foundAdresses = geoCoder.getFromLocationName(address, 1);
			if (foundAdresses.size() > 0) {
				latLon[0] = String.valueOf(foundAdresses.get(0).getLatitude());
				latLon[1] = String.valueOf(foundAdresses.get(0).getLongitude());
			}
		}
		catch (Exception ex)
		{
            Log.e(TAG, "Error getting coordinates: " + ex.toString());
		}
		return latLon;
	}

	/*************************************
	 * Get the address, given coordinates.
	 * 
	 * @param context - Application context.
	 * @param latLon - The lat, long.
	 * @return - The address.
	 ************************************/
	public static String getAddress(Context context, String[] latLon) {
		List<Address> addresses;
		String address = "";

		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
		try {
			addresses = geoCoder.getFromLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), 1);
			if (addresses.size() > 0) {
				// Address lines of the first match are joined with ", ", so lines "A" and "B" give
				// "A, B". The result is "" on no match or error.
				for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
					address += ((i==0)?"":", ") + addresses.get(0).getAddressLine(i);
				return address;
			}
		} catch (Exception ex)
		{
            Log.e(TAG, "Error getting address: " + ex.toString());
		}
		return address;
	}

	/*************************************
	 * Get the zip code, given coordinates.
	 * 
	 * @param context - Application context.
	 * @param latLon - The lat, long.
	 * @return - The zip code.
	 ************************************/
	public static String getZip(Context context, String[] latLon) {
		// Returns "" when latLon cannot be parsed or nothing matches. The first match's postal
		// code may itself be null.
		List<Address> addresses;
		String zip = "";

		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
		try {
			addresses = geoCoder.getFromLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), 1);
			if (addresses.size() > 0) {
				zip = addresses.get(0).getPostalCode();
				return zip;
			}
		} catch (Exception ex)
		{
            Log.e(TAG, "Error getting address: " + ex.toString());
		}
		return zip;
	}

}
