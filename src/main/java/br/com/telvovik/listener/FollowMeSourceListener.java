/*
 * Keeps the map's my-location layer fed and the camera centred on the user. The map calls
 * activate, which subscribes this object to the passive, network and GPS providers. Each incoming
 * fix is checked against the last accepted one before it reaches the map. Accepted fixes are
 * forwarded to the map and recentre the camera at zoom 19. deactivate unsubscribes and drops the
 * map listener.
 */
package br.com.telvovik.listener;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import br.com.telvovik.util.GeoFunctionsUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

/**
 * Seguir a Localização do Usuário, recentralizando a tela.
 */
public class FollowMeSourceListener implements LocationSource, LocationListener {

	/**
	 * Set by activate and cleared by deactivate; while null, incoming fixes are ignored.
	 */
	private OnLocationChangedListener mListener;
	private LocationManager locationManager;
	private GoogleMap mMap;
	/**
	 * Last accepted fix, null until the first one; each new fix must beat it in isBetterLocation.
	 */
	private Location currentLocation;

	/**
	 * Construtor.
	 * 
	 * @param context
	 * @param map
	 */
	public FollowMeSourceListener(Context context, GoogleMap map) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMap = map;
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// Zero minimum time and distance delivers every fix from all three providers here.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void deactivate() {
		// One call unsubscribes this object from all three providers at once.
		locationManager.removeUpdates(this);
		mListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null && GeoFunctionsUtil.isBetterLocation(location, currentLocation)) {
			mListener.onLocationChanged(location);
			currentLocation = location;
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
					location.getLongitude()), 19));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
