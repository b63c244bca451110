/*
 * Fetches fresh login data from the server for a user name and password, hashing the password with
 * SHA-1 before passing it on. It needs exactly two arguments and a connection; otherwise it
 * returns a fixed message. The resulting string goes to responseinterface, which must be set
 * before execute().
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class ObtainUserLogDataTask extends AsyncTask<String, Void, String> {
    WeakReference<Context> contextWeakReference;
    DatabaseFactory databaseFactory;
    public AsyncResponse responseinterface;

    public ObtainUserLogDataTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
        databaseFactory = new DatabaseFactory(context);
    }

    @Override
    protected void onPreExecute() {
        responseinterface.processStart();
    }

    @Override
    protected String doInBackground(String... args) {
        if (args != null && args.length == 2) {
            if (TelephonyUtils.isDeviceConnected(contextWeakReference.get())) {
                String userName = args[0];
                // getNewLoginData only ever receives the SHA-1 string, not the typed password.
                String password = StringUtils.encryptSHA1String(args[1]);
                return TelephonyUtils.getNewLoginData(contextWeakReference.get(), databaseFactory, userName, password);
            } else {
                return "No esta conectado a internet";
            }
        } else {
            return "No escribio Username o Password";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        responseinterface.processFinish(result);
    }
}
