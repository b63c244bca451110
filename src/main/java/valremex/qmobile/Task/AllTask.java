/*
 * Runs three load steps in a fixed order on a background thread: file uploads, then sending bulk
 * operations, then object type synchronization. Each step is tagged with the class name plus the
 * optional type code. The start and end of the run are logged at debug level. The public
 * EJECUTANDO flag is cleared at the end, so other code can see that the run has finished.
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import valremex.qmobile.LoadFunctions.SendBulkOperationsLF;
import valremex.qmobile.LoadFunctions.SynchronizeObjectTypesLF;
import valremex.qmobile.LoadFunctions.UploadFileOperationsLF;
import valremex.qmobile.Util.LogUtils;

public class AllTask extends AsyncTask<String, Void, String> {
    private static final String TAG = AllTask.class.getSimpleName();
    private static final String ContextNull = "Context NULL";
    /**
     * This class only ever sets it to false, at the end of doInBackground.
     */
    public static boolean EJECUTANDO = false;

    Context context;

    public AllTask(Context context) {
        this.context = context;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... code) {
        String tipo = "";
        // The type code is used only when exactly one argument is given; otherwise the tag suffix
        // stays empty.
        if (code != null && code.length == 1)
            tipo = code[0];

        LogUtils.Log(context, new Exception("Inicio"), TAG + " " + tipo, LogUtils.Level.DEBUG,true, true);
        // A null Context is logged before each step but does not stop it, so each Init still
        // receives the null Context.
        if(context == null) {
            LogUtils.Log(context, new Exception(ContextNull), TAG +" UploadFileOperationsLF "+ tipo, LogUtils.Level.ERROR, true, true);}
        UploadFileOperationsLF.Init(context, TAG + " " + tipo);
        if(context == null) {
            LogUtils.Log(context, new Exception(ContextNull), TAG +" SendBulkOperationsLF "+ tipo, LogUtils.Level.ERROR, true, true);}
        SendBulkOperationsLF.Init(context, TAG + " " + tipo);
        if(context == null) {
            LogUtils.Log(context, new Exception(ContextNull), TAG +" SynchronizeObjectTypesLF "+ tipo, LogUtils.Level.ERROR, true, true);}
        SynchronizeObjectTypesLF.Init(context, TAG + " " + tipo);
        LogUtils.Log(context, new Exception("Fin"), TAG + " " + tipo, LogUtils.Level.DEBUG,true, true);
        EJECUTANDO = false;
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
