/*
 * Wraps one SQLiteDatabase handle, opened writable through the DatabaseHelper singleton, for raw
 * selects, statements, map-based inserts and manual transactions. The handle is static, so every
 * instance shares it. Constructing, replacing or reinstalling through any instance redirects all
 * instances, and close closes the handle for all of them. A transaction needs beginTransaction
 * followed by exactly one of endTransactionSuccess or endTransactionError.
 */
package valremex.qmobile.Factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.SimpleArrayMap;

import java.io.File;

/**
 * <h1>DatabaseFactory</h1>
 * DatabaseFactory is used to run SQL querys
 */
public class DatabaseFactory {

    private static SQLiteDatabase sqLiteDatabase;

    public DatabaseFactory(Context context){
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        sqLiteDatabase = db.getWritableDatabase();
    }

    /**
     * This function is used to run select querys
     *
     * @return Cursor
     */
    public Cursor getCursorquery(String consulta, String[] valuesReplace) throws SQLException {
        return sqLiteDatabase.rawQuery(consulta, valuesReplace);
    }

    /**
     * This function is used to run update, delete, and insert querys
     */
    public void getTransquery(String consulta, String[] valuesReplace) throws SQLException {
        // A null or empty argument array goes to the one-argument execSQL, so statements without
        // placeholders run without binding.
        if(valuesReplace != null && valuesReplace.length > 0){
            sqLiteDatabase.execSQL(consulta, valuesReplace);
        }else {
            sqLiteDatabase.execSQL(consulta);
        }
    }

    /**
     * This function is used to insert rows
     *
     * @return long id = -1 no value inserted, id > 0 id of row insreted
     */
    public long insertRow(String tableName, SimpleArrayMap<String,String> items){
        long id = -1;
        try {
            // A null or empty map skips the insert and returns -1. SQLiteDatabase.insert also
            // returns -1 when the insert fails, and a thrown exception is printed, which likewise
            // leaves -1.
            if(items != null && items.size() > 0) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < items.size(); i++) {
                    values.put(items.keyAt(i), items.valueAt(i));
                }
                id = sqLiteDatabase.insert(tableName, null, values);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return  id;
    }

    /**
     * This function is used to close database connection
     *
     */
    public void close() {
        sqLiteDatabase.close();
    }

    public Boolean replaceDatabase(Context context, File file) {
        // Passing a file builds a new helper that copies that file over the app database, and the
        // shared handle is then reopened on it.
        DatabaseHelper dbHelp = DatabaseHelper.getInstance(context, file, false);
        if (dbHelp != null)
            sqLiteDatabase = dbHelp.getWritableDatabase();

        return sqLiteDatabase != null;
    }

    public void beginTransaction() {
        sqLiteDatabase.beginTransaction();
    }

    public void endTransactionSuccess() {
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    public void endTransactionError() {
        sqLiteDatabase.endTransaction();
    }

    public void disableForeignKeys() {
        sqLiteDatabase.execSQL("PRAGMA foreign_keys = OFF");
    }

    public void enableForeignKeys() {
        sqLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
    }

    public boolean reinstallDatabase(Context context) {
        // Deletes the database file and rebuilds it from the bundled asset. If the delete fails,
        // the helper is null and the current handle stays, so the result only shows whether some
        // handle exists.
        DatabaseHelper dbHelp = DatabaseHelper.getInstance(context, null, true);

        if (dbHelp != null)
            sqLiteDatabase = dbHelp.getWritableDatabase();

        return sqLiteDatabase != null;
    }
}
