/*
 * Lets the user mark a two-point finish line on a satellite map, save it, and draw it again later.
 * A single button moves through a three-step cycle held in countOperations. Step 0 clears the map
 * and shows a crosshair. Step 1 stores the camera centre as the first point and starts a line that
 * follows the camera. Step 2 stores the second point, saves both points in shared preferences,
 * draws the red line and broadcasts a request to restart the GPS service. Saved points are read in
 * onCreate and drawn once the asynchronously loaded map is ready.
 */
package br.com.telvovik.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import br.com.telvovik.R;
import br.com.telvovik.constant.ColorConstants;
import br.com.telvovik.constant.PreferencesConstants;
import br.com.telvovik.constant.TelvoVikConstants;
import br.com.telvovik.listener.FollowMeSourceListener;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;
import java.util.List;

public class FinishLineActivity extends FragmentActivity implements OnMapReadyCallback {

  private static int REQUEST_LOCATION = 2;
  private static final String TAG = "TelvoVik";

  private Fragment fragment;
  private FragmentManager fragmentManager;
  private FinishLineActivity myInstance;

  private SupportMapFragment supportMapFragment;
  private GoogleMap map;

  /**
   * A null coordinate means that point is not set; these fields are filled by the button steps or
   * by loadPreferences.
   */
  private Double firstLatitudeValue;
  private Double firstLongitudeValue;
  private Double secondLatitudeValue;
  private Double secondLongitudeValue;
  /**
   * Current step of the marking cycle: 0, then 1, then 2, wrapping back to 0 after each click that
   * passes the permission check.
   */
  private int countOperations = 0;
  /**
   * True only between the first and second marks, and gates the drawing in the camera-move
   * listener.
   */
  private boolean isLine = false;
  /**
   * Line that follows the camera while the second point is being placed; it is set back to null
   * whenever the map is cleared so the listener creates a new one.
   */
  private Polyline polyline;

  /**
   * Request code that onRequestPermissionsResult matches against.
   */
  private static final int PERMISSIONS_REQUEST_LOCATION = 99;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_finish_line);


    Intent it = getIntent();

    // An extra of 0 gives landscape and 1 gives portrait; any other value, including the default 4
    // when the extra is missing, follows the sensor.
    int newOrientation = it.getIntExtra(TelvoVikConstants.MESSAGE_ORIENTATION, 4);

    switch (newOrientation) {
      case 0:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case 1:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      default:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    //Inicializa a api places
    Places.initialize(getApplicationContext(), getResources().getString(R.string.apikey));
    //Cria o client places
    Places.createClient(this);

    // Only ID, name and LatLng are requested, because the LatLng is all the listener needs to move
    // the camera.
    final AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager()
        .findFragmentById(R.id.place_autocomplete_fragment);

    // Specify the types of place data to return.
    autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));

    // Set up a PlaceSelectionListener to handle the response.
    autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
      @Override
      public void onPlaceSelected(@NonNull Place place) {
        // Marks are taken from the camera centre, so picking a place here moves the crosshair to
        // it at zoom 19.
        if (map != null && place.getLatLng() != null) {
          map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(),
              19.0F));
        } else {
          Toast.makeText(getBaseContext(), R.string.set_location_err, Toast.LENGTH_SHORT).show();
          Log.e(TAG, "Map or place location is null!");
        }
      }

      @Override
      public void onError(@NonNull Status status) {
          Toast.makeText(getBaseContext(), R.string.no_address_err, Toast.LENGTH_SHORT).show();
          Log.e(TAG, String.format("%d - %s", status.getStatusCode(), status.getStatusMessage()));
      }
    });

    myInstance = this;

    // Runs before the map exists so that onMapReady can draw a saved line; it also hides the info
    // text when all four values are stored.
    loadPreferences();

    fragmentManager = getSupportFragmentManager();
    fragment = fragmentManager.findFragmentById(R.id.map);
    supportMapFragment = (SupportMapFragment) fragment;
    // onMapReady is called later, and map stays null until then, which is why the click handler
    // checks map first.
    supportMapFragment.getMapAsync(this);

    //Adiciona o código do botão
    Button btnMarker = findViewById(R.id.btnMarker);
    btnMarker.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (map != null) {
          // On API 23 and above, if permission is not yet granted, the check below fails, so the
          // click does nothing and the step does not advance.
          verifyLocationPermission();

          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
              (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            final RelativeLayout layout = findViewById(R.id.finishLineLayout);
            final ImageView imgTarget = findViewById(R.id.imgTarget);

            switch (countOperations) {
              case 0:
                layout.setKeepScreenOn(true);

                TextView txt = findViewById(R.id.txt_info_finishline);
                txt.setVisibility(View.GONE);

                // A new cycle starts with no points; if it ends without both points, step 2 falls
                // back to the saved ones.
                firstLatitudeValue = null;
                firstLongitudeValue = null;
                secondLatitudeValue = null;
                secondLongitudeValue = null;

                imgTarget.setVisibility(View.VISIBLE);
                btnMarker.setText(getResources().getString(R.string.mark_first_point));

                // Removes any saved line and markers from the display; the old polyline object is
                // dropped along with them.
                map.clear();
                polyline = null;
                map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                  @Override
                  public void onCameraMove() {
                    // isLine is set in step 1 together with the first point, so firstLatitudeValue
                    // and firstLongitudeValue are non-null whenever this branch runs.
                    if (isLine) {
                      LatLng centro = map.getCameraPosition().target;
                      LatLng destino = new LatLng(centro.latitude, centro.longitude);
                      LatLng inicio = new LatLng(firstLatitudeValue, firstLongitudeValue);

                      if (polyline == null) {
                        polyline = map.addPolyline(new PolylineOptions()
                            .add(inicio, destino)
                            .color(Color.parseColor(ColorConstants.LIGHT_BLUE))
                            .width(3));
                      } else {
                        // Reuses the existing line by replacing its points with exactly two: the
                        // first point and the new camera centre.
                        List<LatLng> points = polyline.getPoints();
                        points.clear();
                        points.add(inicio);
                        points.add(destino);
                        polyline.setPoints(points);
                      }
                    }
                  }
                });
                break;
              case 1:
                btnMarker.setText(getResources().getString(R.string.end_mark));

                // The camera target is the point under the crosshair image.
                LatLng target = map.getCameraPosition().target;
                if (target != null) {
                  firstLatitudeValue = target.latitude;
                  firstLongitudeValue = target.longitude;

                  //Cria o Marker do primeiro ponto
                  map.addMarker(new MarkerOptions()
                      .position(new LatLng(firstLatitudeValue, firstLongitudeValue))
                      .draggable(false)
                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin)));

                  // If the target is null, no point is stored and isLine stays false, but the step
                  // still advances to 2.
                  isLine = true;
                }

                break;
              case 2:
                layout.setKeepScreenOn(false);
                imgTarget.setVisibility(View.GONE);
                btnMarker.setText(getResources().getString(R.string.ini_mark));
                // Detaching the listener stops the line from following the camera once the second
                // point is fixed.
                map.setOnCameraMoveListener(null);

                target = map.getCameraPosition().target;
                if (target != null) {
                  secondLatitudeValue = target.latitude;
                  secondLongitudeValue = target.longitude;

                  // Saving happens only when the first point exists; values are stored as strings
                  // with String.valueOf and read back with Double.valueOf in loadPreferences.
                  if (firstLatitudeValue != null && firstLongitudeValue != null) {
                    //Salva os dados
                    SharedPreferences sharedPreferences = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(PreferencesConstants.FIRST_POINT_LATITUDE, String.valueOf(firstLatitudeValue));
                    editor.putString(PreferencesConstants.FIRST_POINT_LONGITUDE, String.valueOf(firstLongitudeValue));
                    editor.putString(PreferencesConstants.SECOND_POINT_LATITUDE, String.valueOf(secondLatitudeValue));
                    editor.putString(PreferencesConstants.SECOND_POINT_LONGITUDE, String.valueOf(secondLongitudeValue));
                    editor.apply();
                  }
                }

                // loadPreferences overwrites only the fields whose stored value is non-empty, so
                // any gap is filled from the last saved line.
                if (firstLatitudeValue == null || firstLongitudeValue == null
                    || secondLatitudeValue == null || secondLongitudeValue == null) {
                  loadPreferences();
                }

                if (firstLatitudeValue != null && firstLongitudeValue != null
                    && secondLatitudeValue != null && secondLongitudeValue != null) {

                  LatLng primeiro = new LatLng(firstLatitudeValue, firstLongitudeValue);
                  LatLng segundo = new LatLng(secondLatitudeValue, secondLongitudeValue);

                  // Redraws the permanent line and clears the first-point marker and moving line
                  // from step 1 in the process.
                  buildFinishLine(primeiro, segundo);

                  sendBroadcast();
                }

                // Reset unconditionally, so a new cycle never starts with the camera listener
                // drawing.
                isLine = false;
                break;
            }

            // Example: starting at 0, clicks give 1, then 2, then 3, which resets to 0, so the
            // fourth click begins a new line.
            countOperations++;
            if (countOperations > 2) {
              countOperations = 0;
            }
          }
        }
      }
    });
  }

  /**
   * Carrega os dados a partir do SharedPreferences
   */
  private void loadPreferences() {
    // Counts how many of the four keys hold a non-empty value; the info text is hidden only when
    // all four are present.
    int flag = 0;

    SharedPreferences commonsSharedPreferences = getSharedPreferences(PreferencesConstants.TELVOVIK_SHARED_PREF, MODE_PRIVATE);

    String strFirstLatitude = commonsSharedPreferences.getString(PreferencesConstants.FIRST_POINT_LATITUDE, "");
    // The empty-string default marks a key that has never been saved.
    if (strFirstLatitude != null && !strFirstLatitude.equals("")) {
      firstLatitudeValue = Double.valueOf(strFirstLatitude);
      flag++;
    }

    String strFirstLongitude = commonsSharedPreferences.getString(PreferencesConstants.FIRST_POINT_LONGITUDE, "");
    if (strFirstLongitude != null && !strFirstLongitude.equals("")) {
      firstLongitudeValue = Double.valueOf(strFirstLongitude);
      flag++;
    }

    String strSecondLatitude = commonsSharedPreferences.getString(PreferencesConstants.SECOND_POINT_LATITUDE, "");
    if (strSecondLatitude != null && !strSecondLatitude.equals("")) {
      secondLatitudeValue = Double.valueOf(strSecondLatitude);
      flag++;
    }

    String strSecondLongitude = commonsSharedPreferences.getString(PreferencesConstants.SECOND_POINT_LONGITUDE, "");
    if (strSecondLongitude != null && !strSecondLongitude.equals("")) {
      secondLongitudeValue = Double.valueOf(strSecondLongitude);
      flag++;
    }

    if (flag >= 4) {
      TextView txt = findViewById(R.id.txt_info_finishline);
      txt.setVisibility(View.GONE);
    }
  }

  /**
   * Cria a linha de chegada
   *
   * @param primeiro posição do primeiro marker
   * @param segundo posição do segundo marker
   */
  private void buildFinishLine(LatLng primeiro, LatLng segundo) {
    // Clearing first ensures only the two markers and the red line remain.
    map.clear();

    //Cria os Markers
    map.addMarker(new MarkerOptions()
        .position(primeiro)
        .draggable(false)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin)));
    map.addMarker(new MarkerOptions()
        .position(segundo)
        .draggable(false)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin)));

    // Cria a linha da chegada
    Polyline polyline;
    // This local line is separate from the polyline field, so the camera listener never changes
    // it.
    polyline = map.addPolyline(new PolylineOptions()
        .add(primeiro, segundo));
    polyline.setColor(Color.RED);
    polyline.setWidth(3);

    // Centres on the second point at the same zoom, 19, used for place search.
    if (secondLatitudeValue != null && secondLongitudeValue != null) {
      map.animateCamera(CameraUpdateFactory.newLatLngZoom(
          new LatLng(secondLatitudeValue, secondLongitudeValue), 19.0F));
    }
  }

  /** Envia um broadcast para o GPSServiceReceiver para reiniciar o serviço GPS utilizando as novas
   * configurações de linha de chegada.
   */
  private void sendBroadcast() {
    // The intent carries only the restart flag and the action string, with no coordinates.
    Intent it = new Intent();
    it.putExtra(TelvoVikConstants.MESSAGE_RESTART_GPS_SERVICE_CONFIG, true);
    it.setAction(TelvoVikConstants.ACTION_STRING_SERVICE);

    sendBroadcast(it);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // If back is pressed before the map is ready, map is null; the resulting exception is caught
    // and logged.
    try {
      if (map.isMyLocationEnabled()) {
        // setMyLocationEnabled requires a location permission, so it is skipped when neither the
        // fine nor the coarse permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          return;
        }
        map.setMyLocationEnabled(false);
      }
    } catch (Exception e) {
      Log.e("FinishLineBackPressed", e.getMessage());
    }
  }

  /**
   * Callback método chamado pelo próprio sistema
   *
   * @param requestCode  código de requisição passado.
   * @param permissions  lista de permissões verificadas
   * @param grantResults resultado das permissões
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Only a denial or an empty result is reported; a grant does nothing here, and the user must
    // press the button again.
    if (requestCode == PERMISSIONS_REQUEST_LOCATION
        && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
      Toast.makeText(this, R.string.location_permission, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Método que solicita permissão para acesso a localização do celular
   */
  public void verifyLocationPermission() {
    // Below API 23, permissions are granted at install, so no request is made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
        PERMISSIONS_REQUEST_LOCATION);
    }
  }

  @Override
  public void onMapReady(final GoogleMap googleMap) {
    this.map = googleMap;
    this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

    verifyLocationPermission();
    // The custom location source is set before the my-location layer is enabled, so the layer uses
    // it.
    this.map.setLocationSource(new FollowMeSourceListener(this, this.map));

    // The layer is enabled only when fine location is already granted; a grant that arrives later
    // does not enable it here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        this.map.setMyLocationEnabled(true);
      }
    } else { //Permissão no momento da instalação
      this.map.setMyLocationEnabled(true);
    }

    //Verifica se existem localizações guardadas no preferences
    if (firstLatitudeValue != null && firstLongitudeValue != null) {

      LatLng latlng = new LatLng(firstLatitudeValue, firstLongitudeValue);

      if (secondLatitudeValue != null && secondLongitudeValue != null) {

        LatLng secondLatlng = new LatLng(secondLatitudeValue, secondLongitudeValue);

        buildFinishLine(latlng, secondLatlng);
      }
    }
  }
}
