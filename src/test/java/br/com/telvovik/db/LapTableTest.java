/*
 * Checks under Robolectric that LapTable saves lap batches, reads them back by lap number, skips
 * lap numbers already saved and deletes all rows.
 */
package br.com.telvovik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import br.com.telvovik.db.table.LapTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LapTableTest {

    /**
     * Builds one row keyed by column name; a null avg leaves out both speed keys, otherwise
     * top_speed is avg plus 5, so 20.5 gives 25.5.
     */
    private static Map<String, Object> lap(int number, long total, long time, Float avg) {
        Map<String, Object> lap = new HashMap<>();
        lap.put("lap_number", number);
        lap.put("total_time", total);
        lap.put("lap_time", time);
        if (avg != null) {
            lap.put("avg_speed", avg);
            lap.put("top_speed", avg + 5);
        }
        return lap;
    }

    @Test
    public void insertLoteAndSelectAllRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(LapTable.selectAll(context));

        // Lap 2 goes in before lap 1, so reading lap 1 first shows the sorting.
        LapTable.insertLote(context, Arrays.asList(lap(2, 61000, 30000, 20.5f), lap(1, 31000, 31000, null)));
        // A lap number already saved is skipped; the rest of the batch is kept.
        LapTable.insertLote(context, Arrays.asList(lap(2, 1, 1, 1f), lap(3, 90000, 29000, 21f)));

        List<Map<String, Object>> laps = LapTable.selectAll(context);
        assertEquals(3, laps.size());
        assertEquals(1, laps.get(0).get("lap_number"));
        // Lap 1 had no speed keys, and its avg_speed is expected to read back as 0f.
        assertEquals(0f, laps.get(0).get("avg_speed"));
        // Lap 2 still holds 61000, not 1, so the duplicate in the second batch left it untouched.
        assertEquals(61000L, laps.get(1).get("total_time"));
        assertEquals(30000L, laps.get(1).get("lap_time"));
        assertEquals(20.5f, laps.get(1).get("avg_speed"));
        assertEquals(25.5f, laps.get(1).get("top_speed"));
        assertEquals(29000L, laps.get(2).get("lap_time"));

        assertEquals(3, LapTable.deleteAll(context));
        assertNull(LapTable.selectAll(context));
    }
}
