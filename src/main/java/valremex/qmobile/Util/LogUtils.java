/*
 * Writes diagnostic messages to logcat and, when the app config value QMobileLog_Activo is "True",
 * to the QMobileLog table, then prunes that table at most once per calendar day per process. Log
 * is the single entry point: it optionally prints the exception, optionally inserts a row, and
 * then checks LastDeletionDate to decide whether deleteHistoricLog should run. deleteHistoricLog
 * brackets its delete with two calls to countRegisters, so the row counts before and after appear
 * in logcat. LastDeletionDate is static state, so pruning is tracked per process rather than per
 * database.
 */
package valremex.qmobile.Util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;

import static valremex.qmobile.Util.Constant.TAG_LOG;

public class LogUtils {
    /**
     * Each constant's getValue returns the same text as its name(); that text is stored in the
     * level column of inserted rows.
     */
    public enum Level{DEBUG("DEBUG"), INFO("INFO"), WARN("WARN"), ERROR("ERROR"), FATAL("FATAL");

        private String name;

        Level(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * Day of the last prune in yyyy/MM/dd form, or null until the first active Log call in this
     * process; only Log reads and writes it.
     */
    public static String LastDeletionDate = null;

    /**
     * ex must not be null whenever insertLog or deleteLog is true, because its message is read
     * there. insertLog only controls the logcat output; the table insert is governed by deleteLog.
     */
    public static void Log(Context contex, Exception ex, String message, Level level, boolean insertLog, boolean deleteLog) {
        if(insertLog) {
            Log.d(TAG_LOG, message + " "+ ex.getMessage());
            ex.printStackTrace();
        }

        DatabaseFactory databaseFactory = new DatabaseFactory(contex);

        String QMobileLogActive = TelephonyUtils.getAppConfigValue(contex, databaseFactory, "QMobileLog_Activo");

        // No row is written and no pruning happens unless the config value is exactly "True",
        // compared case-sensitively.
        if(QMobileLogActive.equals("True")){
            try {
                String command;
                String[] parameters;

                if(deleteLog){
                    if(ColumnManager.tableExists(databaseFactory,"QMobileLog")){
                        command = QueryUtils.getInsertLogQuery();
                        String stackTrace = "";
                        // Only WARN, ERROR and FATAL rows carry the stack trace, joined with
                        // commas; lower levels store an empty string.
                        if(level == LogUtils.Level.WARN || level == LogUtils.Level.ERROR || level == LogUtils.Level.FATAL){
                            stackTrace = TextUtils.join(",",ex.getStackTrace());
                        }
                        parameters = new String[]{message + " " + ex.getMessage() , stackTrace,
                                TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS"), "Nueva",level.getValue()};
                        DatabaseUtils.executeQuery(false, databaseFactory,command, parameters,false, null);
                    }else{
                        Log.d(TAG_LOG, "No existe la tabla QMobileLog");
                    }

                }
                String DiasHistoria = TelephonyUtils.getAppConfigValue(contex, databaseFactory, "QMobileLog_DiasHistoria");
                // An empty retention setting falls back to -1, which puts the cutoff one day
                // before now; a value of "-7" would move it seven days back.
                if(DiasHistoria.isEmpty()){
                    DiasHistoria = "-1";
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

                // Both sides are reduced to whole days, so pruning repeats only once the stored
                // day is strictly earlier than today; several calls on the same day prune once.
                if (LastDeletionDate != null) {
                    String dateNow = simpleDateFormat.format(Calendar.getInstance().getTime());
                    Date date = simpleDateFormat.parse(dateNow);
                    if (simpleDateFormat.parse(LastDeletionDate).before(date)) {
                        deleteHistoricLog(databaseFactory, DiasHistoria);
                        LogUtils.LastDeletionDate = dateNow;
                    }
                } else {
                    deleteHistoricLog(databaseFactory, DiasHistoria);
                    LastDeletionDate = simpleDateFormat.format(Calendar.getInstance().getTime());
                }

            } catch (Exception logError){
                // Failures inside the try, including a non-numeric retention value rejected by
                // Integer.valueOf, are printed and swallowed so they do not reach the caller.
                logError.printStackTrace();
            }
        }
    }

    private static void deleteHistoricLog(DatabaseFactory databaseFactory, String DiasHistoria){
        countRegisters(databaseFactory);
        Calendar calendar = Calendar.getInstance();
        String FORMATO_FECHA_LOG = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(FORMATO_FECHA_LOG);

        // Adds the configured number of days to now, so a negative value moves the cutoff into the
        // past; the formatted cutoff is what the delete query receives.
        calendar.add(Calendar.DATE, Integer.valueOf(DiasHistoria));

        String deleteQuery = QueryUtils.getDeleteQMobileLogQuery(df.format(calendar.getTime()));
        DatabaseUtils.executeQuery(true, databaseFactory, deleteQuery, null,false, null);

        countRegisters(databaseFactory);
    }

    /**
     * Writes the current QMobileLog row count to logcat for diagnostics; it does not change any
     * data.
     */
    private static void countRegisters(DatabaseFactory databaseFactory){
        String countQuery = QueryUtils.getCountQMobileLogQuery();
        Cursor cursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory,countQuery, null,false,null);

        if(cursor != null){
            Log.d(TAG_LOG,"Conteo registros log: " + cursor.getInt(0));
            cursor.close();
        }
    }

}
