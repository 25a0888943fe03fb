/*
 * Checks the main screen under Robolectric: restoring the saved clock, laps and settings, manual
 * timing and saving, best-lap marks and the gap, reset with confirmation, volume keys, settings
 * round trips, mail export as Excel or text, rotation and widget sizes. The clock only moves when
 * a test idles the main looper, so waits are given in simulated seconds. The static helpers
 * (launch, idle, click, text, clickMenu, rows) are shared with the other activity tests. Saved
 * state is checked through the laps table and the preferences file.
 */
package br.com.telvovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.telvovik.R;
import br.com.telvovik.db.table.LapTable;
import br.com.telvovik.dialog.TelvoVikAlertDialog;
import br.com.telvovik.model.Lap;
import br.com.telvovik.util.CronoTimeFormatter;
import br.com.telvovik.widget.Chronometer;
import br.com.telvovik.widget.DragDropButton;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelvoVikMainActivityTest {

    /** The host's clock runs on a few milliseconds through each click. */
    private static final double CLICK_MS = 100;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("telvovik-sharedpref", Context.MODE_PRIVATE);
    }

    /**
     * Opens the activity from the launcher intent and runs it to a resumed, visible state.
     */
    static ActivityController<TelvoVikMainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TelvoVikMainActivity> controller =
                Robolectric.buildActivity(TelvoVikMainActivity.class, launcher).setup();
        // The host's clock runs on through animations: without them, the clock moves only when a
        // test lets time pass.
        controller.get().getActionBar().setShowHideAnimationEnabled(false);
        return controller;
    }

    static void idle(long seconds) {
        // Advances the main looper's clock by whole seconds and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void click(Activity activity, int id) {
        // Idling after the click runs anything it posted before the test asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void clickMenu(Activity activity, int id) {
        // Fails the test if the menu has no such item or does not handle it.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.voltasListView);
        // A null convertView makes the adapter build a fresh row each time.
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.voltasListView)).getAdapter().getCount();
    }

    private void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveLaps() {
        // The arguments are lap number, total, lap time, average speed and top speed, as the
        // asserts on these rows show. Lap 2, at 28.5 s, is the faster one and is saved as the
        // best.
        LapTable.insert(app, 1, 30000L, 30000L, 20f, 25f);
        LapTable.insert(app, 2, 58500L, 28500L, 21f, 26f);
        prefs.edit().putInt("best_lap", 2).commit();
    }

    @Test
    public void openRestoresClockLapsAndSettings() {
        saveLaps();
        // 6500 ms shows as 00:00:06.50, 65000 as 00:01:05.00 and −1500 as "- 00:00:01.50". Colour
        // 3 gives white text, unit 1 gives mph, and the current lap is the saved count plus one.
        prefs.edit().putLong("total_time", 65000).putLong("curr_time", 6500).putLong("diff_time", -1500)
                .putFloat("top_speed", 26f).putInt("painel_color", 3).putInt("unit", 1).commit();

        TelvoVikMainActivity activity = launch().get();

        assertEquals("00:00:06.50", text(activity, R.id.currentTimeLap));
        assertEquals("00:01:05.00", text(activity, R.id.currentTotalTimeLap));
        assertEquals("003", text(activity, R.id.currentLap));
        assertEquals("- 00:00:01.50", text(activity, R.id.diffBestTime));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.currentTimeLap)).getCurrentTextColor());
        assertEquals("mph", text(activity, R.id.speedType));
        // Top speed 26 m/s × 2.2369 ≈ 58 mph.
        assertEquals("58", text(activity, R.id.speedMax));
        assertEquals(2, rows(activity));
        View newest = row(activity, 0);
        assertEquals("002", text(newest, R.id.numberLap));
        assertEquals("00:00:28.50", text(newest, R.id.time));
        // Lap 2's 21 m/s × 2.2369 ≈ 46.97 mph, which shows as 47.0. The newest lap comes first in
        // the list.
        assertEquals("47.0 mph", text(newest, R.id.avgSpeed));
        assertEquals(Color.GREEN, ((TextView) newest.findViewById(R.id.time)).getCurrentTextColor());
        assertEquals("Ad", text(activity, R.id.publisherAdView));
        // The ad view is hidden while nothing runs; starting a run shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.publisherAdView).getVisibility());
    }

    @Test
    public void manualTimingSavesTheClockAndEachLapOnce() {
        TelvoVikMainActivity activity = launch().get();

        click(activity, R.id.btnStartStop);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.publisherAdView).getVisibility());
        assertTrue(activity.findViewById(R.id.mainLayout).getKeepScreenOn());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals("Stop", text(activity, R.id.btnStartStop));
        idle(10);
        click(activity, R.id.btnResetLap);
        idle(5);
        // Without the storage grant a stop tap only asks for it, and the run goes on.
        click(activity, R.id.btnStartStop);
        assertEquals("Stop", text(activity, R.id.btnStartStop));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity, R.id.btnStartStop);

        assertTrue(activity.getActionBar().isShowing());
        assertFalse(activity.findViewById(R.id.mainLayout).getKeepScreenOn());
        assertEquals(15000, prefs.getLong("total_time", 0), CLICK_MS);
        assertEquals(5000, prefs.getLong("curr_time", 0), CLICK_MS);
        assertEquals(1, LapTable.selectAll(app).size());

        // Resumed: the clock goes on from where it stopped, and only the new laps are saved.
        click(activity, R.id.btnStartStop);
        idle(7);
        click(activity, R.id.btnResetLap);
        idle(8);
        click(activity, R.id.btnResetLap);
        idle(1);
        click(activity, R.id.btnStartStop);

        List<Map<String, Object>> saved = LapTable.selectAll(app);
        assertEquals(3, saved.size());
        assertEquals(12000, (Long) saved.get(1).get("lap_time"), CLICK_MS);
        assertEquals(8000, (Long) saved.get(2).get("lap_time"), CLICK_MS);
        assertEquals(30000, (Long) saved.get(2).get("total_time"), CLICK_MS);
        assertEquals(31000, prefs.getLong("total_time", 0), CLICK_MS);

        TelvoVikMainActivity restarted = launch().get();
        assertEquals(3, rows(restarted));
        assertEquals(CronoTimeFormatter.chronoFormatterMillis(prefs.getLong("total_time", 0)),
                text(restarted, R.id.currentTotalTimeLap));
    }

    @Test
    public void lapsKeepTheFastestAsBestAndShowTheGap() {
        TelvoVikMainActivity activity = launch().get();
        // The chronometer's live list, newest lap first.
        List<Lap> laps = ((Chronometer) activity.findViewById(R.id.chronometer)).getlLaps();
        click(activity, R.id.btnStartStop);

        idle(10);
        click(activity, R.id.btnResetLap);
        idle(12);
        click(activity, R.id.btnResetLap);
        // Lap 2 (12 s) is slower than the best (10 s), so the gap is "+ 2 s" and the clock shows
        // the last lap.
        assertEquals("+ " + CronoTimeFormatter.chronoFormatterMillis(laps.get(0).getTime() - laps.get(1).getTime()),
                text(activity, R.id.diffBestTime));
        assertEquals(CronoTimeFormatter.chronoFormatterMillis(laps.get(0).getTime()), text(activity, R.id.currentTimeLap));
        idle(8);
        click(activity, R.id.btnResetLap);
        // The 8 s lap beats the 10 s best by 2 s and becomes the new best.
        assertEquals("- " + CronoTimeFormatter.chronoFormatterMillis(laps.get(2).getTime() - laps.get(0).getTime()),
                text(activity, R.id.diffBestTime));
        // A lap as fast as the best leaves the mark on the older one.
        idle(8);
        click(activity, R.id.btnResetLap);
        // A second 8 s lap ties the best, so the gap is zero and row 1 (lap 3) keeps the green
        // mark.
        assertEquals(laps.get(0).getTime(), laps.get(1).getTime());
        assertEquals("+ 00:00:00.00", text(activity, R.id.diffBestTime));

        assertEquals(4, rows(activity));
        assertEquals("004", text(row(activity, 0), R.id.numberLap));
        assertEquals(Color.GREEN, ((TextView) row(activity, 1).findViewById(R.id.numberLap)).getCurrentTextColor());
        for (int position : new int[] {0, 2, 3}) {
            assertTrue(Color.GREEN != ((TextView) row(activity, position).findViewById(R.id.numberLap)).getCurrentTextColor());
        }
    }

    @Test
    public void resetAsksFirstAndClearsEverythingOnYes() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelvoVikMainActivity activity = launch().get();
        click(activity, R.id.btnResetLap);
        // With no laps, a reset press opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Start, two laps of 4 s and 5 s, then stop, leaving two saved laps to clear.
        click(activity, R.id.btnStartStop);
        idle(4);
        click(activity, R.id.btnResetLap);
        idle(5);
        click(activity, R.id.btnResetLap);
        click(activity, R.id.btnStartStop);

        click(activity, R.id.btnResetLap);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof TelvoVikAlertDialog);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, LapTable.selectAll(app).size());
        assertEquals(2, rows(activity));

        click(activity, R.id.btnResetLap);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Once the table is empty, selectAll returns null. The best lap resets to −1 and the total
        // to 0.
        assertNull(LapTable.selectAll(app));
        assertEquals(0, rows(activity));
        assertEquals(0, prefs.getLong("total_time", -1));
        assertEquals(-1, prefs.getInt("best_lap", 0));
        assertEquals("00:00:00.00", text(activity, R.id.currentTotalTimeLap));
    }

    @Test
    public void volumeKeysStartLapStopAndReset() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelvoVikMainActivity activity = launch().get();

        // Key down on volume up is consumed but does nothing; only key up acts.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("Start", text(activity, R.id.btnStartStop));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("Stop", text(activity, R.id.btnStartStop));
        idle(3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The down and up of volume down together record a single lap.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, rows(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("Start", text(activity, R.id.btnStartStop));
        assertEquals(1, LapTable.selectAll(app).size());

        // With the run stopped, volume down asks to reset.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsAreSavedAtOnceAndAppliedOnReturn() {
        prefs.edit().putInt("unit", 1).putInt("typeexport", 1).commit();
        ActivityController<TelvoVikMainActivity> main = launch();
        TelvoVikMainActivity activity = main.get();

        clickMenu(activity, R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());
        ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class, started).setup().get();
        assertTrue(((RadioButton) config.findViewById(R.id.rbtnMph)).isChecked());
        assertTrue(((RadioButton) config.findViewById(R.id.rbtnTxt)).isChecked());
        // Unit 1 checks mph, export type 1 checks text, and colour defaults to green.
        assertTrue(((RadioButton) config.findViewById(R.id.rbtnGreen)).isChecked());

        // GPS off: the dialog asks to open the settings and the toggle stays off.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the toggle cannot turn on and the dialog points to the system
        // settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ToggleButton gps = config.findViewById(R.id.tgStartStopGPS);
        gps.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.gps_not_found_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(gps.isChecked());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.performClick();
        config.findViewById(R.id.rbtnExcel).performClick();
        config.findViewById(R.id.rbtnBlack).performClick();
        config.findViewById(R.id.rbtnPaisagem).performClick();
        config.findViewById(R.id.rbtnKmh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each choice is saved as soon as it is made, before returning: Excel is 0, Black 3,
        // Paisagem 2 and km/h 0.
        assertTrue(prefs.getBoolean("gpsmode", false));
        assertEquals(0, prefs.getInt("typeexport", -1));
        assertEquals(3, prefs.getInt("painel_color", -1));
        assertEquals(2, prefs.getInt("orientation", -1));
        assertEquals(0, prefs.getInt("unit", -1));

        // Returning the configuration result applies everything to the open main screen at once.
        shadowOf(activity).receiveResult(started, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.currentTimeLap)).getCurrentTextColor());
        assertEquals("km/h", text(activity, R.id.speedType));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_gps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_basic).getVisibility());
    }

    @Test
    public void exportsAnExcelFileInGpsModeThroughTheFileProvider() throws Exception {
        saveLaps();
        prefs.edit().putBoolean("gpsmode", true).putInt("unit", 0).putInt("typeexport", 0).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The export needs mounted external storage and the storage grant.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelvoVikMainActivity activity = launch().get();

        clickMenu(activity, R.id.action_send_mail);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file travels as a content URI from the app's FileProvider, inside an ACTION_SEND
        // wrapped in a chooser.
        assertEquals("content", uri.getScheme());
        assertEquals("br.com.telvovik.fileprovider", uri.getAuthority());

        File file = new File(activity.getExternalFilesDir(null), app.getString(R.string.excel_file_name));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Lap", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Top speed", sheet.getRow(0).getCell(4).getStringCellValue());
            Row first = sheet.getRow(1);
            assertEquals(1, (int) first.getCell(0).getNumericCellValue());
            assertEquals("00:00:30.00", first.getCell(1).getStringCellValue());
            // The average is 20 × 3.6 = 72.0 km/h, with one decimal; the top speed is 25 × 3.6 =
            // 90 km/h, rounded.
            assertEquals("72.0 km/h", first.getCell(3).getStringCellValue());
            assertEquals("90 km/h", first.getCell(4).getStringCellValue());
            assertFalse(workbook.getFontAt(first.getCell(0).getCellStyle().getFontIndex()).getBold());
            // Only the best lap's row, lap 2, is bold.
            assertTrue(workbook.getFontAt(sheet.getRow(2).getCell(0).getCellStyle().getFontIndex()).getBold());
        }
    }

    @Test
    public void exportsTextWithTheBestLapUnderlinedOrSaysThereIsNoMailApp() {
        saveLaps();
        prefs.edit().putInt("typeexport", 1).commit();
        TelvoVikMainActivity activity = launch().get();

        clickMenu(activity, R.id.action_send_mail);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Spanned body = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String text = body.toString();
        // The text export lists laps oldest first and underlines only the best lap's line.
        assertTrue(text, text.indexOf("001 | 00:00:30.00 | 00:00:30.00") < text.indexOf("002 | 00:00:28.50"));
        UnderlineSpan[] underlined = body.getSpans(0, body.length(), UnderlineSpan.class);
        assertEquals(1, underlined.length);
        assertTrue(text.substring(body.getSpanStart(underlined[0]), body.getSpanEnd(underlined[0])).startsWith("002"));

        // Once Robolectric resolves only registered activities, no mail app exists and a toast
        // says so.
        shadowOf(app).checkActivities(true);
        clickMenu(activity, R.id.action_send_mail);
        assertEquals(app.getString(R.string.no_email_instaled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationShowsSpeedColumnsInLandscapeOnlyInGpsMode() {
        prefs.edit().putBoolean("gpsmode", true).putInt("painel_color", 3).commit();
        ActivityController<TelvoVikMainActivity> main = launch();
        TelvoVikMainActivity activity = main.get();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_avg_speed).getVisibility());

        // In landscape, GPS mode shows the average and top speed columns, and the panel colour
        // also reaches the landscape clock.
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange(new Configuration(app.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_avg_speed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_top_speed).getVisibility());
        assertNotNull(activity.findViewById(R.id.txt_top_speed));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.currentTimeLap2)).getCurrentTextColor());

        RuntimeEnvironment.setQualifiers("+port");
        main.configurationChange(new Configuration(app.getResources().getConfiguration()));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_avg_speed).getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void widgetsDrawTheLayoutsTextSizesAndCanBeBuiltFromCode() {
        TelvoVikMainActivity activity = launch().get();
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(14 * sp, ((TextView) activity.findViewById(R.id.btnDragDropWidget)).getTextSize(), 0.5);
        assertEquals(48 * sp, ((TextView) activity.findViewById(R.id.currentTimeLap)).getTextSize(), 0.5);

        assertEquals(Color.BLACK, ((TextView) new Chronometer(activity).findViewById(R.id.currentLap)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) new DragDropButton(activity).findViewById(R.id.btnDragDropWidget)).getCurrentTextColor());
    }
}
