/*
 * Runs object type synchronization once on a background thread through SynchronizeObjectTypesLF,
 * tagged "SynchronizeObjectTypesTask". Arguments are ignored and the empty result goes nowhere.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.LoadFunctions.SynchronizeObjectTypesLF;

public class SynchronizeObjectTypesTask extends AsyncTask<String, Void, String> {
    WeakReference<Context> contextWeakReference;

    public SynchronizeObjectTypesTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... longs) {
        SynchronizeObjectTypesLF.Init(contextWeakReference.get(), "SynchronizeObjectTypesTask");
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
