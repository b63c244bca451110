/*
 * Saves a captured evidence image as a database record. The image is compressed, and two objects
 * go into MemoryObjectsManager: a TipoEvidencia object and an Evidencia object with the image
 * path, stored location and GPS status text. FunctionManager then saves the "Evidencia" entry. The
 * private builders take type ids from ColumnManager and fields from a query or from
 * SharedPreferences. Each step is logged through LogUtils, and a caught exception is logged, shown
 * as a toast and returned as false.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.ImageUtils;
import valremex.qmobile.Util.LocationUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

public class EvidenceFileManager {


    /**
     * Returns true only when FunctionManager.saveObject succeeds, and false on a failed save or
     * any exception. Both memory keys are filled before setParameterValue and saveObject run.
     */
    public static boolean saveObjectDB(Context ctx, DatabaseFactory databaseFactory, final String imagePath, String typeEvd) {

        try {
            File imageFile = new File(imagePath);
            File _imageFile = ImageUtils.compressFile(imageFile, ctx, databaseFactory);
            // A failed compression is logged but does not stop the save; the original file is
            // kept, and its path is stored instead.
            if (_imageFile == null) {
                LogUtils.Log(ctx, new Exception("No se pudo comprimir la evidencia"), "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
            }

            imageFile = _imageFile != null ? _imageFile : imageFile;

            LogUtils.Log(ctx, new Exception("Guardando en memoria TipoEvidencia " + typeEvd), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
            MemoryObjectsManager.putObject("TipoEvidencia", getTipoEvidencia(databaseFactory, typeEvd, ctx));
            LogUtils.Log(ctx, new Exception("Guardando en memoria Evidencia " + imageFile.getPath()), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
            MemoryObjectsManager.putObject("Evidencia", createEvidence(databaseFactory, imageFile.getPath(), ctx));


            FunctionManager functionManager = new FunctionManager(ctx, null);
            functionManager.setParameterValue("Evidencia");

            if (!functionManager.saveObject()) {
                LogUtils.Log(ctx, new Exception("No se pudo guardar la evidencia en la base de datos"), "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
                return false;
            }

            // Reads the saved Evidencia back from memory just to log it.
            QObject evidence = MemoryObjectsManager.getObject("Evidencia");
            LogUtils.Log(ctx, new Exception("Agregados los datos de la Evidencia a la memoria " + evidence.toString()), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
            // Resets the parameter name once the save is done.
            functionManager.setParameterValue("");

            LogUtils.Log(ctx, new Exception("Evidencia guardada en la base de datos"), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
            return true;

        } catch (Exception ex) {
            // Compression, lookup and save errors all end here, and the user sees the
            // save_evidence_error toast.
            LogUtils.Log(ctx, ex, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
            MessageUtils.showToast(ctx, R.string.save_evidence_error);
            return false;
        }

    }


    /**
     * Resolves the object type id and its index column through ColumnManager, then stores column 0
     * of the lookup by typeEvd under that column. When the cursor is null, the object has no such
     * field.
     */
    private static QObject getTipoEvidencia(DatabaseFactory databaseFactory, String typeEvd, Context context) {

        QObject object = new QObject();
        object.setObjectType("S3TblObj_TipoEvidencia");
        object.setObjectTypeId(ColumnManager.getObjectTypeId(databaseFactory, object.getObjectType()));
        String objectTypeIndexColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory, object.getObjectTypeId());

        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getTipoEvidenciaQuery(objectTypeIndexColumn), new String[]{typeEvd}, false, null);
        if (cursor != null) {
            object.setField(objectTypeIndexColumn, cursor.getString(0));
            cursor.close();
        }
        LogUtils.Log(context, new Exception(object.toString()), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
        return object;
    }


    /**
     * Builds the Evidencia object from the image path and the location values kept in
     * SharedPreferences. Latitud and Longitud are null when they were never stored.
     */
    private static QObject createEvidence(DatabaseFactory databaseFactory, String imagePath, Context ctx) {

        // Runs before the preferences are read, so any status it writes is included in Observacion
        // below.
        LocationUtils.UpdateStatusGPSPermission(ctx, "createEvidence GoogleFusedLocationTracking");

        QObject evidence = new QObject();
        evidence.setObjectType("S3TblObj_Evidencia");
        evidence.setObjectTypeId(ColumnManager.getObjectTypeId(databaseFactory, evidence.getObjectType()));

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("ImagePath", imagePath);

        SharedPreferences shared = ctx.getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
        String latitud = shared.getString("LATITUD", null);
        String longitud = shared.getString("LONGITUD", null);
        fields.put("Latitud", latitud);
        fields.put("Longitud", longitud);
        // Packs the timing and status values into one pipe-separated string, writing NULL for each
        // missing key. GPS_STATUS and PERMISSION_STATUS carry no label, so with nothing stored the
        // text is
        // |TIME_LOCATION:NULL|ACCURACY:NULL|NULL|GPS_STATUS_TIME:NULL|NULL|PERMISSION_STATUS_TIME:NULL.
        String observacion = "" +
                "|TIME_LOCATION:" + shared.getString("TIME_LOCATION", "NULL") + "" +
                "|ACCURACY:" + shared.getString("ACCURACY", "NULL") + "" +
                "|" + shared.getString("GPS_STATUS", "NULL") + "" +
                "|GPS_STATUS_TIME:" + shared.getString("GPS_STATUS_TIME", "NULL") + "" +
                "|" + shared.getString("PERMISSION_STATUS", "NULL") + "" +
                "|PERMISSION_STATUS_TIME:" + shared.getString("PERMISSION_STATUS_TIME", "NULL") + "";
        fields.put("Observacion", observacion);
        LogUtils.Log(ctx, new Exception("createEvidence: Origen: " + shared.getString("ORIGEN_LOCACION", "NULL") + " Provider: " + shared.getString("PROVIDER", "NULL") + " Latitud: " + shared.getString("LATITUD", "NULL") + " Longitud: " + shared.getString("LONGITUD", "NULL") + " Accuracy: " + shared.getString("ACCURACY", "NULL") + " Time: " + shared.getString("TIME_LOCATION", "NULL") + ""), "CapturaEvidencia", LogUtils.Level.INFO, true, true);


        // The whole map is set as the object's fields, and the finished object is then logged.
        evidence.setFIelds(fields);
        LogUtils.Log(ctx, new Exception(evidence.toString()), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
        return evidence;
    }

}
