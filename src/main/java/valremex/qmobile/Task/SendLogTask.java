/*
 * Runs the log sending load function once on a background thread, with the tag "SendLogTask". Its
 * arguments and its empty result are unused.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.LoadFunctions.SendLogLF;

public class SendLogTask extends AsyncTask<String, Void, String> {
    WeakReference<Context> contextWeakReference;

    public SendLogTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... longs) {
        SendLogLF.Init(contextWeakReference.get(), "SendLogTask");
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }

}
