/*
 * Exercises the app's background jobs against a SyncServer: alarm scheduling of load functions,
 * bulk operations and file uploads run through WorkManager, log sending, location tracking and the
 * purge of old photos. Every test starts from a fresh server, granted permissions and a fully
 * synchronized app, and tearDown stops the server. Enqueued work is drained by awaitWork, which
 * idles the main looper and polls WorkManager by tag. The jobs' static Init methods are otherwise
 * called directly so they run at once on the test thread. Results are checked both in local tables
 * such as Visor_Accion_Bulk, Visor_Upload_File and QMobileLog and in the server's stored tables,
 * files and logs.
 */
package valremex.qmobile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import androidx.collection.SimpleArrayMap;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import syncserver.SyncServer;
import valremex.qmobile.Broadcasts.AutoStartUp;
import valremex.qmobile.LoadFunctions.DepuracionEvidenciasLF;
import valremex.qmobile.LoadFunctions.LoadFunctionService;
import valremex.qmobile.LoadFunctions.SendBulkOperationsLF;
import valremex.qmobile.LoadFunctions.SendLocationLF;
import valremex.qmobile.LoadFunctions.SendLogLF;
import valremex.qmobile.LoadFunctions.SendLogLFError;
import valremex.qmobile.LoadFunctions.StartLocationTrackingLF;
import valremex.qmobile.Manager.EvidenceFileManager;
import valremex.qmobile.Manager.FunctionManager;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.QObjectUtils;
import valremex.qmobile.Util.TelephonyUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valremex.qmobile.AppTestSupport.*;

/**
 * Jobs 11 to 16: scheduling, bulk operations, uploads, logs, location and purge.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Created again for each test in setUp and stopped in tearDown.
     */
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // startServer must come first: it resets the database helper and rewrites the URLs that
        // the sync in synchronizedApp uses.
        server = startServer();
        grantPermissions();
        synchronizedApp(server);
    }

    @After
    public void tearDown() {
        // Stopping the server after every test leaves the next test's server as the only one
        // receiving requests.
        server.stop();
    }

    private ShadowAlarmManager alarms() {
        // The shadow exposes the alarms set through AlarmManager, which the assertions count and
        // search.
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(String name) {
        // Matches an alarm by the "Name" extra of the Intent saved in its PendingIntent and
        // returns the first match, or null when none exists; the SendLog check relies on that null
        // after cancelling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (name.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Name")))
                return alarm;
        return null;
    }

    /** Runs the workers queued under tag: WorkManager starts them from the main looper. */
    private void awaitWork(String tag) throws Exception {
        // At most ten rounds of idling and polling; an empty result counts as unfinished, so a tag
        // with no work enqueued fails instead of passing.
        for (int i = 0; i < 10; i++) {
            idle();
            // The future is read with get(); with the inline executors set up in startServer it is
            // normally complete already.
            List<WorkInfo> infos = WorkManager.getInstance(context()).getWorkInfosByTag(tag).get();
            boolean finished = !infos.isEmpty();
            for (WorkInfo info : infos)
                finished &= info.getState().isFinished();
            if (finished)
                return;
        }
        throw new AssertionError("El trabajo " + tag + " no terminó");
    }

    @Test
    public void loadFunctionsAreArmedRunAndCancelled() {
        LoadFunctionUtils.loadFunctions(context());
        // every active row, with its interval in seconds
        assertEquals(8, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm location = alarmFor("SendLocation");
        // The alarm interval is in milliseconds, so 600000 matches a row interval of 600 seconds.
        assertEquals(600000, location.interval);
        // the alarm's service runs the row's function: SendLocationLF queues a location bulk
        Intent intent = shadowOf(location.operation).getSavedIntent();
        // handleIntent runs the service's intent handling synchronously on the test thread, so its
        // effect is visible on the next line.
        Robolectric.buildIntentService(LoadFunctionService.class, intent).create().handleIntent();
        // Compared as text because query returns the column's raw string.
        assertEquals("1", query("SELECT COUNT(*) FROM Visor_Accion_Bulk WHERE Operation = 'GuardarLocacion'"));

        // Cancelling clears all eight alarms, and the boot broadcast below must arm the same eight
        // again.
        LoadFunctionUtils.cancelFunctions(context());
        assertEquals(0, alarms().getScheduledAlarms().size());
        new AutoStartUp().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(8, alarms().getScheduledAlarms().size());

        // SendLog has its own arm and cancel methods; after cancelSendLog, alarmFor finds no alarm
        // with that name and returns null.
        LoadFunctionUtils.iniatializeSendLog(context());
        assertEquals(600000, alarmFor("SendLog").interval);
        LoadFunctionUtils.cancelSendLog(context());
        assertNull(alarmFor("SendLog"));
    }

    /**
     * Loads OC-1002 from the local table, changes its Monto, and puts it in memory under
     * "OrdenCompra", where saveBulk picks it up for the GuardarOrden operation. Monto is passed as
     * text, so a non-numeric value reaches the server unchanged.
     */
    private void queueOrderBulk(String monto) {
        QObject order = QObjectUtils.getQObject(db(), "S3TblObj_OrdenCompra", null, "OC-1002");
        order.setField("Monto", monto);
        MemoryObjectsManager.putObject("OrdenCompra", order);
        FunctionManager functionManager = new FunctionManager(context(), null);
        functionManager.setParameterValue("GuardarOrden");
        assertTrue(functionManager.saveBulk());
    }

    @Test
    public void queuedBulkReachesTheSynchronizerAndEndsComplete() throws Exception {
        queueOrderBulk("900");
        // saveBulk enqueues its work under the "saveBulk" tag, which is the tag waited on here.
        awaitWork("saveBulk");
        // The server's copy of the order now holds the new amount, and the local bulk row is
        // marked complete.
        assertEquals("900", server.find(server.table("S3TblObj_OrdenCompra"), "Code", "OC-1002").get("Monto"));
        assertEquals("Completo", query("SELECT Status FROM Visor_Accion_Bulk WHERE Code = 'OC-1002'"));
    }

    @Test
    public void refusedBulkStaysPendingWithTheObservation() {
        queueOrderBulk("novecientos");
        // The static flag is reset before Init is called directly, since its value carries over
        // within the JVM.
        SendBulkOperationsLF.EJECUTANDO = false;
        SendBulkOperationsLF.Init(context(), "prueba");
        // The refused bulk may be in either state, but the server's message is copied to both the
        // bulk row and the order row, while the server keeps its original amount of 820.
        assertEquals(1, count("SELECT Code FROM Visor_Accion_Bulk WHERE Code = 'OC-1002' AND Status IN ('Nueva', 'Proceso')"));
        assertEquals("El campo Monto debe ser numérico", query("SELECT Observacion FROM Visor_Accion_Bulk WHERE Code = 'OC-1002'"));
        assertEquals("El campo Monto debe ser numérico", query("SELECT Observacion FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1002'"));
        assertEquals(820, Double.parseDouble(server.find(server.table("S3TblObj_OrdenCompra"), "Code", "OC-1002").get("Monto")), 0);
    }

    private File photo(String name, long age) throws Exception {
        // The photo goes into the hidden ".temp" folder under external Pictures, the folder the
        // evidence flow and the purge use.
        File folder = new File(context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".temp");
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        // Backdating the modification time by age milliseconds is what lets the purge test make a
        // file look old without waiting.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** The photo saved as evidence and its upload queued, as the evidence flow does. */
    private static QObject queueUpload(File file) {
        // saveObjectDB stores the evidence and leaves it in memory under "Evidencia", which the
        // next line reads for its Code.
        assertTrue(EvidenceFileManager.saveObjectDB(context(), db(), file.getAbsolutePath(), Constant.EVIDENCE_TYPE_PHOTO));
        QObject evidence = MemoryObjectsManager.getObject("Evidencia");
        FunctionManager functionManager = new FunctionManager(context(), null);
        SimpleArrayMap<String, String> values = new SimpleArrayMap<>();
        values.put("Code", evidence.getField("Code"));
        functionManager.setNamedData(values);
        // The parameter names the memory object's ImagePath field as the file to upload, while the
        // Code travels in the named data set above.
        functionManager.setParameterValue("#Evidencia.ImagePath#");
        assertTrue(functionManager.saveUploadFileAction());
        return evidence;
    }

    @Test
    public void evidenceFileIsUploadedAndItsBulkQueued() throws Exception {
        File file = photo("117_OC-1001_1.jpg", 0);
        QObject evidence = queueUpload(file);
        // The identifier is read before the work runs because it is the key under which the server
        // stores the received file.
        String uploaded = query("SELECT Identifier FROM Visor_Upload_File");
        awaitWork("saveUploadFileAction");

        assertTrue(server.files.get(uploaded).length > 0);
        // SQLite evaluates "SendDate IS NOT NULL" to 1 or 0, so the concatenation checks status,
        // server message and a set send date in one string.
        assertEquals("Completo|Archivo recibido|1", query("SELECT Status || '|' || Observacion || '|' || (SendDate IS NOT NULL) FROM Visor_Upload_File"));
        assertEquals(evidence.getField("Code"), query("SELECT Code FROM Visor_Accion_Bulk WHERE Operation = 'AgregarEvidencia'"));
        // After a successful upload both the original temp photo and the stored evidence image are
        // deleted.
        assertFalse(file.exists());
        assertFalse(new File(evidence.getField("ImagePath")).exists());
    }

    @Test
    public void uploadWithoutUserIdLeavesTheEvidenceNew() throws Exception {
        queueUpload(photo("117_OC-1001_1.jpg", 0));
        // The demo user is removed after queuing but before the work runs, so the upload finds no
        // user id and the row stays "Nueva".
        TelephonyUtils.deleteUser(db(), "demo");
        awaitWork("saveUploadFileAction");
        assertEquals("Nueva", query("SELECT Status FROM Visor_Upload_File"));
    }

    @Test
    public void bulkWithoutObjectTypeIsSent() throws Exception {
        // An empty QObject with no object type is saved under "Locacion" to show that such a bulk
        // is still sent.
        MemoryObjectsManager.putObject("Locacion", new QObject());
        FunctionManager functionManager = new FunctionManager(context(), null);
        functionManager.setParameterValue("GuardarLocacion");
        assertTrue(functionManager.saveBulk());
        awaitWork("saveBulk");
        assertEquals("Completo", query("SELECT Status FROM Visor_Accion_Bulk WHERE Operation = 'GuardarLocacion'"));
    }

    @Test
    public void logsReachTheSynchronizerAndAreDeleted() {
        // The config flag is set before logging, so the entries written below are eligible to be
        // sent.
        TelephonyUtils.upsertConfigValue(db(), "QMobileLog_EnviaLog", "True");
        LogUtils.Log(context(), new Exception("aviso de prueba"), "Prueba", LogUtils.Level.INFO, false, true);
        SendLogLF.Init(context(), "prueba");
        // The stored message joins the log's text and the exception message with a space: "Prueba"
        // and "aviso de prueba" give "Prueba aviso de prueba".
        assertTrue(server.logs.stream().anyMatch(log -> log.get("Message").equals("Prueba aviso de prueba") && log.get("IdUser").equals("7")));
        // A null result means the sent entry was deleted from QMobileLog.
        assertNull(query("SELECT Id FROM QMobileLog WHERE Mensaje = 'Prueba aviso de prueba'"));

        LogUtils.Log(context(), new Exception("falla de prueba"), "Prueba", LogUtils.Level.ERROR, false, true);
        // ERROR-level entries are sent by SendLogLFError rather than SendLogLF, and are also
        // deleted afterwards.
        SendLogLFError.Init(context(), "prueba");
        assertTrue(server.logs.stream().anyMatch(log -> log.get("Message").equals("Prueba falla de prueba")));
        assertNull(query("SELECT Id FROM QMobileLog WHERE Mensaje = 'Prueba falla de prueba'"));
    }

    @Test
    public void locationIsTrackedStoredAndSent() {
        // Tracking starts first so a listener exists when the shadow delivers the fix; idle then
        // runs any posted callbacks before the preference is read.
        StartLocationTrackingLF.Init(context(), "prueba");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4326);
        fix.setLongitude(-99.1332);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals("19.4326", context().getSharedPreferences(Constant.SHARED_FILE, 0).getString("LATITUD", ""));

        // SendLocationLF queues a GuardarLocacion bulk and SendBulkOperationsLF sends it directly,
        // without going through WorkManager.
        SendLocationLF.Init(context(), "prueba");
        SendBulkOperationsLF.Init(context(), "prueba");
        assertEquals("Completo", query("SELECT Status FROM Visor_Accion_Bulk WHERE Operation = 'GuardarLocacion'"));
        assertEquals("19.4326", server.table("S3TblObj_Locacion").get(0).get("Latitud"));
    }

    @Test
    public void locationFunctionsWithoutThePermissionAskForIt() {
        // Only fine location is denied; the other permissions granted in setUp stay granted.
        shadowOf(context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both functions run in turn, and notifications are cleared before each, so the
        // notification found afterwards was posted by that function.
        for (Runnable function : new Runnable[]{() -> SendLocationLF.Init(context(), "prueba"), () -> StartLocationTrackingLF.Init(context(), "prueba")}) {
            notifications.cancelAll();
            function.run();
            Notification notification = shadowOf(notifications).getNotification(Constant.NOTIFICATION_ANDROID_PERMISSION);
            assertEquals(RegisterActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // Neither function queued a location bulk while the permission was missing.
        assertEquals(0, count("SELECT * FROM Visor_Accion_Bulk WHERE Operation = 'GuardarLocacion'"));
    }

    @Test
    public void purgeDeletesOldPhotosButKeepsPendingUploads() throws Exception {
        // 48 hours in milliseconds, 172800000, passed as the age of the files meant to look old.
        long twoDays = 48L * 3600 * 1000;
        File old = photo("117_OC-1001_1.jpg", twoDays);
        File pending = photo("117_OC-1002_2.jpg", twoDays);
        File recent = photo("117_OC-1003_3.jpg", 0);
        File other = photo("99_EV-1_4.jpg", twoDays);
        // The pending photo is registered as an evidence object, and the next insert gives it a
        // "Nueva" upload row whose Identifier is the same path.
        db().getTransquery("INSERT INTO S3TblObj_Evidencia (ObjectID, Stage, Prototype, Code, ImagePath) VALUES (50, '_default', 'False', 'EV-9', ?)", new String[]{pending.getAbsolutePath()});
        db().getTransquery("INSERT INTO Visor_Upload_File (Code, SessionId, Time, Status, Identifier) VALUES ('EV-9', ?, '2026-12-14 10:00:00', 'Nueva', ?)", new String[]{IMEI, pending.getAbsolutePath()});
        DepuracionEvidenciasLF.Init(context(), "prueba");
        // Only the old photo is deleted: the pending one has an unsent upload, the recent one is
        // too new, and the one with the other name prefix is kept as well.
        assertArrayEquals(new boolean[]{false, true, true, true}, new boolean[]{old.exists(), pending.exists(), recent.exists(), other.exists()});
    }
}
