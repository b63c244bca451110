/*
 * Schedules and cancels repeating AlarmManager jobs that start services. loadFunctions and
 * cancelFunctions walk the same load-function query. For each row they build a PendingIntent from
 * the service class name and request code, so a cancel matches only while those rows are
 * unchanged. The SendLog job is handled separately, with the fixed request code
 * Constant.SEND_LOG_REQUEST and LoadFunctionService.
 */
package valremex.qmobile.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.LoadFunctions.LoadFunctionService;

/**
 * Provides the load functions methods; load, cancel
 */

public class LoadFunctionUtils {



    public static void loadFunctions(Context context) {

        try {
            DatabaseFactory databaseFactory = new DatabaseFactory(context);

            // Same rows and request codes as cancelFunctions, so each alarm armed here can be
            // cancelled there; FunctionInterval is in seconds.
            Cursor values = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getLoadFunctionQuery(), null, false, null);

            if (values != null) {
                AlarmManager global_service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // The loop reads the current row before moving, so the cursor must already be on
                // its first row when returned. Column 0 is the request code, 1 the function name,
                // 2 the service class name and 3 the interval in seconds.
                do {
                    try {
                        // A class name that cannot be loaded skips only that row.
                        Intent intent = new Intent(context, Class.forName(values.getString(2)));
                        intent.putExtra("Name", values.getString(1));
                        // Seconds become milliseconds, for example 300 gives 300000, a repeat
                        // every five minutes. The first run is due immediately, and RTC_WAKEUP
                        // wakes the device for it.
                        long interval = values.getLong(3) * 1000;
                        global_service.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval,
                                PendingIntent.getService(context, values.getInt(0), intent, 0));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                while (values.moveToNext());
                values.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the function execution, functions are stopped and removed from the alarm manager
     */

    public static void cancelFunctions(Context context) {

        try {
            DatabaseFactory databaseFactory = new DatabaseFactory(context);

            Cursor values = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getLoadFunctionQuery(), null, false, null);

            if (values != null) {
                AlarmManager global_service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                if (values.moveToFirst()) {
                    do {
                        try {

                            Intent intent = new Intent(context, Class.forName(values.getString(2)));
                            // The "Name" extra is left out here. PendingIntent matching ignores
                            // extras, so this still matches the intent armed by loadFunctions.
                            global_service.cancel(PendingIntent.getService(context, values.getInt(0), intent, 0));

                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    while (values.moveToNext());
                }
                values.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();

        }
    }
    /**
     * Arms the log sender (SendLogLF) every SendLog interval under Constant.SEND_LOG_REQUEST.
     */
    public static void iniatializeSendLog(Context context) {
        // The SendLog interval is a string of seconds, so 60 becomes 60000 ms. A non-numeric value
        // throws NumberFormatException to the caller.
        long interval = Long.parseLong(TelephonyUtils.getFunctionInterval(context, new DatabaseFactory(context), "SendLog")) * 1000;
        AlarmManager global_service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        global_service.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, getSendLogIntent(context));
    }

    public static void cancelSendLog(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getSendLogIntent(context));
    }

    /**
     * Arming and cancelling both build their PendingIntent here, so the same component and request
     * code keep the two matched.
     */
    private static PendingIntent getSendLogIntent(Context context) {
        Intent intent = new Intent(context, LoadFunctionService.class);
        intent.putExtra("Name", "SendLog");
        return PendingIntent.getService(context, Constant.SEND_LOG_REQUEST, intent, 0);
    }
}
