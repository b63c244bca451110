/*
 * Sends pending bulk operations by running SendBulkOperationsLF once on a background thread,
 * tagged with this class's simple name. Arguments are ignored and nothing is reported to the UI.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.LoadFunctions.SendBulkOperationsLF;

public class SendBulkOperationsTask extends AsyncTask<String, Void, String> {
    private static final String TAG = SendBulkOperationsTask.class.getSimpleName();
    WeakReference<Context> contextWeakReference;

    public SendBulkOperationsTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... code) {
        SendBulkOperationsLF.Init(contextWeakReference.get(), TAG);
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
