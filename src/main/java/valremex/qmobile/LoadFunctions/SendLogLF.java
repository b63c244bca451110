/*
 * Uploads locally stored log rows to the server, one execQuery stored-procedure call per row. The
 * app config "QMobileLog_EnviaLog" both turns sending on and supplies the query that selects the
 * rows; an empty value skips everything. With a connection and a non-empty LogId, each row is sent
 * with its fields joined by '^'. An empty response deletes the local row by its Id, while any
 * other response leaves the row for the next run. The run is guarded by the EJECUTANDO flag, which
 * is cleared on every exit.
 */
package valremex.qmobile.LoadFunctions;

import android.content.Context;
import android.database.Cursor;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.HttpConnectionManager;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class SendLogLF {

    private static final String TAG = SendLogLF.class.getSimpleName();

    /**
     * pGUID only tags log lines. A call made while another run holds the flag logs "MUTEX" and
     * returns.
     */
    public static void Init(Context context,
                            String pGUID){
        //SEND LOG - ERROR LOG
        try {
            LogUtils.Log(context, new Exception("Inicio"), TAG +" " + pGUID, LogUtils.Level.INFO, true, true);

            if (EJECUTANDO) {
                LogUtils.Log(context, new Exception("Fin"), TAG +" " + pGUID + " MUTEX", LogUtils.Level.INFO, true, true);
                return;
            } else {
                EJECUTANDO = true;
            }

            DatabaseFactory _databaseFactory = new DatabaseFactory(context);
            // The config value is passed to getQMobileLogQuery to build the select, so changing it
            // changes which rows are uploaded.
            String LogQuery = TelephonyUtils.getAppConfigValue(context, _databaseFactory, "QMobileLog_EnviaLog");
            if(!LogQuery.isEmpty()) {
                if (TelephonyUtils.isDeviceConnected(context)) {
                    //Validación para enviar
                    String logId = TelephonyUtils.getUserInfo(_databaseFactory, "LogId");
                    // An empty LogId ends the run before any connection or query, and the flag is
                    // cleared here.
                    if(logId.isEmpty()) {
                        LogUtils.Log(context, new Exception("Fin"), TAG +" " + pGUID, LogUtils.Level.INFO, true, true);
                        EJECUTANDO = false;
                        return;
                    }
                    // A single connection manager serves every row in the loop.
                    HttpConnectionManager connectionManager = new HttpConnectionManager(context);

                    try {
                        LogUtils.Log(context, new Exception("Ejecutando SendLog"), TAG +" " + pGUID, LogUtils.Level.DEBUG, true, false);

                        Cursor cursor = DatabaseUtils.getCursorFromQuery(true, _databaseFactory, QueryUtils.getQMobileLogQuery(LogQuery), null, false, null);
                        if (cursor != null){
                            try {
                                //Se procesan los datos mediante el servicio execQuery
                                String userId = TelephonyUtils.getUserInfo(_databaseFactory, "UserId");
                                // The user id, the LogId and the device id are read once and
                                // reused for all rows.
                                String logIdUser = TelephonyUtils.getUserInfo(_databaseFactory, "LogId");

                                String imeiDevice = TelephonyUtils.getIDDevice(context);
                                // stack is read once, from the first row only. A stack of 300
                                // chars is cut to its first 245, while one under 245 chars is sent
                                // whole.
                                String stack ="";
                                if(cursor.getString(cursor.getColumnIndex("Stack"))!=null) {
                                    // Column lookups use names, so the select built from the
                                    // config must return Stack, Level, Mensaje, Fecha and Id.
                                    if (cursor.getString(cursor.getColumnIndex("Stack")).length() >= 245)
                                        stack = cursor.getString(cursor.getColumnIndex("Stack")).substring(0, 245);
                                    else
                                        stack = cursor.getString(cursor.getColumnIndex("Stack"));
                                }
                                // Each row is read before moveToNext is called, so the loop relies
                                // on the cursor already sitting on its first row.
                                do{
                                    // Date is the send time, taken again for each row;
                                    // FechaDispositivo is the time stored with the row. Both are
                                    // converted to ticks.
                                    String fechaHora = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");
                                    String level = cursor.getString(cursor.getColumnIndex("Level"));
                                    String mensaje = cursor.getString(cursor.getColumnIndex("Mensaje"));
                                    // These characters are replaced because '^' separates the
                                    // values and '|' separates names and types. For example,
                                    // "a^b|c" becomes "a_b_c" and cannot shift the fields. A null
                                    // Mensaje throws here; the inner catch then closes the cursor
                                    // and the remaining rows wait for the next run.
                                    mensaje = mensaje.replace("|", "_");
                                    mensaje = mensaje.replace("~", "_");
                                    mensaje = mensaje.replace(";", "_");
                                    mensaje = mensaje.replace("^", "_");
                                    mensaje = mensaje.replace("#", "_");
                                    String fechaDispositivo = cursor.getString(cursor.getColumnIndex("Fecha"));
                                    String stackFull = cursor.getString(cursor.getColumnIndex("Stack"));
                                    // Names, types and values are three parallel lists of twelve
                                    // entries in the same order. ActionId is fixed at 1001,
                                    // Process is "QMobile", Source receives the cut first-row
                                    // stack, Stack receives the full stack of the current row, and
                                    // pShowUser is "False".
                                    String result  = connectionManager.getExecQueryHttpResult("execQuery",
                                            "ActionId|Date|IdUser|Level|LogId|Message|Process|Source|FechaDispositivo|IMEI|Stack|pShowUser",
                                            "System.Int32|System.DateTime|System.Int32|System.String|System.Int32|System.String|System.String|System.String|System.DateTime|System.String|System.String|System.Boolean",
                                            "1001" +
                                                    "^" + TelephonyUtils.convertDateTimeToTicks(context,_databaseFactory, fechaHora) +
                                                    "^" + userId +
                                                    "^" + level +
                                                    "^" + logIdUser +
                                                    "^" + mensaje +
                                                    "^" + "QMobile" +
                                                    "^" + stack +
                                                    "^" + TelephonyUtils.convertDateTimeToTicks(context,_databaseFactory, fechaDispositivo) +
                                                    "^" + imeiDevice+
                                                    "^" + stackFull+
                                                    "^" + "False",
                                            "FN_Log_QMobileLog_S3TblLog_QMobileLog", "StoreProcedure");
                                    // An empty result counts as success. A result containing
                                    // "Error" is logged, and any other non-empty result is kept
                                    // silently. In both non-empty cases the row stays in place and
                                    // is sent again on the next run.
                                    if(!result.isEmpty()) {
                                        if (result.contains("Error")) {
                                            LogUtils.Log(context, new Exception(result), TAG + " " + pGUID, LogUtils.Level.ERROR, true, true);
                                        }
                                    }else{
//Eliminar
                                        int registroid= cursor.getInt(cursor.getColumnIndex("Id"));
                                        // Only rows the server accepted are removed, by the Id of
                                        // the current row.
                                        deleteRegister(_databaseFactory,registroid);
                                    }
                                } while(cursor.moveToNext());
                                cursor.close();
                            }catch (Exception e){
                                // This catch stops the loop after logging; rows not yet sent stay
                                // stored.
                                LogUtils.Log(context, e, TAG +" " + pGUID, LogUtils.Level.ERROR, true, false);
                                cursor.close();
                            }
                        }
                    } catch (Exception e) {
                        // Covers failures from building the connection manager or running the
                        // select; the run then ends normally and clears the flag.
                        LogUtils.Log(context, e, TAG +" " + pGUID, LogUtils.Level.ERROR, true, true);
                    }
                } else {
                    //No tiene salida a internet
                    LogUtils.Log(context, new Exception("No tiene conexión a internet"), TAG +" " + pGUID, LogUtils.Level.DEBUG, true, true);
                }
            }

            LogUtils.Log(context, new Exception("Fin"), TAG +" " + pGUID, LogUtils.Level.INFO, true, true);
            EJECUTANDO = false;
        } catch (Exception e){
            LogUtils.Log(context, e, TAG +" " + pGUID, LogUtils.Level.ERROR, true, true);
            EJECUTANDO = false;
        }
    }

    private static void deleteRegister(DatabaseFactory _databaseFactory,int registroid){
        // The row id is bound as a String parameter of the delete query.
        _databaseFactory.getTransquery(QueryUtils.getDeleteQMobileLogQuery(),new String [] {String.valueOf(registroid)});
    }

    /**
     * Process-wide run flag shared by every Init call. Each exit path of Init clears it.
     */
    public static boolean EJECUTANDO = false;
}
