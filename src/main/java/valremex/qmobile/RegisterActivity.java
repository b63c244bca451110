/*
 * Runs device registration and the hand-off to LoginActivity. On start it posts a persistent
 * notification, then either goes straight to initializeView when the stored "isLogged" value is
 * "True", or asks for permissions first and calls initializeView once all of them are granted.
 * initializeView checks the local database: a registered device goes to showApps, which forwards
 * to LoginActivity once a project is installed; otherwise a form is built in code and sendRegister
 * posts the user's data through RegisterUserDataTask. Background tasks report through processStart
 * and processFinish(String), and the result text picks the next step.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import valremex.qmobile.Abstracts.ActivityAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Interfaces.QPermissionReceiver;
import valremex.qmobile.Manager.PermissionManager;
import valremex.qmobile.Task.CheckUserAppsDataTask;
import valremex.qmobile.Task.RegisterUserDataTask;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.NotificationUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class RegisterActivity extends ActivityAbstract implements AsyncResponse, ActivityCompat.OnRequestPermissionsResultCallback, QPermissionReceiver {

    DatabaseFactory databaseFactory;
    EditText mailView;
    Button btRegister;
    EditText phoneView;
    EditText nameView;
    EditText imeiView;
    /**
     * Device id sent to both tasks; it comes from TelephonyUtils.getIDDevice, or from the typed
     * field when detection returns an empty string.
     */
    String imei;
    /**
     * Keyed by "name", "mail", "phone" and "imei"; the same map is reused on each attempt, and put
     * replaces an existing key, so a retry sends the current field values.
     */
    private SimpleArrayMap<String, String> userData = new SimpleArrayMap<>();
    private ProgressDialog progressDialog;
    /**
     * True from showProgressDialog until dismissProgress closes a showing dialog; saved in
     * onSaveInstanceState so a recreated activity shows the spinner again instead of re-running
     * the checks.
     */
    private boolean isRunning;
    /**
     * Kept because initializeView may run later than onCreate, after the permission result
     * arrives, and still needs the saved flag.
     */
    Bundle instanceState = null;
    /**
     * When true, initializeView and showApps skip every database check and go straight to
     * LoginActivity.
     */
    private boolean checkLocal = false;
    ArrayList<String> projects = new ArrayList<>();
    /**
     * register_layout receives the generated form; the scroll view holding it and the message
     * layout are shown one at a time, form or unauthorized message.
     */
    private LinearLayout register_layout;
    private ScrollView register_scroll_view;
    private LinearLayout register_layout_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tapping the notification reopens this activity; CLEAR_TOP with SINGLE_TOP reuses an
        // instance already on top instead of stacking a new one.
        Intent intent = new Intent(this,RegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);
        // setOngoing keeps the notification from being swiped away, while setAutoCancel removes it
        // once it is tapped.
        Notification notification = new NotificationCompat
                .Builder(this, NotificationUtils.ANDROID_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentTitle("QMobile")
                .setContentText("Listo para Transmitir")
                .setSmallIcon(R.drawable.qmobile_notification)
                .setTicker("Listo para Transmitir")
                .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android 8.0 a notification is shown only if its channel exists, so the channel is
        // created before notify; creating it again on later starts keeps the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID, NotificationUtils.ANDROID_CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fixed id means each onCreate replaces the same notification instead of adding another.
        notificationManager.notify(123456,notification);

        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_register);
        setAppColors();
        this.instanceState = savedInstanceState;
        register_layout = (LinearLayout) findViewById(R.id.register_layout);
        register_scroll_view = (ScrollView) findViewById(R.id.register_layout_scroll);
        register_layout_message = (LinearLayout) findViewById(R.id.register_layout_message);
        databaseFactory = new DatabaseFactory(this);
        String isLogged = TelephonyUtils.getUserInfo(databaseFactory, "isLogged");

        // Only the exact text "True" counts as logged in; any other value goes through the
        // permission request, whose granted result calls initializeView.
        if(isLogged.equals("True")){
            initializeView();
        }else {
            PermissionManager.requestPermissions(this);
        }
        TextView privacy_policy = (TextView) findViewById(R.id.privacy_policy);
        // LinkMovementMethod makes the anchor in the HTML text respond to taps; without it the
        // link is drawn but does nothing.
        privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.company.example/aviso-de-privacidad'>Aviso de privacidad</a>";
        privacy_policy.setText(Html.fromHtml(text));
        TextView version_number = (TextView)findViewById(R.id.version_number);
        try {
            // text is reused: it held the link markup above and is replaced here by "Versión: "
            // plus the package versionName.
            text = "Versión: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        version_number.setText(text);

    }

    @Override
    public void initializeView() {
        // When the activity is recreated during a running task, only the spinner is shown again
        // and the database checks are not repeated.
        if (instanceState != null) {
            isRunning = instanceState.getBoolean("isRunning");
        }
        if (isRunning){
            showProgressDialog();
        }else{
            try{
                if(!checkLocal){
                    // Runs before the register check so a database lacking the registered-user
                    // table is reinstalled first.
                    deleteOldDB();

                    String checkRegisterQuery = QueryUtils.getCheckRegisterQuery();
                    // Only whether a cursor comes back matters: non-null means the device is
                    // registered and leads to showApps, null leads to the form; the cursor is
                    // closed at once.
                    Cursor cursor = DatabaseUtils.getCursorFromQuery(true,databaseFactory,checkRegisterQuery,null,false,null);
                    if (cursor != null) {
                        cursor.close();
                        showApps();
                    }else{
                        showRegisterForm();
                    }
                }else {
                    showApps();
                }

            }catch (Exception e){
                e.printStackTrace();
                // Any failure in these checks is shown to the user as a toast with the exception
                // message.
                MessageUtils.showToast(this, e.getMessage());
            }
        }
    }

    private void deleteOldDB() {
        // A null cursor for the "QMobileRegisteredUser" table check is taken as an older database;
        // it is reinstalled and the activity finishes, otherwise the cursor is just closed.
        String isTableQuery = QueryUtils.getTableExistsQuery("QMobileRegisteredUser");
        Cursor cursorCheckUser = DatabaseUtils.getCursorFromQuery(false, databaseFactory,isTableQuery, null, false, null);
        if (cursorCheckUser == null) {
            MessageUtils.showToast(this, "Existia una base de datos antigua, procedemos a eliminarla");
            boolean reinstallDatabase = databaseFactory.reinstallDatabase(this);
            if (reinstallDatabase){
                MessageUtils.showToast(this, "Base de datos reinstalada, Reiniciando la aplicación");
                finish();
            }else {
                MessageUtils.showToast(this, "No se pudo eliminar la base de datos");
            }
        }else{
            cursorCheckUser.close();
        }
    }

    private void showRegisterForm() {
        // The themed wrapper makes the code-built views use the app's theme, as views inflated
        // from a layout would.
        Context context = new ContextThemeWrapper(this, DesingUtils.getThemeId(this));
        TextView instructions = new TextView(context);
        instructions.setText(R.string.register_instructions);
        instructions.setTypeface(null, Typeface.BOLD);
        instructions.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // One params object is shared by every field and the button; setMargins takes pixels, so
        // each gets 10 px above and below.
        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,10,0,10);

        nameView = new EditText(context);
        nameView.setHint(R.string.prompt_name);
        nameView.setMaxLines(1);
        nameView.setInputType(InputType.TYPE_CLASS_TEXT);
        nameView.setLayoutParams(params);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        mailView = new EditText(context);
        mailView.setHint(R.string.prompt_mail);
        mailView.setMaxLines(1);
        mailView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mailView.setLayoutParams(params);
        mailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        phoneView = new EditText(context);
        phoneView.setHint(R.string.prompt_phone);
        phoneView.setMaxLines(1);
        phoneView.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_NUMBER);
        phoneView.setLayoutParams(params);
        phoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        imei = TelephonyUtils.getIDDevice(this);
        // An empty detected id adds an extra field for typing it; sendRegister reads that field
        // only when it exists.
        if(imei.equals("")){
            imeiView = new EditText(context);
            imeiView.setHint(R.string.prompt_imei);
            imeiView.setMaxLines(1);
            imeiView.setInputType(InputType.TYPE_CLASS_NUMBER);
            imeiView.setLayoutParams(params);
            imeiView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        btRegister = new Button(context);
        btRegister.setText(R.string.register);
        btRegister.setLayoutParams(params);
        btRegister.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        btRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRegister();
            }
        });

        // The order of addView calls is the on-screen order, with the id field placed between
        // phone and button when present.
        register_layout.addView(instructions);
        register_layout.addView(nameView);
        register_layout.addView(mailView);
        register_layout.addView(phoneView);
        if(imei.equals(""))
            register_layout.addView(imeiView);
        register_layout.addView(btRegister);

        // Shows the form and hides the unauthorized message, the reverse of showUnauthorized.
        register_scroll_view.setVisibility(View.VISIBLE);
        register_layout_message.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Closes the spinner window before the activity leaves the screen; dismissProgress also
        // clears isRunning when a dialog was showing.
        dismissProgress();
        super.onStop();
    }

    @Override
    protected void onPause() {
        dismissProgress();
        super.onPause();
    }

    @Override
    public void processStart() {
        showProgressDialog();
    }

    @Override
    public void processFinish(Boolean aBoolean) {

    }

    @Override
    public void processFinish(String result) {
        dismissProgress();
        if (result.equals("Usuario registrado")){
            MessageUtils.showToast(this, result);
            // Clears the form so it is not left on screen while the apps are checked.
            register_layout.removeAllViews();
            checkUserApps();
        }else if (result.equals("Aplicaciones descargadas")){
            MessageUtils.showToast(this,result);
            showApps();
        }else if (result.equals("No tiene aplicaciones autorizadas")){
            showUnauthorized();
        }else{
            MessageUtils.showToast(this,result);
        }

    }

    private void showUnauthorized() {
        register_layout_message.setVisibility(View.VISIBLE);
        register_scroll_view.setVisibility(View.GONE);
    }

    private void showApps() {
        if(!checkLocal){
            String query = QueryUtils.getCheckProjectsInstalledQuery();
            // A non-null cursor means an installed project: column 0 is its database file, 3 its
            // name and 4 its synchronizer url; columns 1 and 2 are read but not kept.
            Cursor cursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, query, null, false, null);
            if (cursor != null) {
                String dbfile = cursor.getString(0);
                cursor.getString(1);
                cursor.getString(2);
                String projectName = cursor.getString(3);
                String url = cursor.getString(4);
                try{
                    // When no database file is recorded yet, the "dbfile" value is written and the
                    // project's url and name are stored as config values before LoginActivity
                    // starts.
                    if (dbfile == null || dbfile.isEmpty()) {
                        String queryUpdateDBFile = QueryUtils.getUpdateDBFile();
                        String[] params = { "dbfile" };
                        DatabaseUtils.executeQuery(true, databaseFactory,queryUpdateDBFile, params, false, null);
                        TelephonyUtils.updateConfigValue(databaseFactory,"SynchronizerUrl", url);
                        TelephonyUtils.updateConfigValue(databaseFactory,"ProjectName", projectName);
                    }
                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                    MessageUtils.showToast(this, e.getMessage());
                }
                finally {
                    // Closes the cursor whether the update and hand-off succeed or throw.
                    cursor.close();
                }

            }else {
                // No installed project: the id is read again and the user's apps are requested; a
                // "Aplicaciones descargadas" result brings control back to showApps.
                imei = TelephonyUtils.getIDDevice(this);
                checkUserApps();
            }
        }else {
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
        }
    }

    private void checkUserApps() {
        try{
            //Verifica conexion a Internet
            boolean isNetworkConnected = TelephonyUtils.isDeviceConnected(this);

            // Without a connection the unauthorized panel is shown with a toast; otherwise the
            // task receives the device id and reports through processFinish(String).
            if (isNetworkConnected) {

                CheckUserAppsDataTask checkUserData = new CheckUserAppsDataTask(this);
                checkUserData.responseinterface = RegisterActivity.this;
                checkUserData.execute(imei);
            } else {
                showUnauthorized();
                MessageUtils.showToast(this, R.string.device_not_connected);
            }
        }catch (SQLiteException e){
            e.printStackTrace();
        }

    }

    private void sendRegister() {
        // The typed value is used only when detection returned an empty string (the field exists
        // only then), and is read again on each try. If the id is still empty, the method returns
        // before any network check.
        if (imeiView != null) {
            imei = imeiView.getText().toString();
        }
        if (imei.isEmpty()) {
            MessageUtils.showToast(this, "El IMEI es obligatorio");
            return;
        }
        try{
            //Verifica conexion a Internet
            boolean isNetworkConnected = TelephonyUtils.isDeviceConnected(this);

            // Values are taken from the fields only after the id and network checks pass, and go
            // to the task with the same callback as the apps check.
            if (isNetworkConnected) {
                userData.put("name", nameView.getText().toString());
                userData.put("mail", mailView.getText().toString());
                userData.put("phone", phoneView.getText().toString());
                userData.put("imei",imei);
                RegisterUserDataTask registerUserDataTask = new RegisterUserDataTask(this);
                registerUserDataTask.responseinterface = RegisterActivity.this;
                registerUserDataTask.execute(userData);
            } else {
                MessageUtils.showToast(this, R.string.device_not_connected);
            }
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    private void dismissProgress(){
        // isRunning is reset only when a dialog was actually showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            isRunning = false;
        }
    }

    private void showProgressDialog(){
        // Non-cancelable, so the user cannot close the spinner while a task runs; each call builds
        // a new dialog and replaces the stored reference.
        isRunning = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loggeando");
        progressDialog.setMessage("Obteniendo datos");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back through instanceState in initializeView.
        savedInstanceState.putBoolean("isRunning", isRunning);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code Constant.PERMISSIONS_MULTIPLE are handled here; any other
        // code goes to the superclass.
        if (requestCode == Constant.PERMISSIONS_MULTIPLE) {
            // An empty result array, as when the request is interrupted, counts as denied, and any
            // single denial fails the whole set; for example [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                }
            }
            if (!granted) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.needed_permissions)
                                .setPositiveButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // With no rationale to show, the permissions can
                                                // only be turned on from the app's settings screen,
                                                // so it is opened; otherwise they are requested
                                                // again.
                                                if (!PermissionManager.shouldShowRationale(RegisterActivity.this,
                                                        permissions)) {
                                                    Intent intent = new Intent(
                                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package",
                                                            getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                } else {
                                                    PermissionManager.requestPermissions(RegisterActivity.this);
                                                }
                                            }
                                        });
                // The dialog cannot be cancelled or closed by an outside touch, so registration
                // does not go on until the user presses ok.
                final AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else {
                initializeView();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a spinner adapter from the active projects on a background thread, holding the
     * context only through a weak reference.
     */
    public class PopulateSpinnerAsyncTask extends AsyncTask<Void, Void, ArrayAdapter<String>> {
        private final WeakReference<Context> contextWeakReference;
        private final DatabaseFactory databaseFactory;

        public PopulateSpinnerAsyncTask(Context context) {
            contextWeakReference = new WeakReference<>(context);
            databaseFactory = new DatabaseFactory(context);
        }

        @Override
        protected ArrayAdapter<String> doInBackground(Void... voids) {
            // A null or empty project list yields a null adapter instead of an empty one.
            ArrayList<String> projectsArray = TelephonyUtils.getActiveProjects(databaseFactory, contextWeakReference.get());
            if (projectsArray != null && projectsArray.size() > 0) {
                return new ArrayAdapter<>(contextWeakReference.get(), R.layout.spinneritem, projectsArray);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayAdapter<String> adapter) {

        }
    }
}
