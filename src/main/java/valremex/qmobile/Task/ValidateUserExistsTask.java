/*
 * Asks the server in the background whether a mobile user exists and returns the answer to the
 * caller as "UserNotExists|" followed by the server's response.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Date;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.TelephonyUtils;

public class ValidateUserExistsTask extends AsyncTask<String,Void,String> {
    WeakReference<Context> contextWeakReference;
    public AsyncResponse responseinterface;
    DatabaseFactory databaseFactory;

    public ValidateUserExistsTask(Context context){
        this.contextWeakReference = new WeakReference<>(context);
        this.databaseFactory = new DatabaseFactory(context);
    }

    @Override
    protected void onPreExecute() {
        responseinterface.processStart();
    }

    @Override
    protected String doInBackground(final String... entries) {
        // With no argument or no connection, the server is not called and the default result is
        // "UserNotExists|true".
        if(entries.length > 0){
            if(TelephonyUtils.isDeviceConnected(contextWeakReference.get())) {
                final String response = TelephonyUtils.userMobileExists(contextWeakReference.get(),databaseFactory, entries[0]);
                // Only a case-insensitive "true" records the current time as the last active
                // connection; any other response leaves it unchanged.
                if(response.toLowerCase().equals("true"))
                    Constant.LastActiveConnectionDate = new Date();
                // The server text is passed through unchanged, for example "False" gives
                // "UserNotExists|False".
                return "UserNotExists|" + response;
            }
        }
        return "UserNotExists|true";
    }

    @Override
    protected void onPostExecute(String result) {
        responseinterface.processFinish(result);
    }
}
