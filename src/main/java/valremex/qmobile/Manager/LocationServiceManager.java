package valremex.qmobile.Manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import valremex.qmobile.Util.LocationUtils;
import valremex.qmobile.Util.LogUtils;

/**
 * Follows the device location through the framework LocationManager (GPS provider, and the
 * network provider when the device has one) and stores every fix through
 * LocationUtils.UpdateLocation.
 */
public class LocationServiceManager {

    private static final String TAG = LocationServiceManager.class.getSimpleName();
    private static final long MIN_TIME_MILLISECONDS = 60000;
    private static final float MIN_DISTANCE_METERS = 0;

    /**
     * The listener left registered by the last tracking connect. It is removed before a new one is
     * registered, so repeated StartLocationTrackingLF runs keep a single listener.
     */
    private static LocationListener trackingListener;

    private final Context context;
    /**
     * true (StartLocationTrackingLF): tracking, updates keep arriving after the first fix;
     * false: one fix is stored and the updates are removed.
     */
    private final boolean keepTracking;

    public LocationServiceManager(Context context, boolean keepTracking) {
        this.context = context.getApplicationContext();
        this.keepTracking = keepTracking;
    }

    /**
     * @param origin stored with each fix as its origin (ORIGEN_LOCACION).
     */
    public void connect(final String origin) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            LogUtils.Log(context, new Exception("No existe el servicio de ubicación"), TAG + " " + origin, LogUtils.Level.ERROR, true, true);
            return;
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LocationUtils.UpdateLocation(context, TAG + " " + origin, location, origin);
                if (!keepTracking) {
                    locationManager.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            if (keepTracking) {
                if (trackingListener != null) {
                    locationManager.removeUpdates(trackingListener);
                }
                trackingListener = listener;
            }

            // The main looper delivers the fixes even when connect runs on a worker thread that
            // ends right after.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLISECONDS,
                    MIN_DISTANCE_METERS, listener, Looper.getMainLooper());
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MILLISECONDS,
                        MIN_DISTANCE_METERS, listener, Looper.getMainLooper());
            }
            LogUtils.Log(context, new Exception("Rastreo de ubicación iniciado"), TAG + " " + origin, LogUtils.Level.DEBUG, true, true);
        } catch (SecurityException e) {
            LogUtils.Log(context, new Exception("No se otorgó el permiso de ubicación: " + e.getMessage()), TAG + " " + origin, LogUtils.Level.ERROR, true, true);
        }
    }
}
