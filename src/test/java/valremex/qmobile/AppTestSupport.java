/*
 * Prepares each Robolectric test's app state and shared helpers. startServer clears static state
 * left by the previous test, starts a SyncServer on a free port, and rewrites the stored config
 * URLs to point at it. It also makes AsyncTask and WorkManager work run inline and reports a
 * validated network. registered, installed, loggedIn and synchronizedApp each call the one before,
 * so a test chooses how far into registration and sync the app begins. query and count read single
 * values from the app database, and screen flattens a view tree into text lines for assertions.
 * startServer must run before the others, because they read the rewritten config and the database
 * the reset helper reopens.
 */
package valremex.qmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import syncserver.SyncServer;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.DatabaseHelper;
import valremex.qmobile.LoadFunctions.SynchronizeObjectTypesLF;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests and the start command: the synchronizer stand-in, the app's config
 * pointed at it, the permissions a user grants, and reading what a screen shows.
 */
public class AppTestSupport {

    /**
     * Granted together by grantPermissions; a test that needs one missing denies it afterwards, as
     * the location test does with fine location.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE};

    /** Starts the stand-in on a free port and points the bundled config's URLs at it. */
    public static SyncServer startServer() throws Exception {
        // each test has a new app data folder: the helper's static instance must not outlive it
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        // getDeclaredField plus setAccessible lets the reflective write reach the field whatever
        // its declared access.
        instance.setAccessible(true);
        // The field is static, so the target object is null; clearing it makes the next
        // DatabaseHelper use build a helper on this test's database files.
        instance.set(null, null);
        // These maps are static and outlive a test inside one JVM, so objects put by one test
        // would otherwise be seen by the next.
        MemoryObjectsManager.memoryObjects.clear();
        MemoryObjectsManager.filterObjects.clear();
        // Also static, so it is reset alongside the maps rather than kept from an earlier test's
        // sync.
        SynchronizeObjectTypesLF.LastExecutingDate = null;
        SyncServer server = new SyncServer();
        // Port 0 lets the server choose any free port; getBaseUrl then carries that port, which is
        // why every URL below is rebuilt from it.
        server.start(0);
        DatabaseFactory databaseFactory = new DatabaseFactory(context());
        // Only these four config keys are rewritten; any other URL stored in the config keeps its
        // bundled value.
        for (String name : new String[]{"SynchronizerUrl", "AuthenticationUrl", "UploadFileUrl", "DownloadFileUrl"}) {
            String url = TelephonyUtils.getAppConfigValue(context(), databaseFactory, name);
            TelephonyUtils.updateConfigValue(databaseFactory, name, url.replaceFirst("^http://[^/]+", server.getBaseUrl()));
        }
        // AsyncTasks run their background part at once; their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the device is on a validated network, which WorkManager's network constraint waits for
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the network getActiveNetwork returns, so code that asks
        // about the active network sees internet and validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // the host runs no androidx.startup provider: WorkManager starts here, running work at once
        // (the host leaves the application's process name unset: WorkManager is told it)
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(context().getPackageName())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Installing a new delegate on every startServer call gives each test its own WorkManager,
        // bound to that test's application instead of one left from an earlier test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context(), configuration, new WorkManagerTaskExecutor(Runnable::run), true));
        return server;
    }

    /**
     * Used as the device identifier when registering, and other tests expect it as the
     * Visor_Upload_File SessionId and as the suffix of generated object codes.
     */
    public static final String IMEI = "356938035643809";

    /**
     * A new factory is built on every call from the current application, so it always follows the
     * helper reset done in startServer.
     */
    public static DatabaseFactory db() {
        return new DatabaseFactory(context());
    }

    /** The device's user registered, as RegisterUserDataTask stores it. */
    public static void registered() {
        // The values are positional and their order is fixed by the insert query; the third slot
        // carries IMEI, which checkUserApps later receives as well.
        DatabaseUtils.executeQuery(false, db(), QueryUtils.getInsertUserDataDispatcher(),
                new String[]{"Tablet", "", IMEI, "", "", "2026-12-01 00:00:00", "", ""}, false, null);
    }

    /** Registered and the project installed, as RegisterActivity.showApps leaves it. */
    public static void installed(SyncServer server) {
        registered();
        TelephonyUtils.checkUserApps(context(), db(), IMEI);
        // Set after checkUserApps, so this URL is the one that remains in the config whatever that
        // call stored.
        TelephonyUtils.updateConfigValue(db(), "SynchronizerUrl", server.getBaseUrl() + "/Synchronizer");
        TelephonyUtils.updateConfigValue(db(), "ProjectName", "Demo");
    }

    /** Installed and the demo user logged in with the synchronizer. */
    public static void loggedIn(SyncServer server) {
        installed(server);
        // The password is given as the SHA-1 hash of "demo123", the form getNewLoginData receives.
        TelephonyUtils.getNewLoginData(context(), db(), "demo", StringUtils.encryptSHA1String("demo123"));
    }

    /** Runs "update structure" as the notification does, the user accepting both dialogs. */
    public static UpdateApplicationActivity synchronize(String operation) {
        // The "operation" extra selects what the activity runs; synchronizedApp passes
        // UPDATE_STRUCTURE_DATA.
        Intent intent = new Intent(context(), UpdateApplicationActivity.class).putExtra("operation", operation);
        UpdateApplicationActivity activity = Robolectric.buildActivity(UpdateApplicationActivity.class, intent).setup().get();
        // Two dialogs in sequence: each positive click starts work whose result is posted to the
        // main looper, and idle delivers it so the next dialog exists before getLatestAlertDialog
        // is called again.
        for (int i = 0; i < 2; i++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        return activity;
    }

    /** Logged in with the demo project's structure, model and objects synchronized. */
    public static void synchronizedApp(SyncServer server) {
        loggedIn(server);
        synchronize(Constant.UPDATE_STRUCTURE_DATA);
    }

    public static int count(String sql, String... args) {
        // Wrapping any SQL as a subquery counts its rows; count("SELECT Code FROM T WHERE ...")
        // runs "SELECT COUNT(*) FROM (SELECT Code FROM T WHERE ...)" and parses the single text
        // result.
        return Integer.parseInt(query("SELECT COUNT(*) FROM (" + sql + ")", args));
    }

    public static String query(String sql, String... args) {
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, db(), sql, args, false, null);
        // A null cursor is returned as null, which tests rely on with assertNull to show that no
        // matching row exists.
        if (cursor == null)
            return null;
        // Reads column 0 at the cursor's current position without moving it, so the cursor is
        // expected to arrive already on its first row.
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        // Grants every entry of PERMISSIONS on the shadow application in one call.
        shadowOf(context()).grantPermissions(PERMISSIONS);
    }

    public static void idle() {
        // Runs the messages already due on the main looper, such as AsyncTask results and fragment
        // transactions posted by a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts, hints and buttons on screen, one per line, in layout order. */
    public static List<String> screen(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText is tested first because it is also a TextView; it is rendered as "[hint:
        // text]", e.g. "[Nombre: Pintura]". Buttons fall into the TextView branch, and TextViews
        // with empty text add no line.
        if (view instanceof EditText)
            lines.add("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            lines.add(((TextView) view).getText().toString());
        // Depth-first recursion over children in index order is what yields layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), lines);
    }
}
