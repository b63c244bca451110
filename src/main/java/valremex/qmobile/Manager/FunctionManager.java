/*
 * Runs one scripted action per call against in-memory QObjects and the local SQLite database. A
 * caller first sets parameterName, parameterValue and namedData, then calls one public action,
 * which reads those fields as its arguments. The actions create, fill, save, delete and transition
 * objects held by MemoryObjectsManager under string keys, and read or write rows through
 * DatabaseFactory, DatabaseUtils, QueryUtils and ColumnManager. Some actions also queue background
 * workers, start an ExecuteQueryAsyncTask or send a broadcast. Each action returns true on
 * success; on failure most show a toast or write a log entry and return false.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.OnSynchronizeCommunicationListener;
import valremex.qmobile.Objects.FilterObject;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Task.ExecuteQueryAsyncTask;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;
import valremex.qmobile.WorkManagers.SendBulkOperationsWM;
import valremex.qmobile.WorkManagers.UploadFileOperationsWM;

public class FunctionManager {
    /**
     * Memory key for the object or filter that createObject, createFilter and findObject work on.
     * It starts as null, so it must be set before any action that reads it.
     */
    private String parameterName;
    /**
     * Main argument of most actions. It is either a memory key, an alias or operation id, or
     * several values joined with ^ that the action splits. It starts as null and must be set
     * before any action reads it.
     */
    private String parameterValue;
    /**
     * Extra key/value arguments. fillFromDatabase and saveUploadFileAction read only the first
     * entry, fillFromForm copies every entry, and createFilter expects keys of the form
     * Field-Suffix.
     */
    private SimpleArrayMap<String, String> namedData;

    /**
     * Held weakly so that keeping this manager does not keep the Context from being garbage
     * collected. Every toast, log call and broadcast reads it through get().
     */
    private final WeakReference<Context> contextWeakReference;
    /**
     * Built once from the constructor's context and passed to every database helper call in this
     * class.
     */
    private final DatabaseFactory databaseFactory;
    private final OnSynchronizeCommunicationListener mListener;


    public FunctionManager(Context context, OnSynchronizeCommunicationListener listener) {
        this.contextWeakReference = new WeakReference<>(context);
        this.databaseFactory = new DatabaseFactory(context);
        // Starts empty rather than null, so the namedData.size() checks work before setNamedData
        // is called. The two string parameters are not given defaults and stay null.
        this.namedData = new SimpleArrayMap<>();
        this.mListener = listener;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public SimpleArrayMap<String, String> getNamedData() {
        return namedData;
    }

    /**
     * Replaces the map reference. Of the actions, only saveUploadFileAction tests namedData for
     * null before using it.
     */
    public void setNamedData(SimpleArrayMap<String, String> namedData) {
        this.namedData = namedData;
    }

    //region Funciones Objetos
    //Metodo para crear un OObject. En los parametros tendra el nombre del ojbeto y su alias
    public boolean createObject() {
        // Both values are required: parameterName becomes the memory key and parameterValue is the
        // alias used to find the object type. For example, name "order" with a known alias stores
        // a new empty QObject of that type under "order".
        if (!parameterName.isEmpty() && !parameterValue.isEmpty()) {
            String alias = parameterValue;
            String objectKey = parameterName;
            QObject object = new QObject();
            // The type id and the type name are looked up separately by the same alias. If either
            // lookup yields null, the object is rejected at the next check.
            object.setObjectTypeId(ColumnManager.getObjectTypeIdByAlias(databaseFactory, alias));
            object.setObjectType(ColumnManager.getObjectTypeNameByAlias(databaseFactory, alias));

            if (object.getObjectType() == null || object.getObjectTypeId() == null) {
                MessageUtils.showToast(contextWeakReference.get(), R.string.cant_add_object);
                return false;
            } else {
                // The object is stored with no fields yet. fillFromDatabase, fillFromForm or
                // findObject can fill it later by using the same key.
                MemoryObjectsManager.putObject(objectKey, object);
                return true;
            }
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameters);
            return false;
        }
    }

    //Metodo para rellenar un Objeto desde la base de datos con los datos de una select
    //indexName hace referencia al nombre del indice de la tabla ejemplo: iOrder
    //indexValue hace referencia al valor especifico del indice para la consulta
    public boolean fillFromDatabase() {
        // parameterValue is the memory key of an object that already exists. Its type decides
        // which table and columns the select uses, and the first namedData pair gives the column
        // to filter on and the value to match.
        try {
            if (!parameterValue.isEmpty()) {
                QObject object = MemoryObjectsManager.getObject(parameterValue);
                // Needs at least one namedData pair and an existing object. Otherwise a single
                // toast covers both cases.
                if (namedData.size() > 0 && object != null) {
                    // Only entry 0 is used. With namedData {"iOrder":"15"}, the select filters on
                    // iOrder with "15" as its only bound parameter; any further pairs are ignored.
                    String indexName = namedData.keyAt(0);
                    String indexValue = namedData.valueAt(0);

                    //se obtienen las columnas de la tabla y se construye la consulta para la tabla
                    String query = QueryUtils.getObjectIdQueryColumns(false, ColumnManager.getColumnsByObjectTypeIdPragma(databaseFactory, object.getObjectTypeId()), indexName, object.getObjectType());
                    String[] params = {indexValue};

                    // Values are then read from the current row without first moving the cursor. A
                    // null cursor is reported as no database result.
                    Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
                    if (cursor != null) {
                        //se itera por cada una de las columnas obtenidas, para agregar cada columna como campo del O Objeto
                        for (String column : cursor.getColumnNames()) {
                            String fieldValue = DatabaseUtils.getValueFromCursor(cursor, column);
                            addObjectField(column, fieldValue, object);
                        }

                        // The object is stored again under the same key after its fields are set.
                        MemoryObjectsManager.putObject(parameterValue, object);

                        //se cierra el cursor para liberar recursos
                        cursor.close();
                        return true;
                    } else {
                        MessageUtils.showToast(contextWeakReference.get(), R.string.no_database_result);
                    }

                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.no_objects_to_fill);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    /**
     * Sets one field and ignores a null object. An ArrayIndexOutOfBoundsException from setField is
     * caught here, so the loops that call this go on with the remaining columns.
     */
    private void addObjectField(String column, String fieldValue, QObject object) {
        if (object != null) {
            try {
                object.setField(column, fieldValue);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_objects_to_fill);
            }
        }
    }

    //usar cuando se rellena el objecto desde una forma
    public boolean fillFromForm() {
        // Copies every namedData pair into the object stored under parameterValue, using the key
        // as the field name. For example, {"Qty":"3"} sets field Qty to "3". Nothing is read from
        // the database.
        try {
            if (!parameterValue.isEmpty()) {
                QObject object = MemoryObjectsManager.getObject(parameterValue);
                if (namedData.size() > 0 && object != null) {
                    for (int i = 0; i < namedData.size(); i++) {
                        String field = namedData.keyAt(i);
                        String value = namedData.valueAt(i);
                        object.setField(field, value);
                    }
                    // The object is stored again under the same key after every pair has been
                    // applied.
                    MemoryObjectsManager.putObject(parameterValue, object);
                    return true;
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.no_objects_to_fill);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //usar cuando se quiere borrar un objecto de la memoria, como un ok en una forma
    public boolean cleanObject() {
        // Removes only the object stored under parameterValue. It returns true whether or not
        // anything was stored under that key.
        if (!parameterValue.isEmpty()) {
            MemoryObjectsManager.deleteObject(parameterValue);
            return true;
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            return false;
        }
    }

    //usar cuando se quiere limpiar todos los objectos de las variables
    public boolean cleanAllObjects() {
        // Clears all three stores kept by MemoryObjectsManager (objects, filters and variables)
        // and always returns true.
        MemoryObjectsManager.cleanObjects();
        MemoryObjectsManager.cleanFilters();
        MemoryObjectsManager.cleanVariables();
        return true;
    }

    //Metodo para borrar el objeto y sus hijos de la Base de Datos (debe borrar en cascada)
    //indexName hace referencia al nombre del campo indice de la tabla ejemplo: iOrder
    //indexValue hace referencia al valor especifico del indice.
    public boolean deleteObject() {
        // Runs in this order: find the index column of the object's type, delete the child rows,
        // delete the object's own row by its index value, then record a "Deleted" entry. If a step
        // fails, the later steps are skipped. The object itself is not removed from memory here.
        try {
            if (!parameterValue.isEmpty()) {
                QObject object = MemoryObjectsManager.getObject(parameterValue);
                if (object != null) {
                    // The index column name comes from the type's metadata, not from namedData.
                    // The object must already carry that field; the next check tests this.
                    String indexName = ColumnManager.getObjectTypeIndexColumn(databaseFactory, object.getObjectTypeId());

                    if (object.fieldExists(indexName)) {
                        // Child rows are deleted first, so the parent row is only deleted after
                        // every child delete has succeeded.
                        if (deleteSons(object, indexName)) {
                            String query = QueryUtils.getDeleteObjectType(object.getObjectType(), indexName);
                            String[] params = {object.getField(indexName)};

                            if (DatabaseUtils.executeQuery(false, databaseFactory, query, params, false, null)) {
                                // The index value is read from the object again so that the logged
                                // key matches the row that was just deleted.
                                if (addModifiedObject(object, object.getField(indexName), "Deleted")) {
                                    return true;
                                } else {
                                    MessageUtils.showToast(contextWeakReference.get(), R.string.error_adding_modified_object);
                                }
                            } else {
                                MessageUtils.showToast(contextWeakReference.get(), R.string.object_delete_error);
                            }

                        } else {
                            MessageUtils.showToast(contextWeakReference.get(), R.string.cant_delete_sons);
                        }
                    } else {
                        MessageUtils.showToast(contextWeakReference.get(), R.string.object_not_having_index);
                    }
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.no_objects_to_delete);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //Metodo qu eborra los hijos de un objeto
    private boolean deleteSons(QObject object, String indexName) {
        // Looks up the child types of the object's type. Each result row gives a type name in
        // column 0 and, in column 1, the column that links it to this parent. Every child table is
        // then cleared of rows whose link column equals the parent's index value.
        String query = QueryUtils.getObjectSons();
        String[] params = {object.getObjectTypeId()};
        String indexValue = object.getField(indexName);

        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
        if (cursor != null) {
            boolean result = true;
            // Keyed by child type name. SimpleArrayMap.put replaces the value for a key it already
            // holds, so if two rows have the same type only the last link column is kept.
            SimpleArrayMap<String, String> sons = new SimpleArrayMap<>();

            // do/while reads the current row before advancing, so the first row is handled without
            // a separate move.
            do {
                sons.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());

            // For example, parent index value "15" and a child row (child type, "iOrder") delete
            // that child's rows whose iOrder matches "15". The loop stops at the first failed
            // delete, and deletes that already ran are not undone.
            for (int i = 0; i < sons.size(); i++) {
                query = QueryUtils.getDeleteObjectType(sons.keyAt(i), sons.valueAt(i));
                params = new String[]{indexValue};
                if (!DatabaseUtils.executeQuery(false, databaseFactory, query, params, false, null)) {
                    result = false;
                    break;
                }
            }
            return result;
        } else {
            // No cursor is taken to mean there are no child types, which counts as success.
            return true;
        }
    }

    //Register en la tabla ModifiedObjects
    private boolean addModifiedObject(QObject object, String indexValue, String action) {
        // Writes one change-log row of type id, index value, action and current timestamp.
        // deleteObject passes "Deleted" and saveObject passes "Updated". The result is the
        // executeQuery return value.
        String query = QueryUtils.getInsertModifiedObjectQuery();
        String[] params = {object.getObjectTypeId(), indexValue, action, TelephonyUtils.getCurrentTimeStamp(null)};
        return DatabaseUtils.executeQuery(false, databaseFactory, query, params, false, null);
    }

    //Metotod para guardar un Objeto en la Base de Datos. (update o insert según sea el caso)
    public boolean saveObject() {
        // Builds two parallel lists from the object stored under parameterValue: columns holds the
        // names and fields holds the bound values. It adds parent links, a code and audit columns,
        // appends the trailing values, and runs one save query. It then writes an "Updated"
        // change-log row and reloads the saved row into the in-memory object.
        try {
            if (!parameterValue.isEmpty()) {
                QObject object = MemoryObjectsManager.getObject(parameterValue);
                if (object != null) {
                    // Both lists come from the same fields map, so position i in columns matches
                    // position i in fields. Every later add must go to both lists, except the
                    // trailing values described below.
                    ArrayList<String> columns = new ArrayList<>(object.getFields().keySet());
                    ArrayList<String> fields = new ArrayList<>(object.getFields().values());

                    // May append parent link columns and their values to the lists. It does not
                    // add them to the object's fields.
                    addObjectParents(object, columns, fields);//obtiene los campos padre del objeto a guardar si es necesario

                    String code = "";
                    // When the app config KeyByCode is "1", a new ObjectID is always fetched, and
                    // a Code is generated if the object has none.
                    String keyByCode = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory, "KeyByCode");
                    if (keyByCode.equals("1")) {
                        code = String.valueOf(DatabaseUtils.getObjectID(databaseFactory, object.getObjectType()));
                        if (!columns.contains("Code")) {
                            columns.add("Code");
                            // The generated Code is the UTC time in yyyyMMddHHmmssSSS, then the
                            // type id and the device id, joined by underscores. For example, type
                            // id 7 gives 17 digits, then "_7_", then the device id. The Code is
                            // also set on the object so it is kept after the save.
                            String codeValue = TelephonyUtils.getCurrentTimeStamp("yyyyMMddHHmmssSSS", "UTC")
                                    + "_" + object.getObjectTypeId() + "_" + TelephonyUtils.getIDDevice(contextWeakReference.get());
                            fields.add(codeValue);
                            object.setField("Code", codeValue);
                        }
                    } else {
                        // Without KeyByCode, an ObjectID is fetched only when the object has no
                        // ObjectID field. Otherwise code stays empty and is left out of the
                        // trailing values.
                        if (!columns.contains("ObjectID")) {
                            code = String.valueOf(DatabaseUtils.getObjectID(databaseFactory, object.getObjectType()));
                        }
                    }

                    // Each audit column is added only when the type's table has it, and the same
                    // value is also written to the in-memory object. EstadoEtapa is set to "Nueva"
                    // on every save of such a type.
                    if (ColumnManager.objectTypeContainsColumn(databaseFactory, object.getObjectType(), "EstadoEtapa")) {
                        columns.add("EstadoEtapa");
                        fields.add("Nueva");
                        object.setField("EstadoEtapa", "Nueva");
                    }

                    // UserUltMod records the device id. prevalidateObject later compares this
                    // value with the current device to decide whether the object is locked.
                    if (ColumnManager.objectTypeContainsColumn(databaseFactory, object.getObjectType(), "UserUltMod")) {
                        columns.add("UserUltMod");
                        String idDevice = TelephonyUtils.getIDDevice(contextWeakReference.get());
                        fields.add(idDevice);
                        object.setField("UserUltMod", idDevice);
                    }

                    // CreationUser takes the Login value from the stored user info.
                    if (ColumnManager.objectTypeContainsColumn(databaseFactory, object.getObjectType(), "CreationUser")) {
                        columns.add("CreationUser");
                        String login = TelephonyUtils.getUserInfo(databaseFactory, "Login");
                        fields.add(login);
                        object.setField("CreationUser", login);
                    }

                    // These trailing values follow every named column and have no entry in
                    // columns, so their order here is fixed. It is the code (only when non-empty and
                    // the object has no ObjectID column of its own), then "_default", "False" and
                    // the timestamp. Leaving out the code shortens the parameter list by one.
                    if (!code.isEmpty() && !columns.contains("ObjectID")) {
                        fields.add(code);
                    }
                    fields.add("_default");
                    fields.add("False");
                    fields.add(String.valueOf(TelephonyUtils.getCurrentTimeStamp(null)));

                    // Only the column names shape the query; the trailing values are bound by
                    // position. For example, with one field Qty=3, a parent link iOrder=15,
                    // KeyByCode off, no ObjectID field and only EstadoEtapa among the audit
                    // columns, columns is [Qty, iOrder, EstadoEtapa] and the bound values are [3,
                    // 15, Nueva, code, _default, False, timestamp].
                    String query = QueryUtils.getUpdateObjectTypeQuery(object.getObjectType(), columns.toArray(new String[columns.size()]));
                    if (DatabaseUtils.executeQuery(true, databaseFactory, query, fields.toArray(new String[fields.size()]), true, contextWeakReference.get())) {

                        // The index value is read from the object after the save. It is used both
                        // for the change-log row and for reloading the row.
                        String indexName = ColumnManager.getObjectTypeIndexColumn(databaseFactory, object.getObjectTypeId());
                        String indexValue = object.getField(indexName);

                        // An "Updated" entry is written whether the save inserted a new row or
                        // changed an existing one.
                        if (addModifiedObject(object, indexValue, "Updated")) {
                            // Re-reads the saved row by its index value so that values set in the
                            // database, such as defaults, are copied into the in-memory object.
                            // That object is stored again under parameterValue.
                            if (fillObject(parameterValue, object, indexName, indexValue)) {
                                LogUtils.Log(contextWeakReference.get(), new Exception("Agregado los datos del objeto al objeto en memoria"), "SaveObject", LogUtils.Level.DEBUG, false, true);
                                return true;
                            } else {
                                LogUtils.Log(contextWeakReference.get(), new Exception("No se agregaron los datos del objeto al objeto en memoria"), "SaveObject", LogUtils.Level.ERROR, false, true);
                                MessageUtils.showToast(contextWeakReference.get(), R.string.error_adding_object_memory);
                            }

                        } else {
                            LogUtils.Log(contextWeakReference.get(), new Exception("Error al agregar modified object"), "SaveObject", LogUtils.Level.ERROR, false, true);
                            MessageUtils.showToast(contextWeakReference.get(), R.string.error_adding_modified_object);
                        }
                    } else {
                        LogUtils.Log(contextWeakReference.get(), new Exception("Error al guardar el objeto"), "SaveObject", LogUtils.Level.ERROR, false, true);
                        MessageUtils.showToast(contextWeakReference.get(), R.string.save_error);
                    }
                } else {
                    LogUtils.Log(contextWeakReference.get(), new Exception("El objeto no cuenta con un identificador valido"), "SaveObject", LogUtils.Level.ERROR, false, true);
                    MessageUtils.showToast(contextWeakReference.get(), R.string.object_not_having_index);
                }
            } else {
                LogUtils.Log(contextWeakReference.get(), new Exception("No se especificó el valor del parametro"), "SaveObject", LogUtils.Level.ERROR, false, true);
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            LogUtils.Log(contextWeakReference.get(), e, "SaveObject", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //Necesario para agregar los IdPadre a los objetos cuando la operacion conlleva a una actualizacion
    private void addObjectParents(QObject object, ArrayList<String> columns, ArrayList<String> fields) {
        // Looks up the parent link columns of the object's type. For each link the object does not
        // already set, it takes the index value of the in-memory object stored under a key equal
        // to the link column name, and appends the name and value to the lists. Links with no such
        // object in memory are skipped.
        try {
            String query = QueryUtils.getObjectTypeParentsQuery();
            String[] params = {object.getObjectTypeId()};

            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
            if (cursor != null) {
                do {
                    // A parent id already set on the object wins, and nothing is looked up for
                    // that link.
                    if (!object.fieldExists(cursor.getString(0))) {//Verifica si en el objeto se especificó un Id Padre
                        QObject parentObject = MemoryObjectsManager.getObject(cursor.getString(0));
                        if (parentObject != null) {
                            // The value used is the parent's own index column, read from the
                            // parent object's fields.
                            String indexColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory, parentObject.getObjectTypeId());
                            String fieldValue = parentObject.getField(indexColumn);

                            // Only the two lists change. The object's fields do not get the parent
                            // link.
                            columns.add(cursor.getString(0));
                            fields.add(fieldValue);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
    }

    //Para rellenar el objeto despues de haber guardado los datos
    private boolean fillObject(String objectKey, QObject object, String indexName, String indexValue) {
        // Shared by saveObject. It selects the type's columns filtered by indexName = indexValue,
        // copies each column of the row into the object, and stores the object under objectKey. It
        // returns false when no row comes back.
        try {
            String query = QueryUtils.getObjectIdQueryColumns(false, ColumnManager.getColumnsByObjectTypeIdPragma(databaseFactory, object.getObjectTypeId()), indexName, object.getObjectType());
            String[] params = {indexValue};

            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
            if (cursor != null) {
                // The same column-to-field copy as in fillFromDatabase and findObject, each
                // through addObjectField.
                for (String column : cursor.getColumnNames()) {
                    String fieldValue = DatabaseUtils.getValueFromCursor(cursor, column);
                    addObjectField(column, fieldValue, object);
                }

                MemoryObjectsManager.putObject(objectKey, object);//binding del objecto Actual

                cursor.close();
                return true;
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.fill_object_error);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //endregion

    //region Funciones Bulks
    //Metodo para guardar un Bulk en la Base de Datos.
    public boolean saveBulk() {
        // parameterValue is the operation id here, not a memory key. The object used is the last
        // one put into MemoryObjectsManager. If there is none, the method returns false without a
        // toast.
        try {
            if (!parameterValue.isEmpty()) {
                // getLastObject decides which object the bulk is built from, so the most recent
                // putObject call before this action matters.
                Map.Entry<String, QObject> entry = MemoryObjectsManager.getLastObject();
                if (entry != null) {
                    QObject object = entry.getValue();
                    // The arguments are passed in a fixed order: the object first, then the
                    // operation id.
                    if (InsertBulk(object, parameterValue)) {
                        LogUtils.Log(contextWeakReference.get(), new Exception("Sí se guardó la bulk local de la transición de la OC"), "saveBulk", LogUtils.Level.INFO, false, true);
                        // The SendBulkOperationsWM worker is queued only after the local insert
                        // succeeds. The action returns true once the worker is queued.
                        TelephonyUtils.AddWorker(contextWeakReference.get(),
                                SendBulkOperationsWM.class, "saveBulk", true);
                        return true;
                    } else {
                        LogUtils.Log(contextWeakReference.get(), new Exception("No se pudo guardar la bulk local de la transición de la OC"), "saveBulk", LogUtils.Level.ERROR, false, true);
                    }
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    /**
     * Takes the object as param[0] and the operation id as param[1]. It reads the bulk templates
     * for that operation and expands both against the object. It then inserts one row with status
     * "Nueva", the device id, a timestamp, the type id and the object's index value. Any exception
     * is logged and gives false.
     */
    private boolean InsertBulk(Object... param) {
        boolean result = false;
        try {
            if (param.length > 0) {
                final QObject object = (QObject) param[0];
                final String operationID = (String) param[1];
                final String code = TelephonyUtils.getIDDevice(contextWeakReference.get());
                // Timestamp format uses a colon before the milliseconds, yyyy-MM-dd HH:mm:ss:SSS.
                final String Time = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");
                String Value = "";

                String queryValue = null;
                String[] params = null;

                String query = QueryUtils.getBulkActionStringQuery();
                params = new String[]{operationID};
                Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
                if (cursor != null) {
                    // Column 1 of the template row becomes queryValue and column 0 becomes Value.
                    // Both are expanded against the same object, and they are bound in that order
                    // as the first and fourth parameters.
                    queryValue = StringUtils.replaceBulkString(contextWeakReference.get(), cursor.getString(1), object);
                    Value = StringUtils.replaceBulkString(contextWeakReference.get(), cursor.getString(0), object);
                    //se guarda el Value
                    String saveQuery = QueryUtils.getSaveVisorActionBulkQuery();
                    String indexName = ColumnManager.getObjectTypeIndexColumn(databaseFactory, object.getObjectTypeId());
                    // The eight bound values, in order: queryValue, device id, time, Value,
                    // operation id, "Nueva", type id and index value. The order must match the
                    // positions in getSaveVisorActionBulkQuery.
                    params = new String[]{queryValue, code, Time, Value, operationID, "Nueva", object.getObjectTypeId(), object.getField(indexName)};

                    if (DatabaseUtils.executeQuery(false, databaseFactory, saveQuery, params, true, null)) {
                        LogUtils.Log(contextWeakReference.get(), new Exception("Se insertó correctamente la bulk a la BD local: " +
                                " Code: " + queryValue +
                                " Time: " + Time +
                                " Value: " + Value +
                                " Operation: " + operationID), "InsertBulk", LogUtils.Level.INFO, true, true);
                        result = true;
                    } else {
                        LogUtils.Log(contextWeakReference.get(), new Exception("No se pudo insertar la bulk a la BD local: " +
                                " Code: " + queryValue +
                                " Time: " + Time +
                                " Value: " + Value +
                                " Operation: " + operationID), "InsertBulk", LogUtils.Level.INFO, true, true);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log(contextWeakReference.get(), e, "InsertBulk", LogUtils.Level.ERROR, true, true);
        }
        return result;
    }

    //endregion

    //region Funciones Imagenes
    //Metodo para guardar una Accion de Captura de Imagen. Param: iDrilldOWN, Value
    public boolean saveUploadFileAction() {
        try {
            // Needs at least one namedData pair and a non-empty parameterValue. When either is
            // missing, the failure is only logged, with no toast.
            if (namedData != null && namedData.size() > 0 && !parameterValue.isEmpty()) {
                // parameterValue is a path template. It is expanded first and then stripped of
                // special characters, and the result is stored as the local file path.
                String localFilePath = StringUtils.GetStringWhithoutSpecialCharacters(StringUtils.replaceObjectString(contextWeakReference.get(), parameterValue, null));

                // Looks up the first key, so this yields the first entry's value, just as
                // valueAt(0) would.
                String drilldown = namedData.get(namedData.keyAt(0));
                String code = TelephonyUtils.getIDDevice(contextWeakReference.get());
                String time = TelephonyUtils.getCurrentTimeStamp(null);

                // The insert query is built from both the context and the database factory, unlike
                // the other QueryUtils calls here.
                String query = QueryUtils.getInsertUploadFileQuery(contextWeakReference.get(), databaseFactory);
                String[] params = {drilldown, code, time, "Nueva", localFilePath};
                LogUtils.Log(contextWeakReference.get(), new Exception(query + TextUtils.join(",", params)), "CapturaEvidencia", LogUtils.Level.INFO, true, true);

                // The UploadFileOperationsWM worker is queued only after the row is stored.
                if (DatabaseUtils.executeQuery(false, databaseFactory, query, params, true, contextWeakReference.get())) {
                    TelephonyUtils.AddWorker(contextWeakReference.get(),
                            UploadFileOperationsWM.class, "saveUploadFileAction", true);
                    LogUtils.Log(contextWeakReference.get(), new Exception("Accion guardada correctamente"), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
                    return true;
                } else {
                    LogUtils.Log(contextWeakReference.get(), new Exception("Error al guardar la accion"), "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
                    MessageUtils.showToast(contextWeakReference.get(), R.string.upload_action_error);
                }
            } else {
                LogUtils.Log(contextWeakReference.get(), new Exception("No se puede guardar la accion: " + (namedData != null ? namedData.size() : "No hay NamedData") + " parameterValue " + parameterValue), "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
            }
        } catch (ArrayIndexOutOfBoundsException | SQLiteException e) {
            LogUtils.Log(contextWeakReference.get(), e, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }
    //endregion

    //region Funciones Tipo Query

    //Metodo para ejecutar un select y guardar el resultado en un archivo. Los parametros se separan por ^
    public boolean executeQueryToFile() {
        // Splits parameterValue on ^ and passes every piece to ExecuteQueryAsyncTask. It returns
        // true as soon as the task starts, so the query's success is not known here. String.split
        // drops trailing empty pieces, so "a^b^" passes two arguments.
        try {
            if (!parameterValue.isEmpty()) {
                String parameters[] = parameterValue.split("\\^");
                new ExecuteQueryAsyncTask(contextWeakReference.get(), databaseFactory).execute(parameters);
                return true;
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //endregion

    //region Funciones de la maquina de estado
    //region Prevalidación de la máquina de estado

    //Metodo que hace la prevalidacion para saber si el objeto se puede avanzar de estado en el workflow
    //puede regresar true or false en base a si se puede mover el objeto o no por el lock de usuario.
    //param: objeto^workflow y opcionalmente ^mensaje#mensajeError
    public boolean prevalidateObject() {
        // Takes object^workflow with an optional third part message#errorMessage. It looks up a
        // transition for the object's current EstadoEtapa in that workflow. If the transition is
        // lockable, it refuses when UserUltMod names a different, non-empty device. When no
        // transition row exists, NotLastMessage is shown.
        try {
            if (!parameterValue.isEmpty()) {
                String[] parameters = parameterValue.split("\\^");
                // Any count of two or more passes this check. Only exactly three parts are read as
                // messages; with four or more, the extra parts are ignored and the default error
                // text is used.
                if (parameters.length >= 2) {
                    String objectName = parameters[0];
                    String workflow = parameters[1];
                    String Message = "";
                    String NotLastMessage = "";

                    if (parameters.length == 3) {
                        // The -1 limit keeps empty pieces. "Listo#" gives Message "Listo" and
                        // NotLastMessage "", and text without # leaves NotLastMessage empty.
                        String[] innerMessages = parameters[2].split("\\#", -1);
                        Message = innerMessages[0];
                        NotLastMessage = innerMessages.length > 1 ? innerMessages[1] : "";
                    } else {
                        NotLastMessage = "El estado de la operación no aplica para el proceso elegido";
                    }

                    QObject object = MemoryObjectsManager.getObject(objectName);
                    if (object != null) {
                        // Both fields must be present on the object: EstadoEtapa gives the state
                        // to look up and UserUltMod gives the lock owner.
                        if (object.fieldExists("EstadoEtapa") && object.fieldExists("UserUltMod")) {
                            String state = object.getField("EstadoEtapa");
                            String lastUser = object.getField("UserUltMod");

                            //para verificar si se puede mover
                            String query = QueryUtils.getPrevalidateQuery();
                            String[] params = new String[]{state, workflow};
                            Cursor cursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, query, params, false, null);
                            if (cursor != null) {
                                //nombre de la transicion, no se usa por ahora
                                cursor.getString(0);

                                //existe lock ?
                                boolean lockable = Boolean.valueOf(cursor.getString(1));
                                // Boolean.valueOf is true only for "true" in any letter case, so a
                                // column value of "1" means not lockable.
                                if (lockable) {
                                    //se verifica el locke del ojeto saber si es el mismo usuario que esta usando el dispositivo
                                    String userActual = TelephonyUtils.getIDDevice(contextWeakReference.get());
                                    // An empty UserUltMod means no lock, and the current device's
                                    // own id passes. Any other value blocks the move and names
                                    // that value in the toast.
                                    if (!lastUser.equals("") && !lastUser.equals(userActual)) {
                                        MessageUtils.showToast(contextWeakReference.get(), "El objeto esta siendo utilizado por " + lastUser);
                                        cursor.close();
                                        return false;
                                    }
                                }

                                // The optional success message is shown only when the move is
                                // allowed.
                                cursor.close();
                                if (!Message.isEmpty()) {
                                    MessageUtils.showToast(contextWeakReference.get(), Message);
                                }
                                return true;
                            } else {
                                MessageUtils.showToast(contextWeakReference.get(), NotLastMessage);
                            }
                        } else {
                            MessageUtils.showToast(contextWeakReference.get(), R.string.lack_of_columns_in_object);
                        }
                    } else {
                        MessageUtils.showToast(contextWeakReference.get(), R.string.no_object_for_name);
                    }
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.different_number_of_parameters);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //endregion

    //region Transicionar Objeto

    //Metodo que transicionara el objeto en el workflow.
    //param: objeto^workflow
    public boolean transitionateObject() {
        // Takes exactly object^workflow. It first evaluates the workflow's condition for the
        // current state, then finds the next state for that state, workflow and condition result.
        // It writes the new state to the object's row, then to the object in memory. Unlike
        // saveObject and deleteObject, it writes no change-log row.
        try {
            if (!parameterValue.isEmpty()) {
                String[] parameters = parameterValue.split("\\^");
                // Exactly two parts are required, and no message part is accepted here.
                if (parameters.length == 2) {
                    String objectName = parameters[0];
                    String workflow = parameters[1];
                    QObject object = MemoryObjectsManager.getObject(objectName);
                    if (object != null) {
                        //proceso de obtener el siguiente estado del objeto
                        String transitionDefinition = "";
                        // Finds the condition for this workflow and current state. If there is
                        // none, transitionDefinition stays "" and the next-state lookup uses that
                        // empty value.
                        String query = QueryUtils.getConditionQuery();
                        String[] params = new String[]{workflow, object.getField("EstadoEtapa")};
                        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
                        if (cursor != null) {
                            //query de la condicion
                            //se ejecuta esa condicion con el codigo del objeto actual
                            query = cursor.getString(0);
                            params = new String[]{object.getField("Code")};
                            Cursor conditionCursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, query, params, false, null);
                            if (conditionCursor != null) {
                                transitionDefinition = conditionCursor.getString(0);
                                conditionCursor.close();
                            }
                            cursor.close();
                        }

                        // The bound values, in order: current state, workflow and condition
                        // result. This is a different order from the condition lookup, which takes
                        // workflow first.
                        query = QueryUtils.getNextTransition();
                        params = new String[]{object.getField("EstadoEtapa"), workflow, transitionDefinition};

                        cursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, query, params, false, null);
                        if (cursor != null) {
                            // Column 0 of the match is the next state. If there is no match, the
                            // object keeps its state and a toast reports that no next status
                            // exists.
                            String nextState = cursor.getString(0);
                            String indexName = ColumnManager.getObjectTypeIndexColumn(databaseFactory, object.getObjectTypeId());

                            query = QueryUtils.getUpdateTransitionObject(object.getObjectType(), indexName);
                            params = new String[]{nextState, object.getField(indexName)};
                            cursor.close();
                            cursor = null;

                            // The row is matched by the type's index column and the object's value
                            // for it.
                            if (DatabaseUtils.executeQuery(false, databaseFactory, query, params, false, null)) {
                                // The in-memory object is updated only after the database write
                                // succeeds, so the two stay in step when the write fails.
                                object.setField("EstadoEtapa", nextState);
                                return true;
                            } else {
                                MessageUtils.showToast(contextWeakReference.get(), R.string.transition_error);
                            }
                        } else {
                            MessageUtils.showToast(contextWeakReference.get(), R.string.no_next_status);
                        }
                    } else {
                        MessageUtils.showToast(contextWeakReference.get(), R.string.no_object_for_name);
                    }
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.different_number_of_parameters);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //endregion
    //endregion

    //Metodo para crear filtros
    public boolean createFilter() {
        // parameterName is the filter key and parameterValue is the object type alias. Each
        // namedData key has the form Field-Suffix, and the filter gets one entry per field and
        // suffix.
        try {
            if (!parameterName.isEmpty() && namedData.size() > 0) {
                FilterObject filter = new FilterObject();
                filter.setObjectTypeId(ColumnManager.getObjectTypeIdByAlias(databaseFactory, parameterValue));
                filter.setObjectType(ColumnManager.getObjectTypeNameByAlias(databaseFactory, parameterValue));

                for (int i = 0; i < namedData.size(); i++) {
                    // Keys that do not split into exactly two pieces, such as "Qty" or "a-b-c",
                    // are skipped.
                    String[] keys = namedData.keyAt(i).split("-");
                    // namedData is in hash order: each "Hasta" is added right after its "Desde",
                    // as the list queries read them.
                    if (keys.length == 2 && !keys[1].equals("Hasta")) {
                        // For example, {"Qty-Desde":"1","Qty-Hasta":"9"} first sets Qty/Desde to
                        // "1" and then Qty/Hasta to "9". If no -Hasta key exists, namedData.get
                        // returns null and Hasta is set to null.
                        filter.setField(keys[0], namedData.valueAt(i), keys[1]);
                        if (keys[1].equals("Desde"))
                            filter.setField(keys[0], namedData.get(keys[0] + "-Hasta"), "Hasta");
                    }
                }

                // The filter is stored under parameterName for later use by other code.
                MemoryObjectsManager.putFilter(parameterName, filter);
                return true;
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //Cleans the filter in the actual shared memory
    public boolean cleanFilter() {
        // Removes only the filter stored under parameterValue. It returns true without checking
        // whether the key existed.
        if (!parameterValue.isEmpty()) {
            MemoryObjectsManager.deleteFilter(parameterValue);
            return true;
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            return false;
        }
    }

    //region Validations
    //Metodo para mostrar un mensaje. Param: Message
    public boolean showMessage() {
        // Takes text^length. For "Guardado^2", the toast shows "Guardado" with length argument 2.
        // Without a second part the length is 0.
        if (!parameterValue.isEmpty()) {
            String[] parameters = parameterValue.split("\\^");
            // A non-numeric second part makes Integer.valueOf throw NumberFormatException, which
            // this method does not catch.
            int timeLength = parameters.length > 1 ? Integer.valueOf(parameters[1]) : 0;
            MessageUtils.showToast(contextWeakReference.get(), parameters[0], timeLength);
            return true;
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
        }
        return false;
    }

    //Metodo para hacer una Validación que debe dar un ok para poder ejecutar (o no ejecutar) determinadas acciones.
    //Param: Validacion^ValorEsperado^MensajeOk#MensajeError
    public boolean validateObject() {
        // Takes name^expected^message#errorMessage. It loads the SQL text of the named validation
        // and runs it without parameters. The action succeeds only when the first column equals
        // the expected text exactly, so "1" does not match "1.0".
        if (!parameterValue.isEmpty()) {
            String[] parameters = parameterValue.split("\\^");
            // Exactly three parts are required, but the third part may be empty of messages.
            if (parameters.length == 3) {
                String message = "";
                String errorMessage = "";
                boolean result = false;

                // Messages are used only when # is present. The -1 split then always gives at
                // least two pieces, so index 1 exists, and an empty piece leaves its message
                // blank.
                if (parameters[2].contains("#")) {//se revisa si el tercer parametro contiene un # para separar los mensajes normales de los de error
                    String[] innerMessages = parameters[2].split("\\#", -1);
                    if (!innerMessages[0].isEmpty()) {//se obtiene el mensaje normal si es que no esta vacio el campo
                        message = innerMessages[0];
                    }
                    if (!innerMessages[1].isEmpty()) {//se obtiene el mensaje de error si es que no esta vacio el campo
                        errorMessage = innerMessages[1];
                    }
                }

                String query = QueryUtils.getValidateQuery();
                String[] params = {parameters[0]};
                Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
                if (cursor != null) {
                    Cursor validationCursor = null;
                    try {
                        // The stored validation text is expanded before it runs, and the result is
                        // run as its own query.
                        String validateQuery = StringUtils.replaceValidationString(cursor.getString(0));
                        validationCursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, validateQuery, null, false, null);

                        if (validationCursor != null) {
                            String cursorResult = validationCursor.getString(0);
                            // The comparison is a case-sensitive String.equals of the expected
                            // text and the first column.
                            if (parameters[1].equals(cursorResult)) {
                                if (!message.isEmpty()) {
                                    MessageUtils.showToast(contextWeakReference.get(), message);
                                }
                                result = true;
                            } else {
                                if (!errorMessage.isEmpty()) {
                                    MessageUtils.showToast(contextWeakReference.get(), errorMessage);
                                }
                                result = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    } finally {
                        // Both cursors are closed in finally, so they are released even when the
                        // expansion or the query throws. Any such error returns false with no
                        // toast.
                        cursor.close();
                        if (validationCursor != null) {
                            validationCursor.close();
                        }
                    }
                    return result;
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.inexistent_validation);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.wrong_parameter_number);
            }
        } else {
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
        }
        return false;
    }
    //endregion

    //Metodo para enviar por broadcast el mensaje LMU del ultimo objeto en memoria.
    //region Funciones Varias
    public boolean sendLMU() {
        // parameterValue is an operation id. The bulk template in column 0 is expanded against the
        // most recently stored object and broadcast as the "event" extra.
        try {
            if (!parameterValue.isEmpty()) {
                // As in saveBulk, the object used is the last one put into memory. When there is
                // none, the result is false with no toast.
                Map.Entry<String, QObject> entry = MemoryObjectsManager.getLastObject();
                if (entry != null) {
                    QObject object = entry.getValue();

                    String operationID = parameterValue;
                    final String code = TelephonyUtils.getIDDevice(contextWeakReference.get());
                    final String time = TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");
                    String queryValue = "";

                    // Uses the same template lookup as InsertBulk. Here only column 0 is used.
                    String query = QueryUtils.getBulkActionStringQuery();
                    String[] params = new String[]{operationID};

                    Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
                    if (cursor != null) {
                        queryValue = StringUtils.replaceBulkString(contextWeakReference.get(), cursor.getString(0), object);
                        // Sent as an app-wide broadcast with action REGISTER_LMU_MESSAGE. Only
                        // receivers registered for that action get it.
                        Intent intent = new Intent("REGISTER_LMU_MESSAGE");
                        intent.putExtra("event", queryValue);
                        contextWeakReference.get().sendBroadcast(intent);
                        cursor.close();
                    }
                    // Returns true even when no template row was found, in which case nothing is
                    // broadcast.
                    return true;
                } else {
                    return false;
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    //Metodo para buscar un objeto.
    //parameterName: nombre del objeto en memoria, parameterValue: indexName^indexValue
    public boolean findObject() {
        // parameterName names an object already in memory, and its type picks the table.
        // parameterValue is indexName^indexValue. For example, "iOrder^15" copies the row whose
        // iOrder matches "15" into that object.
        try {
            if (!parameterName.isEmpty() && !parameterValue.isEmpty()) {

                // Exactly two parts are required. A ^ inside the value would split it into more
                // parts and be rejected.
                String[] parts = parameterValue.split("\\^");
                if (parts.length == 2) {
                    String indexName = parts[0];
                    String indexValue = parts[1];

                    QObject object = MemoryObjectsManager.getObject(parameterName);
                    if (object != null) {
                        // The same select as fillFromDatabase. The index column comes from
                        // parameterValue here, not from namedData.
                        String query = QueryUtils.getObjectIdQueryColumns(false, ColumnManager.getColumnsByObjectTypeIdPragma(databaseFactory, object.getObjectTypeId()), indexName, object.getObjectType());
                        String[] params = {indexValue};
                        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, params, false, null);
                        if (cursor != null) {
                            for (String column : cursor.getColumnNames()) {
                                String fieldValue = DatabaseUtils.getValueFromCursor(cursor, column);
                                addObjectField(column, fieldValue, object);
                            }

                            // The object is stored again under parameterName after its fields are
                            // set.
                            MemoryObjectsManager.putObject(parameterName, object);
                            cursor.close();
                            return true;
                        } else {
                            MessageUtils.showToast(contextWeakReference.get(), R.string.no_database_result);
                        }
                    } else {
                        MessageUtils.showToast(contextWeakReference.get(), R.string.no_objects_to_fill);
                    }
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.wrong_parameter_number);
                }
            } else {
                MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameters);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    /**
     * Takes target^field^value. It expands the value template and sets one field of the object
     * stored under target. For example, "order^Qty^3" sets Qty on "order". An empty parameterValue
     * returns false with no toast, and any exception is printed and gives false.
     */
    public boolean setValue() {
        try {
            if (!parameterValue.isEmpty()) {
                // Exactly three parts are required. String.split drops trailing empties, so
                // "order^Qty^" has two parts and is rejected.
                String[] parts = parameterValue.split("\\^");
                if (parts.length == 3) {
                    String target = parts[0];
                    String sourcefield = parts[1];
                    String defaultvalue = parts[2];

                    QObject object = MemoryObjectsManager.getObject(target);
                    if (object != null) {
                        // Unlike the fill methods, there is no putObject call after the field is
                        // set.
                        object.setField(sourcefield, StringUtils.replaceObjectString(contextWeakReference.get(), defaultvalue, null));
                        return true;
                    } else {
                        MessageUtils.showToast(contextWeakReference.get(), R.string.no_target_or_source);
                    }
                } else {
                    MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    //endregion
}
