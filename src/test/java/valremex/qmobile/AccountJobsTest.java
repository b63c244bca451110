/*
 * Robolectric tests of registration, project download, login, password change and token renewal.
 * Each test runs against a SyncServer started in setUp and stopped in tearDown. Helpers drive the
 * real activities: fillAndSend fills the register form, loginWith types into the login fields and
 * taps the layout's last child, and changePassword opens its screen from the dashboard menu.
 * Checks read the server's state, the local database, shared preferences, toasts and the next
 * started activity. idle() runs pending work between steps so replies from background calls are
 * visible.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static valremex.qmobile.AppTestSupport.*;

/**
 * Jobs 2 to 5: register, authorised apps, log in, change password, with the synchronizer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // This must run before any activity is built, because RegisterActivity decides what to
        // show on create.
        grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RegisterActivity registerForm() {
        // the permissions are granted already: the form shows at once
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void fillAndSend(RegisterActivity activity, String imei) {
        LinearLayout form = activity.findViewById(R.id.register_layout);
        ((EditText) form.getChildAt(1)).setText("Ana");
        ((EditText) form.getChildAt(4)).setText(imei);
        form.getChildAt(5).performClick();
        // idle lets the registration call and the app check that follows it finish before any
        // assertion runs.
        idle();
    }

    @Test
    public void registerStoresTheUserAndChecksTheApps() {
        RegisterActivity activity = registerForm();
        fillAndSend(activity, IMEI);
        // The name reaches the server's device list under the IMEI, and the same id is kept in the
        // local table.
        assertEquals("Ana", server.find(server.state.devices, "Imei", IMEI).get("Nombre"));
        assertEquals(IMEI, query("SELECT IMEI FROM QMobileRegisteredUser"));
        // the app check followed: the device's project is installed and login opens
        assertEquals(server.getBaseUrl() + "/Synchronizer", TelephonyUtils.getAppConfigValue(activity, db(), "SynchronizerUrl"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusesAnEmptyDeviceId() {
        RegisterActivity activity = registerForm();
        fillAndSend(activity, "");
        // Validation stops the send before any request, so no local row exists.
        assertEquals("El IMEI es obligatorio", ShadowToast.getTextOfLatestToast());
        assertNull(query("SELECT IMEI FROM QMobileRegisteredUser"));
    }

    @Test
    public void registerSendsTheDeviceIdAsCorrectedAfterARefusedTry() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        RegisterActivity activity = registerForm();
        // With no active network the first send is refused before reaching the server. The network
        // is restored before the retry with the corrected id.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fillAndSend(activity, "490154203237518");
        assertEquals("No está conectado a internet", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        fillAndSend(activity, IMEI);
        // The stored id is the corrected one, so the refused try left nothing behind.
        assertEquals(IMEI, query("SELECT IMEI FROM QMobileRegisteredUser"));
    }

    @Test
    public void registeredDeviceGetsItsAppsAndOpensLogin() {
        // registered() leaves the device registered, so building the activity runs the app check
        // on create, and idle lets it finish.
        registered();
        RegisterActivity activity = registerForm();
        idle();
        assertEquals("Demo", query("SELECT ProjectName FROM QMobileUserProjects"));
        assertEquals("Demo", TelephonyUtils.getAppConfigValue(activity, db(), "ProjectName"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceWithoutAppsSeesTheUnauthorisedMessage() {
        RegisterActivity activity = registerForm();
        // The server lists no projects for this id, so the register layout's message view shows
        // and no project is stored.
        fillAndSend(activity, "490154203237518");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_layout_message).getVisibility());
        assertNull(query("SELECT ProjectName FROM QMobileUserProjects"));
    }

    private LoginActivity loginWith(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the login screen's start-up checks finish before the fields are typed into.
        idle();
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        LinearLayout layout = activity.findViewById(R.id.login_layout);
        // The last child of the login layout is clicked as the login button.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        idle();
        return activity;
    }

    private String started(LoginActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the class name and the userTypeId extra, e.g. the dashboard's name followed by
        // ":1", or null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName() + ":" + intent.getStringExtra("userTypeId");
    }

    @Test
    public void firstLoginAsksTheSynchronizerAndOpensTheDashboard() {
        // installed() prepares the project without a local user, so this login has to go to the
        // server.
        installed(server);
        LoginActivity activity = loginWith("demo", "demo123");
        assertEquals(DisplayManagerActivity.class.getName() + ":1", started(activity));
        assertEquals("7", TelephonyUtils.getUserInfo(db(), "UserId"));
        assertEquals("True", TelephonyUtils.getUserInfo(db(), "IsLogged"));
        String token = activity.getSharedPreferences("sharedpreferencesFile", 0).getString("Token", "");
        // The stored token must be one the server issued for UserId 7.
        assertEquals("7", server.tokens.get(token));
        // the login reply carries the token: it is not written to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(token));
    }

    @Test
    public void firstLoginWithAWrongPasswordIsRefusedByTheSynchronizer() {
        installed(server);
        LoginActivity activity = loginWith("demo", "mala");
        // The refused login starts nothing and stores no user, so Login reads as "".
        assertNull(started(activity));
        assertEquals("Error >> Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", TelephonyUtils.getUserInfo(db(), "Login"));
    }

    @Test
    public void laterLoginsCheckTheLocalUser() {
        loggedIn(server);
        // Logging out and then stopping the server means the logins below can only be checked
        // against the local user.
        TelephonyUtils.unlogUser(db());
        server.stop();
        assertNull(started(loginWith("demo", "mala")));
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        assertNull(started(loginWith("otro", "demo123")));
        assertEquals("Nombre de usuario incorrecto", ShadowToast.getTextOfLatestToast());
        assertNull(started(loginWith("", "")));
        assertEquals("Es necesario escribir usuario y password", ShadowToast.getTextOfLatestToast());
        // After three refusals, the right password still opens the dashboard without the server.
        assertEquals(DisplayManagerActivity.class.getName() + ":1", started(loginWith("demo", "demo123")));
    }

    @Test
    public void loggedInUserIsValidatedAtStart() {
        loggedIn(server);
        // A logged-in user is checked on create and sent straight to the dashboard, with no
        // typing.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertEquals(DisplayManagerActivity.class.getName() + ":1", started(activity));
    }

    @Test
    public void userUnknownToTheSynchronizerIsDeleted() {
        loggedIn(server);
        // With the user gone from the server, the start-up check reports it unknown, and the local
        // row is deleted.
        server.state.users.remove(server.find(server.state.users, "Login", "demo"));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertNull(started(activity));
        assertEquals("", TelephonyUtils.getUserInfo(db(), "Login"));
    }

    @Test
    public void expiredLoginShowsTheForm() {
        loggedIn(server);
        TelephonyUtils.setUserLog(db());
        // LastLoggedIn is moved far into the past, so it lies beyond the configured expiry days.
        // The form stays open and IsLogged turns "False".
        db().getTransquery("UPDATE QMobileUser SET LastLoggedIn = ?", new String[]{"2026-01-01 00:00:00"});
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertNull(started(activity));
        assertEquals("False", TelephonyUtils.getUserInfo(db(), "IsLogged"));
    }

    private ChangePasswordActivity changePassword(String current, String newPassword, String repeat) {
        // opened from the dashboard's toolbar menu
        DisplayManagerActivity dashboard = Robolectric.buildActivity(DisplayManagerActivity.class,
                new Intent(context(), DisplayManagerActivity.class).putExtra("userTypeId", "1")).setup().get();
        // Menu item 1 is clicked as the change-password entry, and the intent it starts opens the
        // activity below.
        shadowOf(dashboard).clickMenuItem(1);
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ((TextView) activity.findViewById(R.id.currentPassword)).setText(current);
        ((TextView) activity.findViewById(R.id.newPassword)).setText(newPassword);
        ((TextView) activity.findViewById(R.id.repeatPassword)).setText(repeat);
        activity.findViewById(R.id.changepassword_button).performClick();
        return activity;
    }

    @Test
    public void changePasswordStoresTheNewOneAndGoesBackToLogin() {
        loggedIn(server);
        ChangePasswordActivity activity = changePassword("demo123", "nueva789", "nueva789");
        // The first dialog confirms the change; the next one is answered further down.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // not on WIFI: the second dialog asks to go on
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The server and the local user both hold the SHA-1 of the new password, never the plain
        // text.
        String sha1 = StringUtils.encryptSHA1String("nueva789");
        assertEquals(sha1, server.find(server.state.users, "Login", "demo").get("Password"));
        assertEquals(sha1, TelephonyUtils.getUserInfo(db(), "Password"));
        assertEquals("Contraseña modificada", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordRefusesMismatches() {
        loggedIn(server);
        changePassword("demo123", "nueva789", "otra");
        assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());
        // A wrong current password is refused before any request, so the server keeps the old
        // hash.
        changePassword("mala", "nueva789", "nueva789");
        assertEquals("La contraseña actual no coincide con la que esta guardada", ShadowToast.getTextOfLatestToast());
        assertEquals(StringUtils.encryptSHA1String("demo123"), server.find(server.state.users, "Login", "demo").get("Password"));
    }

    @Test
    public void expiredTokenLogsInAgainAndRetriesOnce() {
        loggedIn(server);
        String oldToken = context().getSharedPreferences("sharedpreferencesFile", 0).getString("Token", "");
        // expireTokens invalidates the saved token, so the next logged call must log in again and
        // retry. The answer matches the server's setting, and a different token is now stored.
        server.expireTokens();
        assertEquals(server.state.settings.get("LastPermissionUpdate"), TelephonyUtils.getLastPermissionUpdate(context(), db()));
        assertNotEquals(oldToken, context().getSharedPreferences("sharedpreferencesFile", 0).getString("Token", ""));
    }
}
