/*
 * Queues a location-save action in the local database when the device is online. Init guards
 * itself with the EJECUTANDO flag. If Android permissions are still required it only sends a
 * notification. Otherwise, with a connection and a non-empty LogId, it reads the "GuardarLocacion"
 * bulk action template, fills its placeholders through StringUtils.replaceBulkString using a
 * QObject of type "0", and inserts one row with status "Nueva". Nothing is sent over the network
 * here.
 */
package valremex.qmobile.LoadFunctions;

import android.content.Context;
import android.database.Cursor;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.PermissionManager;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.NotificationUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class SendLocationLF {

    private static final String TAG = SendLocationLF.class.getSimpleName();

    /**
     * pGUID only tags log lines. A call made while a run holds the flag logs "MUTEX" and returns
     * without doing anything.
     */
    public static void Init(Context context,
                            String pGUID){
        try {
            LogUtils.Log(context, new Exception("Inicio"), TAG +" " + pGUID, LogUtils.Level.DEBUG, true, true);

            if (EJECUTANDO) {
                LogUtils.Log(context, new Exception("Fin"), TAG +" " + pGUID + " MUTEX", LogUtils.Level.DEBUG, true, true);
                return;
            } else {
                EJECUTANDO = true;
            }

            DatabaseFactory _databaseFactory = new DatabaseFactory(context);

            // The permission branch only sends the notification. It then falls through to the
            // final log, and the flag is cleared as usual.
            if (PermissionManager.requiresAndroidPermissions(context)) {
                NotificationUtils.sendNotification(context, Constant.REQUIRE_ANDROID_PERMISSION);
            } else {

                if (TelephonyUtils.isDeviceConnected(context)) {

                    String logId = TelephonyUtils.getUserInfo(_databaseFactory, "LogId");

                    // An empty LogId skips queuing without any extra log; the run then ends
                    // normally.
                    if(!logId.isEmpty()) {
                        QObject objeto = new QObject();
                        // The only value set on this object is type id "0", and that value is also
                        // written into the saved row.
                        objeto.setObjectTypeId("0");

                        String imeiDevice = TelephonyUtils.getIDDevice(context);

                        String fechaDispositivo = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");

                        String actionName = "GuardarLocacion";

                        // Column 0 of the template holds the SQL action and column 1 the saved
                        // values. A null cursor means no template was found, so nothing is queued.
                        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, _databaseFactory, QueryUtils.getBulkActionStringQuery(), new String[] {actionName}, false, null);

                        if (cursor != null) {
                            String savedValues = cursor.getString(1);
                            String sqlAction = cursor.getString(0);
                            cursor.close();

                            // The same object feeds both substitutions, so the values and the SQL
                            // agree on the placeholders they fill.
                            savedValues = StringUtils.replaceBulkString(context, savedValues, objeto);
                            sqlAction = StringUtils.replaceBulkString(context, sqlAction, objeto);

                            // The argument order must match the placeholders of the save query:
                            // values, device id, timestamp, SQL, action name, status "Nueva",
                            // object type and object index.
                            DatabaseUtils.executeQuery(false, _databaseFactory, QueryUtils.getSaveVisorActionBulkQuery(),
                                    new String[]{savedValues, imeiDevice, fechaDispositivo, sqlAction, actionName, "Nueva",
                                            objeto.getObjectTypeId(), savedValues},
                                    false, null);
                        }
                    }
                } else {
                    // This branch only logs the missing connection, under the fixed tag
                    // "SendLocation" rather than TAG and pGUID.
                    LogUtils.Log(context, new Exception("No tiene conexión a internet"), "SendLocation", LogUtils.Level.WARN, true, true);
                }
            }

            LogUtils.Log(context, new Exception("Fin"), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
            EJECUTANDO = false;
        }catch (Exception e){
            LogUtils.Log(context, e, TAG + pGUID, LogUtils.Level.ERROR, true, true);
            EJECUTANDO = false;
        }
    }

    /**
     * Process-wide run flag shared by every Init call. Both exits of Init clear it.
     */
    public static boolean EJECUTANDO = false;
}
