/*
 * Runs the sign-in screen. On creation it either asks for runtime permissions or, when the stored
 * user info says "isLogged" is "True", calls initializeView directly. initializeView then shows a
 * manual login form or starts a background check that the device's user still exists. Background
 * tasks report back through the two processFinish overloads, while processStart and
 * dismissProgress show and hide a blocking spinner. Every successful path ends in logUser, which
 * reads the fields login, password and savedPassword, so those must be set before it runs.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;

import valremex.qmobile.Abstracts.ActivityAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Interfaces.QPermissionReceiver;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Manager.PermissionManager;
import valremex.qmobile.Task.ObtainUserLogDataTask;
import valremex.qmobile.Task.SynchronizeObjectTypesTask;
import valremex.qmobile.Task.ValidateUserExistsTask;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class LoginActivity extends ActivityAbstract implements AsyncResponse, ActivityCompat.OnRequestPermissionsResultCallback,
        QPermissionReceiver {
    /**
     * Assigned in onCreate; every TelephonyUtils and DatabaseUtils lookup in this class reads
     * through it, so nothing here may run before that assignment.
     */
    private DatabaseFactory databaseFactory;
    private EditText loginView, passwordView;
    private ProgressDialog progressDialog;
    /**
     * Tracks whether the spinner is up; it is written to the saved state and read back in onCreate
     * so a recreated activity shows the dialog again.
     */
    private Boolean isRunning = false;
    private String login;
    private String password;
    /**
     * Stored "Password" value from user info, used by logUser only when password is still null,
     * which is the automatic sign-in path where the form was never submitted.
     */
    private String savedPassword;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setAppColors();

        databaseFactory = new DatabaseFactory(this);

        String configAppName = TelephonyUtils.getAppConfigValue(this,databaseFactory,"ProjectName");

        this.setTitle(configAppName);

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Restores the spinner after recreation, so a task still running across a rotation keeps
        // its dialog.
        if (savedInstanceState != null) {
            isRunning = savedInstanceState.getBoolean("isRunning");
            if (isRunning)
                showProgressDialog();
            else
                dismissProgress();
        }

        // The memory objects file is removed every time this screen is created, before any sign-in
        // path starts.
        MemoryObjectsManager.deleteMemoryObjectsFile(this);

        String isLogged = TelephonyUtils.getUserInfo(databaseFactory,"isLogged");

        // Only the exact string "True" skips the permission step; any other value, including
        // empty, requests permissions, and onRequestPermissionsResult calls initializeView once
        // all are granted.
        if (isLogged.equals("True")) {
            initializeView();

        } else {
            PermissionManager.requestPermissions(this);
        }

        TextView privacy = (TextView) findViewById(R.id.privacy_policy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.privacy-site.example/aviso-de-privacidad'>Aviso de privacidad</a>";
        privacy.setText(Html.fromHtml(text));

        TextView versionView = (TextView) findViewById(R.id.version_number);

        String versionNumber = text;
        try {
            // The label is rebuilt from the versionName of this package; any exception from the
            // lookup is caught and printed.
            versionNumber = "Versión: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e){
            e.printStackTrace();
        }
        versionView.setText(versionNumber);
    }

    @Override
    public void initializeView() {

        SharedPreferences mSharedPreferences = getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);

        // An "apkVersion" entry marks a downloaded update. Its value is stored as the
        // LastAPKVersion config, the whole shared file is cleared rather than just that key, and
        // the matching file such as "1.2.apk" in the public QMobile directory is deleted if
        // present.
        if (mSharedPreferences.contains("apkVersion")) {
            String apkVersion = mSharedPreferences.getString("apkVersion", "");
            TelephonyUtils.upsertConfigValue(databaseFactory,"LastAPKVersion",apkVersion);
            mSharedPreferences.edit().clear().apply();
            try {
                File old = new File(Environment.getExternalStoragePublicDirectory("QMobile"), apkVersion + ".apk");
                if (old.exists())
                    old.delete();

            } catch (Exception e) {
                // Failures while deleting the old package are only printed, so they never block
                // sign-in.
                e.printStackTrace();
            }
        }


        String showLoginFormExtra = null;

        if (getIntent().getExtras() != null)
            showLoginFormExtra = getIntent().getExtras().getString("SHOW_LOGIN_FORM");

        // The extra must equal the string "true". In that case the last connection date is cleared
        // and server validation is skipped. Otherwise the device ID is sent to
        // ValidateUserExistsTask, whose result arrives in processFinish(String).
        if (showLoginFormExtra != null && showLoginFormExtra.equals("true")){
            Constant.LastActiveConnectionDate = null;
            showLoginForm();
        }else{
            String deviceID = TelephonyUtils.getIDDevice(this);
            ValidateUserExistsTask validateUserExistsTask = new ValidateUserExistsTask(this);
            // responseinterface must be set before execute, or the task's callbacks would not
            // reach this activity.
            validateUserExistsTask.responseinterface = this;
            validateUserExistsTask.execute(deviceID);
        }
    }

    private void showLoginForm(){

        imageView = (ImageView) findViewById(R.id.front_image);
        imageView.setImageBitmap(ImageFactory.getAppImage(this));

        loginView = (EditText) findViewById(R.id.user);

        passwordView = (EditText) findViewById(R.id.password);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.login_layout);

        // The sign-in button is built in code and appended to login_layout on each call of this
        // method.
        Button loginButton = new Button(this);
        loginButton.setText(R.string.action_sign_in_short);
        DesingUtils.setIcon(this,loginButton, "account", "left");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }});

        linearLayout.addView(loginButton);
    }

    /**
     * Both fields must be non-empty. If no user Login is stored yet, the credentials are fetched
     * online and the answer comes back in processFinish(Boolean). With a stored user it goes
     * straight to the offline check in logUser.
     */
    private void attemptLogin() {

        // Store values at the time of the login attempt.
        login = loginView.getText().toString();
        password = passwordView.getText().toString();

        if (!login.isEmpty() && !password.isEmpty()) {
            try {

                String userLoggedOn = TelephonyUtils.getUserInfo(databaseFactory,"Login");

                if (userLoggedOn.isEmpty()) {
                    if(TelephonyUtils.isDeviceConnected(this)) {

                        ObtainUserLogDataTask obtainUserLogData = new ObtainUserLogDataTask(this);
                        obtainUserLogData.responseinterface = this;
                        obtainUserLogData.execute(login, password);
                    }else{
                        MessageUtils.showToast(this, R.string.device_not_connected);
                    }
                }else{
                    // no necesita sincronizar porque ya está logueado

                    logUser();
                }

            } catch (SQLiteException e) {
                // A database error is only printed; the user gets no message in this case.
                e.printStackTrace();
            }
        }else{
            MessageUtils.showToast(this, "Es necesario escribir usuario y password");
        }
    }

    private void logUser(){
        String queryString = QueryUtils.getLoginPasswordQuery();
        // A typed password is hashed with SHA-1 before the query. On the automatic path password
        // is null, so savedPassword is passed through unchanged, and an empty savedPassword
        // becomes "".
        String loginPassword = password != null ? StringUtils.encryptSHA1String(password) : !savedPassword.isEmpty() ? savedPassword : "";
        String[] arguments = {login, loginPassword};
        // query to obtain the ids of the user
        Cursor mCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, queryString, arguments, false, null);

        // A non-null cursor means the login and password query matched. The first column is read
        // as an int and sent on as the userTypeId extra.
        if (mCursor != null) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // A successful match clears the password notification.
            notificationManager.cancel(Constant.NOTIFICATION_PASSWORD);

            final String lastLoggedIn = TelephonyUtils.getUserInfo(databaseFactory,"LastLoggedIn");

            // An empty LastLoggedIn marks the first sign-in on this device, and setUserLog records
            // it.
            if (lastLoggedIn.isEmpty()){
                //es la primera vez que se hace login, se guarda la primer fecha de sincronización
                TelephonyUtils.setUserLog(databaseFactory);
            }

            SynchronizeObjectTypesTask synchronizeObjectTypesTask = new SynchronizeObjectTypesTask(this);
            // No responseinterface is set on the synchronization task, so its completion never
            // calls back here; the activity starts the dashboard and finishes right away.
            synchronizeObjectTypesTask.execute();

            Intent intent = new Intent(LoginActivity.this, DisplayManagerActivity.class);
            // pass the user type id as an extra to the dashboard
            intent.putExtra("userTypeId", String.valueOf(mCursor.getInt(0)));

            mCursor.close();

            startActivity(intent);
            // Finishing removes the login screen from the back stack, so Back from the dashboard
            // does not return here.
            finish();
        }else{
            // After a failed match, a second query by login alone tells a wrong password (user row
            // found) apart from an unknown user name.
            String queryStringLogin = QueryUtils.getLoginQuery();
            String[] argumentsLogin = {login};
            Cursor mCursorLogin = DatabaseUtils.getCursorFromQuery(false, databaseFactory, queryStringLogin, argumentsLogin, false, null);

            if (mCursorLogin != null) {
                MessageUtils.showToast(this, "Contraseña incorrecta");
                mCursorLogin.close();
            }else
                MessageUtils.showToast(this, "Nombre de usuario incorrecto");
        }
    }

    @Override
    public void processFinish(String result) {
        dismissProgress();
        // The exact reply "Usuario guardado en la base" means the user was stored, so the local
        // check runs.
        if (result.equals("Usuario guardado en la base"))
            logUser();
        else {

            if (result.contains("UserNotExists")) {

                // The reply is split on "|" and the second part is parsed. Boolean.parseBoolean
                // gives true only for "true" in any letter case, so "UserNotExists|false" or any
                // other text deletes the stored user.
                Boolean userExists = Boolean.parseBoolean(result.split("\\|")[1]);

                if (!userExists) {
                    String oldUser = TelephonyUtils.getUserInfo(databaseFactory,"Login");
                    TelephonyUtils.deleteUser(databaseFactory,oldUser);
                }

                String isLoggedUser = TelephonyUtils.getUserInfo(databaseFactory,"isLogged");
                // Functions are loaded only while the user is still marked as logged in.
                if (isLoggedUser.equals("True"))
                    LoadFunctionUtils.loadFunctions(this);

                // An expired login unlogs the user, so isLogged is read again below; deleteUser or
                // unlogUser may have changed it.
                Boolean passwordExpired = TelephonyUtils.hasExpiredLoggin(this,databaseFactory);

                if (passwordExpired)
                    TelephonyUtils.unlogUser(databaseFactory);

                isLoggedUser = TelephonyUtils.getUserInfo(databaseFactory,"isLogged");

                if (isLoggedUser.equals("True")) {
                    // Automatic sign-in uses the stored Login and Password, while password stays
                    // as it was, normally null.
                    login = TelephonyUtils.getUserInfo(databaseFactory, "Login");
                    savedPassword = TelephonyUtils.getUserInfo(databaseFactory, "Password");
                    logUser();
                } else
                    showLoginForm();
            }
            else {
                // Any other reply is shown to the user as-is.
                MessageUtils.showToast(this, result);
            }
        }
    }

    @Override
    public void processFinish(Boolean result) {
        dismissProgress();
        if (result)
            logUser();
        else{
            MessageUtils.showToast(this, R.string.user_pass_invalid);
        }
    }

    private void dismissProgress(){
        // isRunning is cleared only when a dialog was actually showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            isRunning = false;
        }
    }

    @Override
    protected void onStop() {
        dismissProgress();
        super.onStop();
    }

    @Override
    protected void onPause() {
        dismissProgress();
        super.onPause();
    }

    private void showProgressDialog() {
        isRunning = true;
        // A new dialog is built on every call. It is not cancelable, so the user waits until a
        // task callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loggeando");
        progressDialog.setMessage("Obteniendo datos");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public void processStart() {
        // Tasks call this as they begin, before reporting through processFinish.
        showProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isRunning", isRunning);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] perms, int[] grantResults) {
        if (requestCode == Constant.PERMISSIONS_MULTIPLE) {
            boolean denied = false;
            // A single denied entry counts as a refusal. An empty grantResults array leaves denied
            // false, so that case also proceeds to initializeView.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    denied = true;
                }
            }

            if (denied) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.needed_permissions)
                        .setPositiveButton("ok",  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When no rationale should be shown, the dialog opens this app's
                                // system settings page; otherwise it asks again. Either way
                                // sign-in waits until every permission is granted.
                                if (!PermissionManager.shouldShowRationale(LoginActivity.this, perms)) {
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(i);
                                } else {
                                    PermissionManager.requestPermissions(LoginActivity.this);
                                }
                            }
                        })
                        .show();
            } else {
                this.initializeView();
            }
        } else {
            // Other request codes are passed to the base class unchanged.
            super.onRequestPermissionsResult(requestCode,perms,grantResults);
        }
    }
}
