/*
 * Checks GeoFunctionsUtil under Robolectric, which lets real Location objects be built: speed text
 * in km/h and mph from metres per second, where a travelled segment crosses a finish line, the
 * distance between fixes and the time to cover one, and which of two fixes to prefer.
 */
package br.com.telvovik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoFunctionsUtilTest {

    /**
     * Time is in milliseconds and accuracy in metres, as Location takes them.
     */
    public static Location fix(double latitude, double longitude, long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void convertsAndRoundsSpeeds() {
        // 10 m/s is 36 km/h and 22.37 mph; 27.5 m/s is 99 km/h and 61.5 mph.
        assertEquals("36", GeoFunctionsUtil.getSpeedTextKmh(10f));
        // 22.37 gives 22 and 61.5 gives 62, so the plain text rounds to nearest rather than
        // truncating.
        assertEquals("22", GeoFunctionsUtil.getSpeedTextMph(10f));
        assertEquals("62", GeoFunctionsUtil.getSpeedTextMph(27.5f));
        assertEquals("99.0", GeoFunctionsUtil.getSpeedTexFormattedKmh(27.5f));
        assertEquals("61.5", GeoFunctionsUtil.getSpeedTextFormattedMph(27.5f));
        assertEquals("0", GeoFunctionsUtil.getSpeedTextKmh(0f));
    }

    @Test
    public void findsWhereAPathCrossesTheFinishLine() {
        Location lineA = fix(-0.0001, 0, 0, 5);
        Location lineB = fix(0.0001, 0, 0, 5);

        // The finish line runs north-south along longitude 0; the path heads east at latitude
        // 0.00005 and crosses it there.
        Location crossing = GeoFunctionsUtil.getLineIntersection(lineA, lineB,
                fix(0.00005, -0.0001, 0, 5), fix(0.00005, 0.0003, 1000, 5));
        assertEquals(0.00005, crossing.getLatitude(), 1e-12);
        assertEquals(0, crossing.getLongitude(), 1e-12);

        // Stops short of the line, passes beyond its end, runs parallel to it.
        assertNull(GeoFunctionsUtil.getLineIntersection(lineA, lineB,
                fix(0, -0.0003, 0, 5), fix(0, -0.0001, 1000, 5)));
        assertNull(GeoFunctionsUtil.getLineIntersection(lineA, lineB,
                fix(0.0002, -0.0001, 0, 5), fix(0.0002, 0.0001, 1000, 5)));
        assertNull(GeoFunctionsUtil.getLineIntersection(lineA, lineB,
                fix(-0.0001, 0.00001, 0, 5), fix(0.0001, 0.00001, 1000, 5)));
    }

    @Test
    public void measuresDistanceAndTheTimeToCoverIt() {
        // A thousandth of a degree along the equator is about 111 m.
        assertEquals(111.3, GeoFunctionsUtil.distance(fix(0, 0, 0, 5), fix(0, 0.001, 0, 5)), 0.1);
        // 500 equals 10 / 20 × 1000, so the result reads as milliseconds; a first argument of 0 is
        // expected to give 0 rather than a division by zero.
        assertEquals(500, GeoFunctionsUtil.timeDistance(20f, 10));
        assertEquals(0, GeoFunctionsUtil.timeDistance(0f, 10));
    }

    @Test
    public void prefersNewerAndMoreAccurateFixes() {
        Location current = fix(0, 0, 100000, 10);

        // With no current fix, any new fix counts as better.
        assertTrue(GeoFunctionsUtil.isBetterLocation(current, null));
        assertTrue(GeoFunctionsUtil.isBetterLocation(fix(0, 0, 101000, 10), current));
        assertFalse(GeoFunctionsUtil.isBetterLocation(fix(0, 0, 99000, 10), current));
        // One second older but twice as accurate still wins.
        assertTrue(GeoFunctionsUtil.isBetterLocation(fix(0, 0, 99000, 5), current));
        // Much less accurate, though newer.
        assertFalse(GeoFunctionsUtil.isBetterLocation(fix(0, 0, 101000, 500), current));
        // Over two minutes apart, age alone decides.
        assertTrue(GeoFunctionsUtil.isBetterLocation(fix(0, 0, 300000, 500), current));
        // Far more accurate but older by over two minutes loses.
        assertFalse(GeoFunctionsUtil.isBetterLocation(fix(0, 0, 1000, 1), fix(0, 0, 200000, 10)));
    }
}
