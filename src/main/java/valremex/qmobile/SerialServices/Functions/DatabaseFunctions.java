/*
 * Static helpers that each open a DatabaseFactory on the given context. They store a serial
 * message, stamp an existing message record on update, or list the texts of messages waiting to be
 * resent. Every helper catches and prints its own exceptions, so callers see only the return
 * value.
 */
package valremex.qmobile.SerialServices.Functions;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class DatabaseFunctions {


    /**
     * Returns the id taken from getObjectID for Visor_LMU_Messages, which is also bound as the
     * first insert argument, followed by the data and three nulls. The result is null only if
     * obtaining the id fails; it is still returned if the insert itself throws.
     */
    public static String insertNewRecord(Context context, String data) {
        String newRegisterId = null;
        try {
            DatabaseFactory df = new DatabaseFactory(context);
            newRegisterId = String.valueOf(DatabaseUtils.getObjectID(df, "Visor_LMU_Messages"));
            String query = QueryUtils.getInsertLMUMessageQuery();
            ArrayList<String> args = new ArrayList<>();
            args.add(newRegisterId);
            args.add(data);
            args.add(null);
            args.add(null);
            args.add(null);
            DatabaseUtils.executeQuery(true, df, query, args.toArray(new String[args.size()]), false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newRegisterId;
    }


    public static void updateMessageRecord(Context context, String data, String id) {
        try {
            DatabaseFactory df = new DatabaseFactory(context);

            String query = QueryUtils.getUpdateRecordsMessageQuery(id);
            ArrayList<String> args = new ArrayList<>();
            // Arguments bind positionally: first the current time in yyyy-MM-dd HH:mm:ss form,
            // then the data.
            args.add(TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss"));
            args.add(data);
            DatabaseUtils.executeQuery(true, df, query, args.toArray(new String[args.size()]), false, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects only column 1 of each row. A null cursor yields an empty list, while an exception
     * yields null, so callers must handle both.
     */
    public static ArrayList<String> getMessages(Context context) {
        ArrayList<String> messages = new ArrayList<>();

        try {
            DatabaseFactory df = new DatabaseFactory(context);
            String sql = QueryUtils.getMessageToResend();

            Cursor c = DatabaseUtils.getCursorFromQuery(true, df, sql, null, false, null);
            if (c != null) {

                do {
                    messages.add(c.getString(1));
                } while (c.moveToNext());
                c.close();
            }
            return messages;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
