/*
 * Wraps common database access through DatabaseFactory. It provides a cursor-returning query
 * helper that yields either a cursor positioned on its first row or null, plus a statement
 * executor that reports success as a boolean. On top of these it reads the next object id and
 * turns any single cursor column into a string. Errors are either logged through LogUtils or
 * printed and logged under a local tag, depending on the showMessage flag, and never reach the
 * caller except where noted.
 */
package valremex.qmobile.Util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import valremex.qmobile.Factory.DatabaseFactory;

public class DatabaseUtils {
    private static final String TAG = "QMobileDBQuery";
    private static final String TAG_ERROR = "QMobileDBQueryError";
    private static final boolean debugQuery = true;
    /**
     * Returns the last id in tableName plus one, as text. If there is no row or a SQLiteException
     * is thrown, it returns "0" rather than "1".
     */
    public static String getObjectID(DatabaseFactory databaseFactory, String tableName) {
        String query = QueryUtils.getLastIdQuery(tableName);
        String objectID = "0";
        try {
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, query, null,false,null);
            if (cursor != null) {
                // Only column 0 of the first row is read; for example, a last id of 41 yields
                // "42".
                objectID = String.valueOf(cursor.getLong(0) + 1);
                cursor.close();
            }
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        return objectID;
    }

    /**
     * Returns a cursor already moved to its first row, or null for an empty result or any
     * exception. The caller owns the returned cursor and must close it.
     */
    public static Cursor getCursorFromQuery(boolean _debugQuery, DatabaseFactory databaseFactory, String query, String[] where, boolean showMessage, Context context)
    {
        try {
            if(_debugQuery)
                printQuery(query, where);
            Cursor cursor = databaseFactory.getCursorquery(query, where);
            // Empty cursors are closed here, so a null return never leaves an open cursor behind.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor;
            }
            cursor.close();
        } catch (Exception e) {
            // With showMessage set, the error goes through LogUtils with the given context;
            // otherwise it is printed and logged under TAG_ERROR.
            if(showMessage)
                LogUtils.Log(context, e, "DisplayShow", LogUtils.Level.ERROR,true,true);
            else
            {
                e.printStackTrace();
                Log.i(TAG_ERROR, e.getMessage());
            }
        }
        return null;
    }

    private static void printQuery(String query, String[] where)
    {
        if (where !=null)
            Log.i(Constant.TAG,query + " " +TextUtils.join(",",where) );
        else
            Log.i(Constant.TAG,query );
    }

    /**
     * Reads a column of the cursor's current row as text, giving "" for SQL NULL or any exception.
     * Integers and floats are converted with String.valueOf, and blobs are decoded as UTF-8 bytes.
     */
    public static String getValueFromCursor(Cursor cursor, String column)
    {
        String value = "";
        try
        {
            if (!cursor.isNull(cursor.getColumnIndex(column))) {
                int type = cursor.getType(cursor.getColumnIndex(column));
                if (!cursor.isNull(cursor.getColumnIndex(column)) && type!= Cursor.FIELD_TYPE_NULL) {

                    // Type values not listed here leave the value as "".
                    switch (type) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = String.valueOf(cursor.getLong(cursor.getColumnIndex(column)));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = String.valueOf(cursor.getFloat(cursor.getColumnIndex(column)));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            value = cursor.getString(cursor.getColumnIndex(column));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            byte[] blob = cursor.getBlob(cursor.getColumnIndex(column));
                            try {
                                value = new String(blob,"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG_ERROR, e.getMessage());
        }
        return value;
    }

    /**
     * Runs a statement and returns true if no SQLiteException occurred. Only SQLiteException is
     * caught, so any other exception reaches the caller.
     */
    public static boolean executeQuery(boolean _debugQuery, DatabaseFactory databaseFactory, String query, String[] where, boolean showMessage, Context context)
    {
        try {
            if(_debugQuery)
                printQuery(query, where);
            databaseFactory.getTransquery(query, where);
            return true;
        } catch (SQLiteException e) {
            if(showMessage)
                LogUtils.Log(context, e, "SyncObjects", LogUtils.Level.ERROR,true,true);
            else
            {
                e.printStackTrace();
                Log.i(TAG_ERROR, e.getMessage());
            }
            return false;
        }
    }
    /**
     * Expects a non-null cursor; getCursorFromQuery can return null, so callers check for that
     * first.
     */
    public static void closeCursor(Cursor cursor)
    {
        cursor.close();
    }
}
