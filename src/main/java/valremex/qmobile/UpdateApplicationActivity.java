/*
 * Asks the user to confirm an update, runs the matching background synchronization and moves to
 * LoginActivity on success. The "operation" extra picks the path: RECOVER_GPS only checks Google
 * Play services, UPDATE_PERMISSION_DATA offers an optional permission update run by
 * SynchronizePermissionTask, and any other value asks for a structure update run by
 * SynchronizeStructureTask. A positive answer passes a Wi-Fi check that may ask once more before
 * startSynchronization launches the task. The running task is carried across configuration changes
 * and, together with the saved isRunning flag, lets a recreated instance reattach to it and show
 * the spinner again.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import valremex.qmobile.Abstracts.ActivityAbstract;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Task.SynchronizePermissionTask;
import valremex.qmobile.Task.SynchronizeStructureTask;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.TelephonyUtils;

public class UpdateApplicationActivity extends ActivityAbstract implements AsyncResponse {

    private Bundle extras;
    private Boolean isRunning = false;
    private ProgressDialog progressDialog;
    private AlertDialog updateDialog;
    /**
     * Kept after dismissal so onResume can show the same dialog again.
     */
    private AlertDialog wifiDialog;
    private String operation;
    /**
     * The running task, held as Object because it may be either task type; returned from
     * onRetainCustomNonConfigurationInstance.
     */
    private Object task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_application);
        setAppColors();
        operation = "";
        // operation stays "" when there are no extras, so the equals checks below fall through to
        // the update prompt.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty())
            operation = getIntent().getExtras().getString("operation");

        if (savedInstanceState != null) {
            isRunning = savedInstanceState.getBoolean("isRunning");
            if (isRunning){
                showProgressDialog();
                // The running task now reports to this instance.
                task = getLastCustomNonConfigurationInstance();
                if (task instanceof SynchronizePermissionTask)
                    ((SynchronizePermissionTask) task).responseinterface = this;
                else if (task instanceof SynchronizeStructureTask)
                    ((SynchronizeStructureTask) task).responseinterface = this;
            }else{
                // No task was running: the saved operation is restored and the same check or
                // prompt is shown again.
                operation = savedInstanceState.getString("operation");
                if (operation.equals(Constant.RECOVER_GPS)) {
                    checkGooglePlay();
                } else {
                    showDialogs();
                }
            }
        } else {
            // To check the version of google play
            if (operation.equals(Constant.RECOVER_GPS)) {
                checkGooglePlay();
            } else {
                showDialogs();
            }
        }
    }

    private void checkGooglePlay(){
        // When the status is SUCCESS nothing is shown; only errors that Play services marks as
        // user-recoverable get its error dialog.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {

            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 9000);
                if(null != errorDialog) {
                    errorDialog.show();
                    // Any key press on the error dialog finishes this activity; returning false
                    // leaves the key to the dialog's own handling.
                    errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            finish();
                            return false;
                        }
                    });
                    errorDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing finishes the activity only for SERVICE_INVALID;
                                    // for other errors the activity stays open.
                                    if (ConnectionResult.SERVICE_INVALID == status) {
                                        finish();
                                    }
                                }
                            });
                }
            }
        }
    }

    private void showDialogs() {
        String message;
        // A permission change gets an optional prompt; every other operation is treated as a new
        // app version.
        if (operation.equals(Constant.UPDATE_PERMISSION_DATA)) {
            message = "Se modificaron los permisos para tu aplicación, ¿Deseas Actualizar?";
        } else {
            message = "Hay una nueva version de la aplicación, ¿actualizar ahora?";
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The new-version prompt has only a positive button, so it cannot be declined, while the
        // permission prompt also offers "Ahora no"; neither can be cancelled.
        if (message == "Hay una nueva version de la aplicación, ¿actualizar ahora?"){
            updateDialog = builder.setMessage(message)
                    .setPositiveButton("Actualizar", updateAppListener)
                    .setCancelable(false)
                    .show();
        }else {
            updateDialog = builder.setMessage(message)
                    .setPositiveButton("Actualizar", updateAppListener)
                    .setNegativeButton("Ahora no", updateAppListener)
                    .setCancelable(false)
                    .show();
        }

        Log.i("UPdateAPP", "Fin Actualizacion");
    }

    @Override
    public void onBackPressed(){

    }

    private final DialogInterface.OnClickListener updateAppListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Off Wi-Fi the user is asked again, and that answer goes to
                    // checkWifiListener; on Wi-Fi the update starts at once.
                    if (!TelephonyUtils.isConnectedToWifi(UpdateApplicationActivity.this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateApplicationActivity.this);
                        wifiDialog = builder
                                .setMessage("No estas conectado a WIFI, ¿Continuar con la actualización?")
                                .setPositiveButton("Continuar", checkWifiListener)
                                .setNegativeButton("En otro momento", checkWifiListener)
                                .show();
                    } else {
                        startSynchronization();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeActivity();
                    break;
            }

        }
    };

    private void closeActivity(){
        finish();
    }

    private void startSynchronization(){
        // Open dialogs are closed first, then the chosen task starts and is stored so it survives
        // recreation.
        dismissDialogs();
        if (operation.equals(Constant.UPDATE_PERMISSION_DATA)) {
            SynchronizePermissionTask synchronizePermissionTask = new SynchronizePermissionTask(this);
            synchronizePermissionTask.responseinterface = UpdateApplicationActivity.this;
            synchronizePermissionTask.execute();
            task = synchronizePermissionTask;
        }else {
            SynchronizeStructureTask synchronizeStructureTask = new SynchronizeStructureTask(this);
            synchronizeStructureTask.responseinterface = UpdateApplicationActivity.this;
            synchronizeStructureTask.execute();
            task = synchronizeStructureTask;
        }
    }
    
    private void dismissDialogs() {
        // Called from onPause and onStop; the references are kept, so onResume can show the
        // dialogs again.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private final DialogInterface.OnClickListener checkWifiListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                // Continue starts the update without Wi-Fi; "En otro momento" finishes the
                // activity.
                case DialogInterface.BUTTON_POSITIVE:
                    startSynchronization();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeActivity();
                    break;
            }

        }
    };

    @Override
    protected void onStop() {
        dismissDialogs();
        super.onStop();
    }

    @Override
    protected void onPause() {
        dismissDialogs();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialogs closed in onPause are shown again when the user comes back.
        if (isRunning && progressDialog != null)
            progressDialog.show();
        else if (wifiDialog != null)
            wifiDialog.show();
        else if (updateDialog != null)
            updateDialog.show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned task comes back from getLastCustomNonConfigurationInstance in the next
        // onCreate.
        return task;
    }

    @Override
    public void processStart() {
        showProgressDialog();
    }

    @Override
    public void processFinish(Boolean aBoolean) {

        isRunning = false;
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // On success LoginActivity starts in a cleared task, leaving no earlier screens behind; on
        // failure this activity just finishes.
        if(aBoolean){
            Intent intent = new Intent(UpdateApplicationActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void processFinish(String output) {
        // Only clears the flag; the spinner is not closed here.
        isRunning = false;
    }

    private void showProgressDialog(){
        // Non-cancelable, so the spinner stays until processFinish(Boolean) or dismissDialogs
        // closes it.
        isRunning = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Sincronización");
        progressDialog.setMessage("Actualizando Aplicación");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Both values are read back in onCreate to choose between reattaching and prompting again.
        savedInstanceState.putBoolean("isRunning", isRunning);
        savedInstanceState.putString("operation", operation);
        super.onSaveInstanceState(savedInstanceState);
    }
}
