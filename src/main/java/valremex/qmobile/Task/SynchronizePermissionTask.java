/*
 * Rebuilds the device's permission data on a background thread inside a single database
 * transaction. It resets the update dates, clears the object-type tables, inserts a prototype for
 * each object type, synchronizes object types and stores the new permission-update stamp.
 * Background load functions are cancelled before this work and reloaded afterwards. The caller
 * hears through responseinterface when the task starts and whether the update succeeded, and the
 * message from the first failing step is shown as a toast.
 */
package valremex.qmobile.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Manager.DataTableUpdaterManager;
import valremex.qmobile.Manager.ValidateTablesManager;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class SynchronizePermissionTask extends AsyncTask<Void, Void, String> {
    /**
     * Must be assigned before execute(), because onPreExecute and onPostExecute call it directly.
     */
    public AsyncResponse responseinterface;
    private final WeakReference<Context> contextWeakReference;
    /**
     * Set to true only on the full success path; processFinish receives this flag, not the message
     * text.
     */
    private boolean updated = false;
    private final DatabaseFactory databaseFactory;
    private ProgressDialog progressDialog;
    private String url;
    public SynchronizePermissionTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
        this.databaseFactory = new DatabaseFactory(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        // The transaction opens before any step, so every step below runs inside it. Only the
        // success branch ends it with endTransactionSuccess; every other path reaches
        // endTransactionError.
        databaseFactory.beginTransaction();
        // Stops the app's load functions while tables are rebuilt; onPostExecute starts them
        // again.
        LoadFunctionUtils.cancelFunctions(contextWeakReference.get());
        String response = "";
        try {
            DataTableUpdaterManager dm = new DataTableUpdaterManager(contextWeakReference.get());
            // Each step runs only if the one before it returned true. The else that fires sets the
            // message for the first step that failed.
            if (dm.resetLastUpdate(databaseFactory)) {
                if (dm.cleanObjectTypeTables()) {
                    if (insertPrototypes()) {
                        if (dm.synchronizeObjectTypes()) {
                            String lastUdate = TelephonyUtils.getLastPermissionUpdate(contextWeakReference.get(),databaseFactory);
                            TelephonyUtils.updateConfigValue(databaseFactory,"LastPermissionUpdate",lastUdate);

                            // Ends the transaction as successful and returns early, so the
                            // endTransactionError call after the try is skipped.
                            databaseFactory.endTransactionSuccess();
//                            Permissions updated!!!!
                            updated = true;
                            response = "Actualización exitosa";
                            return response;
                        } else
                            response = "Error al sincronizar los tiposObjeto";
                    } else
                        response = "Error al insertar los Prototipos";
                } else
                    response = "Error al eliminar los datos de la aplicación";
            } else
                response = "Error al resetear las fechas de actualización";
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message becomes the toast text and can be null.
            response = e.getMessage();
        }
        databaseFactory.endTransactionError();
        return response;
    }

    /**
     * Inserts one prototype per object-type row, using the KeyByCode config value. Returns true
     * only when the query yielded at least one row and nothing threw, so an empty result also
     * aborts the synchronization.
     */
    private boolean insertPrototypes() {
        boolean ok = false;
        Cursor ctObjectType = null;
        try {
            ValidateTablesManager vtm = new ValidateTablesManager(contextWeakReference.get());

            String codeName = TelephonyUtils.getAppConfigValue(contextWeakReference.get(),databaseFactory, "KeyByCode");
            String query = QueryUtils.getObjectTypesQuery(true);
            ctObjectType = DatabaseUtils.getCursorFromQuery(false,databaseFactory, query, null,false,null);
            if (ctObjectType != null) {
                // getCursorFromQuery returns a cursor already on its first row, so a do/while
                // reads that row before moving on.
                do {
                    String objectId = ctObjectType.getString(0);
                    String rowId = ctObjectType.getString(1);

                    vtm.insertPrototype(objectId, rowId, codeName, databaseFactory);
                } while (ctObjectType.moveToNext());
                ctObjectType.close();
                ok = true;
            }
        } catch (Exception ex) {
            // On the exception path the cursor is closed here instead of after the loop.
            if (ctObjectType != null)
                ctObjectType.close();
            ex.printStackTrace();
            Log.i("cajv", ex.getMessage());
        }
        return ok;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responseinterface.processStart();
    }
    @Override
    protected void onPostExecute(final String r) {
        // Restarts the load functions cancelled at the start of doInBackground, whether or not the
        // update succeeded.
        LoadFunctionUtils.loadFunctions(contextWeakReference.get());
        MessageUtils.showToast(contextWeakReference.get(), r);
        responseinterface.processFinish(updated);
    }
}
