/*
 * Sends pending evidence image files to a server and records each successful send as a local bulk
 * action. Init is the only entry point and uses the static EJECUTANDO flag so that a call made
 * while a pass is running does no work. A pass reads a batch of upload entries, marking each
 * "Proceso" with a fresh SendDate. For each entry it loads the evidence row into a QObject, finds
 * its image file, uploads it and inserts an "AgregarEvidencia" bulk row, then deletes the local
 * files. The Status column of each entry moves to "Completo" on success, back to "Nueva" for
 * retryable failures, or to "Error" when the evidence row or file is absent.
 */
package valremex.qmobile.LoadFunctions;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.HttpConnectionManager;
import valremex.qmobile.Manager.PermissionManager;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.Objects.UploadFileActionEntry;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

/**
 * Has only static members; every database step opens a new DatabaseFactory on the given context
 * instead of sharing one.
 */
public class UploadFileOperationsLF {
    /**
     * Set to true at the start of a pass and cleared both after the labelled block and in the
     * outer catch, so a pass that ends by break or by exception releases it.
     */
    public static boolean EJECUTANDO;
    private static final String TAG = UploadFileOperationsLF.class
            .getSimpleName();

    /**
     * The origen argument is only appended to log tags, so callers can tell which trigger started
     * the pass; it does not change the behaviour.
     */
    public static void Init(final Context context, String origen) {

        try {
            LogUtils.Log(context, new Exception("Inicio"), TAG + " " + origen, LogUtils.Level.INFO, true, true);
            // A second call while a pass is running logs with a "MUTEX" suffix and returns without
            // touching the flag or the database.
            if (EJECUTANDO) {
                LogUtils.Log(context, new Exception("Fin"), TAG + " " + origen + " MUTEX", LogUtils.Level.INFO, true, true);
                return;
            }

            EJECUTANDO = true;

            DatabaseFactory databaseFactory = new DatabaseFactory(context);

            // Each early exit uses break envio, which jumps to the final "Fin" log and the flag
            // reset rather than returning, so EJECUTANDO is never left set by these checks.
            envio:
            {
                // The pass continues only when requiresPermission returns true for
                // WRITE_EXTERNAL_STORAGE; a false result is logged as a missing grant and ends the
                // pass.
                boolean requirePermision = PermissionManager.requiresPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //Si no se tiene el permiso no sigue
                if (!requirePermision) {
                    LogUtils.Log(context, new Exception("No se otorgado el permiso WRITE_EXTERNAL_STORAGE "), TAG + " " + origen, LogUtils.Level.ERROR, true, true);
                    break envio;
                }
                //Si no se tiene conexion no sigue
                if (!TelephonyUtils.isDeviceConnected(context)){
                    LogUtils.Log(context,new Exception ("No tiene conexión a internet"),"EnvioEvidencia", LogUtils.Level.WARN,true,true);
                    break envio;
                }
                //Obtenemos las que se van a recuperar
                final ArrayList<UploadFileActionEntry> evidencias = getUploadFileActionRegistry(context);
                //Si no existen evidencias no sigue
                if (evidencias==null || evidencias.isEmpty()){
                    break envio;
                }

                //Si no hay username no sigue
                if (TelephonyUtils.getUserInfo(databaseFactory,"LogId").isEmpty()){
                    LogUtils.Log(context,new Exception("No cuenta con UserId"),"EnvioEvidencia", LogUtils.Level.ERROR,true,true);
                    updateSendDate(evidencias, context);
                    break envio;
                }

                for (int i = 0; i < evidencias.size(); i++) {

                    UploadFileActionEntry evidencia = evidencias.get(i);

                    try {
                        // The identifier is cleaned in place on the entry object before it is
                        // passed to the upload request.
                        evidencia.setIdentifier(StringUtils.GetStringWhithoutSpecialCharacters(evidencia.getIdentifier()));
                        try {
                            LogUtils.Log(context,new Exception ("Enviando: "+evidencia.getCode()), "EnvioEvidencia", LogUtils.Level.INFO,true,true);
                            // The entry's code, not its identifier, is what selects the evidence
                            // row.
                            QObject objeto = getEvidenceRegistry(evidencia.getCode(),context);
                            if (objeto==null){
                                LogUtils.Log(context, new Exception("No se pudo formar el qObject: " + evidencia.toString()), "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
                                // A missing evidence row is treated as permanent: the entry goes
                                // to "Error" instead of "Nueva".
                                updateFileUploadActionStatus("Error", evidencia.getTime(), evidencia.getSessionId(),"Status", context);
                                continue;
                            }
                            //Obtenemos el archivo para enviarlo
                            File copy = getFileFromPath(objeto,context);
                            if (copy!=null){
                                //Se intenta enviar la evidencia (imagen)
                                if (!executeUploadFileAction(copy,evidencia,context)) {
                                    LogUtils.Log(context,new Exception ("No se pudo enviar la imagen"),"EnvioEvidencia", LogUtils.Level.WARN,true,true);
                                    continue;
                                }
                                //Se guarda la entrada en bulkActions
                                if (!createBulkAction(objeto,evidencia.getSessionId(),evidencia.getTime(),context)){
                                    LogUtils.Log(context,new Exception ("No se pudo guardar la bulk"),"EnvioEvidencia", LogUtils.Level.WARN,true,true);
                                    updateFileUploadActionStatus("Nueva", evidencia.getTime(), evidencia.getSessionId(),"Status", context);
                                    continue;
                                }
                            }else {
                                // A QObject without an existing image file also goes to "Error",
                                // matching the missing-row case above.
                                LogUtils.Log(context,new Exception("No existe el archivo de evidencia"),"EnvioEvidencia", LogUtils.Level.ERROR,true,true);
                                updateFileUploadActionStatus("Error", evidencia.getTime(), evidencia.getSessionId(),"Status", context);
                                continue;
                            }

                            //Se borran el archivo original (sin comprimir) y el comprimido
                            try {
                                // replaceFirst takes a regex, so ".jpg" matches any character
                                // followed by "jpg"; for example "/d/f.jpg.jpg" becomes "/d/f.jpg"
                                // and "/d/f.jpg" becomes "/d/f".
                                File imagenOriginal = new File(objeto.getField("ImagePath").replaceFirst(".jpg",""));
                                if (imagenOriginal.exists()){
                                    imagenOriginal.delete();
                                    LogUtils.Log(context, new Exception("Se borra el archivo no comprimido: "+imagenOriginal.getName()), TAG + " " + origen, LogUtils.Level.DEBUG, true, true);
                                }

                                // The file that was uploaded is deleted only after both the upload
                                // and the bulk insert succeeded; any earlier continue keeps it for
                                // a retry.
                                if (copy.exists()){
                                    copy.delete();
                                    LogUtils.Log(context, new Exception("Se borra el archivo comprimido: "+copy.getName()), TAG + " " + origen, LogUtils.Level.DEBUG, true, true);
                                }
                            }catch (Exception e){
                                LogUtils.Log(context,new Exception("Hubo un error al borrar los archivos original y comprimido: "+e.getMessage()),TAG+" "+origen,LogUtils.Level.ERROR,true,true);
                            }
                        } catch (Exception ex) {
                            LogUtils.Log(context, ex, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
                            //En caso de que realmente algo haya fallado lo regresa a nueva
                            updateFileUploadActionStatus("Nueva", evidencia.getTime(), evidencia.getSessionId(),"Status", context);
                            continue;
                        }
                    } catch (SQLiteException sqlEx) {
                        //Error de base de datos: se regresan todas las evidencias a nueva y se detiene el envio
                        LogUtils.Log(context, sqlEx, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
                        LogUtils.Log(context, new Exception("Numero de evidencias: "
                                + (evidencias != null ? evidencias.size() : "No existen entrada")), "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
                        if (evidencias != null && evidencias.size() > 0) {
                            for (UploadFileActionEntry entrada : evidencias) {
                                updateFileUploadActionStatus("Nueva", entrada.getTime(), entrada.getSessionId(),"Status", context);
                            }
                        }
                        // Ends the loop but not the pass, so control still reaches the "Fin" log
                        // and the flag reset.
                        break;
                    }

                }
            }
            LogUtils.Log(context, new Exception("Fin"), TAG + " " + origen, LogUtils.Level.INFO, true, true);
            EJECUTANDO = false;
        } catch (Exception exc) {
            // Any exception outside the per-entry handlers lands here, which still clears the flag
            // but leaves the batch in whatever statuses it had reached.
            LogUtils.Log(context, exc, TAG + origen, LogUtils.Level.ERROR, true, true);
            EJECUTANDO = false;
        }
    }

    /**
     * For each entry, Status and SendDate are written by two separate updates; a null format gives
     * getCurrentTimeStamp its default pattern.
     */
    private static void updateSendDate(ArrayList<UploadFileActionEntry> uploads, Context context) {
        if (uploads != null && uploads.size() > 0) {
            for (UploadFileActionEntry uploadFileActionEntry : uploads) {
                updateFileUploadActionStatus("Nueva", uploadFileActionEntry.getTime(),
                        uploadFileActionEntry.getSessionId(), "Status", context);
                updateFileUploadActionStatus(TelephonyUtils.getCurrentTimeStamp(null),
                        uploadFileActionEntry.getTime(),
                        uploadFileActionEntry.getSessionId(), "SendDate",
                        context);
            }
        }
    }

    /**
     * Funcion que obtiene la lista de la base de datos
     * */
    private static ArrayList<UploadFileActionEntry> getUploadFileActionRegistry(Context ctx) {
        DatabaseFactory dbFactory = new DatabaseFactory(ctx);
        ArrayList<UploadFileActionEntry> entries = new ArrayList<>();
        try {
            // The row limit comes from the "UploadFileLimit" app setting, and "Nueva" is the
            // single argument bound to the fetch query.
            final Cursor cursor = DatabaseUtils.getCursorFromQuery(false, dbFactory,
                    QueryUtils
                            .getUploadFileQuery(TelephonyUtils.getAppConfigValue(ctx, dbFactory, "UploadFileLimit")),
                    new String[]{"Nueva"}, true, ctx);
            if (cursor != null) {
                // The do-while reads the current row before calling moveToNext, so it relies on a
                // non-null cursor already being positioned on its first row.
                do {
                    UploadFileActionEntry uploadFileActionEntry = new UploadFileActionEntry();
                    // Columns are read by position: 0 code, 1 session id, 2 time, 3 identifier;
                    // the query's select order must match.
                    uploadFileActionEntry.setCode(cursor.getString(0));
                    uploadFileActionEntry.setSessionId(cursor.getString(1));
                    uploadFileActionEntry.setTime(cursor.getString(2));
                    uploadFileActionEntry.setIdentifier(cursor.getString(3));
                    //cambia a proceso
                    updateFileUploadActionStatus("Proceso", uploadFileActionEntry.getTime(),
                            uploadFileActionEntry.getSessionId(), "Status",
                            ctx);
                    entries.add(uploadFileActionEntry);
                    updateFileUploadActionStatus(TelephonyUtils.getCurrentTimeStamp(null),
                            uploadFileActionEntry.getTime(),
                            uploadFileActionEntry.getSessionId(), "SendDate",
                            ctx);
                }
                while (cursor.moveToNext());
                //cierra el cursor
                cursor.close();
            }
            LogUtils.Log(ctx, new Exception("Obtenidas: " + entries.size() + " Evidencias para enviar"),
                    "EnvioEvidencia", LogUtils.Level.INFO, true, true);
        } catch (Exception exc) {
            // If reading fails partway, the entries collected so far are still returned, and the
            // rows already marked "Proceso" keep that status.
            LogUtils.Log(ctx, exc, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
        }

        return entries;
    }

    /**
     * Funcion para obtener el registro Evidencia por el code
     * */
    private static QObject getEvidenceRegistry(String identifier, Context ctx) {
        DatabaseFactory dbFactory = new DatabaseFactory(ctx);
        QObject object = new QObject();
        // Builds a sample object that holds only the object type, its type id and the value passed
        // in under the type's index column; fillEvidence then loads the remaining columns.
        object.setObjectType("S3TblObj_Evidencia");
        object.setObjectTypeId(ColumnManager.getObjectTypeId(dbFactory,object.getObjectType()));
        object.setField(ColumnManager.getObjectTypeIndexColumn(dbFactory, object.getObjectTypeId()),identifier);
        LogUtils.Log(ctx,new Exception("Objeto " + object.toString()+ " creado"),"EnvioEvidencia", LogUtils.Level.DEBUG,true,true);
        // May be null when fillEvidence finds no matching row.
        object = fillEvidence(object,ctx);
        return object;
    }

    /**
     * Returns a File only when the object is non-null, has an ImagePath field and a file exists at
     * that path; every other case, including an exception, logs and returns null.
     */
    private static File getFileFromPath(QObject object, Context context){
        try {
            if (object != null) {
                if (object.fieldExists("ImagePath")) {

                    LogUtils.Log(context,new Exception("ImagePath: "+object.getField("ImagePath")),"EnvioEvidencia", LogUtils.Level.DEBUG,true,true);

                    File original = new File(object.getField("ImagePath"));
                    //Si existe el archivo lo regresa
                    if (original.exists()) {
                        LogUtils.Log(context, new Exception("Archivo existente"), "EnvioEvidencia", LogUtils.Level.INFO, true, true);
                        return original;
                    }
                    else {
                        LogUtils.Log(context,new Exception("Archivo inexistente"),"EnvioEvidencia", LogUtils.Level.ERROR,true,true);
                        return null;
                    }
                } else {
                    LogUtils.Log(context, new Exception("El parametro ImagePath del objeto no existe"), "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
                }
            } else {
                LogUtils.Log(context, new Exception("No se obtuvo QObject para obtener evidencia"), "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
            }
        } catch (Exception exception) {
            LogUtils.Log(context, exception, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
        }
        return null;

    }

    /**
     * Funcion que ejecuta el envio de la evidencia y actualiza el registro para que no se vuelva a enviar.
     * */
    private static boolean executeUploadFileAction(File image, UploadFileActionEntry uploadFileActionEntry, Context context) {
        try {
            // Result rules: an empty response sets "Nueva" and returns false; any non-empty
            // response is first stored in Observacion, and then a response containing "Error"
            // (e.g. "Error 500") sets "Nueva" and returns false, while any other text sets
            // "Completo" and returns true.
            String httpUploadResponse = new HttpConnectionManager(context).getHttpUploadFileResult(uploadFileActionEntry, image);
            LogUtils.Log(context, new Exception("Resultado del envio de: " + uploadFileActionEntry.getCode() + " " + httpUploadResponse), "EnvioEvidencia", LogUtils.Level.INFO, true, true);
            //Revisa la respuesta
            if (!httpUploadResponse.isEmpty()) {
                updateFileUploadActionObservacion(httpUploadResponse, uploadFileActionEntry.getTime(), uploadFileActionEntry.getSessionId(), context);
                if (!httpUploadResponse.contains("Error")) {
                    updateFileUploadActionStatus("Completo", uploadFileActionEntry.getTime(), uploadFileActionEntry.getSessionId(),"Status", context);
                    return true;
                } else {
                    LogUtils.Log(context, new Exception("Error al envío de la evidencia: " + uploadFileActionEntry.getCode() + " " + httpUploadResponse), "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
                    updateFileUploadActionStatus("Nueva", uploadFileActionEntry.getTime(), uploadFileActionEntry.getSessionId(),"Status", context);
                    return false;
                }
            } else {
                updateFileUploadActionStatus("Nueva", uploadFileActionEntry.getTime(), uploadFileActionEntry.getSessionId(),"Status", context);
                return false;
            }
        } catch (Exception e) {
            LogUtils.Log(context, e, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
            updateFileUploadActionStatus("Nueva", uploadFileActionEntry.getTime(), uploadFileActionEntry.getSessionId(),"Status", context);
            return false;
        }
    }

    /**
     * Funcion para crear la entrada en la bulk
     * */
    private static boolean createBulkAction(QObject evidencia, String sessionId, String time, Context context){
        try {
            DatabaseFactory databaseFactory = new DatabaseFactory(context);
            String deviceId = TelephonyUtils.getIDDevice(context);
            String timestamp = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");
            // Reads the bulk template for the "AgregarEvidencia" operation; column 1 holds the
            // code template and column 0 the value template, and a null cursor makes the method
            // return false without logging.
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, QueryUtils.getBulkActionStringQuery(),new String[]{"AgregarEvidencia"},false,null);
            if (cursor!=null){
                //Se asocia a este hilo en el time
                evidencia.setField("Time",time);
                evidencia.setField("SessionId",sessionId);
                //Se obtiene el code y el value
                String code = StringUtils.replaceBulkString(context, cursor.getString(1), evidencia);
                // The Observacion field of the evidence row is appended after the templated value.
                String value = StringUtils.replaceBulkString(context, cursor.getString(0), evidencia)
                        + evidencia.getField("Observacion");
                //Obtenemos la query y llenamos los datos
                String query = QueryUtils.getSaveVisorActionBulkQuery();
                String objectIndexColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory, evidencia.getObjectTypeId());
                // The argument order must match the placeholders of getSaveVisorActionBulkQuery;
                // the ObjectId is read from the evidence's index column, the same column
                // getEvidenceRegistry filled with the code.
                String[] args =  {  code, //Code
                        deviceId, //DeviceId
                        timestamp, //Time
                        value,//Value
                        "AgregarEvidencia",//Operation
                        "Nueva",//Status
                        evidencia.getObjectTypeId(),//ObjectTypeId
                        evidencia.getField(objectIndexColumn)//ObjectId
                };
                //Cierra el cursor
                cursor.close();
                //Insertando a la bulk
                LogUtils.Log(context,new Exception(query+":"+TextUtils.join(",",args)),"EnvioEvidencia", LogUtils.Level.DEBUG,true,true);
                // The insert's boolean result becomes the method's result; a false result makes
                // Init reset the entry to "Nueva".
                if (DatabaseUtils.executeQuery(false,databaseFactory,query,args,true,context)){
                    LogUtils.Log(context,new Exception("Se insertó correctamente la bulk a la BD local: "
                            +" Code: "+code
                            +" Time: "+timestamp
                            +" Value: "+value
                            +" Operation: AgregarEvidencia"),"EnvioEvidencia", LogUtils.Level.INFO,true,true);
                    return true;
                }
                else {
                    LogUtils.Log(context,new Exception("No se pudo insertar la bulk a la BD local: "
                            +" Code: "+code
                            +" Time: "+timestamp
                            +" Value: "+value
                            +" Operation: AgregarEvidencia"),"EnvioEvidencia", LogUtils.Level.INFO,true,true);
                    return false;
                }

            }
            else {
                return false;
            }
        }
        catch (Exception e){
            LogUtils.Log(context,e,"EnvioEvidencia", LogUtils.Level.ERROR,true,true);
            return false;
        }
    }

    /**
     * Funcion para actualizar el estatus del registro en la actividad para enviar evidencia
     * */
    private static void updateFileUploadActionStatus(String status, String time, String sessionId, String columnType, Context context) {
        DatabaseFactory dbFactory = new DatabaseFactory(context);
        LogUtils.Log(context, new Exception("Actualizando la columna "+columnType+" de la evidencia con: "+time+", "+sessionId+"  a "+status), "EnvioEvidencia", LogUtils.Level.DEBUG, true, true);
        // The column to update is chosen by columnType ("Status", "SendDate" or "Observacion"),
        // and the row is matched by time and session id; the first argument is the new value, a
        // status word or a timestamp.
        DatabaseUtils.executeQuery(false, dbFactory,
                QueryUtils.getUpdateFileUploadAction(columnType),
                new String[]{status, time, sessionId}, true, context);

    }

    /**
     * Runs the index-column lookup for the object's type and copies every column of the returned
     * row onto the same object; a null input or a null cursor yields null, and the row is read at
     * the cursor's current position.
     */
    private static QObject fillEvidence(QObject sampleObject, Context context){
        if (sampleObject != null) {
            DatabaseFactory dbFactory = new DatabaseFactory(context);
            //obtiene las columnas
            ArrayList<String> query_columns = ColumnManager.getColumnsByObjectTypePragma(dbFactory, sampleObject.getObjectType());
            //Obtiene el ObjectId (ej. OT_Id)
            String index_column_name = ColumnManager.getObjectTypeIndexColumn(dbFactory,sampleObject.getObjectTypeId());
            //Construye query para obtener la definición del objeto
            String query_object_id = QueryUtils.getObjectIdQueryColumns(false,query_columns,index_column_name,sampleObject.getObjectType());
            Cursor dbCursor = DatabaseUtils.getCursorFromQuery(false,dbFactory,query_object_id,new String[]{sampleObject.getField(index_column_name)},false,null);
            if (dbCursor!=null) {
                String[] columns = dbCursor.getColumnNames();
                for (String columnname : columns) {
                    sampleObject.setField(columnname, DatabaseUtils.getValueFromCursor(dbCursor, columnname));
                }
                dbCursor.close();
            }
            else {
                LogUtils.Log(context,new Exception("No se encontró la evidencia en la BD: "+sampleObject.getField(index_column_name)),"EnvioEvidencia", LogUtils.Level.ERROR,false,true);
                return null;
            }
        }
        else {
            return null;
        }
        return sampleObject;
    }

    /**
     * Stores the raw server response in the Observacion column of the row matched by time and
     * session id, through the same update query builder as the status changes.
     */
    private static void updateFileUploadActionObservacion(String httpUploadResponse, String time, String sessionId, Context context) {
        DatabaseFactory dbFactory = new DatabaseFactory(context);
        DatabaseUtils.executeQuery(false, dbFactory,
                QueryUtils.getUpdateFileUploadAction("Observacion"),
                new String[]{httpUploadResponse, time, sessionId}, false, null);
    }
}
