/*
 * Prompts the user to install a downloaded application package whose path and version arrive as
 * intent extras, stores that version under "apkVersion" in the shared preferences, and hands the
 * file to the system package installer when the user accepts. The activity also implements
 * AsyncResponse, so processStart shows a spinner and processFinish(Boolean) removes it, then
 * either restarts at LoginActivity on a cleared task or just closes. Dialog state survives
 * recreation through onSaveInstanceState, and the lifecycle methods hide dialogs on pause or stop
 * and show them again on resume.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import valremex.qmobile.Abstracts.ActivityAbstract;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Util.Constant;

public class AutoUpdateActivity extends ActivityAbstract implements AsyncResponse {

    private ProgressDialog progressDialog;
    /**
     * Set by showProgressDialog and cleared by both processFinish overloads; it decides whether a
     * recreated activity shows the spinner or the update prompt.
     */
    private Boolean isRunning = false;
    private AlertDialog updateDialog;
    private AlertDialog wifiDialog;
    private String operation;
    private String filePath;
    private Bundle extras;
    private String version;

    /**
     * Only the positive button reaches the installer, and the update dialog has no other button
     * and cannot be cancelled.
     */
    private final DialogInterface.OnClickListener updateAppListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                callApkInstaller();
            }
        }
    };

    private void callApkInstaller() {
        File file = new File(filePath);
        // A file scheme URI points straight at filePath, so the installer must be able to read
        // that path.
        Uri downloadedApk = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(downloadedApk, "application/vnd.android.package-archive")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_application);
        setAppColors();

        // After recreation a running operation only gets its spinner back; otherwise the saved
        // path and version are restored and the preference is written again before the prompt
        // reappears.
        if (savedInstanceState != null) {
            isRunning = savedInstanceState.getBoolean("isRunning");
            if (isRunning) {
                showProgressDialog();
            } else {
                // Bundle.getString with a default also returns "" when null was saved, which
                // happens when the activity was first created without extras.
                filePath = savedInstanceState.getString("file", "");
                version = savedInstanceState.getString("version", "");
                SharedPreferences.Editor editor = getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE).edit();
                editor.putString("apkVersion", version);
                editor.apply();

                showDialogs();
            }
        } else {
            // Example: extras file "/data/app.apk" and version "1.2" store apkVersion "1.2" and
            // show the prompt; if either is missing or empty, nothing is stored and no dialog
            // appears.
            if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                filePath = getIntent().getExtras().getString("file", "");
                version = getIntent().getExtras().getString("version", "");
            }

            if (filePath != null && version != null && !filePath.isEmpty() && !version.isEmpty()) {
                SharedPreferences.Editor editor = getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE).edit();
                editor.putString("apkVersion", version);
                editor.apply();
                showDialogs();
            }
        }
    }

    private void showDialogs() {
        // The reference is kept so dismissDialogs and onResume can hide and show the same dialog
        // again.
        updateDialog = new android.app.AlertDialog.Builder(this)
                .setMessage("Actualizar aplicación")
                .setPositiveButton("Actualizar", updateAppListener)
                .setCancelable(false)
                .show();
    }

    private void dismissDialogs() {
        if (updateDialog != null && updateDialog.isShowing())
            updateDialog.dismiss();
        if (wifiDialog != null && wifiDialog.isShowing())
            wifiDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onStop() {
        // onPause has usually dismissed the dialogs already; the isShowing checks in
        // dismissDialogs make this second call do nothing.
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
        else if (updateDialog != null)
            updateDialog.show();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void processFinish(Boolean output) {
        isRunning = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // true sends the user to LoginActivity on a fresh task with the back stack cleared; in
        // both cases this activity finishes.
        if (output) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }


    private void showProgressDialog() {
        // Marks the operation as running so onSaveInstanceState and onResume bring back the
        // spinner rather than the update prompt.
        isRunning = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Sincronización");
        progressDialog.setMessage("Actualizando Aplicación");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public void processStart() {
        showProgressDialog();
    }


    @Override
    public void processFinish(String output) {
        // Only clears the running flag; a showing spinner stays until dismissDialogs or
        // processFinish(Boolean) closes it.
        isRunning = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // file and version are saved even when null; onCreate reads them back with "" as the
        // default.
        savedInstanceState.putBoolean("isRunning", isRunning);
        savedInstanceState.putString("file", filePath);
        savedInstanceState.putString("version", version);
        super.onSaveInstanceState(savedInstanceState);
    }
}
