/*
 * Runs the evidence purge load function once on a background thread, with
 * "DepuracionEvidenciasTask" as its caller tag. Arguments are ignored and the empty result is
 * unused, so nothing is reported back to the UI.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.LoadFunctions.DepuracionEvidenciasLF;

public class DepuracionEvidenciasTask extends AsyncTask<String, Void, String> {
    WeakReference<Context> contextWeakReference;

    public DepuracionEvidenciasTask(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... longs) {
        DepuracionEvidenciasLF.Init(contextWeakReference.get(), "DepuracionEvidenciasTask");
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }

}
