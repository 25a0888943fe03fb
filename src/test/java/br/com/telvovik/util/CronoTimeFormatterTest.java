/*
 * Checks that chronoFormatterMillis renders milliseconds as HH:MM:SS.hh, dropping the last
 * millisecond digit and letting hours pass 24.
 */
package br.com.telvovik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CronoTimeFormatterTest {

    @Test
    public void formatsHoursMinutesSecondsAndHundredths() {
        assertEquals("00:00:00.00", CronoTimeFormatter.chronoFormatterMillis(0));
        assertEquals("00:00:59.99", CronoTimeFormatter.chronoFormatterMillis(59999));
        // 65437 ms is 1 min 5 s 437 ms, shown as 05.43.
        assertEquals("00:01:05.43", CronoTimeFormatter.chronoFormatterMillis(65437));
        assertEquals("01:02:05.43", CronoTimeFormatter.chronoFormatterMillis(3725430));
        assertEquals("25:00:00.00", CronoTimeFormatter.chronoFormatterMillis(25 * 3600000L));
    }
}
