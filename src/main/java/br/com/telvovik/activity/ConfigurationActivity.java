/*
 * Shows the settings screen and keeps it in step with the shared preferences file. onCreate reads
 * the stored export type, panel color, speed unit, orientation and GPS flag, checks the matching
 * buttons, and only then attaches listeners, so restoring state writes nothing. Each listener
 * saves its new value and, except for the export choice, also puts it on the launching intent and
 * sets that intent as the OK result, so the caller can apply changes on return. Turning GPS on
 * checks the GPS provider and the location permission. The settings screen and permission dialogs
 * report back through onActivityResult and onRequestPermissionsResult.
 */
package br.com.telvovik.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import br.com.telvovik.R;
import br.com.telvovik.constant.PreferencesConstants;
import br.com.telvovik.constant.TelvoVikConstants;

public class ConfigurationActivity extends Activity {

    //verificar a permissão de gravação de arquivos
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 98;
    //verificar a permissão para localização do GPS
    private static final int PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for the system location settings screen; onActivityResult matches it to recheck
     * the permission after the user returns.
     */
    private static int REQUEST_LOCATION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or every lookup returns
        // null.
        setContentView(R.layout.activity_config);

        // Missing keys fall back to defaults: GPS off, export 0 (Excel), color 0 (green),
        // orientation 0 (auto) and unit 0 (km/h). These match the default branches of the switches
        // below.
        SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
        boolean gpsmode = prefs.getBoolean(PreferencesConstants.GPS_MODE_SELECTION, false);
        int typeExport = prefs.getInt(PreferencesConstants.TYPE_EXPORT, 0);
        int colorPainel = prefs.getInt(PreferencesConstants.PAINEL_COLOR, 0); //0 - coloquei o VERDE que é padrão de abertura
        int orientation = prefs.getInt(PreferencesConstants.ORIENTATION_SELECTION, 0); //0 - auto
        int unit = prefs.getInt(PreferencesConstants.UNIT, 0); //0 - Km e 1 - Mph

        final ToggleButton tgStartStopGPS = (ToggleButton)findViewById(R.id.tgStartStopGPS);

        final RadioGroup rgrConfig = (RadioGroup)findViewById(R.id.rgrConfig);
        RadioButton rbtnExcel = (RadioButton)findViewById(R.id.rbtnExcel);
        RadioButton rbtnTxt = (RadioButton)findViewById(R.id.rbtnTxt);
         //configuração do painel de cores
        RadioGroup rgrColorPainel = (RadioGroup)findViewById(R.id.rgrColorPainel);
        RadioButton rbtnGreen = (RadioButton)findViewById(R.id.rbtnGreen);
        RadioButton rbtnOrange = (RadioButton)findViewById(R.id.rbtnOrange);
        RadioButton rbtnBlack = (RadioButton)findViewById(R.id.rbtnBlack);
        RadioButton rbtnBlue = (RadioButton)findViewById(R.id.rbtnBlue);
        //configuração da orientação
        RadioGroup rgrOrientation = (RadioGroup)findViewById(R.id.rgrOrientation);
        RadioButton rbtnAuto = (RadioButton)findViewById(R.id.rbtnAuto);
        RadioButton rbtnRetrato = (RadioButton)findViewById(R.id.rbtnRetrato);
        RadioButton rbtnPaisagem = (RadioButton)findViewById(R.id.rbtnPaisagem);
        //configuração de Km/h e Mph
        RadioGroup rgrKmMph = (RadioGroup)findViewById(R.id.rgrKmMph);
        RadioButton rbtnKmh = (RadioButton)findViewById(R.id.rbtnKmh);
        RadioButton rbtnMph = (RadioButton)findViewById(R.id.rbtnMph);

        // An out-of-range stored value, e.g. an export type of 5, falls to the default branch and
        // shows the first choice, but the stored value is not rewritten until the user picks
        // again.
        switch (typeExport){
            case 0:
                rbtnExcel.setChecked(true);
            break;
            case 1:
                rbtnTxt.setChecked(true);
            break;
            default:
                rbtnExcel.setChecked(true);
            break;
        }

        // Stored codes are 0 green, 1 blue, 2 orange and 3 black, which is not the order the
        // buttons are looked up in. The color listener below writes the same codes, so the two
        // mappings must change together.
        switch(colorPainel){
            case 0:
                rbtnGreen.setChecked(true);
            break;
            case 1:
                rbtnBlue.setChecked(true);
            break;
            case 2:
                rbtnOrange.setChecked(true);
            break;
            case 3:
                rbtnBlack.setChecked(true);
            break;
            default:
                rbtnGreen.setChecked(true);
            break;
        }

        switch(unit){
            case 0:
                rbtnKmh.setChecked(true);
            break;
            case 1:
                rbtnMph.setChecked(true);
            break;
            default:
                rbtnKmh.setChecked(true);
            break;
        }

        // Besides checking the button, the saved choice is applied to this screen itself, so
        // settings open in the chosen orientation.
        switch(orientation){
            case 0:
                rbtnAuto.setChecked(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
            case 1:
                rbtnRetrato.setChecked(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
            case 2:
                rbtnPaisagem.setChecked(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
            default:
                rbtnAuto.setChecked(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        }//switchRadioOrientation

        // Lays out the color group for the orientation at start; later changes arrive through
        // onConfigurationChanged.
        changeLayoutOrientation(this.getResources().getConfiguration().orientation);

        // This runs before the toggle's listener is attached, so restoring a saved true neither
        // opens the GPS dialog nor rewrites the preference.
        tgStartStopGPS.setChecked(gpsmode);

        // Each color choice is both saved and returned to the caller; an id outside the four
        // buttons writes nothing and leaves the result as it was.
        rgrColorPainel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // getIntent returns the same launching intent each time, so extras from earlier
                // changes on this screen stay on it, and the caller gets every changed setting in
                // one result.
                final Intent i = getIntent();

                switch(checkedId){
                    case R.id.rbtnGreen:
                        i.putExtra(TelvoVikConstants.MESSAGE_PANEL_COLOR, 0);
                        setResult(Activity.RESULT_OK, i);
                        editor.putInt(PreferencesConstants.PAINEL_COLOR, 0);
                    break;
                    case R.id.rbtnBlue:
                        i.putExtra(TelvoVikConstants.MESSAGE_PANEL_COLOR, 1);
                        setResult(Activity.RESULT_OK, i);
                        editor.putInt(PreferencesConstants.PAINEL_COLOR, 1);
                    break;
                    case R.id.rbtnOrange:
                        i.putExtra(TelvoVikConstants.MESSAGE_PANEL_COLOR, 2);
                        setResult(Activity.RESULT_OK, i);
                        editor.putInt(PreferencesConstants.PAINEL_COLOR, 2);
                    break;
                    case R.id.rbtnBlack:
                        i.putExtra(TelvoVikConstants.MESSAGE_PANEL_COLOR, 3);
                        setResult(Activity.RESULT_OK, i);
                        editor.putInt(PreferencesConstants.PAINEL_COLOR, 3);
                    break;
                }//switchColorPainel

                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();

            }
        });

        // Reacts only to user toggles and to the reset below, because the initial setChecked ran
        // before this registration.
        tgStartStopGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if(isChecked){
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );

                    // If the GPS provider is off, GPS mode is refused: a dialog offers the system
                    // location settings, and the toggle is cleared.
                    if ( !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConfigurationActivity.this);
                        alertDialog.setMessage(R.string.gps_not_found_message);
                        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, REQUEST_LOCATION);

                            }
                        });
                        alertDialog.setNegativeButton(R.string.no, null);
                        alertDialog.create().show();
                        // Clearing the toggle calls this listener again with isChecked false,
                        // which saves false and returns false to the caller. The outer editor then
                        // has nothing to write.
                        tgStartStopGPS.setChecked(false); //desmarcar o botão.
                    }else{
                        // The permission is only requested here, not awaited: GPS mode is saved as
                        // on at once, and a refusal later shows only a toast.
                        verifyLocationPermission();

                        final Intent i = getIntent();
                        i.putExtra(TelvoVikConstants.MESSAGE_GPS_MODE, true);
                        // setResult only records the result; it is delivered to the caller when
                        // this activity finishes.
                        setResult(Activity.RESULT_OK, i);
                        editor.putBoolean(PreferencesConstants.GPS_MODE_SELECTION, true);
                    }

                }else{
                    final Intent i = getIntent();
                    i.putExtra(TelvoVikConstants.MESSAGE_GPS_MODE, false);
                    setResult(Activity.RESULT_OK, i);
                    editor.putBoolean(PreferencesConstants.GPS_MODE_SELECTION, false);
                }
                editor.apply();
            }
        });

        // Export type is saved but, unlike the other settings, is not put on the result intent, so
        // a caller can learn it only from the preferences.
        rgrConfig.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                switch(checkedId){
                    case R.id.rbtnExcel:
                        editor.putInt(PreferencesConstants.TYPE_EXPORT, 0);
                    break;
                    case R.id.rbtnTxt:
                        editor.putInt(PreferencesConstants.TYPE_EXPORT, 1);
                    break;
                    default:
                        editor.putInt(PreferencesConstants.TYPE_EXPORT, 0);
                }
                // commit writes synchronously on the calling thread and returns whether it
                // succeeded; that return value is not read here.
                editor.commit();
            }
        });

        rgrOrientation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                final Intent i = getIntent();

                // The preference stores 0, 1 or 2, but the extra carries the ActivityInfo
                // orientation constant. For example, choosing portrait saves 1 and sends
                // SCREEN_ORIENTATION_PORTRAIT, so readers of the two must not mix them.
                switch(checkedId){
                    case R.id.rbtnAuto:
                        editor.putInt(PreferencesConstants.ORIENTATION_SELECTION, 0);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        i.putExtra(TelvoVikConstants.MESSAGE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        setResult(Activity.RESULT_OK, i);
                    break;
                    case R.id.rbtnRetrato:
                        editor.putInt(PreferencesConstants.ORIENTATION_SELECTION, 1);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        i.putExtra(TelvoVikConstants.MESSAGE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        setResult(Activity.RESULT_OK, i);
                    break;
                    case R.id.rbtnPaisagem:
                        editor.putInt(PreferencesConstants.ORIENTATION_SELECTION, 2);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        i.putExtra(TelvoVikConstants.MESSAGE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        setResult(Activity.RESULT_OK, i);
                    break;
                    default:
                        editor.putInt(PreferencesConstants.ORIENTATION_SELECTION, 0);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        i.putExtra(TelvoVikConstants.MESSAGE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        setResult(Activity.RESULT_OK, i);
                    break;
                }
                editor.apply();
            }
        });

        rgrKmMph.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences prefs = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                final Intent i = getIntent();

                // Unit codes are 0 for km/h and 1 for mph, the same in the preference and the
                // extra; any other id falls back to km/h.
                switch(checkedId){
                    case R.id.rbtnKmh:
                        editor.putInt(PreferencesConstants.UNIT, 0);
                        i.putExtra(TelvoVikConstants.MESSAGE_UNIT, 0);
                        setResult(Activity.RESULT_OK, i);
                    break;
                    case R.id.rbtnMph:
                        editor.putInt(PreferencesConstants.UNIT, 1);
                        i.putExtra(TelvoVikConstants.MESSAGE_UNIT, 1);
                        setResult(Activity.RESULT_OK, i);
                    break;
                    default:
                        editor.putInt(PreferencesConstants.UNIT, 0);
                        i.putExtra(TelvoVikConstants.MESSAGE_UNIT, 0);
                        setResult(Activity.RESULT_OK, i);
                    break;
                }

                editor.apply();
            }
        });
    }

    /**
     * Called when an orientation or other configuration change is delivered to this activity;
     * keeps the color group's direction matched to the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLayoutOrientation(newConfig.orientation);
    }

    /**
     * Landscape puts the four color buttons in one row; portrait and undefined orientations stack
     * them in a column.
     */
    private void changeLayoutOrientation(int orientation) {
        RadioGroup rgr = (RadioGroup)findViewById(R.id.rgrColorPainel);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            rgr.setOrientation(LinearLayout.HORIZONTAL);
        } else{
            rgr.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * On API 23 and up, requests fine location at run time if it is not yet granted, and the
     * answer comes to onRequestPermissionsResult with the location request code. Older versions
     * grant it at install, so nothing is done.
     */
    public void verifyLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);

            }
        }// android.os.Build.VERSION_CODES.M
    }

    /**
     * Only a denial is reported, by a toast; an empty grantResults, as when the request is
     * interrupted, shows nothing. Only the first entry is read because the location request asks
     * for one permission, and nothing here changes the saved GPS mode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_LOCATION){
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.location_permission, Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.write_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On return from the location settings screen, resultCode is not read and the permission is
     * rechecked. The GPS toggle, cleared before that screen opened, stays off until the user turns
     * it on again.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if ( requestCode == REQUEST_LOCATION ) {
            verifyLocationPermission();
        }
    }
 }
