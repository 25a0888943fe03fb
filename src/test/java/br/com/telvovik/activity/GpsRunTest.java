/*
 * Drives simulated GPS runs through the service, the main activity and GPSListener directly. The
 * drive helper feeds fixes around a 100 m circle through the shadow LocationManager, one each
 * simulated second. hostService builds the service so that the activity's bindService gets its
 * binder. With the binder in place, the tests check lap counting at each finish-line crossing,
 * saving at the end, starting by volume key or settings, and a new line reaching a running
 * service. Direct GPSListener tests check which fixes yield a speed or a lap, with Recorder
 * capturing the callbacks.
 */
package br.com.telvovik.activity;

import static br.com.telvovik.activity.TelvoVikMainActivityTest.click;
import static br.com.telvovik.activity.TelvoVikMainActivityTest.idle;
import static br.com.telvovik.activity.TelvoVikMainActivityTest.launch;
import static br.com.telvovik.activity.TelvoVikMainActivityTest.rows;
import static br.com.telvovik.activity.TelvoVikMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import br.com.telvovik.R;
import br.com.telvovik.db.table.LapTable;
import br.com.telvovik.listener.GPSListener;
import br.com.telvovik.model.Lap;
import br.com.telvovik.service.TelvoVikGPSService;
import br.com.telvovik.util.GeoFunctionsUtilTest;
import br.com.telvovik.widget.Chronometer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsRunTest {

    /** Metres per degree along the equator. */
    private static final double METRE = 1 / 111319.49;
    /** The circuit: a circle of 100 m driven at 20 m/s, one fix a second. */
    private static final double RADIUS = 100 * METRE;
    /**
     * Radians per fix. On a 100 m radius this gives 20 m per step, so one fix a second means 20
     * m/s, and a full turn takes 2π / 0.2 ≈ 31.4 fixes, 628 m.
     */
    private static final double STEP = 0.2;

    private Application app;
    private SharedPreferences prefs;
    private LocationManager locationManager;
    /**
     * Kept across drive calls within a test, so fix times keep rising: each fix adds 1000 ms.
     */
    private long fixTime = 1000000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("telvovik-sharedpref", Context.MODE_PRIVATE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Every fix also reports 20 m/s, the speed the circuit is driven at.
     */
    private static Location fix(double latitude, double longitude, long time, float accuracy) {
        Location location = GeoFunctionsUtilTest.fix(latitude, longitude, time, accuracy);
        location.setSpeed(20);
        return location;
    }

    /** The finish line across the circuit's east end, where the car drives north. */
    private void saveFinishLine(double latitude) {
        // The line spans longitudes from -20 m to +20 m around 0. At latitude 0 it crosses the
        // circle's east end; at 5 radii it lies north of the whole circle and is never crossed.
        prefs.edit().putString("first_latitude", String.valueOf(latitude))
                .putString("first_longitude", String.valueOf(-0.2 * RADIUS))
                .putString("second_latitude", String.valueOf(latitude))
                .putString("second_longitude", String.valueOf(0.2 * RADIUS)).commit();
    }

    /** Drives the circuit from its west end, a fix and a second of the clock at a time. */
    private void drive(int fixes) {
        for (int k = 0; k < fixes; k++) {
            // Latitude R·sin(angle) and longitude R·(cos(angle) − 1) put the centre at longitude
            // −R. Angle π is the west end, at longitude −2R; angle 2π is the east end, at
            // longitude 0, moving north. Fix k reaches 2π at k = π / 0.2 ≈ 15.7.
            double angle = Math.PI + STEP * k;
            fixTime += 1000;
            shadowOf(locationManager).simulateLocation(
                    fix(RADIUS * Math.sin(angle), RADIUS * (Math.cos(angle) - 1), fixTime, 5));
            // Advancing the main looper one second per fix keeps the activity's clock in step with
            // the fix times.
            idle(1);
        }
    }

    /** Does what the system does for the service the activity starts and binds. */
    private TelvoVikGPSService hostService() {
        // Only created, not started; the tests call onStartCommand themselves when the start
        // intent matters.
        TelvoVikGPSService service = Robolectric.buildService(TelvoVikGPSService.class).create().get();
        // Makes any bindService to this component receive this instance's binder, as the system
        // would.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TelvoVikGPSService.class), service.onBind(null));
        return service;
    }

    private static void dragToEnd(Activity activity) {
        View handle = activity.findViewById(R.id.btnDragDropWidget);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // An x of 5000 pixels lies past the end of the handle's track, so the up event
            // completes the drag.
            MotionEvent event = MotionEvent.obtain(now, now, action, 5000, 10, 0);
            handle.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsRunRecordsALapAtEachCrossingAndSavesThemAtTheEnd() {
        saveFinishLine(0);
        prefs.edit().putBoolean("gpsmode", true).commit();
        TelvoVikGPSService service = hostService();
        TelvoVikMainActivity activity = launch().get();
        click(activity, R.id.btnGpsStart);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TelvoVikGPSService.class.getName(), started.getComponent().getClassName());
        // The service is started with the activity's own intent, so its base time comes from the
        // activity's extra.
        service.onStartCommand(started, 0, 1);
        assertTrue(service.isLoading());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_btn_drag).getVisibility());

        // The circuit crosses the line at fixes 16, 47 and 79; the first ten fixes are ignored.
        drive(86);

        // After valid fixes arrive, the loading signal is off and the top signal level shows.
        assertFalse(service.isLoading());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.level5_on).getVisibility());
        // The fixes report 20 m/s, and 20 × 3.6 = 72 gives the km/h text.
        assertEquals("72", text(activity, R.id.speedNow));
        List<Lap> laps = ((Chronometer) activity.findViewById(R.id.chronometer)).getlLaps();
        assertEquals(3, laps.size());
        for (Lap lap : laps) {
            assertTrue(lap.getTime() > 0 && lap.getTotalTime() >= lap.getTime());
            assertTrue(lap.getAvgSpeed() > 0 && lap.getTopSpeed() > 0);
        }
        // A whole lap of the circle, 628 m at 20 m/s.
        assertEquals(31400, laps.get(0).getTime(), 1000);
        assertEquals(20, laps.get(0).getAvgSpeed(), 0.5);

        // Dragging the handle to the end stops the service and saves the three laps, which a fresh
        // launch lists.
        dragToEnd(activity);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_gps).getVisibility());
        assertEquals(3, LapTable.selectAll(app).size());
        assertEquals(3, rows(launch().get()));
    }

    @Test
    public void volumeKeysStartAndEndAGpsRun() {
        saveFinishLine(0);
        prefs.edit().putBoolean("gpsmode", true).commit();
        hostService();
        TelvoVikMainActivity activity = launch().get();

        // Key up starts the run; the 5 simulated seconds before volume-down ends it become the
        // saved total, within 100 ms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotNull(shadowOf(app).getNextStartedService());
        idle(5);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(5000, prefs.getLong("total_time", 0), 100);
    }

    @Test
    public void switchingGpsModeDuringARunStartsAndStopsTheService() {
        // No GPS mode at first: a manual run is started, and GPS mode is then turned on through
        // the settings result.
        hostService();
        TelvoVikMainActivity activity = launch().get();
        Chronometer chronometer = activity.findViewById(R.id.chronometer);
        click(activity, R.id.btnStartStop);
        TelvoVikMainActivityTest.clickMenu(activity, R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("GPS_MODE", true));
        Intent started = shadowOf(app).getNextStartedService();
        // The service gets the running chronometer's base, so GPS laps continue the manual clock.
        assertEquals(chronometer.getBase(), started.getLongExtra("BaseTime", 0));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Turning GPS mode off stops and unbinds the service, while the clock keeps running: 3 s
        // later the total reads 3 seconds.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("GPS_MODE", false));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("Stop", text(activity, R.id.btnStartStop));
        idle(3);
        assertTrue(text(activity, R.id.currentTotalTimeLap).startsWith("00:00:03."));
    }

    @Test
    public void aNewFinishLineReachesTheRunningService() {
        saveFinishLine(5 * RADIUS);
        // An empty intent makes the base time now, and the stale line at 5 radii never meets the
        // circle.
        TelvoVikGPSService service = Robolectric.buildService(TelvoVikGPSService.class, new Intent())
                .create().startCommand(0, 1).get();
        Recorder recorder = new Recorder();
        service.setIntersectionListener(recorder);

        // The new line is marked across the circuit's east end.
        FinishLineActivity finishLine = Robolectric.buildActivity(FinishLineActivity.class).setup().get();
        // Three presses: start marking, mark (0, −20 m), mark (0, +20 m). This saves an east-end
        // line, and its broadcast rebuilds the service's listener.
        for (double longitude : new double[] {0, -0.2 * RADIUS, 0.2 * RADIUS}) {
            FinishLineActivityTest.map(finishLine).animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(0, longitude), 19));
            click(finishLine, R.id.btnMarker);
        }

        // 40 fixes pass the east end once, near fix 16; the next pass, near fix 47, falls outside
        // the run. One lap therefore proves the new line is in use.
        drive(40);
        assertEquals(1, recorder.laps.size());
    }

    /** The main activity's part, written down. */
    static class Recorder implements TelvoVikGPSService.OnIntersectionListener {
        final List<Float> speeds = new ArrayList<>();
        final List<Float> accuracies = new ArrayList<>();
        final List<Long> laps = new ArrayList<>();

        @Override
        public void intersectLine(long time, float speed) {
            laps.add(time);
        }

        @Override
        public void updateSpeed(float speed) {
            speeds.add(speed);
        }

        @Override
        public void updateLoadingSignal(boolean b) {
        }

        @Override
        public void updateAccuracy(float accuracy) {
            accuracies.add(accuracy);
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public void stop() {
        }
    }

    @Test
    public void gpsListenerMeasuresSpeedOnlyFromAccurateFixesAndCountsNoLapWithoutACrossing() {
        TelvoVikGPSService service = Robolectric.buildService(TelvoVikGPSService.class).create().get();
        Recorder recorder = new Recorder();
        service.setIntersectionListener(recorder);
        // The line runs north-south; the car drives north beside it.
        GPSListener listener = new GPSListener(fix(0, 0, 0, 5), fix(0.001, 0, 0, 5), service, 0);
        for (int k = 0; k < 16; k++) {
            listener.onLocationChanged(fix(20 * k * METRE, 10 * METRE, 1000 * k, 5));
        }
        // Of 16 fixes only 5 yield a speed; the last is 20 m per 1000 ms, that is 20 m/s.
        assertEquals(5, recorder.speeds.size());
        assertEquals(20, recorder.speeds.get(4), 0.5);

        // A fix with 30 m accuracy is still forwarded as an accuracy but gives no speed.
        listener.onLocationChanged(fix(20 * 16 * METRE, 10 * METRE, 16000, 30));
        assertEquals(30, recorder.accuracies.get(recorder.accuracies.size() - 1), 0);
        assertEquals(5, recorder.speeds.size());
        assertEquals(0, recorder.laps.size());
    }

    @Test
    public void gpsListenerTakesFixesLessThanASecondApartAndRefusesAnOutlier() {
        TelvoVikGPSService service = Robolectric.buildService(TelvoVikGPSService.class).create().get();
        Recorder recorder = new Recorder();
        service.setIntersectionListener(recorder);
        // The car drives east along the equator at 20 m/s; the line crosses it 40 m on.
        GPSListener listener = new GPSListener(fix(-0.0005, 40 * METRE, 0, 5), fix(0.0005, 40 * METRE, 0, 5),
                service, 0);
        // Eleven fixes standing at the origin, one a second.
        for (int k = 0; k <= 10; k++) {
            listener.onLocationChanged(fix(0, 0, 1000 * k, 5));
        }
        listener.onLocationChanged(fix(0, 20 * METRE, 11000, 5));
        // 10 m in 500 ms is 20 m/s, so fixes closer than a second apart still give a speed.
        listener.onLocationChanged(fix(0, 30 * METRE, 11500, 5));
        // 15 m in 750 ms is 20 m/s again; the step from 30 m to 45 m passes the line at 40 m,
        // giving the one lap.
        listener.onLocationChanged(fix(0, 45 * METRE, 12250, 5));
        assertEquals(3, recorder.speeds.size());
        assertEquals(20, recorder.speeds.get(2), 0.1);
        assertEquals(1, recorder.laps.size());

        // A jump of 50 m back across the line in 1 s: from 20 m/s to 50 m/s is 30 m/s². Refused: no
        // speed, no lap.
        listener.onLocationChanged(fix(0, -5 * METRE, 13250, 5));
        assertEquals(3, recorder.speeds.size());
        assertEquals(1, recorder.laps.size());
    }
}
