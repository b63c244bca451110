/*
 * Synchronizes local object and structure tables with a server by calling stored procedures over
 * HTTP and applying the returned rows to the local database. Callers register tables with
 * addTable, or through synchronizeObjectTypes and synchronizeObjectTypesList, which reset the
 * registry. Then synchronizeTables builds pipe- and caret-joined parameters from that registry,
 * fetches the response text and hands it to processData. processData walks the same registry in
 * the same order, pairing each table with one response block, and runs a delete, insert or update
 * per row. The shared state is the ordered table registry and newLastUpdates, the server dates
 * taken in before the update pass. After a row is saved, reflectively chosen functions can run for
 * the object.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.QObjectUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class DataTableUpdaterManager {

    /**
     * Maps table name to table type ("S3TblObjectType" or another type string). Insertion order
     * matters: processData pairs the n-th entry with the n-th block of the server response, and
     * the request parameters list the tables in the same order.
     */
    private LinkedHashMap<String, String> tables;
    private final DatabaseFactory databaseFactory;
    /**
     * Table name to the server's last-update string for that table. Each entry starts as "" and is
     * filled by getLastUpdates. It is passed as lastUpdates to the update pass, so a table's local
     * date is only advanced after that pass.
     */
    private SimpleArrayMap<String, String> newLastUpdates;

    //WeakReference para el contexto de la aplicacion
    private final WeakReference<Context> contextWeakReference;

    /**
     * Only the context is held weakly, so every contextWeakReference.get() below may return null
     * once the context is gone. The DatabaseFactory is created eagerly from the same context.
     */
    public DataTableUpdaterManager(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
        this.tables = new LinkedHashMap<>();
        this.databaseFactory = new DatabaseFactory(context);
    }

    /**
     * Adding a name that is already present replaces its type but keeps its original position in
     * the iteration order.
     */
    public void addTable(String table, String type) {
        this.tables.put(table, type);
    }

    /**
     * Builds the stored-procedure call for one pass over the registered tables, then fetches the
     * data and applies it. Only "delete" and "update" produce a procedure name. Any other type
     * logs (if eraseLog) and returns false before any HTTP call.
     */
    public boolean synchronizeTables(String synchronizeType, SimpleArrayMap<String, String> lastUpdates, String userID, boolean updateLastUpdateDate, boolean eraseLog) {
        String paramNames = "", paramTypes = "", paramValues = "", table_names = "", query_columns = "", query_dates = "", storeProcedure = "", spType;
        boolean containsObjectTypes = false;

        if (synchronizeType.equals("delete")) {
            paramNames = "modification|tables|dates";
            storeProcedure = "QMobile_S3Qry_Get_DeletedData";
            paramTypes = "System.String|System.String|System.String";
            // The tables part comes from Get_DeletedData_Tables_Dates, which adds the name list
            // and the local dates after a further "^".
            paramValues = "Deleted|DeleteMobile|DeleteUser" + userID + "^" + Get_DeletedData_Tables_Dates();
            spType = "StoreProcedure";
        } else if (synchronizeType.equals("update")) {

            // Names and columns gain a trailing "|" per table, e.g. S3TblObj_A and S3TblObj_B give
            // "A|B|". Dates are appended only for object-type tables.
            for (Map.Entry<String, String> pair : tables.entrySet()) {

                if(pair.getValue().equals("S3TblObjectType")){
                    query_columns = query_columns + QueryUtils.getColumnsByObjectType(this.databaseFactory, pair.getKey()) + "|";
                    table_names = table_names + pair.getKey().replace("S3TblObj_", "") + "|";
                    query_dates = query_dates + QueryUtils.getLastUpdateByObjectType(this.databaseFactory, pair.getKey()) + "|";
                    // paramValues is rebuilt on every pass, so its final form follows the branch
                    // taken for the last table in the registry. For an object type it is
                    // userID^names^columns^dates, and otherwise device id^names^columns.
                    paramValues = userID + "^" + table_names + "^" + query_columns + "^" + query_dates;
                    containsObjectTypes = true;
                }else {
                    query_columns = query_columns + QueryUtils.getColumnsByStructType(this.databaseFactory, pair.getKey()) + "|";
                    table_names = table_names + pair.getKey().replace("S3TblObj_", "") + "|";
                    paramValues = TelephonyUtils.getIDDevice(this.contextWeakReference.get()) + "^" + table_names + "^" + query_columns;
                }
            }
            //FIXME Validacion para diferenciar si tiene objectTypes o no
            if (containsObjectTypes){
                paramNames = "UserID|tables|columnas|dates";
                storeProcedure = "QMobile_S3Qry_Get_DataFromModel";
                paramTypes = "System.String|System.String|System.String|System.String";
            }else{
                paramNames = "Imei|tables|columnas";
                paramTypes = "System.String|System.String|System.String";
                storeProcedure = "QMobile_S3Qry_Get_DataFromConfig";
            }
            spType = "StoreProcedure";
        } else {
            paramNames = "";
            storeProcedure = "";
            paramTypes = "";
            paramValues = "";
            spType = "Text";
        }

        // The log runs before the empty-procedure check, so an unknown synchronizeType is still
        // recorded.
        if(eraseLog)
            LogUtils.Log(this.contextWeakReference.get(), new Exception(storeProcedure), "ObjectSync " + synchronizeType + " " + paramValues, LogUtils.Level.DEBUG, true, true);

        if (storeProcedure.isEmpty())
            return false;

        // getHttpData returns null for an empty or error response, and processData turns null into
        // false.
        return synchronizeTables(synchronizeType, lastUpdates, userID, getHttpData(storeProcedure, paramNames, paramTypes, paramValues, "execQueryMulti", spType), updateLastUpdateDate, eraseLog);
    }

    /**
     * Produces "names^dates" with a trailing "|" after each item. For tables S3TblObj_A and
     * S3TblObj_B the result is "A|B|^dateA|dateB|", with each date taken from the local database
     * by QueryUtils.getLastUpdate.
     */
    private String Get_DeletedData_Tables_Dates() {
        String table_names = "";
        String query_dates = "";
        for (Map.Entry<String, String> pair : tables.entrySet()) {
            table_names = table_names + pair.getKey().replace("S3TblObj_", "") + "|";
            query_dates = query_dates + QueryUtils.getLastUpdate(this.databaseFactory, pair.getKey()) + "|";
        }
        return table_names + "^" + query_dates;
    }

    /**
     * Entry point for callers that already hold the response text. It skips the HTTP step and
     * applies the data directly.
     */
    public boolean synchronizeTables(String synchronizeType, SimpleArrayMap<String, String> lastUpdates, String userID, String dataString, boolean updateLastUpdateDate, boolean eraseLog) {

        //FIXME separar por diferentes sincronizaciones y funciones
        return processData(dataString, lastUpdates, synchronizeType, updateLastUpdateDate, eraseLog);
    }

    /**
     * Concatenates one query per registered table, each followed by ";". Object types use
     * getQueryFromObject with the sync type, and other types use getQueryFromStructure.
     */
    private String createUpdateQuerys(String SynchronizeType) {
        String querys = "";
        for (Map.Entry<String, String> pair : tables.entrySet()) {

            if(pair.getValue().equals("S3TblObjectType")){
                querys = querys + QueryUtils.getQueryFromObject(this.contextWeakReference.get(), this.databaseFactory, pair.getKey(), SynchronizeType) + ";";
            }else{
                querys = querys + QueryUtils.getQueryFromStructure(this.contextWeakReference.get(), this.databaseFactory, pair.getKey()) + ";";
            }
        }

        return querys;
    }

    /**
     * Concatenates one deleted-objects query per registered table with no separator added between
     * them.
     */
    private String createDeleteQuerys(String userID) {
        String querys = "";
        for (Map.Entry<String, String> pair : tables.entrySet()) {
            querys = querys + QueryUtils.getDeletedObjectsQuery(this.databaseFactory, pair.getKey(), userID);
        }

        return querys;
    }

    /**
     * Applies a response to the local tables and returns true only when every table block was
     * processed. A null response, an exception anywhere in the loop, or a failed row in a
     * non-object table gives false. Before false is returned for a null response or a caught
     * exception, "No se obtuvieron registros" is logged when eraseLog is set.
     */
    private boolean processData(String dataString, final SimpleArrayMap<String, String> lastUpdates, final String synchronizeType, final boolean updateLastUpdateDate, final boolean eraseLog) {

        if (dataString != null) {
            try {

                // The registry iterator and the block index j advance together. If the response
                // has fewer blocks than registered tables, tables[j] throws and the catch below
                // turns that into false.
                Iterator it = this.tables.entrySet().iterator();

                ArrayList<ArrayList<String>> allQueryValues;
                String[] queryParameters;
                String query;
                Cursor cursor;
                String[] tables = StringUtils.getTables(dataString);
                int j = 0;

                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();

                    String tableName = (String) entry.getKey();
                    String tableType = (String) entry.getValue();

                    // Within a block, row 0 holds the column names and row 1 is skipped. Data
                    // starts at row 2.
                    String rows[] = StringUtils.getRows(tables[j]);

                    if (eraseLog) {
                        LogUtils.Log(this.contextWeakReference.get(), new Exception("Recibidos: " + rows.length + " registros para " + tableName), "ObjectSync " + synchronizeType, LogUtils.Level.INFO, true, true);
                    }

                    // A block with only its two header rows writes nothing and leaves the table's
                    // date untouched. j still advances at the end of the loop.
                    if (rows.length > 2) {

                        String[] columns = StringUtils.getColumns(rows[0]);
                        allQueryValues = new ArrayList<>();

                        String queryInsert = "";
                        String queryUpdate = "";

                        for (int i = 2; i < rows.length; i++) {

                                //Se crea un nuevo arreglo con los registros que se mandan al servicio de insercion o actualizacion
                                ArrayList<String> values = StringUtils.getValues(rows[i]);

                                //FIXME opcion rapida para transformar archivo en segundo plano
                                if(tableType.equals("S3TblObjectType") && synchronizeType.equals("update")){

                                    // Gives each new object row a generated id: the base from
                                    // getObjectID plus its offset. With three data rows (i = 2, 3,
                                    // 4) the ids are base, base+1 and base+2. A non-numeric base
                                    // throws NumberFormatException and fails the whole call. The
                                    // values are appended after the server values, so their
                                    // position in the parameter array is fixed.
                                    values.add(String.valueOf(Long.parseLong(DatabaseUtils.getObjectID(this.databaseFactory, tableName)) + i - 2));
                                    values.add("_default"); //ObjectTypeModeStatus
                                    values.add("False"); //ArchiveTransformed
                                    values.add(String.valueOf(TelephonyUtils.getCurrentTimeStamp(null))); //Updated

                                }

                                allQueryValues.add(values);

                            }

                        // For an update of an object type, two statements are prepared: an insert
                        // and an update keyed on "Code". A structure type uses a single statement.
                        // A delete uses the first column as its key. Any other table type leaves
                        // queryInsert empty.
                        switch (synchronizeType) {
                            case "update":
                                if(tableType.equals("S3TblObjectType")) {
                                    queryInsert = QueryUtils.getInsertObjectTypeQuery(tableName, columns);
                                    queryUpdate = QueryUtils.getUpdateObjectTypeQuery(tableName, columns, "Code");
                                }else if(tableType.equals("S3TblStructureType")){
                                    queryInsert = QueryUtils.getUpdateQuery(tableName, columns);
                                }
                                break;
                            case "delete":
                                queryInsert = QueryUtils.getDeleteObjectType(tableName, columns[0]);
                                break;
                        }

                        boolean res;
                        //Indica si todos los registros de la tabla se guardaron correctamente
                        boolean allRowsSaved = true;

                        //Se agregan los registros
                        for (int i = 0; i < allQueryValues.size(); i++) {

                            //Se inicializa el query a ejecutar (Delete, update o insert)
                            String singleQuery = queryInsert;
                            String code="";
                            String upsert="";

                            // A delete binds only the first value, which is also kept as code for
                            // the evidence lookup and the functions run later.
                            if (synchronizeType.equals("delete")) {

                                //Solo se necesita un parametro oara el query, se utiliza la variable
                                queryParameters = new String[1];
                                queryParameters[0] = allQueryValues.get(i).get(0);
                                code = allQueryValues.get(i).get(0);
                                upsert = "delete";
                            } else {
                                // Insert and update statements bind every value in the row,
                                // including the generated values appended above.
                                queryParameters = allQueryValues.get(i).toArray(new String[allQueryValues.get(i).size()]);

                                // code and upsert are only set here for object types when
                                // updateLastUpdateDate is true. Otherwise upsert stays "" and the
                                // insert statement runs as is. If the columns have no "Code",
                                // indexOf gives -1 and get(-1) throws, which fails the whole call.
                                if(tableType.equals("S3TblObjectType") && updateLastUpdateDate) {
                                    //FIXME Se obtiene el codigo del objecto para saber si el elemento ya existe dentro de las tablas. el campo code debe ser obligatorio
                                    code = allQueryValues.get(i).get(Arrays.asList(columns).indexOf("Code"));

                                    if (QObjectUtils.objectExists(this.databaseFactory, tableName, "Code", code)) {
                                        upsert = "update";
                                    } else {
                                        upsert = "create";
                                    }
                                }
                            }

                            // For an existing object the parameters become the row values followed
                            // by code, e.g. [v1, ..., vn, code], to match the update statement
                            // built with the "Code" key.
                            if(upsert.equals("update")) {

                                //Se utiliza un query distinto para actualizar solo en caso de que exista otro objecto con el mismo id
                                singleQuery = queryUpdate;

                                //Se agrega un parametro extra al parametro que contiene el id del objecto a actualizar
                                ArrayList<String> extraString = new ArrayList<String>(Arrays.asList(queryParameters));
                                extraString.add(code);

                                queryParameters = null;
                                queryParameters = extraString.toArray(new String[extraString.size()]);
                            }

                            if (eraseLog)
                                LogUtils.Log(this.contextWeakReference.get(), new Exception(singleQuery + ":" + TextUtils.join(",", queryParameters)),"ObjectSync " + synchronizeType, LogUtils.Level.DEBUG, true, true);

                            // Both values stay empty unless this is a delete on
                            // S3TblObj_Evidencia. The file is only removed later if both end up
                            // non-empty and the row delete succeeded.
                            String diasHistoriaEvidencia = "";
                            String rutaEvidencia = "";

                            //FIXME opcion qmobile para borrar archivos
                            //La ruta de la evidencia se obtiene antes de borrar el registro
                            if(synchronizeType.equals("delete") && tableName.equals("S3TblObj_Evidencia")){
                                try {

                                    diasHistoriaEvidencia = TelephonyUtils.getAppConfigValue(this.contextWeakReference.get(), new DatabaseFactory(this.contextWeakReference.get()), "Depuracion_DiasHistoria");
                                    //Se valida que el valor configurado sea numerico
                                    Integer.parseInt(diasHistoriaEvidencia);
                                    query = QueryUtils.getRutaEvidenciaQuery();
                                    String[] rutaParameters = new String[]{code};

                                    cursor = DatabaseUtils.getCursorFromQuery(false, this.databaseFactory, query, rutaParameters, false, null);

                                    if (cursor != null) {
                                        // The cursor is read without moving it first. As elsewhere
                                        // in this class, a non-null cursor is relied on to be
                                        // already on its first row.
                                        rutaEvidencia = cursor.getString(0);
                                        cursor.close();
                                    }

                                } catch (Exception e) {
                                    LogUtils.Log(this.contextWeakReference.get(), new Exception("No se pudo ejecutar el borrado del archivo de evidencia. " + e.getMessage()), "DepuracionObjetos", LogUtils.Level.ERROR, true, true);
                                }
                            }

                            res = DatabaseUtils.executeQuery(true, this.databaseFactory, singleQuery, queryParameters, eraseLog, this.contextWeakReference.get());

                            // A failed object-type row only marks the table as incomplete, so
                            // later rows are still tried but the date is not advanced. For any
                            // other type the whole call stops at once with false, skipping the
                            // remaining tables.
                            if (!res) {

                                //Se actualizo el log con el error
                                if (eraseLog)
                                    LogUtils.Log(this.contextWeakReference.get(), new Exception("No se pudo ejecutar la actualizaci\u00f3n de la base de datos"),"ObjectSync " + synchronizeType, LogUtils.Level.DEBUG, true, true);

                                //FIXME se puede utilizar una opcion qmobile
                                if (tableType.equals("S3TblObjectType"))
                                    allRowsSaved = false;
                                else
                                    return false;
                            }else if(!updateLastUpdateDate || upsert.isEmpty()){
                                // Post-processing (file removal and functions) runs only when
                                // dates are being updated and an upsert kind was set. Structure
                                // tables, and passes started with updateLastUpdateDate false, skip
                                // it.
                                continue;
                            }else{

                                if (!diasHistoriaEvidencia.isEmpty()) {
                                    try {
                                        if (!rutaEvidencia.isEmpty()) {
                                            File file = new File(rutaEvidencia);

                                            if (file.exists()) {
                                                // A failed delete is rethrown as an exception, then
                                                // caught and logged just below. The row itself
                                                // counts as saved.
                                                if (!file.delete())
                                                    throw new Exception(rutaEvidencia);
                                                LogUtils.Log(this.contextWeakReference.get(), new Exception("Evidencia " + rutaEvidencia + "eliminada correctamente"), "DepuracionObjetos", LogUtils.Level.DEBUG, true, true);

                                            }else
                                                LogUtils.Log(this.contextWeakReference.get(), new Exception("Evidencia no encontrada. No se borr\u00f3 ning\u00fan archivo."), "DepuracionObjetos", LogUtils.Level.ERROR, true, true);
                                        }
                                    } catch (Exception e) {
                                        LogUtils.Log(this.contextWeakReference.get(), new Exception("No se pudo borrar el archivo de evidencia. " + e.getMessage()), "DepuracionObjetos", LogUtils.Level.ERROR, true, true);
                                    }
                                }

                                //FIXME opcion qmobile para lanzar funciones "sincronias". Por medio de un parametro se puede eviar el nombre de un archivo o nombre de objeto. cambiar parametros fijos. facilitar el control de las fjunciones
                                QObject qObject = QObjectUtils.getQObject(this.databaseFactory, tableName, null, code);
                                if (qObject!= null){
                                    executeSynchronizeFunctions(upsert, qObject);
                                }
                                continue;
                            }
                        }

                        //Si se obtienen todos los registros se reinician las fechas de los ObjectType
                        if (lastUpdates != null && allRowsSaved && lastUpdates.containsKey(tableName)) {

                            // updateObjectTypeDate fails on an empty date. A table whose server
                            // date could not be fetched therefore ends the whole update pass with
                            // false.
                            if (!updateObjectTypeDate(tableName, lastUpdates.get(tableName)))
                                return false;
                            else if (eraseLog)
                                LogUtils.Log(this.contextWeakReference.get(), new Exception("Se actualiz\u00f3 el LastDate del Objeto: " + tableName + " a " + lastUpdates.get(tableName)), "ObjectSync", LogUtils.Level.INFO, true, true);
                        }
                    }
                    j++;
                }
                return true;
            } catch (Exception e) {
                LogUtils.Log(this.contextWeakReference.get(), e, "ObjectSync", LogUtils.Level.ERROR, true, true);
            }
        }
        if (eraseLog) {
            LogUtils.Log(this.contextWeakReference.get(), new Exception("No se obtuvieron registros"), "ObjectSync", LogUtils.Level.DEBUG, true, true);
        }
        return false;
    }

    //FIXME opcion qmobile para lanzar funciones "sincronias". Por medio de un parametro se puede eviar el nombre de un archivo o nombre de objeto. cambiar parametros fijos. facilitar el control de las fjunciones
    private void executeSynchronizeFunctions (String upsert, QObject qObject) {

        String query = QueryUtils.getSynchronizeFunctionQuery();
        String[] queryParameters = {upsert, qObject.getObjectType()};

        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, this.databaseFactory, query, queryParameters, false, null);

        if (cursor != null) {

            SynchronizeFunctionManager synchronizeFunctionManager = new SynchronizeFunctionManager(this.contextWeakReference.get(), qObject);
            Method method;
            boolean response = true;

            do {
                LogUtils.Log(this.contextWeakReference.get(), new Exception("Ejecutando" + cursor.getString(0) + " " + cursor.getString(1)), "ObjectSync", LogUtils.Level.DEBUG, true, true);

                try {
                    //Se configuran los parametros del objeto que contiene la informacion de la sincronizacion
                    if(!cursor.isNull(1))
                        synchronizeFunctionManager.setParameterName(cursor.getString(1));

                    if(!cursor.isNull(2))
                        synchronizeFunctionManager.setParameterValue(cursor.getString(2));

                    //Se utiliza el objeto y las propiedades para localizar y ejecutar el metodo
                    method = synchronizeFunctionManager.getClass().getMethod(cursor.getString(0));
                    response = (Boolean) method.invoke(synchronizeFunctionManager);
                } catch (NumberFormatException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    LogUtils.Log(this.contextWeakReference.get(),e, "ObjectSync", LogUtils.Level.ERROR, true, true);
                }

                //Limpiar Parametros
                synchronizeFunctionManager.setParameterName("");
                synchronizeFunctionManager.setParameterValue("");

            } while(cursor.moveToNext() && response);

            cursor.close();
        }
    }

    /**
     * Returns the raw response text, or null when it is empty or contains an "Error >>" or
     * "Error>>" marker.
     */
    private String getHttpData(String storeProcedure, String paramNames, String paramTypes, String paramValues, String methodName, String spType) {

        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(this.contextWeakReference.get());


        String pMethod = methodName;
        String pSP = storeProcedure;
        String pSPType = spType; //puede ser Text
        String pParameterNames = paramNames;
        String pParameterTypes = paramTypes;
        String pParameterValues = paramValues;


        String execQueryResponse = httpConnectionManager.getExecQueryHttpResult(pMethod, pParameterNames, pParameterTypes, pParameterValues, pSP, pSPType);

        if (execQueryResponse.isEmpty() || execQueryResponse.contains("Error >>") || execQueryResponse.contains("Error>>") ) {
            return null;
        }

        return execQueryResponse;
    }

    //Metodo que cambia la fecha de la ultima actualizacion con la fecha del objeto actual.
    private boolean updateObjectTypeDate(String objectName, String lastUpdate) {
        if (!lastUpdate.isEmpty()) {
            String updateLastUpdateQuery = QueryUtils.getUpdateLastUpdate();
            String[] queryParameters = new String[]{lastUpdate, objectName};

            if (!DatabaseUtils.executeQuery(false, this.databaseFactory, updateLastUpdateQuery, queryParameters, true,this.contextWeakReference.get()))
                return false;
        } else {
            return false;
        }
        return true;
    }

    //Metodo que limpia el objeto de tablas
    public void cleanTables() {
        this.tables = new LinkedHashMap<>();
    }

    /**
     * Full object sync in two passes. First a delete pass over every object type, using server
     * dates fetched beforehand. Then the table list is rebuilt from getObjectTypesQuery(true) and
     * an update pass runs with those dates. An empty user id ends early with true and no sync. A
     * failed delete pass returns false without updating. Both passes use updateLastUpdateDate
     * false, so no files are removed and no functions run, although dates are still advanced in
     * the update pass.
     */
    public boolean synchronizeObjectTypes() {

        this.cleanTables();

        boolean res;
        String userID;
        String query = QueryUtils.getObjectTypesQuery(false);

        // The cursor is opened before the user check, so the empty-user branch must close it.
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, this.databaseFactory, query, null, true,null);
        userID = TelephonyUtils.getUserInfo(databaseFactory, "UserId");

        //FIXME quick validation. crear validation
        if (!userID.isEmpty()) {

            // The dates are rebuilt on every run. Each table starts with "" and keeps it if the
            // server returns no date.
            this.newLastUpdates = new SimpleArrayMap<>();

            if (cursor != null) {

                // Column 1 of the object-type query is the table name, used both as the registry
                // key and as the date key.
                do {
                    this.newLastUpdates.put(cursor.getString(1), "");
                    //FIXME Agregar tablas en un solo query
                    this.addTable(cursor.getString(1), "S3TblObjectType");
                } while (cursor.moveToNext());

                cursor.close();

                //FIXME que sucede si no se consigue la fecha, aplica para delete y update
                //Se cambia la fecha de las actualizaciones de los objetos por la fecha de la base de datos
                this.getLastUpdates();
            }

            res = this.synchronizeTables("delete", null, userID, false, true);

            if (res) { //FIXME revisar respuesta en caso de un cero

                this.cleanTables();

                query = QueryUtils.getObjectTypesQuery(true);
                cursor = DatabaseUtils.getCursorFromQuery(false, this.databaseFactory, query, null, true,null);

                if (cursor != null) {

                    do {
                        //FIXME Agregar tablas en un solo query
                        this.addTable(cursor.getString(1), "S3TblObjectType");
                    } while (cursor.moveToNext());

                    cursor.close();
                }

                res = this.synchronizeTables("update", this.newLastUpdates, userID, false, true);
            } else {
                return false;
            }
        } else {
            if (cursor != null)
                cursor.close();
            return true;
        }

        return res;
    }

    /**
     * Syncs only the named object types. objectList is a comma-separated list of names without the
     * table prefix: "A,B" registers S3TblObj_A and S3TblObj_B. Names are not trimmed, so spaces
     * around commas become part of the table name. An empty list returns false, and an empty user
     * id returns true without syncing. Both passes use updateLastUpdateDate true, so file removal
     * and create, update and delete functions apply.
     */
    public boolean synchronizeObjectTypesList(String objectList) {
        this.cleanTables();

        String[] tables;
        boolean res;
        String userID;

        if (!objectList.isEmpty()) {
            tables = objectList.split(",");

            userID = TelephonyUtils.getUserInfo(this.databaseFactory, "UserId");

            //FIXME quick validation. crear validation
            if (!userID.isEmpty()) {

                this.newLastUpdates = new SimpleArrayMap<>();

                for (String tableName : tables) {
                    this.newLastUpdates.put("S3TblObj_" + tableName, "");
                    this.addTable("S3TblObj_" + tableName, "S3TblObjectType");
                }

                //FIXME Si no se consigue la fecha entonces no hay fecha de actualizacion.
                //Se cambia la fecha de las actualizaciones de los objetos por la fecha de la base de datos
                this.getLastUpdates();

                String allInfo = "";

                // Builds the log text as ":key-value" pairs, e.g. ":S3TblObj_A-dateA:S3TblObj_B-".
                // An empty value marks a missing server date.
                for (int i = 0; i < this.newLastUpdates.size(); i++) {
                    allInfo += ":" + this.newLastUpdates.keyAt(i) + "-" + this.newLastUpdates.valueAt(i);
                }

                //FIXME mensaje con descripcion de la fecha 1
                LogUtils.Log(this.contextWeakReference.get(), new Exception("Fechas de ultima actualizaci\u00f3n en el servidor " + allInfo), "ObjectSync", LogUtils.Level.DEBUG, true, true);

                LogUtils.Log(this.contextWeakReference.get(), new Exception("Ejecutando proceso para eliminar"), "ObjectSync", LogUtils.Level.DEBUG, true, true);
                res = this.synchronizeTables("delete", null, userID, true, true);

                if (res) {

                    this.cleanTables();

                    // The update pass registers the tables in reverse list order. For "A,B" the
                    // request lists B then A, and the response blocks are paired in that same
                    // order.
                    for (int i = (tables.length - 1); i >=0; i--) {
                        //FIXME Agregar tablas en un solo query
                        this.addTable("S3TblObj_" + tables[i], "S3TblObjectType");
                    }

                    LogUtils.Log(this.contextWeakReference.get(), new Exception("Ejecutando proceso para actualizar"), "ObjectSync", LogUtils.Level.DEBUG, true, true);
                    res = this.synchronizeTables("update", this.newLastUpdates, userID, true, true);

                    if (res)
                        LogUtils.Log(this.contextWeakReference.get(), new Exception("Sincronizaci\u00f3n de objetos completa"), "ObjectSync", LogUtils.Level.DEBUG, true, true);
                    else
                        LogUtils.Log(this.contextWeakReference.get(), new Exception("Error en la sinrronizaci\u00f3n de objetos"), "ObjectSync", LogUtils.Level.DEBUG, true, true);


                } else {
                    return false;
                }
            } else {
                return true;
            }

            return res;
        }

        return false;
    }

    //Obtencion de las fechas de las ultimas actualizaciones
    private void getLastUpdates() {
        for (int i = 0; i < this.newLastUpdates.size(); i++) {
            String newLastUpdate = this.getLastUpdateFromObjectType(this.newLastUpdates.keyAt(i));

            if (!newLastUpdate.isEmpty()) {
                this.newLastUpdates.put(this.newLastUpdates.keyAt(i), newLastUpdate);
            }
        }
    }

    /**
     * Asks the server for one object type's refresh time, passing the name without the "S3TblObj_"
     * prefix. Returns the first data row (index 2, after the two header rows), or "" on an empty
     * response, an "Error>>" response or no data row.
     */
    private String getLastUpdateFromObjectType(String objectTable) {

        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(this.contextWeakReference.get());
        String pSP = objectTable.replace("S3TblObj_", "");

        //FIXME Pendiente, aplicar normalizacion
        String pMethod = "execQuery";
        String pParameterNames = "pObjectType";
        String pParameterTypes = "System.String";
        String pSPType = "StoreProcedure";
        String pParameterValues = pSP;
        pSP = "S3Qry_Model_GetRefreshTimeStringByObjectType";

        String lastUpdate = httpConnectionManager.getExecQueryHttpResult(pMethod, pParameterNames, pParameterTypes, pParameterValues, pSP, pSPType);

        if (lastUpdate.isEmpty() || lastUpdate.contains("Error>>"))
            return "";

        String[] data = StringUtils.getRows(lastUpdate);

        if (data.length > 2) {
            return data[2];
        }

        return "";
    }

    //Reinicio de las fechas de ultima actualizacion
    public boolean resetLastUpdate(DatabaseFactory databaseFactory) {
        boolean res = false;
        String resetLastUpateQuery;

        try {
            //FIXME poner try catch para las diferentes opciones, crear metodo general
            resetLastUpateQuery = QueryUtils.getResetLastUpdateQuery();
            res = DatabaseUtils.executeQuery(false, databaseFactory, resetLastUpateQuery, null, false,null);
            //FIXME revisar forma de devolver mensaje de error
        } catch (Exception e) {
            LogUtils.Log(this.contextWeakReference.get(), e, "ObjectSync", LogUtils.Level.ERROR, true, true);
        }
        return res;
    }

    //FIXME depende de una base de datos
    //FIXME usuario databaseFactory general
    public boolean cleanObjectTypeTables() {

        try {
            String query = QueryUtils.getObjectTypesQuery(false);
            String clearQuery;

            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, this.databaseFactory, query, null, false,null);

            if (cursor != null) {

                do {
                    clearQuery = QueryUtils.getCleanObjectTypeTable(cursor.getString(1));
                    if (!DatabaseUtils.executeQuery(true, this.databaseFactory, clearQuery, null, false, null)) {
                        cursor.close();
                        return false;
                    }
                } while (cursor.moveToNext());

                cursor.close();

                return true;
            }
        } catch (Exception e) {
            LogUtils.Log(this.contextWeakReference.get(), e, "ObjectSync", LogUtils.Level.ERROR, true, true);
        }
        return false;
    }
}
