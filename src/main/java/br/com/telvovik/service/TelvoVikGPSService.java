/*
 * Runs GPS lap timing in the background: it asks the LocationManager's GPS provider for every fix
 * and hands them to a GPSListener. That listener is built from the two finish-line points saved in
 * shared preferences and from a base time. The base time comes from the start intent, or resets to
 * now when a restart broadcast arrives. Each restart removes the old listener before registering a
 * new one, so only one is ever registered. The GPSListener is given this service, and the send
 * methods relay its results to the OnIntersectionListener of the bound client; they drop any call
 * made while no client is set.
 */
package br.com.telvovik.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import br.com.telvovik.constant.PreferencesConstants;
import br.com.telvovik.constant.TelvoVikConstants;
import br.com.telvovik.listener.GPSListener;

/**
 * Serviço do GPS: recebe as localizações num GPSListener com a linha de chegada salva e repassa
 * voltas, velocidade e sinal para a Activity ligada a ele.
 */
public class TelvoVikGPSService extends Service {

	/**
	 * The same binder goes to every client, and getService hands back this instance so the client
	 * can call setIntersectionListener on it.
	 */
	private final IBinder binder = new GeoCronoGPSBinder();
	/**
	 * Stays null until a bound client sets it, so every method that forwards to it checks for null
	 * first.
	 */
	private OnIntersectionListener intersectionListener;
	private LocationManager locationManager;
	private GPSListener gpsListener;
	/**
	 * Milliseconds handed to each new GPSListener. It is 0 until onStartCommand or a restart
	 * broadcast sets it.
	 */
	private long base;

	/**
	 * A new finish line saved by FinishLineActivity while the service runs.
	 */
	private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other intents sent on the same action, or this one with the flag false, leave the
			// running listener as it is.
			if (intent.getBooleanExtra(TelvoVikConstants.MESSAGE_RESTART_GPS_SERVICE_CONFIG, false)) {
				// The new line's laps are measured from now.
				base = System.currentTimeMillis();
				// startListening reads the preferences again, so the newly saved line replaces the
				// old one.
				startListening();
			}
		}
	};

	public class GeoCronoGPSBinder extends Binder {
		public TelvoVikGPSService getService() {
			return TelvoVikGPSService.this;
		}
	}

	/**
	 * Callbacks that the bound client implements. The service only calls them through the send
	 * methods and isLoading below.
	 */
	public interface OnIntersectionListener {
		/**
		 * Receives unchanged the two values passed to sendTimeAvgSpeed.
		 */
		void intersectLine(long time, float speed);

		void updateSpeed(float speed);

		void updateLoadingSignal(boolean b);

		void updateAccuracy(float accuracy);

		/**
		 * Asked through the service's own isLoading, which answers false while no client is set.
		 */
		boolean isLoading();

		void stop();
	}

	/**
	 * The flagged form of registerReceiver exists only from API 33, so older versions take the
	 * plain form, which the lint suppression covers.
	 */
	@SuppressLint("UnspecifiedRegisterReceiverFlag")
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once here; startListening and stopListening both use it, so onCreate must run
		// before either one.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		IntentFilter filter = new IntentFilter(TelvoVikConstants.ACTION_STRING_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(restartReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(restartReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent, and then base keeps its previous value. When the
		// extra is missing, laps are counted from now.
		if (intent != null) {
			base = intent.getLongExtra(TelvoVikConstants.MESSAGE_BASE_TIME, System.currentTimeMillis());
		}
		startListening();
		// If the process is killed, the system does not recreate the service until something
		// starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// GPS updates stop first; once the receiver is unregistered, no broadcast can start
		// listening again.
		stopListening();
		unregisterReceiver(restartReceiver);
		super.onDestroy();
	}

	/**
	 * Reads the saved finish line and hands GPS fixes to a new GPSListener for it.
	 */
	@SuppressLint("MissingPermission")
	private void startListening() {
		// Without this step a second start would leave the old listener registered next to the new
		// one, and both would get fixes.
		stopListening();
		SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, MODE_PRIVATE);
		Location firstPoint = readPoint(prefs, TelvoVikConstants.TELVOVIK_FIRST_POINT_PROVIDER,
				PreferencesConstants.FIRST_POINT_LATITUDE, PreferencesConstants.FIRST_POINT_LONGITUDE);
		Location secondPoint = readPoint(prefs, TelvoVikConstants.TELVOVIK_SECOND_POINT_PROVIDER,
				PreferencesConstants.SECOND_POINT_LATITUDE, PreferencesConstants.SECOND_POINT_LONGITUDE);
		// Either point can be null when the line has not been saved; GPSListener receives it as it
		// is.
		gpsListener = new GPSListener(firstPoint, secondPoint, this, base);
		// A minimum time and distance of 0 request every fix the provider produces. The call
		// assumes the fine-location grant is already held.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
	}

	private void stopListening() {
		// Clearing the field makes a second call do nothing, which startListening relies on the
		// first time it runs.
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
			gpsListener = null;
		}
	}

	/**
	 * A point of the finish line, or null while it is not saved.
	 */
	private Location readPoint(SharedPreferences prefs, String provider, String latitudeKey, String longitudeKey) {
		String latitude = prefs.getString(latitudeKey, "");
		String longitude = prefs.getString(longitudeKey, "");
		// A point needs both of its keys, so one missing coordinate is enough to return null.
		if (latitude.equals("") || longitude.equals("")) {
			return null;
		}
		Location point = new Location(provider);
		// Double.valueOf throws NumberFormatException if a stored string is not a number.
		point.setLatitude(Double.valueOf(latitude));
		point.setLongitude(Double.valueOf(longitude));
		return point;
	}

	/**
	 * Passing null detaches the client, and from then on every send call does nothing.
	 */
	public void setIntersectionListener(OnIntersectionListener listener) {
		intersectionListener = listener;
	}

	public boolean isLoading() {
		return intersectionListener != null && intersectionListener.isLoading();
	}

	public void sendLoading(boolean loading) {
		if (intersectionListener != null) {
			intersectionListener.updateLoadingSignal(loading);
		}
	}

	public void sendAccuracy(float accuracy) {
		if (intersectionListener != null) {
			intersectionListener.updateAccuracy(accuracy);
		}
	}

	public void sendSpeed(float speed) {
		if (intersectionListener != null) {
			intersectionListener.updateSpeed(speed);
		}
	}

	public void sendStop() {
		if (intersectionListener != null) {
			intersectionListener.stop();
		}
	}

	/**
	 * Relays one crossing to intersectLine with the same two values.
	 */
	public void sendTimeAvgSpeed(long time, float speed) {
		if (intersectionListener != null) {
			intersectionListener.intersectLine(time, speed);
		}
	}
}
