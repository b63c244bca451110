/*
 * Records the device's last known location and its location readiness in the Constant.SHARED_FILE
 * preferences, logging each update. UpdateLocation first refreshes the GPS and permission status.
 * It then stores latitude, longitude, accuracy, provider, fix time and origin as strings. A null
 * location only refreshes the status and logs. Writes use apply, so they reach disk
 * asynchronously.
 */
package valremex.qmobile.Util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationUtils {


    public static void UpdateLocation(Context mContext, String LOG, Location location, String origen){

        UpdateStatusGPSPermission(mContext,LOG);
        if(location!=null){

            //extraemos el tiempo de la ubicación
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            // The time comes from the fix itself, not the clock, so a cached location keeps the
            // time it was taken. The pattern puts milliseconds after a colon.
            Date resultdate = new Date(location.getTime());
            String time = sdf.format(resultdate);

            // se inicializa las sharedpreferences
            SharedPreferences preferences = mContext.getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = preferences.edit();

            //se añaden los datos de la ubicación en las sharedpreferences
            mEditor.putString("LATITUD", String.valueOf(location.getLatitude()));
            // Every value is stored as a string, so readers must parse LATITUD, LONGITUD and
            // ACCURACY back to numbers.
            mEditor.putString("LONGITUD", String.valueOf(location.getLongitude()));
            mEditor.putString("ACCURACY", String.valueOf(location.getAccuracy()));
            mEditor.putString("PROVIDER", String.valueOf(location.getProvider()));

            mEditor.putString("TIME_LOCATION", time);
            mEditor.putString("ORIGEN_LOCACION", origen);
            mEditor.apply();

            //Log de la ubicación del usuario
            LogUtils.Log(mContext, new Exception(":" + " Provider: " + location.getProvider() + " Latitud: " + location.getLatitude() + " Longitud: " + location.getLongitude() + " Accuracy: " + location.getAccuracy()+ " Time: " + time), LOG, LogUtils.Level.DEBUG, true, true);


        }else{

            //Log de ubicación nula
            LogUtils.Log(mContext, new Exception(":" + " La ubicación es NULL"), LOG, LogUtils.Level.DEBUG, true, true);
        }

    }

    public static void UpdateStatusGPSPermission(Context mContext,String LOG){


        // One timestamp serves both status keys, so their times always match.
        String timeStamp = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");

        /*Se valida el estado del GPS*/
        boolean isGPSEnable=isGPSEnabled(mContext);

        String GPSStatus="";
        if(!isGPSEnable){
            GPSStatus="GPS:disabled";
        }else{
            GPSStatus="GPS:enabled";
        }

        /*Se valida la permisología de ubicación de la aplicación*/
        boolean permission= isPermissionGranted(mContext,Manifest.permission.ACCESS_FINE_LOCATION);
        String PermissionStatus="";
        if(!permission){
            PermissionStatus= "PERMISSION:denied";
        }else{
            PermissionStatus= "PERMISSION:granted";
        }

        // se inicializa las sharedpreferences
        SharedPreferences preferences = mContext.getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = preferences.edit();

        mEditor.putString("GPS_STATUS",GPSStatus);
        mEditor.putString("PERMISSION_STATUS",PermissionStatus);
        mEditor.putString("GPS_STATUS_TIME",timeStamp);
        mEditor.putString("PERMISSION_STATUS_TIME",timeStamp);

        LogUtils.Log(mContext, new Exception(":" + " GPS_STATUS: " + GPSStatus + " PERMISSION_STATUS: " + PermissionStatus+ " Time: " + timeStamp), LOG, LogUtils.Level.DEBUG, true, true);
        mEditor.apply();
    }

    public static boolean isGPSEnabled(Context mContext){
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider: with network location on and GPS off, this reports
        // disabled.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
