package valremex.qmobile.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import valremex.qmobile.Factory.DatabaseFactory;

/**
 * Provides the load functions methods; load, cancel
 */

public class LoadFunctionUtils {



    public static void loadFunctions(Context context) {

    }

    /**
     * Cancels the function execution, functions are stopped and removed from the alarm manager
     */

    public static void cancelFunctions(Context context) {

        try {
            DatabaseFactory databaseFactory = new DatabaseFactory(context);

            // Each row must hold the alarm request code in column 0 and the fully qualified
            // service class name in column 2.
            Cursor values = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getLoadFunctionQuery(), null, false, null);

            if (values != null) {
                AlarmManager global_service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                if (values.moveToFirst()) {
                    do {
                        try {

                            Intent intent1 = new Intent(context, Class.forName(values.getString(2)));
                            // An alarm is cancelled only if this request code and service class
                            // match those used when it was scheduled.
                            global_service.cancel(PendingIntent.getService(context, values.getInt(0), intent1, 0));

                        } catch (ClassNotFoundException e) {
                            // An unknown class name skips only that row; the remaining rows are
                            // still cancelled.
                            e.printStackTrace();
                        }

                    }
                    while (values.moveToNext());
                }
                values.close();
            }

        } catch (SQLiteException e) {
            // A database error stops the whole loop.
            e.printStackTrace();

        }
    }
    public static void iniatializeSendLog(Context context) {
    }

    public static void cancelSendLog(Context context) {
    }
}
