/*
 * Periodically asks the server which updates apply to this device and acts on each one. Init runs
 * only when two conditions hold: the static EJECUTANDO flag is clear, and the stored
 * LastExecutingDate is older than the configured interval. The start time is recorded before any
 * work. The server answer is a map from update kind to value, and the switch turns each kind into
 * a notification, a user deletion, a table sync, an object type sync or a send-log toggle. On an
 * exception, LastExecutingDate is set far enough back that the next call is allowed to run at
 * once.
 */
package valremex.qmobile.LoadFunctions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.collection.SimpleArrayMap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.LoginActivity;
import valremex.qmobile.Manager.DataTableUpdaterManager;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.NotificationUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class SynchronizeObjectTypesLF {
    private static final String TAG = SynchronizeObjectTypesLF.class.getSimpleName();
    public static boolean EJECUTANDO;
    /**
     * Start time of the last run as a "yyyy-MM-dd HH:mm:ss" string; Init compares it with the
     * configured interval to limit how often it runs.
     */
    public  static String LastExecutingDate;

    public static void Init(final Context context, String caller) {
        DatabaseFactory databaseFactory = new DatabaseFactory(context);
        SimpleDateFormat sdf            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar               = Calendar.getInstance();
        // Interval in seconds; it is parsed before the try, so a non-numeric value throws to the
        // caller instead of being logged.
        int _tiempoProceso              = Integer.parseInt(TelephonyUtils.getFunctionInterval(context, databaseFactory, "SynchronizeObjectTypes"));

        try {
            LogUtils.Log(context, new Exception("Inicio"), TAG+" "+caller, LogUtils.Level.INFO, true, true);

            if (!EJECUTANDO) {

                Calendar fechaProcesar = Calendar.getInstance();
                // The cutoff is now minus the interval: at 10:00:30 with 60 seconds the cutoff is
                // 09:59:30.
                fechaProcesar.add(Calendar.SECOND, (_tiempoProceso * -1));
                // Formatting and parsing back drops the milliseconds, so the cutoff has the same
                // second precision as the stored string.
                Date dateToProcess = sdf.parse(sdf.format(fechaProcesar.getTime()));

                // Runs on the first call, or when the last start is strictly before the cutoff: a
                // last start of 09:59:00 runs against 09:59:30, while 09:59:45 does not.
                if (LastExecutingDate == null || sdf.parse(LastExecutingDate).before(dateToProcess)) {
                    EJECUTANDO = true;
                    // Recorded with the time taken at method entry and before any work, so the
                    // interval counts from the start of the run even if the work is skipped.
                    LastExecutingDate = sdf.format(calendar.getTime());

                    if (!TelephonyUtils.isDeviceConnected(context)) {
                        LogUtils.Log(context, new Exception("No tiene conexión a internet"), "SynchronizeObjectTypes", LogUtils.Level.WARN, true, true);
                    } else {
                        // Updates are handled only while a user is stored as logged in.
                        if (TelephonyUtils.getUserInfo(databaseFactory, "isLogged").equals("True")) {
                            SimpleArrayMap<String,String> serverUpdates = TelephonyUtils.checkUpdates(context, databaseFactory);
                            // Updated whenever checkUpdates returns, even when it returns null.
                            Constant.LastActiveConnectionDate = new Date();
                            if(serverUpdates != null){
                                String login = TelephonyUtils.getUserInfo(databaseFactory, "Login");

                                // Each key names an update kind and its value is read with
                                // valueAt(i); keys not listed below are ignored.
                                for (int i = 0; i < serverUpdates.size(); i++) {
                                    switch (serverUpdates.keyAt(i)) {
                                        case "ModelUpdate":
                                            boolean canSendUpdate = true;
                                            // With USB serial active, the update notification is
                                            // held back while any messages are still waiting to be
                                            // resent.
                                            if (TelephonyUtils.getAppConfigValue(context, databaseFactory, "USBSerialActive").equals("True")) {
                                                Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.countMessageToResend(), null, false, null);
                                                if (cursor != null) {
                                                    // The count is read from column 0 without moving the
                                                    // cursor, relying on the cursor already being on its
                                                    // row.
                                                    if (cursor.getInt(0) > 0) {
                                                        canSendUpdate = false;
                                                    }
                                                    cursor.close();
                                                }
                                            }

                                            if (canSendUpdate) {
                                                NotificationUtils.sendNotification(context, Constant.REQUIRE_UPDATE);
                                            }
                                            break;
                                        case "PasswordUpdate":
                                            // A password change is skipped when a model update
                                            // arrives in the same answer; otherwise the stored
                                            // password is used to fetch new login data.
                                            if (!serverUpdates.containsKey("ModelUpdate")) {
                                                NotificationUtils.sendNotification(context, Constant.REQUIRE_NEW_PASSWORD);
                                                String password = TelephonyUtils.getUserInfo(databaseFactory, "Password");
                                                TelephonyUtils.getNewLoginData(context, databaseFactory, login, password);
                                            }
                                            break;
                                        case "InactiveUser":
                                            NotificationUtils.sendNotification(context, Constant.USER_INACTIVE);
                                            // Removes the local user after the user is told the
                                            // account is inactive.
                                            TelephonyUtils.deleteUser(databaseFactory, login);
                                            break;
                                        case "UserNotExists":
                                            TelephonyUtils.deleteUser(databaseFactory, login);
                                            Intent intent_login = new Intent(context, LoginActivity.class);
                                            intent_login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            // NEW_TASK is needed because this context may not be
                                            // an Activity, and CLEAR_TASK discards the existing
                                            // back stack so login opens alone.
                                            intent_login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            context.startActivity(intent_login);
                                            break;
                                        case "PermissionUpdate":
                                            NotificationUtils.sendNotification(context, Constant.REQUIRE_PERMISSION);
                                            break;
                                        case "UnblockApps":
                                            DataTableUpdaterManager dataTableUpdaterApps = new DataTableUpdaterManager(context);
                                            dataTableUpdaterApps.addTable("QMobileAppUnblocker", Constant.TABLE_STRUCTURE_TYPE);
                                            // Only a successful sync stores the server value as
                                            // LastAppsUpdates and reloads the load functions, so a
                                            // failed sync leaves the stored value as it was.
                                            if(dataTableUpdaterApps.synchronizeTables(Constant.UPDATE_MODEL_TABLES, null, null,false, false)){
                                                TelephonyUtils.upsertConfigValue(databaseFactory, "LastAppsUpdates", serverUpdates.valueAt(i));
                                                LoadFunctionUtils.loadFunctions(context);
                                            }
                                            break;
                                        case "LoadFunctionUpdates":
                                            DataTableUpdaterManager dataTableUpdaterLF = new DataTableUpdaterManager(context);
                                            dataTableUpdaterLF.addTable("QMobileLoadFunctions", Constant.TABLE_STRUCTURE_TYPE);
                                            // The same pattern as UnblockApps, for the load
                                            // function table and the LoadFunctionsUpdate config
                                            // value.
                                            if(dataTableUpdaterLF.synchronizeTables(Constant.UPDATE_MODEL_TABLES, null, null,false, false)){
                                                TelephonyUtils.upsertConfigValue(databaseFactory, "LoadFunctionsUpdate", serverUpdates.valueAt(i));
                                                LoadFunctionUtils.loadFunctions(context);
                                            }
                                            break;
                                        case "ObjectUpdate":
                                            LogUtils.Log(context, new Exception("Recibido ObjectUpdate "+serverUpdates.valueAt(i)), "ObjectSync", LogUtils.Level.DEBUG, true, true);
                                            DataTableUpdaterManager dataTableUpdaterManager = new DataTableUpdaterManager(context);
                                            // The server value is passed as-is as the list of
                                            // object types to synchronize.
                                            dataTableUpdaterManager.synchronizeObjectTypesList(serverUpdates.valueAt(i));
                                            LogUtils.Log(context, new Exception("Termino ObjectUpdate"), "ObjectSync", LogUtils.Level.DEBUG, true, true);
                                            break;
                                        case "SendLog":
                                            TelephonyUtils.upsertConfigValue(databaseFactory, "QMobileLog_EnviaLog", serverUpdates.valueAt(i));
                                            // The value is stored first; "True" starts log
                                            // sending, and any other value cancels it.
                                            if(serverUpdates.valueAt(i).equals("True")){
                                                LoadFunctionUtils.iniatializeSendLog(context);
                                            } else {
                                                LoadFunctionUtils.cancelSendLog(context);
                                            }
                                            break;
                                    }
                                }

                            } else {
                                // A null answer is only logged, and the run still counts as
                                // started for the interval.
                                LogUtils.Log(context, new Exception("checkUpdates regresó NULL"), "SynchronizeObjectTypes", LogUtils.Level.WARN, true, true);
                            }
                        }
                    }
                    LogUtils.Log(context, new Exception("Fin"), TAG+" "+caller, LogUtils.Level.INFO, true, true);
                    EJECUTANDO = false;
                } else {
                    // Reached when the interval has not passed since LastExecutingDate.
                    LogUtils.Log(context, new Exception("Fin no ha pasado el intervalo necesario: " + _tiempoProceso + " segundos"), TAG+" "+caller+" MUTEX", LogUtils.Level.INFO, true, true);
                }
            } else {
                LogUtils.Log(context, new Exception("Fin el proceso se está ejecutando actualmente"), TAG+" "+caller+" MUTEX", LogUtils.Level.INFO, true, true);
            }
        } catch (Exception ex) {
            LogUtils.Log(context, ex, TAG+caller, LogUtils.Level.ERROR, true, true);

            Calendar fechaProcesar = Calendar.getInstance();
            fechaProcesar.add(Calendar.SECOND, ((_tiempoProceso + 1) * -1));
            // Stored as now minus the interval plus one second, so the next call runs at once:
            // with 60 seconds, a failure at 10:00:00 stores 09:58:59, and a call at 10:00:05 has a
            // cutoff of 09:59:05, which is later.
            LastExecutingDate =  sdf.format(fechaProcesar.getTime());
            EJECUTANDO = false;
        }
    }
}
