/*
 * Checks the finish-line screen under Robolectric. With the location grant, the map follows fixes
 * and three marker presses mark and save the line. A restart broadcast then goes out, and the
 * saved line is redrawn when the screen opens again. A press without the grant marks nothing.
 * Place search moves the camera, or shows a toast for a place without coordinates and for a failed
 * search. The map helper is static because GpsRunTest uses it to mark a line too.
 */
package br.com.telvovik.activity;

import static br.com.telvovik.activity.TelvoVikMainActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import br.com.telvovik.R;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinishLineActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the activity writes and the GPS service reads, opened here by
        // its literal name.
        prefs = app.getSharedPreferences("telvovik-sharedpref", Context.MODE_PRIVATE);
    }

    /** The map the screen's map fragment handed to it. */
    static GoogleMap map(FinishLineActivity activity) {
        // A one-element array lets the lambda hand back the map. getMapAsync delivers on the main
        // looper, so the idle below must run before map[0] is read, or it would still be null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void moveCamera(GoogleMap map, double latitude, double longitude) {
        // Zoom 19 matches what the screen itself uses, as the zoom asserts below show.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 19));
    }

    private static FinishLineActivity open() {
        // Every test opens the screen with the same orientation extra.
        return Robolectric.buildActivity(FinishLineActivity.class,
                new Intent().putExtra("NewOrientation", 1)).setup().get();
    }

    @Test
    public void marksSavesAndDrawsTheFinishLine() {
        // Granted before opening; the test without the grant shows that a press then marks
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FinishLineActivity activity = open();
        GoogleMap map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_info_finishline).getVisibility());

        // The map follows the user's fixes.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.7);
        here.setLongitude(-46.69);
        here.setTime(1000);
        // The shadow delivers the fix to the activity's listener, and the idle runs the camera
        // move it posts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-23.7, map.getCameraPosition().target.latitude, 0);
        assertEquals(19, map.getCameraPosition().zoom, 0);

        // First press: the info text hides and the target image shows, meaning marking has begun.
        click(activity, R.id.btnMarker);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_info_finishline).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgTarget).getVisibility());
        // The camera target is what a press marks; here the second press puts the first marker at
        // -23.70101, -46.69802.
        moveCamera(map, -23.70101, -46.69802);
        click(activity, R.id.btnMarker);
        assertEquals(1, map.getMarkers().size());
        // While the second point is pending, a preview line runs from the first marker to the
        // camera target, so its second point follows the camera to -46.69811.
        moveCamera(map, -23.70105, -46.69811);
        List<LatLng> preview = map.getPolylines().get(0).getPoints();
        assertEquals(-46.69811, preview.get(1).longitude, 0);
        // The third press marks the second point, saves both, broadcasts and hides the target.
        click(activity, R.id.btnMarker);

        // The coordinates are saved as strings; parsing them back must match exactly, hence delta
        // 0.
        assertEquals(-23.70101, Double.valueOf(prefs.getString("first_latitude", "")), 0);
        assertEquals(-46.69802, Double.valueOf(prefs.getString("first_longitude", "")), 0);
        assertEquals(-23.70105, Double.valueOf(prefs.getString("second_latitude", "")), 0);
        assertEquals(-46.69811, Double.valueOf(prefs.getString("second_longitude", "")), 0);
        // The first broadcast of this test. GpsRunTest shows this action and flag rebuilding a
        // running service's listener.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("GPSServiceReceiver", broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("GPS_SERVICE_RESTART_CONF", false));
        assertEquals(View.GONE, activity.findViewById(R.id.imgTarget).getVisibility());

        // A fresh screen reads the saved points back: two markers and a red line ending at the
        // second point.
        GoogleMap reopened = map(open());
        assertEquals(2, reopened.getMarkers().size());
        Polyline line = reopened.getPolylines().get(0);
        assertEquals(Color.RED, line.getColor());
        assertEquals(-46.69811, line.getPoints().get(1).longitude, 0);
    }

    @Test
    public void aPressWithoutTheLocationGrantDoesNotMark() {
        // No location grant here, so the press leaves the screen in its info state.
        FinishLineActivity activity = open();
        map(activity);
        click(activity, R.id.btnMarker);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_info_finishline).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgTarget).getVisibility());
    }

    @Test
    public void placeSearchMovesTheCameraOrSaysWhatFailed() {
        FinishLineActivity activity = open();
        GoogleMap map = map(activity);
        AutocompleteSupportFragment search = (AutocompleteSupportFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);

        // A place with coordinates moves the camera to them at zoom 19.
        search.select(new Place("1", "Interlagos", new LatLng(-23.7036, -46.6997)));
        assertEquals(-46.6997, map.getCameraPosition().target.longitude, 0);
        assertEquals(19, map.getCameraPosition().zoom, 0);

        // A place without coordinates cannot move the camera and shows set_location_err; a failed
        // search shows no_address_err.
        search.select(new Place("2", "Nowhere", null));
        assertEquals(app.getString(R.string.set_location_err), ShadowToast.getTextOfLatestToast());
        search.fail(new Status(7, "network"));
        assertEquals(app.getString(R.string.no_address_err), ShadowToast.getTextOfLatestToast());
    }
}
