/*
 * Drives the dashboard UI through Robolectric. Each test starts a server, may edit its tables
 * (display properties, flow functions, bulk actions, objects), and then opens
 * DisplayManagerActivity as the demo user, which syncs those edits into the app. The test then
 * clicks through menus, lists, forms and dialogs. Helpers find the displayed fragment (a fragment
 * tagged "DisplayDialog" wins over the content container), find views by text or hint, and click
 * list rows by their rendered text. Every action idles the main looper so fragment transactions
 * and posted work complete. Assertions compare rendered lines from screen, codes from list
 * adapters, local rows and WorkManager's queue per worker class.
 */
package valremex.qmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ar.com.daidalos.afiledialog.FileChooserActivity;
import syncserver.SyncServer;
import valremex.qmobile.Fragment.AlertDialogFragment;
import valremex.qmobile.Fragment.DatabaseChooserFragment;
import valremex.qmobile.Fragment.DetailFragment;
import valremex.qmobile.Fragment.FormFragment;
import valremex.qmobile.Fragment.ListIconObjectFragment;
import valremex.qmobile.Fragment.ListObjectFragment;
import valremex.qmobile.Fragment.ListObjectUpdateFragment;
import valremex.qmobile.Fragment.PhotoFragment;
import valremex.qmobile.Fragment.ProcessMenuFragment;
import valremex.qmobile.Fragment.ProcessMenuGridFragment;
import valremex.qmobile.LoadFunctions.SynchronizeObjectTypesLF;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.WorkManagers.SendBulkOperationsWM;
import valremex.qmobile.WorkManagers.UploadFileOperationsWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valremex.qmobile.AppTestSupport.*;

/**
 * Jobs 6 and 7: the dashboard's process menu and the display flow of the demo project, from the
 * synchronizer stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * Created again for each test in setUp and stopped in tearDown.
     */
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // No sync happens here, so a test can change the server's tables before dashboard, process
        // or detail syncs them into the app.
        server = startServer();
        grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** WorkManager (started by AppTestSupport) holds the work enqueued for the worker. */
    private static int queued(Class<?> worker) throws Exception {
        // WorkManager tags each request with its worker's class name, so this counts every request
        // for that worker, finished ones included.
        return WorkManager.getInstance(context()).getWorkInfosByTag(worker.getName()).get().size();
    }

    /** The dashboard as LoginActivity opens it for the demo user (user type 1). */
    private DisplayManagerActivity dashboard() {
        // dashboard syncs on every call, so a second call picks up server edits made after the
        // first, as the grid case does.
        synchronizedApp(server);
        Intent intent = new Intent(context(), DisplayManagerActivity.class).putExtra("userTypeId", "1");
        // setup takes the activity through create, start and resume, and idle then runs the
        // transactions that show the menu.
        DisplayManagerActivity activity = Robolectric.buildActivity(DisplayManagerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private DisplayManagerActivity process(String name) {
        DisplayManagerActivity activity = dashboard();
        clickRow(activity.findViewById(R.id.process_menu_list), name);
        return activity;
    }

    /** Fills the evidence filter's Name and Latitud ranges and applies it. */
    private static void applyEvidenceFilter(DisplayManagerActivity activity, String nameFrom, String nameTo, String latitudFrom, String latitudTo) {
        // The form's children alternate label and input, so child 2*i+1 is the i-th input; for i =
        // 2 that is child 5, the Latitud Desde field, matching the order screen reports.
        LinearLayout form = current(activity).getView().findViewById(R.id.fragment_form_linear_layout);
        String[] values = {nameFrom, nameTo, latitudFrom, latitudTo};
        for (int i = 0; i < values.length; i++)
            ((EditText) form.getChildAt(2 * i + 1)).setText(values[i]);
        press(activity, "Aplicar");
    }

    /** Back to the menu, then the process picked there. */
    private static void fromMenu(DisplayManagerActivity activity, String name) {
        // A null name with the inclusive flag pops every back stack entry, leaving the menu as the
        // only display.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        idle();
        clickRow(activity.findViewById(R.id.process_menu_list), name);
    }

    /** The order list, then the detail of one of its orders. */
    private DisplayManagerActivity detail(String code) {
        DisplayManagerActivity activity = process("Órdenes de compra");
        clickRow(list(activity), code);
        return activity;
    }

    private static Fragment current(DisplayManagerActivity activity) {
        // A dialog display is shown under the "DisplayDialog" tag; when none is present, the
        // fragment in the content container is the current one.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("DisplayDialog");
        return dialog != null ? dialog : activity.getSupportFragmentManager().findFragmentById(R.id.display_fragment_manager_content);
    }

    private static List<String> shown(DisplayManagerActivity activity) {
        return screen(current(activity).getView());
    }

    private static ListView list(DisplayManagerActivity activity) {
        return current(activity).getView().findViewById(R.id.list_object_items);
    }

    /** The first column (Code) of every row the list's adapter holds, shown or not. */
    private static List<String> codes(ListView list) {
        // Each getItem on a CursorAdapter moves its shared cursor to that row, so after the loop
        // the cursor rests on the last row; the null check gives an empty list when there is no
        // adapter.
        List<String> codes = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            codes.add(((Cursor) adapter.getItem(i)).getString(0));
        return codes;
    }

    /** Clicks the row of a list that shows the given text. */
    private static void clickRow(ListView list, String text) {
        // Only rows currently laid out are searched, and the child index is used as the position,
        // which matches the adapter position only while the list starts at its first row.
        for (int i = 0; i < list.getChildCount(); i++)
            if (screen(list.getChildAt(i)).contains(text)) {
                // the click carries the row's position; CursorAdapter.getItemId is not asked, so
                // the adapter's cursor stays where the last layout left it
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        // The failure message lists what the list shows, making a missing or renamed row visible.
        throw new AssertionError(text + " not in " + screen(list));
    }

    private static void press(DisplayManagerActivity activity, String text) {
        // Searches only the current fragment's view, matching a Button by its label.
        View button = find(current(activity).getView(), text, Button.class);
        if (button == null)
            throw new AssertionError(text + " not in " + shown(activity));
        button.performClick();
        idle();
    }

    /**
     * Fields are matched by hint because their text can be empty; find falls back to the hint when
     * the text differs.
     */
    private static void type(DisplayManagerActivity activity, String hint, String text) {
        ((EditText) find(current(activity).getView(), hint, EditText.class)).setText(text);
    }

    private static View find(View view, String text, Class<?> type) {
        // The cast to TextView holds because every caller passes Button or EditText;
        // String.valueOf turns a null hint into "null" instead of throwing.
        if (type.isInstance(view) && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint()))))
            return view;
        // Depth-first with an early return, so the first matching view in layout order wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void evidence(String code, String name, String imagePath, String latitud) {
        // Copying EV-1's row gives the new evidence every column EV-1 has; the LinkedHashMap copy
        // keeps EV-1 itself unchanged.
        Map<String, String> row = new LinkedHashMap<>(server.find(server.table("S3TblObj_Evidencia"), "Code", "EV-1"));
        row.put("Code", code);
        row.put("Name", name);
        row.put("ImagePath", imagePath);
        row.put("Latitud", latitud);
        // Stored in the server's table, so it reaches the app at the next sync.
        server.putObject("S3TblObj_Evidencia", row);
    }

    private Map<String, String> displayProperty(String displayId, String propertyName) {
        // The live row map is returned, so a put on it changes the server's structure data that
        // the next sync sends; a missing property fails with its name.
        for (Map<String, String> row : server.table("QMobileDisplayProcessObjectTypeProperty"))
            if (row.get("DisplayId").equals(displayId) && row.get("PropertyName").equals(propertyName))
                return row;
        throw new AssertionError(propertyName);
    }

    // Job 6

    @Test
    public void menuShowsTheUserTypesProcessesAndOpensTheChosenOne() {
        DisplayManagerActivity activity = dashboard();
        ListView menu = activity.findViewById(R.id.process_menu_list);
        // The demo user's type sees these three processes in this order.
        assertEquals(List.of("Órdenes de compra", "Evidencias", "Herramientas"), screen(menu));
        clickRow(menu, "Evidencias");
        assertTrue(current(activity) instanceof ListIconObjectFragment);
        // The chosen process travels in the fragment's arguments; Evidencias is process "2".
        assertEquals("2", current(activity).getArguments().getString("processId"));

        // the structure gives display 0 the grid type
        server.table("QMobileDisplayType").add(new LinkedHashMap<>(Map.of("DisplayTypeId", "11",
                "DisplayTypeClass", ProcessMenuGridFragment.class.getName(), "DisplayType", "MenuCuadricula")));
        // putAll edits the live QMobileDisplay row of display 0, so the grid type and two columns
        // arrive with the next sync.
        server.find(server.table("QMobileDisplay"), "DisplayId", "0").putAll(Map.of("DisplayTypeId", "11", "Cols", "2"));
        // A second dashboard call syncs again and builds a new activity that uses the grid.
        activity = dashboard();
        GridView grid = activity.findViewById(R.id.process_menu_grid);
        assertEquals(2, grid.getNumColumns());
        // each cell shows its process's image and is tagged with its processId
        List<Object> processes = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            processes.add(grid.getChildAt(i).getTag());
        // The cells' tags list the process ids in menu order.
        assertEquals(List.of("1", "2", "3"), processes);
        assertTrue(((ViewGroup) grid.getChildAt(1)).getChildAt(0) instanceof ImageView);
        // Cell 1 carries processId "2", so the click opens the same icon list as the Evidencias
        // row did.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        assertTrue(current(activity) instanceof ListIconObjectFragment);
    }

    // Job 7: the displays

    @Test
    public void objectListSearchesAndRefreshes() throws Exception {
        DisplayManagerActivity activity = process("Órdenes de compra");
        assertTrue(current(activity) instanceof ListObjectUpdateFragment);
        // All three synchronized orders, read from the adapter's cursor.
        assertEquals(List.of("OC-1001", "OC-1002", "OC-1003"), codes(list(activity)));
        // "pint" matches "Pintura" despite the capital P, so the search ignores case and leaves
        // only OC-1002.
        type(activity, "Buscar", "pint");
        assertEquals(List.of("OC-1002"), codes(list(activity)));
        // Clearing the search restores the full list before the next steps count its rows.
        type(activity, "Buscar", "");

        Map<String, String> order = new LinkedHashMap<>(server.find(server.table("S3TblObj_OrdenCompra"), "Code", "OC-1003"));
        order.put("Code", "OC-1004");
        server.putObject("S3TblObj_OrdenCompra", order);
        // The sync job stores OC-1004 locally, but the shown list still holds three rows until it
        // is refreshed.
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        assertEquals(3, codes(list(activity)).size());
        // pull to refresh: the gesture ends in the layout's listener
        SwipeRefreshLayout refresh = current(activity).getView().findViewById(R.id.fragment_list_object_update_refresh);
        // The listener is read from SwipeRefreshLayout's "mListener" field by reflection, and
        // calling onRefresh directly stands for the end of the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The cursor held before the refresh is closed afterwards, which shows that the refresh
        // swapped in a new cursor and closed the old one.
        Cursor before = (Cursor) list(activity).getAdapter().getItem(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(List.of("OC-1001", "OC-1002", "OC-1003", "OC-1004"), codes(list(activity)));
        assertTrue(before.isClosed());
        // a row without a name is left out of a search
        DatabaseUtils.executeQuery(false, db(), "UPDATE S3TblObj_OrdenCompra SET Name = NULL WHERE Code = 'OC-1004'", null, false, null);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        type(activity, "Buscar", "pint");
        assertEquals(List.of("OC-1002"), codes(list(activity)));
    }

    @Test
    public void everyColumnConditionOfTheDisplayNarrowsTheList() {
        // Two column conditions on display 1, Code and Monto. OC-1003 is also given Monto 820, so
        // only the Code condition excludes it, proving both conditions apply together.
        displayProperty("1", "Code").put("ColumnValue", "OC-1002");
        displayProperty("1", "Monto").put("ColumnValue", "820");
        server.find(server.table("S3TblObj_OrdenCompra"), "Code", "OC-1003").put("Monto", "820");
        assertEquals(List.of("OC-1002"), codes(list(process("Órdenes de compra"))));
    }

    @Test
    public void listClickOpensTheDetailOfThatObject() {
        DisplayManagerActivity activity = detail("OC-1002");
        assertTrue(current(activity) instanceof DetailFragment);
        // Each field appears as "Name: value", followed by the detail's buttons; Monto appears as
        // "820.0" because it is stored as a number.
        assertEquals(List.of("Code: OC-1002", "Name: Pintura", "Proveedor: Colores del Bajío", "Monto: 820.0", "Fecha: 2026-12-05",
                "Editar", "Evidencia", "Resumen"), shown(activity));
    }

    @Test
    public void formSavesANewObjectAndQueuesItsBulkOperation() throws Exception {
        DisplayManagerActivity activity = process("Órdenes de compra");
        press(activity, "Nueva");
        assertTrue(current(activity) instanceof FormFragment);
        // The Monto field takes numeric input with a decimal point.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                ((EditText) find(current(activity).getView(), "Monto", EditText.class)).getInputType());
        type(activity, "Nombre", "Tuercas");
        type(activity, "Proveedor", "Aceros del Norte");
        type(activity, "Monto", "75.5");
        press(activity, "Guardar");

        assertTrue(current(activity) instanceof ListObjectUpdateFragment);
        String code = query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Name = 'Tuercas'");
        // The generated code ends with "_117_" followed by IMEI; the code itself is the assertion
        // message, so a failure shows it.
        assertTrue(code, code.endsWith("_117_" + IMEI));
        // One concatenated query checks four columns at once: the typed values, the initial stage
        // "Nueva" and the creating user "demo".
        assertEquals("Aceros del Norte|75.5|Nueva|demo", query("SELECT Proveedor || '|' || Monto || '|' || EstadoEtapa || '|' || CreationUser FROM S3TblObj_OrdenCompra WHERE Code = ?", code));
        // The new object is also recorded as "Updated" in QMobileModifiedObjects.
        assertEquals("Updated", query("SELECT Action FROM QMobileModifiedObjects WHERE ObjectTypeId = '117' AND Code = ?", code));
        // the date picker gives the day it shows
        String fecha = query("SELECT Fecha FROM S3TblObj_OrdenCompra WHERE Code = ?", code);
        // The bulk value is the object name and code followed by Field=value pairs, all joined by
        // "^" in the form's field order.
        assertEquals("OrdenCompra^" + code + "^Name=Tuercas^Proveedor=Aceros del Norte^Monto=75.5^Fecha=" + fecha + "^EstadoEtapa=Nueva",
                query("SELECT Value FROM Visor_Accion_Bulk WHERE Operation = 'GuardarOrden' AND ObjectTypeIndex = ?", code));
        // Saving enqueued exactly one SendBulkOperationsWM request.
        assertEquals(1, queued(SendBulkOperationsWM.class));
    }

    @Test
    public void formEditsAnObjectTwiceInARow() throws Exception {
        DisplayManagerActivity activity = detail("OC-1002");
        // Two saves in a row; clicking OC-1002 again reopens its detail, so the second edit starts
        // from the object the first save stored.
        for (String monto : new String[]{"900", "950"}) {
            press(activity, "Editar");
            // The form opens filled with the object's current values, the first four lines being
            // two label and input pairs.
            assertEquals(List.of("Nombre", "[Nombre: Pintura]", "Proveedor", "[Proveedor: Colores del Bajío]"), shown(activity).subList(0, 4));
            type(activity, "Monto", monto);
            press(activity, "Guardar");
            clickRow(list(activity), "OC-1002");
        }
        assertEquals(950, Double.parseDouble(query("SELECT Monto FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1002'")), 0);
        // Still three non-prototype orders, so editing changed OC-1002 rather than creating a new
        // object.
        assertEquals(3, count("SELECT Code FROM S3TblObj_OrdenCompra WHERE Prototype = 'False'"));
        // Each save adds one bulk row and one work request.
        assertEquals(2, count("SELECT * FROM Visor_Accion_Bulk WHERE ObjectTypeIndex = 'OC-1002'"));
        assertEquals(2, queued(SendBulkOperationsWM.class));
    }

    @Test
    public void aFlowFunctionReturningFalseStopsTheMoveWithItsMessage() throws Exception {
        DisplayManagerActivity activity = process("Órdenes de compra");
        press(activity, "Nueva");
        type(activity, "Nombre", "Sin monto");
        type(activity, "Monto", "0");
        press(activity, "Guardar");
        // A zero amount fails the flow function, whose message is shown as a toast.
        assertEquals("El monto debe ser mayor a cero", ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof FormFragment);
        // Nothing is stored: no order row and no bulk row.
        assertEquals(0, count("SELECT Code FROM S3TblObj_OrdenCompra WHERE Name = 'Sin monto'"));
        assertEquals(0, count("SELECT * FROM Visor_Accion_Bulk"));
    }

    @Test
    public void flowMessagesWithoutAnErrorPartStillRunTheirChecks() {
        // the move to the form checks the order's state; its message has no "#"
        server.table("QMobileDisplayFlowFunction").add(new LinkedHashMap<>(Map.of("DisplayFlowFunctionId", "15", "DisplayFlowId", "6",
                "FunctionName", "prevalidateObject", "ParameterName", "", "ParameterValue", "OrdenCompra^1^Puede editarse", "FunctionOrder", "1")));
        // the amount check has an empty error message
        server.find(server.table("QMobileDisplayFlowFunction"), "DisplayFlowFunctionId", "5").put("ParameterValue", "MontoPositivo^OK^Guardada#");
        DisplayManagerActivity activity = detail("OC-1001");
        press(activity, "Editar");
        assertEquals("Puede editarse", ShadowToast.getTextOfLatestToast());
        type(activity, "Monto", "0");
        // The zero amount is still refused, so the form stays and OC-1001 keeps its synchronized
        // amount of 1500.5.
        press(activity, "Guardar");
        assertTrue(current(activity) instanceof FormFragment);
        assertEquals(1500.5, Double.parseDouble(query("SELECT Monto FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1001'")), 0);
    }

    @Test
    public void anOperationWithoutItsBulkActionStopsTheSave() throws Exception {
        // GuardarOrden's bulk action string is removed before sync, so the save below has no bulk
        // action to build.
        server.table("QMobileBulkActionString").remove(server.find(server.table("QMobileBulkActionString"), "BulkOperation", "GuardarOrden"));
        DisplayManagerActivity activity = process("Órdenes de compra");
        press(activity, "Nueva");
        type(activity, "Nombre", "Tuercas");
        type(activity, "Monto", "75.5");
        press(activity, "Guardar");
        // The save stops on the form and no SendBulkOperationsWM request is enqueued.
        assertTrue(current(activity) instanceof FormFragment);
        assertEquals(0, queued(SendBulkOperationsWM.class));
    }

    @Test
    public void messageDialogShowsTheObjectsValues() {
        DisplayManagerActivity activity = detail("OC-1002");
        press(activity, "Resumen");
        assertTrue(current(activity) instanceof AlertDialogFragment);
        // The dialog's message is filled with the object's values, followed by its title line and
        // the close button.
        assertEquals(List.of("La orden OC-1002 de Colores del Bajío suma 820.0", "OC-1002", "Cerrar"), shown(activity));
        press(activity, "Cerrar");
        assertTrue(current(activity) instanceof DetailFragment);
    }

    @Test
    public void photoEvidenceSavesAnEvidenciaAndQueuesItsUpload() throws Exception {
        // a camera app is installed
        ResolveInfo camera = new ResolveInfo();
        // Registering a resolver for ACTION_IMAGE_CAPTURE lets the photo display find a camera app
        // to start.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DisplayManagerActivity activity = detail("OC-1001");
        press(activity, "Evidencia");
        assertTrue(current(activity) instanceof PhotoFragment);

        // the camera writes the photo where it was asked to and answers RESULT_OK
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The photo's file name is the last segment of the EXTRA_OUTPUT Uri, and the file is
        // written under that name in Pictures/.temp.
        String name = ((android.net.Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        File photo = new File(context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".temp/" + name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 JPEG is written so the file holds a real, decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, as when the camera writes to the EXTRA_OUTPUT
        // location.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();

        assertTrue(current(activity) instanceof DetailFragment);
        // The new evidence is found by its order and evidence type, excluding the synchronized
        // EV-1.
        String code = query("SELECT Code FROM S3TblObj_Evidencia WHERE OrdenCompra = 'OC-1001' AND TipoEvidencia = 'TE-1' AND Code <> 'EV-1'");
        assertNotNull(code);
        // The queued upload's Identifier is the same path stored as the evidence's ImagePath.
        assertEquals(query("SELECT ImagePath FROM S3TblObj_Evidencia WHERE Code = ?", code), query("SELECT Identifier FROM Visor_Upload_File WHERE Code = ?", code));
        assertEquals(1, queued(UploadFileOperationsWM.class));
    }

    @Test
    public void filterNarrowsTheListByItsRanges() {
        // EV-2 lies in both filter ranges applied below (name between "F" and "G", latitude
        // between 19 and 20), while EV-3 is outside both.
        evidence("EV-2", "Foto de entrega", "", "19.43");
        evidence("EV-3", "Recibo", "", "20.67");
        DisplayManagerActivity activity = process("Evidencias");
        press(activity, "Filtrar");
        // The filter form lists a "Desde" and "Hasta" field for each filtered column, then its two
        // buttons.
        assertEquals(List.of("Name Desde", "[Name: ]", "Name Hasta", "[Name: ]", "Latitud Desde", "[Latitud: ]", "Latitud Hasta", "[Latitud: ]",
                "Aplicar", "Quitar filtro"), shown(activity));
        applyEvidenceFilter(activity, "F", "G", "19", "20");
        assertEquals(List.of("EV-2"), codes(list(activity)));

        press(activity, "Filtrar");
        press(activity, "Quitar filtro");
        // Removing the filter brings back all three evidences.
        assertEquals(List.of("EV-1", "EV-2", "EV-3"), codes(list(activity)));
    }

    @Test
    public void iconListShowsTheIconColumnAsAnImage() {
        // EV-2's ImagePath names an image, so its row gets a picture in the icon column.
        evidence("EV-2", "Foto de entrega", "evidencias.png", "");
        DisplayManagerActivity activity = process("Evidencias");
        View row = list(activity).getChildAt(1);
        // The icon column adds no text line; the row shows only its code and name.
        assertEquals(List.of("EV-2", "Foto de entrega"), screen(row));
        ImageView icon = (ImageView) ((ViewGroup) row.findViewById(R.id.list_object_item_icon)).getChildAt(0);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        // The first row (EV-1) has an empty icon container.
        assertEquals(0, ((ViewGroup) list(activity).getChildAt(0).findViewById(R.id.list_object_item_icon)).getChildCount());
    }

    @Test
    public void databaseChooserReplacesTheDatabaseWithTheChosenFile() throws Exception {
        // External storage is marked mounted so the backup file can be written there and offered
        // by the chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DisplayManagerActivity activity = process("Herramientas");
        // The database file is copied to external storage while OC-1003 still exists; deleting
        // OC-1003 afterwards lets the replacement prove it restored that file.
        Files.copy(context().getDatabasePath("QMobileDB.sql").toPath(), new File(Environment.getExternalStorageDirectory(), "respaldo.sql").toPath());
        db().getTransquery("DELETE FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1003'", null);
        press(activity, "Base de datos");
        assertTrue(current(activity) instanceof DatabaseChooserFragment);

        press(activity, "Seleccione un archivo");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser is built from the intent the app started, a row is clicked, and its result
        // code and Intent are passed back to the app's activity.
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request).setup().get();
        clickRow(chooserList(chooser), "respaldo.sql");
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        press(activity, "Reemplazar");

        assertEquals("OC-1003", query("SELECT Code FROM S3TblObj_OrdenCompra WHERE Code = 'OC-1003'"));
        // Replacing the database ends with a dialog whose positive button finishes the activity.
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private static ListView chooserList(Activity chooser) {
        // The chooser's list is taken as the first child of the content view.
        return (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void queryToFileWritesTheQueryRows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DisplayManagerActivity activity = process("Herramientas");
        assertTrue(current(activity) instanceof ListObjectFragment);
        press(activity, "Exportar");
        // One export file is written to the public "QMobile" directory.
        File[] files = Environment.getExternalStoragePublicDirectory("QMobile").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The export is comma-separated with a trailing comma on each line, header included, and
        // amounts in decimal form such as 820.0.
        assertTrue(text, text.contains("Code,Name,Monto,\nOC-1001,Tornillería,1500.5,\nOC-1002,Pintura,820.0,\nOC-1003,Cableado,3200.0,\n"));
    }

    @Test
    public void queryToFileWithoutExternalStorageSaysSo() {
        // With storage unmounted, export writes nothing and shows a toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        press(process("Herramientas"), "Exportar");
        assertEquals("El almacenamiento externo no está disponible", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backControllerAndBackKeyReturnToThePreviousDisplay() {
        DisplayManagerActivity activity = detail("OC-1001");
        // Opening the form adds a third display on top of the list and the detail.
        press(activity, "Editar");
        // the form has no back controller: the key pops the display
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof DetailFragment);
        // the detail's and the list's back controllers lead to their flows' EnterDisplayId
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof ListObjectUpdateFragment);
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof ProcessMenuFragment);
        // After three backs the menu is shown with nothing left on the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aNewFormAndAPickedProcessStartWithNothingInMemory() {
        evidence("EV-2", "Foto de entrega", "", "19.43");
        DisplayManagerActivity activity = detail("OC-1002");
        // Back from the detail leads to the order list, where "Nueva" opens the form.
        activity.onBackPressed();
        idle();
        press(activity, "Nueva");
        // The new form's fields are empty even though OC-1002 was just shown.
        assertEquals(List.of("Nombre", "[Nombre: ]", "Proveedor", "[Proveedor: ]"), shown(activity).subList(0, 4));

        fromMenu(activity, "Evidencias");
        press(activity, "Filtrar");
        applyEvidenceFilter(activity, "F", "G", "19", "20");
        assertEquals(List.of("EV-2"), codes(list(activity)));
        fromMenu(activity, "Órdenes de compra");
        fromMenu(activity, "Evidencias");
        // Leaving Evidencias and picking it again from the menu drops the filter, so EV-1 returns
        // alongside EV-2.
        assertEquals(List.of("EV-1", "EV-2"), codes(list(activity)));
    }

    // Rules the jobs rest on

    @Test
    public void iconListWithoutAnIconColumnShowsItsRows() {
        // Display 7's ImagePath is no longer marked as an icon column, yet the rows still show
        // their code and name.
        displayProperty("7", "ImagePath").put("IsIcon", "False");
        DisplayManagerActivity activity = process("Evidencias");
        assertEquals(List.of("EV-1", "Factura OC-1001"), screen(list(activity).getChildAt(0)));
    }

    @Test
    public void synchronizeFunctionsSaveAnObjectThatCarriesItsObjectID() {
        // A saveObject function for the "update" operation on orders is added before the sync, so
        // it runs on synchronized updates.
        server.table("QMobileSynchronizeFunctions").add(new LinkedHashMap<>(Map.of("Operation", "update", "ObjectType", "S3TblObj_OrdenCompra",
                "FunctionName", "saveObject", "ParameterName", "", "ParameterValue", "", "FunctionOrder", "1")));
        // Synchronized here rather than in setUp so the added row reaches the app.
        synchronizedApp(server);
        Map<String, String> changed = new LinkedHashMap<>(server.find(server.table("S3TblObj_OrdenCompra"), "Code", "OC-1002"));
        changed.put("Monto", "999");
        server.putObject("S3TblObj_OrdenCompra", changed);
        SynchronizeObjectTypesLF.Init(context(), "prueba");
        // The updated amount arrives locally through the sync.
        assertEquals(999, Double.parseDouble(query("SELECT Monto FROM S3TblObj_OrdenCompra WHERE Code = ?", "OC-1002")), 0);
        // No ERROR log with a message starting "ObjectSync" is written during the sync.
        assertEquals(0, count("SELECT * FROM QMobileLog WHERE Level = 'ERROR' AND Mensaje LIKE 'ObjectSync%'"));
    }
}
