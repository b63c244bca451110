/*
 * Rebuilds the application and model structure from the server on a background thread, inside one
 * database transaction that is committed only if every step succeeds. The order is: application
 * structure; the app table sync; table cleanup; model structure; sync of every table named by the
 * construction query; validation; image download; a fresh login with the stored credentials; and
 * object-type sync. The final step stores the new permission-update stamp and app version. Load
 * functions are paused during the run, the start and end are logged, and the caller receives the
 * success flag while the user sees a toast.
 */
package valremex.qmobile.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Manager.DataStructureManager;
import valremex.qmobile.Manager.DataTableUpdaterManager;
import valremex.qmobile.Manager.ImageDownloadManager;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class SynchronizeStructureTask extends AsyncTask<Void, Void, String> {
    public AsyncResponse responseinterface;
    private final WeakReference<Context> contextWeakReference;
    /**
     * Set to true only after the transaction has been committed; it is passed to processFinish.
     */
    private boolean updated = false;
    private final DatabaseFactory databaseFactory;
    private ProgressDialog progressDialog;
    private String url;
    public SynchronizeStructureTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
        this.databaseFactory = new DatabaseFactory(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Every change below happens inside this transaction. Only the full success branch calls
        // endTransactionSuccess.
        databaseFactory.beginTransaction();
        LogUtils.Log(contextWeakReference.get(),new Exception(Constant.INICIO),SynchronizeStructureTask.class.getSimpleName(), LogUtils.Level.DEBUG,true,true);
        // Pauses the load functions while tables are rebuilt; onPostExecute reloads them.
        LoadFunctionUtils.cancelFunctions(contextWeakReference.get());
        String response = "";
        try {
            // Login and password are read from stored user info so the user can be logged in again
            // once the structure is rebuilt.
            String userLogin = TelephonyUtils.getUserInfo(databaseFactory,"Login");
            String userId = TelephonyUtils.getUserInfo(databaseFactory,"UserId");

            DataStructureManager dsm = new DataStructureManager(contextWeakReference.get());
            DataTableUpdaterManager dtm = new DataTableUpdaterManager(contextWeakReference.get());
            // Each stage runs only if the previous one returned true. The first failure picks the
            // message that becomes the toast.
            if(dsm.syncStructure(Constant.APP_STRUCTURE))
            {
                // The app table is queued alone first, so the first synchronizeTables pass updates
                // just the structure tables.
                dtm.addTable("QMobileTableApp",Constant.TABLE_STRUCTURE_TYPE);
                if(dtm.synchronizeTables(Constant.UPDATE_MODEL_TABLES,null,null,false,false))
                {
                    // cleanTables runs between the two passes, before the model structure is
                    // synchronized and its tables are queued.
                    dtm.cleanTables();
                    if(dsm.syncStructure(Constant.MODEL_STRUCTURE))
                    {
                        // Each row's first column is a table name to queue for the second sync
                        // pass. If the query returns no rows, the cursor is null and the sync
                        // still runs with nothing new queued.
                        String query = QueryUtils.getTablesConstructionQuery();
                        Cursor ctObjectType = DatabaseUtils.getCursorFromQuery(false,databaseFactory, query, null,false,null);
                        if (ctObjectType != null) {
                            do {
                                String tableName = ctObjectType.getString(0);

                                dtm.addTable(tableName, Constant.TABLE_STRUCTURE_TYPE);
                            } while (ctObjectType.moveToNext());
                            ctObjectType.close();
                        }
                        // Second pass over the queued tables, using the same update mode and
                        // arguments as the first.
                        if (dtm.synchronizeTables(Constant.UPDATE_MODEL_TABLES, null, null, false, false)) {
                            if (dsm.validateStructure()) {
                                ImageDownloadManager idm = new ImageDownloadManager(contextWeakReference.get());
                                if (idm.downloadImages()) {
                                    String userPassword = TelephonyUtils.getUserInfo(databaseFactory,"Password");
                                    String loginResponse = TelephonyUtils.getNewLoginData(contextWeakReference.get(),databaseFactory, userLogin, userPassword);
                                    // Login counts as successful only when the response equals
                                    // this exact stored-user message; any other text stops the
                                    // run.
                                    if(loginResponse.equals("Usuario guardado en la base")) {
                                        if (dtm.synchronizeObjectTypes()) {
                                            //Permissions updated!!!!
                                            String lastUdate = TelephonyUtils.getLastPermissionUpdate(contextWeakReference.get(),databaseFactory);
                                            TelephonyUtils.updateConfigValue(databaseFactory,"LastPermissionUpdate",lastUdate);

                                            String version = TelephonyUtils.getLastVersionApp(contextWeakReference.get(),databaseFactory);
                                            TelephonyUtils.updateConfigValue(databaseFactory,"Version",version);
                                            // Commits before the user log is written and before
                                            // the icon is reset, so those two calls run outside
                                            // the transaction.
                                            databaseFactory.endTransactionSuccess();
                                            TelephonyUtils.setUserLog(databaseFactory);
                                            response = "Actualización exitosa";
                                            updated = true;

                                            // Passing null to setAppIcon clears the app icon held
                                            // by ImageFactory.
                                            ImageFactory.setAppIcon(null);

                                            LogUtils.Log(contextWeakReference.get(),new Exception(Constant.FIN),SynchronizeStructureTask.class.getSimpleName() + " " + response, LogUtils.Level.INFO,true,true);
                                            // The early return skips the endTransactionError call
                                            // and the second FIN log after the try.
                                            return response;
                                        } else
                                            response = "Error al sincronizar los tiposObjeto";
                                    }else
                                        response = "Error al loggear al usuario";
                                } else
                                    response = "Error al descargar imagenes";
                            } else
                                response = "Error al validar el modelo";
                        } else
                            response = "Error al sincronizar los datos de la aplicación";
                    }else
                        response = "Error al actualizar la estructura del modelo";
                }else
                    response = "Error al actualizar las tablas de estructura";
            } else
                response = "Error al actualizar la estructura de la aplicacion";

        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message, which can be null, replaces any step message as the toast
            // text.
            response = e.getMessage();
            LogUtils.Log(contextWeakReference.get(),e,SynchronizeStructureTask.class.getSimpleName(), LogUtils.Level.ERROR,true,true);
        }
        // Reached on every failure path, whether a step returned false or an exception was thrown.
        databaseFactory.endTransactionError();
        LogUtils.Log(contextWeakReference.get(),new Exception(Constant.FIN),SynchronizeStructureTask.class.getSimpleName(), LogUtils.Level.INFO,true,true);
        return response;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responseinterface.processStart();
    }
    @Override
    protected void onPostExecute(final String r) {
        // Reload runs on every outcome, so functions paused in doInBackground always restart.
        LoadFunctionUtils.loadFunctions(contextWeakReference.get());
        MessageUtils.showToast(contextWeakReference.get(), r);
        responseinterface.processFinish(updated);
    }
}
