/*
 * Uploads locally stored log error rows to the server one row at a time, and deletes each row once
 * its upload returns an empty result. Init first checks the static EJECUTANDO flag, then checks
 * the connection, reads the stored LogId and queries the pending rows. For each row it builds a
 * caret-separated value string that lines up with pipe-separated name and type lists, and sends it
 * through HttpConnectionManager as a stored procedure call. The flag is shared by every call in
 * the process and is cleared when Init ends or fails.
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

public class SendLogLFError {
    private static final String TAG = SendLogLFError.class.getSimpleName();
    /**
     * Plain static flag that is set while Init is working; a call that finds it true only logs a
     * MUTEX end and does nothing else.
     */
    public static boolean EJECUTANDO;

    public static void Init(Context _context, String origin) {
        String logTag = TAG + " " + origin;
        try {
            LogUtils.Log(_context, new Exception("Inicio"), logTag, LogUtils.Level.INFO, true, true);

            if (!EJECUTANDO) {
                EJECUTANDO = true;
                try {
                    if (!TelephonyUtils.isDeviceConnected(_context)){

                        LogUtils.Log(_context, new Exception("No tiene conexión a internet"), logTag, LogUtils.Level.DEBUG, true, true);
                    } else {
                        DatabaseFactory databaseFactory = new DatabaseFactory(_context);
                        String logId = TelephonyUtils.getUserInfo(databaseFactory, "LogId");
                        // An empty LogId skips the upload entirely, and stored rows are kept for a
                        // later run.
                        if (!logId.isEmpty()) {
                            HttpConnectionManager httpConnectionManager = new HttpConnectionManager(_context);
                            // The loop reads the current row before advancing, so this cursor is
                            // used as if it is already on its first row.
                            Cursor cursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, QueryUtils.getQMobileLogQueryError(), null, false, null);
                            if (cursor != null) {
                                try {
                                    String logUserId = TelephonyUtils.getUserInfo(databaseFactory, "UserId");
                                    String logLogId = TelephonyUtils.getUserInfo(databaseFactory, "LogId");
                                    String logPhoneNumber = TelephonyUtils.getIDDevice(_context);
                                    String logProcess = "";
                                    // Process is taken from the first row's Stack only and reused
                                    // for every row sent in this run.
                                    String logStack = cursor.getString(cursor.getColumnIndex("Stack"));

                                    if (logStack != null) {
                                        // Cut to at most 245 characters, so a 1000-character stack
                                        // sends its first 245 characters and a 100-character stack
                                        // is sent whole.
                                        logProcess = logStack.substring(0, Math.min(245, logStack.length()));
                                    }
                                    do {
                                        String currentDate = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");
                                        String logLevel = cursor.getString(cursor.getColumnIndex("Level"));
                                        // Delimiter characters are replaced with underscores so a
                                        // message cannot split the caret-delimited values; for
                                        // example "a|b^c#d" becomes "a_b_c_d".
                                        String logMessage = cursor.getString(cursor.getColumnIndex("Mensaje")).replace("|", "_").replace("~", "_").replace(";", "_").replace("^", "_").replace("#", "_");
                                        String logDate = cursor.getString(cursor.getColumnIndex("Fecha"));
                                        String logStackFull = cursor.getString(cursor.getColumnIndex("Stack"));

                                        // Names, types and values must stay in the same order,
                                        // twelve each: names and types split on pipes, values on
                                        // carets.
                                        String ParametrosPrincipal = "ActionId|Date|IdUser|Level|LogId|Message|Process|Source|FechaDispositivo|IMEI|Stack|pShowUser";
                                        String ParametrosTiposPrincipal = "System.Int32|System.DateTime|System.Int32|System.String|System.Int32|System.String|System.String|System.String|System.DateTime|System.String|System.String|System.Boolean";
                                        // Both dates are sent as ticks: currentDate is the send
                                        // time and logDate is when the row was recorded.
                                        String Parametros = 1001 +
                                                "^" + TelephonyUtils.convertDateTimeToTicks(_context, databaseFactory, currentDate) +
                                                "^" + logUserId +
                                                "^" + logLevel +
                                                "^" + logLogId +
                                                "^" + logMessage +
                                                "^" + "QMobile" +
                                                "^" + logProcess +
                                                "^" + TelephonyUtils.convertDateTimeToTicks(_context, databaseFactory, logDate) +
                                                "^" + logPhoneNumber +
                                                "^" + logStackFull +
                                                "^" + "False";

                                        //Log como StoreProcedure
                                        String storeProcedureName = "FN_Log_QMobileLog_S3TblLog_QMobileLog";

                                        // An empty result is treated as a successful upload.
                                        String result = httpConnectionManager.getExecQueryHttpResult("execQuery", ParametrosPrincipal, ParametrosTiposPrincipal, Parametros, storeProcedureName, "StoreProcedure");

                                        // Only a successful upload deletes the row; a result
                                        // containing "Error" is logged, and the row stays in place
                                        // for the next run whenever the result is not empty.
                                        if (result.isEmpty()) {deleteRegister(databaseFactory, cursor.getInt(cursor.getColumnIndex("Id")));}
                                        else {if (result.contains("Error")) {LogUtils.Log(_context, new Exception(result), logTag, LogUtils.Level.ERROR, true, true);}}
                                    } while (cursor.moveToNext());
                                    cursor.close();
                                } catch (Exception ex) {
                                    // A failure on any row stops the loop, so the remaining rows
                                    // wait for the next run; the cursor is still closed.
                                    LogUtils.Log(_context, ex, logTag, LogUtils.Level.ERROR, true, false);
                                    cursor.close();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.Log(_context, ex, logTag, LogUtils.Level.ERROR, true, true);
                }
                LogUtils.Log(_context, new Exception("Fin"), logTag, LogUtils.Level.INFO, true, true);
                // Reached on every path through the inner try, because it catches all exceptions.
                EJECUTANDO = false;
            } else {
                LogUtils.Log(_context, new Exception("Fin"), logTag + " MUTEX", LogUtils.Level.INFO, true, true);
            }

        } catch (Exception ex) {
            LogUtils.Log(_context, ex, logTag, LogUtils.Level.ERROR, true, true);
            // Clears the flag so a failure outside the inner try does not block later calls.
            EJECUTANDO = false;
        }
    }

    private static void deleteRegister(DatabaseFactory databaseFactory, int id){
        // The row id is passed as a string bind argument to the delete query.
        databaseFactory.getTransquery(QueryUtils.getDeleteQMobileLogQuery(), new String[]{String.valueOf(id)});
    }
}
