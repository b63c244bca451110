/*
 * Runs the upload-file-operations load function off the UI thread, tagged with this task's name.
 * The task ignores its string arguments and returns an empty result.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import valremex.qmobile.LoadFunctions.UploadFileOperationsLF;

public class UploadFileOperationsTask extends AsyncTask<String,Void,String> {
    WeakReference<Context> contextWeakReference;
    public UploadFileOperationsTask(Context context){
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(final String... entries) {
        // The context comes from a weak reference, so it is null if the context has already been
        // collected.
        UploadFileOperationsLF.Init(contextWeakReference.get(), "UploadFileOperationsTask");
        return "";
    }

    @Override
    protected void onPostExecute(String result) {

    }
}
