/*
 * Obtains a one-shot device location through Google Play services and publishes it to the static
 * Localization holder, with latitude and longitude also saved in shared preferences. connect()
 * starts two paths in parallel: an asynchronous fused last-location query that writes only to
 * preferences, and a GoogleApiClient whose onConnected publishes the cached fix, requests periodic
 * high-accuracy updates and checks device location settings. The first update delivered to
 * onLocationChanged is published, and then updates are removed and the client is disconnected, so
 * each connect() yields at most one live fix. The client, the location request and the current
 * location are static, so every instance shares and overwrites them.
 */
package valremex.qmobile.Manager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;

import valremex.qmobile.Objects.Localization;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;

public class GoogleLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built per instance in the constructor so that log lines from different callers can be told
     * apart.
     */
    private String TAG = "";

    /**
     * Updates are requested every 5000 ms, and the fastest accepted rate is half of that, 5000 / 2
     * = 2500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Held weakly so this manager does not keep an Activity or other context from being collected;
     * every use goes through get().
     */
    private final WeakReference<Context> contextWeakReference;
    /**
     * Shared by all instances. getLastLocation() overwrites it, possibly with null, and
     * updateLocalization() overwrites it only with a non-null fix.
     */
    private static Location currentLocation;

    /**
     * Replaced by each buildGoogleApiClient() call, so the most recent connect() owns the client
     * that every instance's callbacks and disconnect() act on.
     */
    public static GoogleApiClient mGoogleApiClient;
    public static final int REQUEST_LOCATION = 1;

    /**
     * Created once by createLocationRequest() and then reused by every later client, for both
     * update requests and settings checks.
     */
    public static LocationRequest locationRequest;

    /**
     * For example, additionalInfoToClassName "Login" gives the tag "GoogleLocationManager Login".
     */
    public GoogleLocationManager(Context context, String additionalInfoToClassName) {
        contextWeakReference = new WeakReference<>(context);
        TAG = GoogleLocationManager.class.getSimpleName() + " " + additionalInfoToClassName;
    }

    /**
     * Runs two independent paths whose results can arrive in either order: the fused last location
     * goes to shared preferences, and the API client callbacks feed Localization.
     */
    public void connect() {
        String nombreMetodo = "connect: ";
        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        FusedLocationProviderClient mFusedLocationClient;
        // The result comes back asynchronously through the success listener, so preferences may be
        // updated before or after the client connects.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(contextWeakReference.get());
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Only this path writes the preference keys; fixes from the API client
                            // update Localization but never these preferences.
                            updateSharedPreferencesLocation(location);
                        }
                    }
                });

        // The availability result is not used. The API client is built and connected here; its
        // onConnected publishes the fix to Localization, and a failure reaches onConnectionFailed.
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(contextWeakReference.get());
        // Must run before connect() because it assigns mGoogleApiClient and ensures
        // locationRequest exists, which onConnected relies on.
        buildGoogleApiClient();
        mGoogleApiClient.connect();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }


    private void updateSharedPreferencesLocation(Location location ){
        if (location != null){
            // Coordinates are stored as decimal strings, e.g. a latitude of -33.45 becomes
            // "-33.45". apply() commits in the background without blocking the caller.
            SharedPreferences sharedPref = contextWeakReference.get().getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("LATITUD", String.valueOf(location.getLatitude()));
            editor.putString("LONGITUD", String.valueOf(location.getLongitude()));
            editor.apply();
        }

    }

    private void buildGoogleApiClient() {
        String nombreMetodo = "buildGoogleApiClient: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        // This instance is registered for connection, suspension and failure callbacks, so the
        // connect() result comes back to onConnected or onConnectionFailed below.
        mGoogleApiClient = new GoogleApiClient.Builder(contextWeakReference.get())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                "inicia llamado a createLocationRequest()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        createLocationRequest();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    private void createLocationRequest() {
        String nombreMetodo = "createLocationRequest: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        // Because the request is static, only the first call in the process builds it. Later
        // managers reuse the same interval and priority.
        if (locationRequest == null) {
            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                            "locationRequest es NULL "), TAG,
                    LogUtils.Level.DEBUG, true, true);

            locationRequest = new LocationRequest();

            locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            // High accuracy lets the fused provider use GPS; the settings check later verifies
            // that the device allows this.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    //Start location Updates

    @Override
    public void onConnected(Bundle bundle) {
        // The order matters: processLastLocation publishes any cached fix at once,
        // startLocationUpdates registers for fresh fixes, and checkLocationSettings may call
        // startLocationUpdates again once settings are confirmed.
        String nombreMetodo = "onConnected: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        "Servicio de ubicación de Google conectado"), TAG,
                LogUtils.Level.DEBUG, true, true);


        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        "inicia llamado a processLastLocation()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        processLastLocation();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        "inicia llamado a startLocationUpdates()"), TAG,
                LogUtils.Level.DEBUG, true, true);


        startLocationUpdates();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                "inicia llamado a checkLocationSettings()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        checkLocationSettings();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    /**
     * If permission is denied, currentLocation keeps whatever an earlier run stored and that value
     * is published again. If the API returns null, updateLocalization leaves Localization
     * unchanged.
     */
    private void processLastLocation() {
        String nombreMetodo = "processLastLocation: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                "inicia llamado a getLastLocation()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        getLastLocation();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                "inicia llamado a updateLocalization()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        updateLocalization(currentLocation);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    private void getLastLocation() {
        String nombreMetodo = "getLastLocation: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);
        if (isLocationPermissionGranted()) {
            // This is a synchronous read from the connected client and returns null when no fix is
            // cached yet.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                    "currentLocation Latitud: " + (currentLocation == null ? "NULL" : currentLocation.getLatitude()) +
                    " Longitud: " + (currentLocation == null ? "NULL" : currentLocation.getLongitude())), TAG,
                    LogUtils.Level.DEBUG, true, true);
        } else {
            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                            "isLocationPermissionGranted FALSE"), TAG,
                    LogUtils.Level.DEBUG, true, true);
        }

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }


    private void startLocationUpdates() {
        String nombreMetodo = "startLocationUpdates: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        // Guards the second call made from the settings callback, which can arrive after
        // onLocationChanged has already disconnected the client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The permission check result is not used; updates are requested regardless.
            ContextCompat.checkSelfPermission(contextWeakReference.get(),
                    Manifest.permission.ACCESS_FINE_LOCATION);

            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                            "inicia ejecución de requestLocationUpdates"), TAG,
                    LogUtils.Level.DEBUG, true, true);

            // Registers this object as the listener, so each delivered fix arrives in
            // onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, locationRequest, this);
        } else {
            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                    (mGoogleApiClient == null ? "mGoogleApiClient es NULL" : "mGoogleApiClient está desconectado")), TAG,
                    LogUtils.Level.DEBUG, true, true);
        }

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    /**
     * Only fine location is tested. A grant of coarse location alone makes this return false.
     */
    private boolean isLocationPermissionGranted() {
        String nombreMetodo = "isLocationPermissionGranted: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        boolean fineLocation;

        int permisionFineLocation = ActivityCompat.checkSelfPermission(contextWeakReference.get(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        fineLocation = (permisionFineLocation == PackageManager.PERMISSION_GRANTED);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        (fineLocation ? "True" : "False")), TAG,
                LogUtils.Level.DEBUG, true, true);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);

        return fineLocation;
    }

    /**
     * Null input is ignored, so Localization keeps its previous values. Otherwise every field is
     * stored as text, e.g. time 1700000000000 becomes "1700000000000" and speed 0.0f becomes
     * "0.0".
     */
    private void updateLocalization(Location location) {
        String nombreMetodo = "updateLocalization: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);
        if (location != null) {
            // Assigned first so that currentLocation matches what is published. The getters below
            // read the same object as location.
            currentLocation = location;

            Localization.setLatitude(String.valueOf(location.getLatitude()));
            Localization.setLongitude(String.valueOf(currentLocation.getLongitude()));
            Localization.setAltitude(String.valueOf(currentLocation.getAltitude()));
            Localization.setSpeed(String.valueOf(currentLocation.getSpeed()));
            Localization.setTime(String.valueOf(currentLocation.getTime()));
            Localization.setBearing(String.valueOf(currentLocation.getBearing()));
            Localization.setAccuracy(String.valueOf(currentLocation.getAccuracy()));

            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                    "Ubicación actualizada: " + Localization.getLatitude() + ", " + Localization.getLongitude()), TAG,
                    LogUtils.Level.DEBUG, true, true);

        } else {
            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "location es NULL"), TAG,
                    LogUtils.Level.DEBUG, true, true);
        }

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);

    }

    private void checkLocationSettings() {
        String nombreMetodo = "checkLocationSettings: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        // Asks whether the device's current location settings can satisfy the shared high-accuracy
        // request.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        // The callback runs later, after onConnected has returned. Status codes other than the
        // three handled cases are ignored.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                        "case LocationSettingsStatusCodes.SUCCESS"), TAG,
                                LogUtils.Level.DEBUG, true, true);

                        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                        "inicia llamado a startLocationUpdates()"), TAG,
                                LogUtils.Level.DEBUG, true, true);

                        startLocationUpdates();

                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                        "case LocationSettingsStatusCodes.RESOLUTION_REQUIRED"), TAG,
                                LogUtils.Level.DEBUG, true, true);
                        try {
                            // Toast needs a thread with a Looper, so the message is posted to the
                            // main thread whatever thread delivers the callback.
                            new Handler(Looper.getMainLooper()).post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                                            "Se solicitó al usuario activar la ubicación en el teléfono."), TAG,
                                                    LogUtils.Level.WARN, true, true);

                                            Toast.makeText(contextWeakReference.get().getApplicationContext(),
                                                    "Es necesario que active la Ubicación en el teléfono.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } catch (Exception e) {
                            LogUtils.Log(contextWeakReference.get(), e, TAG,
                                    LogUtils.Level.ERROR, true, true);
                        }

                        break;
                    // This case is only logged. Any updates already requested in onConnected stay
                    // registered.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                        "case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE"), TAG,
                                LogUtils.Level.DEBUG, true, true);
                        break;
                }
            }
        });

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    //Fin start location updates

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same static client. On success onConnected runs again and repeats the
        // last-location, update and settings sequence. The cause code i is appended to the log
        // message.
        String nombreMetodo = "onConnectionSuspended: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.WARN, true, true);

        try {
            LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                            "Se perdió la conexión al servicio de ubicación de Google. Reintenando..." + i), TAG,
                    LogUtils.Level.WARN, true, true);

            mGoogleApiClient.connect();
        } catch (Exception e) {
            LogUtils.Log(contextWeakReference.get(), e, TAG,
                    LogUtils.Level.ERROR, true, true);
        }

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.WARN, true, true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Logs the error and shows a toast on the main thread. No retry is made, so no fix arrives
        // until connect() is called again.
        String nombreMetodo = "onConnectionFailed: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.ERROR, true, true);
        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        "No se pudo conectar al servicio de ubicación de Google." +
                        result.getErrorMessage()), TAG,
                LogUtils.Level.ERROR, true, true);

        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showToast(contextWeakReference.get(),
                                R.string.Error_GoogleAPI);
                    }
                });

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.ERROR, true, true);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Publishes the first fix and then disconnects, which makes the update stream one-shot;
        // another location requires a new connect().
        String nombreMetodo = "onLocationChanged: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        "inicia el llamado a updateLocalization()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        updateLocalization(location);

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                        "inicia el llamado a disconnect()"), TAG,
                LogUtils.Level.DEBUG, true, true);

        disconnect();

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

    /**
     * Updates are removed while the client is still connected because the removal call needs a
     * connected client. The client is disconnected afterwards.
     */
    private void disconnect() {
        String nombreMetodo = "disconnect: ";

        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Inicio"), TAG,
                LogUtils.Level.DEBUG, true, true);

        // A fix delivered after disconnection, or a second call, takes the else branch and only
        // logs.
        if (mGoogleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
                LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                "Servicio de ubicación de Google desconectado."), TAG,
                        LogUtils.Level.DEBUG, true, true);
            } catch (Exception e) {
                // Failures are logged under the plain class name instead of the per-instance tag.
                LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo +
                                "El servicio de ubicación de Google no pudo desconectarse." + e.getMessage()), "GoogleLocationManager",
                        LogUtils.Level.ERROR, true, true);
            }
        } else {
            LogUtils.Log(contextWeakReference.get(), new Exception(
                    "disconnect. El servicio ya estaba desconectado"), TAG,
                    LogUtils.Level.DEBUG, true, true);
        }
        LogUtils.Log(contextWeakReference.get(), new Exception(nombreMetodo + "Fin"), TAG,
                LogUtils.Level.DEBUG, true, true);
    }

}
