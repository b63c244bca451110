/*
 * Checks the user's apps against the server for the value passed as the first argument, but only
 * when the device is connected; otherwise it returns a fixed message. Whatever string comes back
 * goes to responseinterface, which must be set before execute().
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Util.TelephonyUtils;

public class CheckUserAppsDataTask extends AsyncTask<String, Void, String> {
    private WeakReference<Context> contextWeakReference;
    private DatabaseFactory databaseFactory;
    public AsyncResponse responseinterface;

    public CheckUserAppsDataTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
        databaseFactory = new DatabaseFactory(context);
    }

    @SafeVarargs
    @Override
    protected final String doInBackground(String... args) {
        // Only args[0] is used, and any extra arguments are ignored.
        if (args.length > 0) {
            if (TelephonyUtils.isDeviceConnected(contextWeakReference.get())) {
                return TelephonyUtils.checkUserApps(contextWeakReference.get(), databaseFactory, args[0]);
            } else {
                return "No esta conectado a internet";
            }
        } else {
            return "No se recibieron parametros";
        }
    }

    @Override
    protected void onPreExecute() {
        responseinterface.processStart();
    }

    @Override
    protected void onPostExecute(String result) {
        responseinterface.processFinish(result);
    }
}
