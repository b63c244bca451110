/*
 * Starts location tracking when the required Android permissions are already granted, and
 * otherwise posts a notification asking for them. A static EJECUTANDO flag makes overlapping calls
 * log a MUTEX end and return.
 */
package valremex.qmobile.LoadFunctions;

import android.content.Context;

import valremex.qmobile.Manager.LocationServiceManager;
import valremex.qmobile.Manager.PermissionManager;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.NotificationUtils;

public class StartLocationTrackingLF {
    private static final String TAG = StartLocationTrackingLF.class.getSimpleName();
    public static boolean EJECUTANDO;

    public static void Init(Context context, String _caller) {
        try {
            LogUtils.Log(context, new Exception("Inicio"), TAG+" "+_caller, LogUtils.Level.DEBUG, true, true);

            if (!EJECUTANDO) {
                EJECUTANDO = true;

                //Inicia el rastreo de ubicación si ya se tienen los permisos.
                if(!PermissionManager.requiresAndroidPermissions(context)){
                    LocationServiceManager _LocationServiceManager = new LocationServiceManager(context, true);
                    _LocationServiceManager.connect("StartLocationTrackingLF");
                }
                else {NotificationUtils.sendNotification(context, Constant.REQUIRE_ANDROID_PERMISSION);}

                LogUtils.Log(context, new Exception("Fin"), TAG+" "+_caller, LogUtils.Level.DEBUG, true, true);
                EJECUTANDO = false;
            } else {
                LogUtils.Log(context, new Exception("Fin"), TAG+" "+_caller+" MUTEX", LogUtils.Level.DEBUG, true, true);
            }
        } catch (Exception e) {
            LogUtils.Log(context, e, TAG+_caller, LogUtils.Level.ERROR, true, true);
            // Clears the flag so an exception does not block every later call; the tag here has no
            // space before the caller.
            EJECUTANDO = false;
        }
    }
}
