/*
 * Opens the app's SQLite database without building a schema in code: the file is replaced by a
 * bundled asset copy or by a supplied file. The constructor opens the database once so
 * SQLiteOpenHelper runs onCreate or onUpgrade, and these only raise flags. After closing, it
 * copies the file and stamps user_version, so later opens match DATABASE_VERSION. getInstance
 * keeps one shared helper, and onOpen and closeInstance keep a static count of open connections.
 */
package valremex.qmobile.Factory;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <h1>DatabaseHelper</h1>
 *
 * This class is used to create database conecction
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "QMobileDB.sql";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;
    private static boolean reinstallDatabase = false;
    private static File DATABASE_FILE;
    private final Context context;
    /**
     * Raised in onOpen and lowered in closeInstance; the helper is closed when the count drops
     * back to zero.
     */
    private static int OpenConnections = 0;
    private boolean InvalidDatabaseFile = false;
    private boolean IsUpgraded = false;

    private DatabaseHelper(Context context, File databaseFile) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        SQLiteDatabase tmpSql = null;
        try {
            // Opening here is what makes onCreate (no stored version) or onUpgrade (stored version
            // below 1) run and set the flags checked below. The database is closed before the file
            // is copied over.
            tmpSql = getReadableDatabase();
            if (tmpSql != null)
                tmpSql.close();
            DATABASE_FILE = context.getDatabasePath(DATABASE_NAME);

            if (databaseFile != null)
                copyDatabase(databaseFile);
            else {
                if (InvalidDatabaseFile || reinstallDatabase)
                    copyDatabase(null);

                if (IsUpgraded)
                    doUpgrade();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (tmpSql != null && tmpSql.isOpen())
                tmpSql.close();
        }
    }

    public synchronized static DatabaseHelper getInstance(Context context) {
        return getInstance(context, null, false);
    }

    public synchronized static DatabaseHelper getInstance(Context context, File databaseFile, boolean isReinstall) {
        if (isReinstall) {
            // Needs DATABASE_FILE, which is set by an earlier construction. If no file exists or
            // it cannot be deleted, the method returns null and leaves the instance as it was.
            if (!deleteDB())
                return null;

            instance = null;
            reinstallDatabase = true;
        }

        // A supplied file always builds a new helper that copies it, while the no-file case reuses
        // any existing helper.
        if (databaseFile != null)
            instance = new DatabaseHelper(context, databaseFile);
        else if (instance == null)
            instance = new DatabaseHelper(context, null);

        return instance;
    }

    public synchronized static void closeInstance() {
        if (--OpenConnections == 0)
            instance.close();
    }

    /**
     * Copies database with sqlite file
     *
     */
    private void copyDatabase(File databaseFile) {

        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            AssetManager assets = context.getResources().getAssets();
            if (databaseFile == null)
                myInput = assets.open(DATABASE_NAME);
            else
                myInput = new FileInputStream(databaseFile);
            myOutput = new FileOutputStream(DATABASE_FILE);
            // Copies in 1024-byte chunks until read returns -1. An IOException is printed, and the
            // version is still stamped afterwards.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setDatabaseVersion();

        InvalidDatabaseFile = false;
    }

    private void doUpgrade() {
        Log.i("CAJV", "upgrade needed");
    }

    private void setDatabaseVersion() {
        SQLiteDatabase database = null;
        try {

            database = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Setting user_version to 1 means the next open by SQLiteOpenHelper finds the current
            // version and calls neither onCreate nor onUpgrade on the copied file.
            database.execSQL("PRAGMA user_version = " + DATABASE_VERSION);

            // If the QMObileUser table is missing, this query throws an SQLiteException, which is
            // printed, while the version set above remains.
            Cursor cursor = database.rawQuery("SELECT UserId FROM QMObileUser", null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                } while (cursor.moveToNext());

                cursor.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen())
                database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A database with no stored version gets no schema here; the flag makes the constructor
        // overwrite it with the bundled asset.
        InvalidDatabaseFile = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InvalidDatabaseFile = true;
        IsUpgraded = true;
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        OpenConnections++;
        // Foreign key enforcement is turned on only for writable connections.
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    public static boolean deleteDB() {
        if (DATABASE_FILE.exists())
            return DATABASE_FILE.delete();
        return false;
    }
}
