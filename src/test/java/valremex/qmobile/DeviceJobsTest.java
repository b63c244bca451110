/*
 * Drives the app's device-facing features through Robolectric against a sync server started for
 * each test: a USB serial link that stores incoming table lines and writes LMU messages back, push
 * commands, the APK update hand-off, the lock screen, the crash screen and the Play services
 * dialog. Each test builds its services and activities itself. It feeds bytes into the port or
 * calls service callbacks directly, then checks what was written to the port, the database through
 * query and count, and the notifications posted. Static link state is reset before every test
 * because it outlives a single test in the same JVM.
 */
package valremex.qmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import com.felhr.usbserial.UsbSerialDevice;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import syncserver.SyncServer;
import valremex.qmobile.FCM.FirebaseMessaging;
import valremex.qmobile.Manager.FunctionManager;
import valremex.qmobile.SerialServices.Functions.CheckSerialMessages;
import valremex.qmobile.SerialServices.Functions.SerialServiceDataManager;
import valremex.qmobile.SerialServices.Services.USBSerialService;
import valremex.qmobile.SerialServices.Timers.ConnectionTimer;
import valremex.qmobile.SerialServices.broadcasts.MessagesBroadcast;
import valremex.qmobile.SerialServices.broadcasts.USBReceiverBroadcast;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.NotificationUtils;
import valremex.qmobile.Util.TelephonyUtils;
import valremex.qmobile.Util.USBSerialServiceUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valremex.qmobile.AppTestSupport.*;

/**
 * Jobs 17 to 22: USB serial link, push messages, APK update, lock screen, crash screen and the
 * Play services recovery dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * One complete serial line: id 42, target table Lectura, then '~'-separated column names,
     * column types and one row, ended by a carriage return. The tests expect the reply ACKTBL;42
     * and a stored object with Code L-1, which sendLmu later reads back.
     */
    private static final String READING = "42;Lectura;Code|Name|Valor~System.String|System.String|System.String~L-1|Temperatura|25\r";
    /**
     * Must match the action of the broadcast PendingIntent the service creates for its permission
     * request; otherwise permissionRequest finds nothing and openPort fails.
     */
    private static final String PERMISSION_ACTION = "valremex.qmobile.USB_PERMISSION";

    private SyncServer server;
    private ServiceController<USBSerialService> usbService;

    @Before
    public void setUp() throws Exception {
        // Every test gets its own server; tearDown stops it after the USB service is destroyed.
        server = startServer();
        grantPermissions();
        // the serial link keeps its queue and line buffer in statics, as one process would
        ReflectionHelpers.setStaticField(MessagesBroadcast.class, "outMessageQueue", new LinkedList<String>());
        ReflectionHelpers.setStaticField(MessagesBroadcast.class, "sendingMessage", false);
        // A fresh buffer drops any half line left by an earlier test, which would otherwise be
        // glued to the first bytes fed here.
        ReflectionHelpers.setStaticField(SerialServiceDataManager.class, "stringBuffer", new StringBuffer(200));
        // Both flags start false so the link begins disconnected; the resend test waits for
        // hasConnection to turn true and would pass too early if it kept an old value.
        USBReceiverBroadcast.isConnected = false;
        ConnectionTimer.hasConnection = false;
    }

    @After
    public void tearDown() {
        // Null in tests that never start the USB service, such as the push and lock screen tests.
        if (usbService != null)
            usbService.destroy();
        server.stop();
    }

    // ---- USB serial link ----

    /** A device on the USB bus, as Robolectric's UsbManager lists it. */
    private static void attach(int vendorId) {
        // Created without running a constructor; the fields are then set by reflection because
        // UsbDevice has no public setters.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", 0x43);
        // Listed with permission false, so the service has to ask for permission before it can
        // open the port.
        shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
    }

    /** StartService as the boot receiver calls it, and the service the system then creates. */
    private void startUsbService() throws InterruptedException {
        USBSerialServiceUtils.StartService(context(), null, null);
        // Taking the started intent and building the service from it gives onStartCommand the same
        // extras the real start would carry.
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(USBSerialService.class.getName(), started.getComponent().getClassName());
        usbService = Robolectric.buildService(USBSerialService.class, started).create().startCommand(0, 1);
        // Main-looper work runs first, then the receiver's own threads are joined, so the device
        // search is complete before the caller checks for a permission request.
        idle();
        joinUsbThreads();
    }

    /** The receiver looks for the device and opens the port on threads of its own. */
    private static void joinUsbThreads() throws InterruptedException {
        // Matching on the class-name prefix catches nested and anonymous Thread subclasses of
        // USBReceiverBroadcast; the 10-second timeout keeps a stuck thread from hanging the test.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(USBReceiverBroadcast.class.getName()))
                thread.join(10000);
    }

    private static PendingIntent permissionRequest() {
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so this reports whether the
        // service already asked for permission and never creates a request itself.
        return PendingIntent.getBroadcast(context(), 0, new Intent(PERMISSION_ACTION), PendingIntent.FLAG_NO_CREATE);
    }

    /** An Arduino-like device attached, the service started, the user granting the permission. */
    private UsbSerialDevice openPort() throws Exception {
        // Remembered so the check below proves this call opened a new port rather than returning
        // one created by an earlier test.
        UsbSerialDevice previous = UsbSerialDevice.getLastCreated();
        attach(0x2341);
        startUsbService();
        PendingIntent request = permissionRequest();
        assertNotNull("no se pidió permiso", request);
        // the system answers the request through its PendingIntent
        request.send(context(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The grant is delivered on the main looper and the port is opened on a receiver thread,
        // so both must finish before the new port is read.
        idle();
        joinUsbThreads();
        UsbSerialDevice port = UsbSerialDevice.getLastCreated();
        assertTrue(port != null && port != previous);
        return port;
    }

    private static void send(UsbSerialDevice port, String text) {
        // ISO-8859-1 maps each character to exactly one byte, so the bytes round-trip with
        // written(); idle then runs the handlers the read callback posted before any assertion.
        port.feed(text.getBytes(StandardCharsets.ISO_8859_1));
        idle();
    }

    /** What was written to the port, without the pulses the link timer sends. */
    private static List<String> written(UsbSerialDevice port) {
        List<String> lines = new ArrayList<>();
        for (byte[] chunk : port.getWritten()) {
            String text = new String(chunk, StandardCharsets.ISO_8859_1);
            // Dropping the timer's pulses keeps the indexes in the tests fixed at 0, 1, 2 for the
            // real messages, whenever a pulse happens to be written.
            if (!text.equals("PULSO"))
                lines.add(text);
        }
        return lines;
    }

    private static String lmuRow() {
        // Id and text, then three 0/1 flags for SendDate, ReceiveACK and ReceiveServer; for
        // example "0|LMU L-1 Temperatura|110" means sent and acknowledged by the LMU but not yet
        // confirmed by the server.
        return query("SELECT Id || '|' || TextMessage || '|' || (SendDate IS NOT NULL) || (ReceiveACK IS NOT NULL) || (ReceiveServer IS NOT NULL) FROM Visor_LMU_Messages");
    }

    /** The scheduled resend function, run as its alarm runs it. */
    private static void checkSerialMessages() {
        CheckSerialMessages service = Robolectric.buildService(CheckSerialMessages.class).create().startCommand(0, 1).get();
        // The service does its work on its own handler thread's looper; idling that looper runs
        // the check synchronously, and the main-looper idle then flushes any writes it posted.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        idle();
    }

    /** The LMU message of the demo's EnviarLMU bulk action for reading L-1, as a flow registers it. */
    private static void sendLmu() {
        // Loads object L-1 of Lectura from the database, so the reading must already be stored;
        // the parameter value is then switched to the EnviarLMU action before sendLMU registers
        // and queues the message.
        FunctionManager functions = new FunctionManager(context(), null);
        functions.setParameterName("Lectura");
        functions.setParameterValue("Lectura");
        assertTrue(functions.createObject());
        SimpleArrayMap<String, String> index = new SimpleArrayMap<>();
        index.put("Code", "L-1");
        functions.setNamedData(index);
        assertTrue(functions.fillFromDatabase());
        functions.setParameterValue("EnviarLMU");
        assertTrue(functions.sendLMU());
        idle();
    }

    @Test
    public void usbLinkStoresReadingsAndSendsLmuMessages() throws Exception {
        synchronizedApp(server);
        TelephonyUtils.updateConfigValue(db(), "USBSerialActive", "True");
        UsbSerialDevice port = openPort();
        // The port is expected to be opened at 9600 baud.
        assertEquals(9600, port.getBaudRate());

        send(port, READING);
        // The reply uses the id from the start of the line and is written before anything else.
        assertEquals("ACKTBL;42\r", written(port).get(0));
        assertEquals("Temperatura|25", query("SELECT Name || '|' || Valor FROM S3TblObj_Lectura WHERE Code = 'L-1'"));
        assertEquals("Lectura L-1: 25", shown("Nueva lectura").extras.getString(Notification.EXTRA_TEXT));

        sendLmu();
        // Flags 100: sent to the port, with no acknowledgement yet.
        assertEquals("0|LMU L-1 Temperatura|100", lmuRow());
        assertEquals("0;LMU L-1 Temperatura;21\r", written(port).get(1));
        send(port, "ACKLMU\r");
        // ACKLMU sets only ReceiveACK; the server confirmation below, ACKOK with the message id 0,
        // sets ReceiveServer.
        assertEquals("0|LMU L-1 Temperatura|110", lmuRow());
        send(port, "ACKOK;0\r");
        assertEquals("0|LMU L-1 Temperatura|111", lmuRow());
    }

    @Test
    public void usbServiceStartsOnlyWhenActiveAndAsksOnlyForSerialDevices() throws Exception {
        // USBSerialActive is not yet True, so no service is started.
        USBSerialServiceUtils.StartService(context(), null, null);
        assertNull(shadowOf(context()).getNextStartedService());

        TelephonyUtils.updateConfigValue(db(), "USBSerialActive", "True");
        // A device with this vendor id should not lead to a permission request, even with the
        // service active.
        attach(0x1d6b);
        startUsbService();
        assertNull(permissionRequest());
    }

    @Test
    public void incomingLinesAreJoinedAcknowledgedAndUpsertedByCode() throws Exception {
        synchronizedApp(server);
        TelephonyUtils.updateConfigValue(db(), "USBSerialActive", "True");
        UsbSerialDevice port = openPort();
        // a line cut between two reads waits for its end
        send(port, "7;Lectura;Code|Name|Valor~System.String|System.String|System.String");
        assertTrue(written(port).isEmpty());
        send(port, "~L-2|Humedad|40\r");
        assertEquals("ACKTBL;7\r", written(port).get(0));
        // the same code again updates the object
        send(port, "8;Lectura;Code|Name|Valor~System.String|System.String|System.String~L-2|Humedad|41\r");
        assertEquals("ACKTBL;8\r", written(port).get(1));
        // group_concat returns "40,41" if a second row had been inserted, so a single "41" proves
        // the row was updated in place.
        assertEquals("41", query("SELECT group_concat(Valor) FROM S3TblObj_Lectura WHERE Code = 'L-2'"));
        // without an id nothing is acknowledged, the object is still stored
        send(port, "Lectura;Code|Name|Valor~System.String|System.String|System.String~L-3|Presion|3\r");
        // Still only the two acknowledgements from above.
        assertEquals(2, written(port).size());
        assertEquals("3", query("SELECT Valor FROM S3TblObj_Lectura WHERE Code = 'L-3'"));
        // two lines in one read are both handled
        send(port, "9;Lectura;Code|Name|Valor~System.String|System.String|System.String~L-4|Luz|7\r"
                + "10;Lectura;Code|Name|Valor~System.String|System.String|System.String~L-5|Ruido|8\r");
        // Both lines from one read are acknowledged in order, after the two earlier replies.
        assertEquals("[ACKTBL;9\r, ACKTBL;10\r]", written(port).subList(2, written(port).size()).toString());
        assertEquals("8", query("SELECT Valor FROM S3TblObj_Lectura WHERE Code = 'L-5'"));
    }

    @Test
    public void lmuMessagesAreResentUntilTheServerConfirms() throws Exception {
        synchronizedApp(server);
        TelephonyUtils.updateConfigValue(db(), "USBSerialActive", "True");
        UsbSerialDevice port = openPort();
        send(port, READING);
        sendLmu();
        // waiting for the LMU's ACK: the queued message is not written twice
        checkSerialMessages();
        // Only ACKTBL;42 and the first LMU write; the pending message is not written a second
        // time.
        assertEquals(2, written(port).size());
        // the LMU reports a failed send: written again once it has data
        send(port, "CONDATOS\r");
        // Waits up to about five seconds, in 100 ms steps, for the connection timer to notice the
        // data message.
        for (int i = 0; i < 50 && !ConnectionTimer.hasConnection; i++) {
            Thread.sleep(100);
            idle();
        }
        send(port, "MSFLMU\r");
        assertEquals(3, written(port).size());
        // acknowledged by the LMU, not yet by the server: resent only after two minutes
        send(port, "ACKLMU\r");
        checkSerialMessages();
        assertEquals(3, written(port).size());
        // Moves ReceiveACK three minutes into the past so the two-minute resend threshold is
        // passed without waiting.
        db().getTransquery("UPDATE Visor_LMU_Messages SET ReceiveACK = datetime('now', '-3 minutes')", null);
        checkSerialMessages();
        assertEquals(4, written(port).size());
        // The resent chunk is identical to the first write, id included.
        assertEquals("0;LMU L-1 Temperatura;21\r", written(port).get(3));
        // confirmed by the server: never again
        send(port, "ACKLMU\r");
        send(port, "ACKOK;0\r");
        // Backdated again so that only the server confirmation can explain why nothing is resent.
        db().getTransquery("UPDATE Visor_LMU_Messages SET ReceiveACK = datetime('now', '-3 minutes')", null);
        checkSerialMessages();
        assertEquals(4, written(port).size());
    }

    // ---- push messages, APK update ----

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification with this title. */
    private static Notification shown(String title) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        // Fails the test with the missing title rather than returning null.
        throw new AssertionError("no se mostró " + title);
    }

    private static FirebaseMessaging push() {
        return Robolectric.buildService(FirebaseMessaging.class).create().get();
    }

    private static RemoteMessage message(String body) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("qmobile@fcm");
        // With a null body the message carries no data at all, which is the empty case tested
        // below.
        if (body != null)
            builder.addData("body", body);
        return builder.build();
    }

    private static File apkFolder() {
        return Environment.getExternalStoragePublicDirectory("QMobile");
    }

    @Test
    public void pushStoresTheTokenAndRunsTheCommands() throws Exception {
        loggedIn(server);
        FirebaseMessaging messaging = push();
        messaging.onNewToken("token-fcm-1");
        // The token is expected in the shared preferences file under Constant.TokenFCM.
        assertEquals("token-fcm-1", context().getSharedPreferences(Constant.SHARED_FILE, 0).getString(Constant.TokenFCM, null));

        messaging.onMessageReceived(message("LockScreen"));
        assertEquals(LockScreen.class.getName(), shadowOf(context()).getNextStartedActivity().getComponent().getClassName());

        byte[] apk = "PK-apk-2".getBytes(StandardCharsets.UTF_8);
        // The server serves the APK bytes under the version number sent in the NewAPK|2 command;
        // the file is expected in the QMobile public folder with the same name.
        server.files.put("2.apk", apk);
        messaging.onMessageReceived(message("NewAPK|2"));
        assertArrayEquals(apk, Files.readAllBytes(new File(apkFolder(), "2.apk").toPath()));
        assertNotNull(shown("Nueva Actualización de APK"));
    }

    @Test
    public void pushWithoutBodyOrWithAnUnknownCommandStartsNothing() throws Exception {
        loggedIn(server);
        FirebaseMessaging messaging = push();
        messaging.onMessageReceived(message(null));
        messaging.onMessageReceived(message("LockScreenX"));
        assertNull(shadowOf(context()).getNextStartedActivity());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The unknown command is expected to leave exactly one WARN entry in the log table.
        assertEquals(1, count("SELECT Id FROM QMobileLog WHERE Level = 'WARN' AND Mensaje LIKE '%Comando desconocido: LockScreenX'"));
    }

    @Test
    public void apkUpdateHandsTheFileToTheInstallerAndLoginRecordsTheVersion() throws Exception {
        loggedIn(server);
        File apk = new File(apkFolder(), "2.apk");
        apk.getParentFile().mkdirs();
        // An empty file is enough; only its path is checked against the installer intent.
        new FileOutputStream(apk).close();
        NotificationUtils.sendNewAPKNotification(context(), "2", apk);
        // The intent wrapped in the notification's PendingIntent, which is what a tap would open.
        Intent opened = shadowOf(shown("Nueva Actualización de APK").contentIntent).getSavedIntent();

        ActivityController<AutoUpdateActivity> controller = Robolectric.buildActivity(AutoUpdateActivity.class, opened).setup();
        AutoUpdateActivity update = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Actualizar aplicación", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent installer = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
        // back from the installer, the update is offered again
        controller.pause().resume();
        assertTrue(dialog.isShowing());

        // the new version starts at login
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        // Logging in is expected to record the version as LastAPKVersion and delete the downloaded
        // file.
        assertEquals("2", TelephonyUtils.getAppConfigValue(context(), db(), "LastAPKVersion"));
        assertFalse(apk.exists());
    }

    @Test
    public void apkNotificationKeepsTheStructureUpdateNotification() throws Exception {
        NotificationUtils.sendNotification(context(), "update");
        NotificationUtils.sendNewAPKNotification(context(), "2", new File(apkFolder(), "2.apk"));
        // Each notification keeps its own content intent, so the APK notice does not replace the
        // structure update notice.
        assertEquals(UpdateApplicationActivity.class.getName(),
                shadowOf(shown("Nueva Actualización de Aplicación").contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(AutoUpdateActivity.class.getName(),
                shadowOf(shown("Nueva Actualización de APK").contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- lock screen, crash screen, Play services ----

    private static LockScreen typeOnLockScreen(String text) {
        // setup runs the activity up to resumed, so its views exist before text is typed.
        LockScreen lock = Robolectric.buildActivity(LockScreen.class).setup().get();
        ((EditText) lock.findViewById(R.id.password)).setText(text);
        lock.findViewById(R.id.acceptPassword).performClick();
        return lock;
    }

    @Test
    public void lockScreenClosesWithItsPasswordAndSendsAnythingElseToLogin() {
        LockScreen unlocked = typeOnLockScreen("LOCK_SCREEN_PASSWORD_PLACEHOLDER");
        assertTrue(unlocked.isFinishing());
        // The correct password only closes the screen; nothing else is started.
        assertNull(shadowOf(unlocked).getNextStartedActivity());

        LockScreen refused = typeOnLockScreen("otra");
        assertTrue(refused.isFinishing());
        Intent login = shadowOf(refused).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the login form is shown: the stored session does not sign the user back in
        assertEquals("true", login.getStringExtra("SHOW_LOGIN_FORM"));
    }

    @Test
    public void uncaughtExceptionOpensTheErrorScreen() throws Exception {
        AutoUpdateActivity activity = Robolectric.buildActivity(AutoUpdateActivity.class).setup().get();
        // Created before the crash so the test can check that the error handling deletes it.
        File memoryObjects = new File(context().getFilesDir(), Constant.MEMORY_OBJECTS_FILE);
        assertTrue(memoryObjects.createNewFile());
        crashOnAThread("Falla de prueba");
        // The handler is expected to kill the process after starting ErrorActivity; ShadowProcess
        // only records the kill.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.error_text)).getText().toString().contains("IllegalStateException: Falla de prueba"));
        // The crash is also expected to be logged once at ERROR level, with the exception message
        // in the text.
        assertEquals(1, count("SELECT Id FROM QMobileLog WHERE Level = 'ERROR' AND Mensaje LIKE 'ERROR APLICACION%Falla de prueba%'"));
        assertFalse(memoryObjects.exists());
    }

    /** Throws on a new thread; the JVM's exit that the handler asks for is refused. */
    private static void crashOnAThread(final String message) throws InterruptedException {
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission except exiting the JVM, so the handler's exit request throws
        // instead of ending the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException(message);
                }
            });
            thread.start();
            // Joining waits until the uncaught-exception handler has finished on that thread, so
            // its effects are visible to the assertions.
            thread.join();
        } finally {
            // Restored in finally so later tests run with the JVM's usual security manager, even
            // if the join is interrupted.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void recoverGpsShowsThePlayServicesDialog() {
        // Robolectric's device has no Play Store: the library answers SERVICE_INVALID, which the
        // user can resolve
        Intent intent = new Intent(context(), UpdateApplicationActivity.class).putExtra("operation", "recover gps");
        UpdateApplicationActivity activity = Robolectric.buildActivity(UpdateApplicationActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's visible text is expected to name Google Play services.
        assertTrue(screen(dialog.getWindow().getDecorView()).get(0).contains("Google Play services"));
        dialog.dismiss();
        idle();
        // Dismissing the dialog is expected to finish the activity as well.
        assertTrue(activity.isFinishing());
    }
}
