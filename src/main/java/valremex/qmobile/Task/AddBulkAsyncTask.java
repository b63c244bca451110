/*
 * Records a bulk action for one QObject in the local database on a background thread, then reports
 * the outcome on the UI thread. doInBackground looks up the action's text templates by action code
 * and fills them from the object. It then inserts a visor row stamped with the device id and a
 * millisecond timestamp. onPostExecute either notifies the listener or shows a toast. The Context
 * is held weakly, so every use goes through get() and may see null once the Context is gone.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.OnSynchronizeCommunicationListener;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class AddBulkAsyncTask extends AsyncTask<Object, Object, Boolean> {
    private final WeakReference<Context> contextWeakReference;
    private final DatabaseFactory databaseFactory;
    private final OnSynchronizeCommunicationListener mListener;

    public AddBulkAsyncTask(DatabaseFactory databaseFactory, Context context, OnSynchronizeCommunicationListener mListener) {
        this.databaseFactory = databaseFactory;
        contextWeakReference = new WeakReference<>(context);
        this.mListener = mListener;
    }

    @Override
    protected Boolean doInBackground(Object... object) {
        try {
            // Params are positional: index 0 must be the QObject and index 1 the action code
            // String. An empty call returns false without touching the database.
            if (object.length > 0) {
                QObject oObject = ((QObject) object[0]);
                String actionCode = (String) object[1];

                String idDevice = TelephonyUtils.getIDDevice(contextWeakReference.get());
                String createDate = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");
                String squery = QueryUtils.getBulkActionStringQuery();
                String[] sArgument = new String[]{actionCode};
                // The action code is the lookup query's only bind argument. A null cursor means
                // nothing is inserted, yet the method still returns true.
                Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                        squery, sArgument, false, null);
                // The current row is read directly, so a non-null cursor must already sit on the
                // matching row.
                if (c != null) {
                    // store the bulk action for the visor
                    String name = StringUtils.replaceBulkString(
                            contextWeakReference.get(), c.getString(1), oObject);
                    // Column 1 feeds the name and column 0 the description, and both templates are
                    // expanded against the object's fields.
                    String description = StringUtils.replaceBulkString(
                            contextWeakReference.get(), c.getString(0), oObject);
                    String insertQuery = QueryUtils.getSaveVisorActionBulkQuery();
                    String ncopsColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory,
                            oObject.getObjectTypeId());
                    // Order must match the insert query's placeholders: name, device id,
                    // timestamp, description, action code, the fixed status "Nueva", object type
                    // id, and the object's value in its type's index column.
                    String arguments[] = new String[]{name, idDevice, createDate, description,
                            actionCode, "Nueva", oObject.getObjectTypeId(),
                            oObject.getField(ncopsColumn)};
                    DatabaseUtils.executeQuery(false,
                            databaseFactory, insertQuery,
                            arguments,
                            false,
                            null);
                    c.close();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log(contextWeakReference.get(), e, "EnvioBulk", LogUtils.Level.ERROR, true, true);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // True only when params were present and nothing threw.
        if (result) {
            if (mListener != null) {
                mListener.onBulkObjectInsert();
            }
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.bulk_not_saved);
        }
    }
}
