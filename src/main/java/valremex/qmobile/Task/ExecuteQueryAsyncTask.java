/*
 * Runs stored SQL and dumps the results to a text file in the public "QMobile" external directory,
 * then opens that file. Each argument is a key that selects rows whose first column holds the SQL
 * to run. Every query's column names and rows are appended to one timestamped file. Afterwards
 * onPostExecute shows the summary toast and, if a file exists, hands it to an activity that can
 * view plain text.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class ExecuteQueryAsyncTask extends AsyncTask<String, Void, String> {
    private final WeakReference<Context> contextWeakReference;
    private final DatabaseFactory databaseFactory;
    /**
     * Set in doInBackground and read in onPostExecute. It stays null when storage is not mounted
     * or the file could not be created.
     */
    private File file;

    public ExecuteQueryAsyncTask(Context context, DatabaseFactory databaseFactory) {
        contextWeakReference = new WeakReference<>(context);
        this.databaseFactory = databaseFactory;
    }

    @Override
    protected String doInBackground(String... args) {
        boolean error = false;
        // Without mounted external storage nothing runs, and the result is the
        // no_external_storage_readable string.
        if (isExternalStorageWritable()) {
            file = createFile(null);
            for (String arg : args) {
                String qsq = QueryUtils.getQueryStringQuery();
                String s[] = new String[]{arg};
                // Each argument is bound as the single parameter of the lookup query. The do-while
                // walks every row, so a non-null cursor must already sit on its first row.
                Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                        qsq, s, false, null);
                if (c != null) {
                    do {
                        try {
                            executeQuery(file, databaseFactory, c.getString(0), null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            error = true;
                        }
                    } while (c.moveToNext());
                }
            }
            return error ? "termino la ejecucion de querys con errores" : "termino la ejecucion de querys";
        } else {
            return contextWeakReference.get().getString(R.string.no_external_storage_readable);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        MessageUtils.showToast(contextWeakReference.get(), result);
        // file is null when storage was unavailable or creation failed, so there is nothing to
        // open.
        if (file == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "text/plain");
        PackageManager packageManager = contextWeakReference.get().getPackageManager();
        // Asks the package manager for activities that handle the view intent. With none found, a
        // no_intent toast is shown instead of starting one.
        List list = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = list.size() > 0;
        if (isIntentSafe) {
            try {
                contextWeakReference.get().startActivity(intent);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_intent);
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The name is the optional prefix plus the current timestamp: a null name with timestamp T
     * gives "T.txt" inside the QMobile directory, which mkdirs creates if needed. Returns null
     * only when file creation throws.
     */
    private File createFile(String name) {
        if (name == null) {
            name = "";
        }

        name += TelephonyUtils.getCurrentTimeStamp(null);
        File file = Environment.getExternalStoragePublicDirectory("QMobile");
        file.mkdirs();
        File resultFile = new File(file, name + ".txt");
        if (!resultFile.exists()) {
            try {
                resultFile.createNewFile();
            } catch (IOException ignore) {
                ignore.printStackTrace();
                return null;
            }
        }
        return resultFile;
    }

    /**
     * Appends one section per query: two newlines, the query text and a colon, a header of column
     * names, then one line per row with each value followed by a comma. The arguments parameter is
     * not used; the query runs with no bind arguments.
     */
    private void executeQuery(File file, DatabaseFactory databaseFactory, String query,
                              String arguments) {
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write("\n\n");
            writer.write(query + ":");
            writer.write("\n");
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, null,
                    false, null);
            // When the cursor is null, only the query header is written for this query.
            if (cursor != null) {
                String[] columns = cursor.getColumnNames();
                for (String column : columns) {
                    writer.write(column + ",");
                }
                writer.write("\n");
                do {
                    for (String column : columns) {
                        String value = DatabaseUtils.getValueFromCursor(cursor, column);
                        writer.write(value + ",");
                    }
                    writer.write("\n");
                } while (cursor.moveToNext());
                writer.flush();
                writer.close();
                cursor.close();
            }
        } catch (SQLiteException | IOException e) {
            e.printStackTrace();
        }
    }
}
