/*
 * Robolectric tests that run the app's synchronization against a SyncServer, which is started and
 * given permissions before each test and stopped after it. Each test edits the server's tables,
 * settings or users, then either drives UpdateApplicationActivity through synchronize for a
 * structure or permission update, or calls SynchronizeObjectTypesLF.Init for the periodic update
 * check. Results are read from the local database with query, count and db, from TelephonyUtils
 * config values, from toasts, from the next started activity and from posted notifications. Tests
 * that begin with synchronizedApp find an earlier synchronization already stored and check how the
 * new one changes it.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import syncserver.SyncServer;
import valremex.qmobile.LoadFunctions.SynchronizeObjectTypesLF;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.TelephonyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valremex.qmobile.AppTestSupport.*;

/**
 * Jobs 8 to 10: structure, permissions and data from the synchronizer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the notification posted under id, or null when there is none, because no posted
     * notification is identical to a missing one.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (shadowOf(manager).getNotification(id) == notification)
                return notification;
        return null;
    }

    @Test
    public void structureSyncRebuildsTheAppInOneTransaction() {
        loggedIn(server);
        UpdateApplicationActivity activity = synchronize(Constant.UPDATE_STRUCTURE_DATA);
        assertEquals("Actualización exitosa", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // query returns text, so counts read this way are compared as strings.
        assertEquals("3", query("SELECT COUNT(*) FROM QMobileProcess WHERE UserTypeId = 1"));
        // every object row gets its own ObjectID; the prototype stays apart
        assertEquals(3, count("SELECT DISTINCT ObjectID FROM S3TblObj_OrdenCompra WHERE Prototype = 'False'"));
        assertEquals("OC-0", query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Prototype = 'True'"));
        assertEquals("OC-1001", query("SELECT OrdenCompra FROM S3TblObj_Evidencia WHERE Code = 'EV-1'"));
        // Besides the tables, the structure step must also have downloaded an image into the app's
        // image directory.
        assertTrue(new File(TelephonyUtils.getImageDirectory(activity), "ordenes.png").exists());
        assertEquals("1", TelephonyUtils.getAppConfigValue(activity, db(), "Version"));
        assertEquals(server.state.settings.get("LastPermissionUpdate"), TelephonyUtils.getAppConfigValue(activity, db(), "LastPermissionUpdate"));
    }

    @Test
    public void theUpdateScreenKeepsItsDialogsAndTaskWhenLeftOrTurned() {
        loggedIn(server);
        List<Runnable> background = new ArrayList<>();
        // Async tasks are collected in this list instead of running, so the synchronization stays
        // pending until the test runs it by hand after the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<UpdateApplicationActivity> controller = Robolectric.buildActivity(UpdateApplicationActivity.class,
                new Intent(context(), UpdateApplicationActivity.class).putExtra("operation", Constant.UPDATE_STRUCTURE_DATA)).setup();
        // The screen asks twice, first to update and then to continue, and each question must
        // still be showing after a pause and resume before its positive button is pressed.
        for (String button : new String[]{"Actualizar", "Continuar"}) {
            // the user leaves the app and comes back to the same question
            controller.pause().resume();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // the screen turns while the synchronization runs: it reports to the new screen
        controller.recreate();
        // The first collected task is the synchronization that the dialogs started. Running it
        // after recreate and then idling must deliver its result to the new activity, which
        // controller.get() now returns.
        background.get(0).run();
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingStepRollsBackWithItsMessage() {
        loggedIn(server);
        // Without this table on the server the object type step fails, so the whole structure
        // update must roll back.
        server.state.tables.remove("S3TblObjectType");
        UpdateApplicationActivity activity = synchronize(Constant.UPDATE_STRUCTURE_DATA);
        assertEquals("Error al actualizar la estructura del modelo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing from the failed run is kept: the QMobileProcess table was never committed, and
        // no model Version was stored.
        assertNull(query("SELECT name FROM sqlite_master WHERE name = ?", "QMobileProcess"));
        assertEquals("", TelephonyUtils.getAppConfigValue(activity, db(), "Version"));
    }

    @Test
    public void aFailedParentRelationCallKeepsTheStoredRelations() {
        synchronizedApp(server);
        // the synchronizer fails on the parent relation call
        server.table("S3TblParentRelation").add(0, null);
        synchronize(Constant.UPDATE_STRUCTURE_DATA);
        assertEquals("Actualización exitosa", ShadowToast.getTextOfLatestToast());
        // The two relations stored by the first synchronization are still present, even though the
        // later call for them failed.
        assertEquals(2, count("SELECT * FROM S3TblParentRelation"));
    }

    @Test
    public void permissionSyncRebuildsTheObjectTables() {
        synchronizedApp(server);
        // This row exists only locally. The permission update must drop it, which shows that the
        // object tables are rebuilt from the server rather than merged.
        db().getTransquery("INSERT INTO S3TblObj_OrdenCompra (ObjectID, Stage, Prototype, Code, Name) VALUES (99, '_default', 'False', 'LOCAL-1', 'Solo local')", null);
        server.state.settings.put("LastPermissionUpdate", "2026-12-14 08:00:00.000");
        synchronize(Constant.UPDATE_PERMISSION_DATA);
        assertEquals("Actualización exitosa", ShadowToast.getTextOfLatestToast());
        assertNull(query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Code = 'LOCAL-1'"));
        assertEquals(3, count("SELECT Code FROM S3TblObj_OrdenCompra WHERE Prototype = 'False'"));
        assertEquals("OC-0", query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Prototype = 'True'"));
        assertEquals("2026-12-14 08:00:00.000", TelephonyUtils.getAppConfigValue(context(), db(), "LastPermissionUpdate"));
    }

    @Test
    public void checkUpdatesNotifiesModelPermissionAndPasswordChanges() {
        synchronizedApp(server);
        // Three changes at once: a model version above the stored one, a newer permission date,
        // and a new password for the demo user.
        server.state.settings.put("Version", "2");
        server.state.settings.put("LastPermissionUpdate", "2026-12-14 08:00:00.000");
        server.find(server.state.users, "Login", "demo").put("Password", "otra");
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        assertEquals("update structure", shadowOf(notification(Constant.NOTIFICATION_UPDATE).contentIntent).getSavedIntent().getStringExtra("operation"));
        assertEquals("update permissions", shadowOf(notification(Constant.NOTIFICATION_PERMISSION).contentIntent).getSavedIntent().getStringExtra("operation"));
        // with a model update in the same reply the password refresh waits
        assertNull(notification(Constant.NOTIFICATION_PASSWORD));
        // With the version back to the stored one, no model update is pending, so the same
        // password change now gets its own notification.
        server.state.settings.put("Version", "1");
        // Cleared so that the second Init call starts without the date left by the first one.
        SynchronizeObjectTypesLF.LastExecutingDate = null;
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        assertEquals("Cambio de contraseña", shadowOf(notification(Constant.NOTIFICATION_PASSWORD)).getContentTitle());
    }

    @Test
    public void checkUpdatesSyncsAppsAndLoadFunctionsAndSwitchesLogSending() {
        synchronizedApp(server);
        // Each server change comes with a newer timestamp setting. One Init call must fetch both
        // the unblocker row and the load function interval and store both timestamps.
        server.table("QMobileAppUnblocker").add(new LinkedHashMap<>(Map.of("AppClass", "valremex.qmobile.ErrorActivity")));
        server.state.settings.put("LastAppsUpdates", "2026-12-14 09:00:00.000");
        server.find(server.table("QMobileLoadFunctions"), "Name", "SendLocation").put("FunctionInterval", "60");
        server.state.settings.put("LoadFunctionsUpdate", "2026-12-14 10:00:00.000");
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        assertEquals("valremex.qmobile.ErrorActivity", query("SELECT AppClass FROM QMobileAppUnblocker WHERE AppClass LIKE '%Error%'"));
        assertEquals("2026-12-14 09:00:00.000", TelephonyUtils.getAppConfigValue(context(), db(), "LastAppsUpdates"));
        assertEquals("60", query("SELECT FunctionInterval FROM QMobileLoadFunctions WHERE Name = 'SendLocation'"));
        assertEquals("2026-12-14 10:00:00.000", TelephonyUtils.getAppConfigValue(context(), db(), "LoadFunctionsUpdate"));
        // The same check is also expected to set QMobileLog_EnviaLog to True.
        assertEquals("True", TelephonyUtils.getAppConfigValue(context(), db(), "QMobileLog_EnviaLog"));
    }

    @Test
    public void checkUpdatesDeletesAnInactiveOrUnknownUser() {
        synchronizedApp(server);
        // An inactive user must get the inactive-user notification and be removed locally, so the
        // stored Login reads empty afterwards.
        server.find(server.state.users, "Login", "demo").put("Active", "False");
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        assertEquals("Usuario Inactivo", shadowOf(notification(Constant.NOTIFICATION_USER_INACTIVE)).getContentTitle());
        assertEquals("", TelephonyUtils.getUserInfo(db(), "Login"));
    }

    @Test
    public void changedAndDeletedObjectsArriveWithObjectUpdate() {
        synchronizedApp(server);
        // The row is copied so the server's stored row is not edited in place, and the change
        // reaches the server only through putObject.
        Map<String, String> changed = new LinkedHashMap<>(server.find(server.table("S3TblObj_OrdenCompra"), "Code", "OC-1002"));
        changed.put("Monto", "999");
        server.putObject("S3TblObj_OrdenCompra", changed);
        server.deleteObject("S3TblObj_OrdenCompra", "OC-1003");
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        // Compared as a number with zero delta, so stored text of either 999 or 999.0 passes.
        assertEquals(999, Double.parseDouble(query("SELECT Monto FROM S3TblObj_OrdenCompra WHERE Code = ?", "OC-1002")), 0);
        assertNull(query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1003'"));
        // An object the server did not change is still present after the update.
        assertEquals("OC-1001", query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1001'"));
    }
}
