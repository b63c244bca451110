/*
 * Lets a user change the password: the new password must match its repeat, and the typed current
 * password, hashed with SHA-1 through StringUtils, must equal the "Password" value read through
 * TelephonyUtils from the local database. A confirmation dialog follows and then, when not on
 * Wi-Fi, a second dialog asks whether to go on; accepting runs ChangePasswordTask with the current
 * and new passwords as typed. The task reports back through the AsyncResponse callbacks:
 * processStart shows a spinner, and processFinish(String) shows the returned message and restarts
 * at LoginActivity on a cleared task.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import valremex.qmobile.Abstracts.ActivityAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Task.ChangePasswordTask;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class ChangePasswordActivity extends ActivityAbstract implements AsyncResponse {

    private DatabaseFactory databaseFactory;
    private ProgressDialog progressDialog;
    /**
     * Saved in onSaveInstanceState so a recreated activity shows the spinner again.
     */
    private Boolean isRunning = false;
    private TextView currentPassword;
    private TextView newPassword;
    private TextView repeatPassword;
    private AlertDialog confirmDialog;
    private AlertDialog wifiDialog;
    private String operation;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setAppColors();
        if (savedInstanceState != null) {
            isRunning = savedInstanceState.getBoolean("isRunning");
            if (isRunning) {
                showProgressDialog();
            }
        }
        // Created before the click listener can run, since the listener reads the stored password
        // through it.
        databaseFactory = new DatabaseFactory(this);
        final Button changePasswordButton = findViewById(R.id.changepassword_button);
        currentPassword = findViewById(R.id.currentPassword);
        newPassword = findViewById(R.id.newPassword);
        repeatPassword = findViewById(R.id.repeatPassword);


        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Texts are compared exactly, so "abc" and "abc " differ, while two empty fields
                // count as a match.
                if (newPassword.getText().toString().equals(repeatPassword.getText().toString())) {
                    String currentPassDB = TelephonyUtils.getUserInfo(databaseFactory, "Password");
                    // The check passes only when the stored value equals the SHA-1 hash of the
                    // typed text, not the typed text itself.
                    if (currentPassDB.equals(StringUtils.encryptSHA1String(currentPassword.getText().toString()))) {
                        showDialogs();
                    } else
                        MessageUtils.showToast(ChangePasswordActivity.this, "La contraseña actual no coincide con la que esta guardada");
                } else
                    MessageUtils.showToast(ChangePasswordActivity.this, "Las contraseñas no coinciden");
            }
        });

    }


    /**
     * Both buttons of the Wi-Fi dialog share this listener; only the positive "Continuar" starts
     * the task, and "En otro momento" just lets the dialog close.
     */
    private final DialogInterface.OnClickListener checkWifiListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                startOperation();
            }
        }
    };
    /**
     * Used for both Ok and Cancelar; Cancelar does nothing beyond the dialog closing itself.
     */
    private final DialogInterface.OnClickListener updatePasswordListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                // On Wi-Fi the task starts at once; otherwise the user must confirm going ahead
                // over another connection.
                if (TelephonyUtils.isConnectedToWifi(ChangePasswordActivity.this))
                    startOperation();
                else
                    wifiDialog = new android.app.AlertDialog.Builder(ChangePasswordActivity.this)
                            .setMessage("No estas conectado a WIFI, ¿Continuar con la actualización?")
                            .setPositiveButton("Continuar", checkWifiListener)
                            .setNegativeButton("En otro momento", checkWifiListener)
                            .show();
            }
        }
    };

    private void showDialogs() {
        confirmDialog = new android.app.AlertDialog.Builder(this)
                .setMessage("Su contraseña será actualizada")
                .setPositiveButton("Ok", updatePasswordListener)
                .setNegativeButton("Cancelar", updatePasswordListener)
                .setCancelable(false)
                .show();

    }

    private void closeActivity() {
        finish();
    }

    private void startOperation() {
        // The confirmation and Wi-Fi dialogs are closed before the task starts.
        dismissDialogs();
        ChangePasswordTask task = new ChangePasswordTask(this);
        // The task reports to this activity through responseinterface, which must be set before
        // execute.
        task.responseinterface = this;
        // Parameters go in the order current password, new password, both as plain text taken from
        // the fields.
        task.execute(currentPassword.getText().toString(), newPassword.getText().toString());
    }


    private void dismissDialogs() {
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
        if (wifiDialog != null && wifiDialog.isShowing())
            wifiDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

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
    public void processFinish(Boolean output) {
    }

    @Override
    public void processFinish(String output) {
        // The returned message is shown as a toast whatever it says, and the user is always sent
        // to LoginActivity with the task cleared.
        isRunning = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        MessageUtils.showToast(ChangePasswordActivity.this, output);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showProgressDialog() {
        // Marks the operation as running so a save during the task records it and the spinner is
        // restored.
        isRunning = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Sincronización");
        progressDialog.setMessage("Actualizando Contraseña");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public void processStart() {
        showProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the running flag is saved here.
        savedInstanceState.putBoolean("isRunning", isRunning);
        super.onSaveInstanceState(savedInstanceState);
    }

}
