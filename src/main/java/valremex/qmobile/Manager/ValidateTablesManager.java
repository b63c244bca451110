/*
 * Rebuilds the per-object-type SQLite tables from the type and property metadata.
 * validateObjectTables runs the steps in a fixed order with foreign keys off. It copies parent
 * links into property metadata, then copies object-type parent links, then drops the existing
 * tables. Then, for each object type, it creates the table and its indexes and inserts a prototype
 * row. The keyByCode flag decides throughout whether Code ("1") or ObjectID is the primary key and
 * foreign-key target. All database work goes through one DatabaseFactory built in the constructor.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.database.Cursor;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;

public class ValidateTablesManager {
    private final DatabaseFactory databaseFactory;

    public ValidateTablesManager(Context context) {
        this.databaseFactory = new DatabaseFactory(context);
    }

    public boolean validateObjectTables(String keyByCode) {
        try {
            // Foreign keys stay off while tables are dropped and recreated one by one, so
            // references to tables not yet rebuilt do not fail. They are switched back on in both
            // the success path and the failure path.
            databaseFactory.disableForeignKeys();
            boolean isOk = createParentsAsProperties(keyByCode);
            if (isOk) {
                isOk = createObjectTypeParents();
                if (isOk) {
                    // Tables are dropped only after both metadata steps succeed, so a failure in
                    // either leaves the existing tables in place.
                    deleteTables();
                    String queryTipoObjetos = QueryUtils.getObjectTypesQuery(true);
                    Cursor objetos = DatabaseUtils.getCursorFromQuery(false, databaseFactory, queryTipoObjetos, null,false,null);
                    // A null cursor means no object types were found; foreign keys are still
                    // re-enabled and the method returns true.
                    if (objetos!=null){
                        do {
                            String idTipoObjeto = String.valueOf(objetos.getString(0));
                            String nombreTipoObjeto = String.valueOf(objetos.getString(1));
                            // For each type, the ObjectID property is registered before the table
                            // is built from the type's property list, and the prototype row is
                            // inserted only after the table exists.
                            addObjectIdProperty(idTipoObjeto, keyByCode);
                            createObjectTable(idTipoObjeto, nombreTipoObjeto, keyByCode,"create");
                            insertPrototype(idTipoObjeto, nombreTipoObjeto, keyByCode);
                        } while (objetos.moveToNext());
                        objetos.close();
                    }
                    databaseFactory.enableForeignKeys();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        databaseFactory.enableForeignKeys();

        return false;
    }

    /**
     * Only when keyByCode is "0" are the ObjectID property and its link to this type inserted; any
     * other value does nothing.
     */
    private void addObjectIdProperty(String idObjectType, String keyByCode) {
        if (keyByCode.equals("0")) {
            String objectIdPropertyQuery = QueryUtils.getInsertObjectIdPropertyQuery();
            String objectIdObjectTypeQuery = QueryUtils.getInsertObjectIdQuery(idObjectType);
            DatabaseUtils.executeQuery(false,databaseFactory, objectIdPropertyQuery,null,false,null);
            DatabaseUtils.executeQuery(false,databaseFactory, objectIdObjectTypeQuery,null,false,null);
        }
    }

    /**
     * Copies each row of the parent-properties query into S3TblProperty. Values are read by column
     * name, so they line up with the column list used to build the write query. keyByCode "1"
     * selects property type id 8, and any other value selects 9. Stops and returns false at the
     * first failed write, and returns true when there are no rows.
     */
    private boolean createParentsAsProperties(String keyByCode) {
        String idTipoPropiedad = (keyByCode.equals("1") ? "8" : "9");
        Cursor parentCursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, QueryUtils.getParentPropertiesQuery(idTipoPropiedad), null,false,null);
        if (parentCursor!=null) {
            String[] columns = parentCursor.getColumnNames();
            String createQuery = QueryUtils.getUpdateQuery("S3TblProperty",columns);
            do {
                ArrayList<String> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(DatabaseUtils.getValueFromCursor(parentCursor, column));
                }
                if (!DatabaseUtils.executeQuery(false,databaseFactory, createQuery, values.toArray(new String[values.size()]),false,null)) {
                    parentCursor.close();
                    return false;
                }
            } while (parentCursor.moveToNext());
            parentCursor.close();
        }

        return true;
    }

    /**
     * Uses the same row-copy pattern as createParentsAsProperties, writing into
     * S3TblObjectTypeProperty, but here exceptions are caught and turned into false.
     */
    private boolean createObjectTypeParents(){
        try {
            String query = QueryUtils.getObjectTypeParentsConstructQuery();
            Cursor parentCursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, query, null,false,null);
            if (parentCursor!=null) {
                String[] columns = parentCursor.getColumnNames();
                String createQuery = QueryUtils.getUpdateQuery("S3TblObjectTypeProperty",columns);
                do {
                    ArrayList<String> values = new ArrayList<>();
                    for (String column : columns) {
                        values.add(DatabaseUtils.getValueFromCursor(parentCursor, column));
                    }
                    if (!DatabaseUtils.executeQuery(false, databaseFactory, createQuery, values.toArray(new String[values.size()]),false,null)) {
                        parentCursor.close();
                        return false;
                    }
                } while (parentCursor.moveToNext());
                parentCursor.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops every table named in column 0 of the master query. IF EXISTS keeps a listed but absent
     * table from failing the loop.
     */
    private void deleteTables() {
        String objectTypesMasters = QueryUtils.getObjectTypesMasterQuery();
        Cursor nombreTablasCursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, objectTypesMasters, null,false,null);
        if (nombreTablasCursor!=null) {
            do {
                DatabaseUtils.executeQuery(true,databaseFactory, " DROP TABLE IF EXISTS "+nombreTablasCursor.getString(0), null,false,null);
            } while (nombreTablasCursor.moveToNext());
            nombreTablasCursor.close();
        }
    }

    /**
     * Builds one CREATE TABLE from the type's property rows: four fixed columns, then each
     * property, then a foreign key per parent, then a closing primary key. Text properties get
     * their length. With keyByCode "1", a Text Code of length 50 becomes " Code Text(50) NOT
     * NULL,", and a non-Text Qty of type Integer becomes " Qty Integer NULL, ".
     */
    private void createObjectTable(String idTipoObjeto, String nombreTipoObjeto, String keyByCode,String mode) {
        String propertiesQuery = QueryUtils.getObjectTypesForModelQuery();
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, propertiesQuery, new String[]{idTipoObjeto},false,null);
        if (cursor!=null) {
            StringBuilder builder = new StringBuilder();
            builder.append(" CREATE TABLE ");
            builder.append(nombreTipoObjeto);
            builder.append("(  ObjectID bigint NOT NULL,  Stage String(250) NOT NULL,  Prototype boolean NOT NULL,  sys_DateUpdate DateTime, ");
            do {
                String propertyName = DatabaseUtils.getValueFromCursor(cursor, "Name");
                // These names are skipped so that the fixed columns declared above are not
                // declared a second time.
                if (!propertyName.equals("Prototype") && !propertyName.equals("ObjectId") && !propertyName.equals("Stage") && !propertyName.equals("sys_DateUpdate")) {
                    String propertyType = DatabaseUtils.getValueFromCursor(cursor, "DBType");
                    String propertyLength = DatabaseUtils.getValueFromCursor(cursor, "DBLength");
                    if (propertyType.equals("Text")) {
                        builder.append(" ").append(propertyName).append(" ").append(propertyType).append("(").append(propertyLength).append(") ").append(propertyName.equals("Code") && keyByCode.equals("1") ? "NOT NULL" : "NULL").append(",");
                    }  else {
                        builder.append(" ").append(propertyName).append(" ").append(propertyType).append(" NULL, ");
                    }
                }
            } while (cursor.moveToNext());
            String queryPadres = QueryUtils.getParentStructureQuery();
            Cursor tipoObjetoPadre = DatabaseUtils.getCursorFromQuery(false, databaseFactory,queryPadres, new String[]{idTipoObjeto},false,null);
            if (tipoObjetoPadre!=null) {
                do {
                    String esHijo = DatabaseUtils.getValueFromCursor(tipoObjetoPadre, "isParent");
                    if (esHijo.equals("True")) {
                        // Column 2 of the parent row is the local column, and column 1 is the
                        // parent type id, resolved to its table name. Like every column, each
                        // reference ends in a comma, so the primary-key constraint appended last
                        // closes the list without a trailing comma.
                        builder.append(" FOREIGN KEY(")
                                .append(tipoObjetoPadre.getString(2))
                                .append(") REFERENCES ")
                                .append(ColumnManager.getObjectTypeName(databaseFactory,tipoObjetoPadre.getString(1)))
                                .append("(")
                                .append(keyByCode.equals("1") ? "Code" : "ObjectID")
                                .append(") ON DELETE CASCADE,");
                    }
                } while (tipoObjetoPadre.moveToNext());
                tipoObjetoPadre.close();
            }

            if (keyByCode.equals("1")) {
                builder.append(" CONSTRAINT PK_TOBJ_")
                        .append(nombreTipoObjeto)
                        .append(" PRIMARY KEY (Code)");
            } else {
                builder.append(" CONSTRAINT PK_TOBJ_")
                        .append(nombreTipoObjeto)
                        .append(" PRIMARY KEY (ObjectID)");
            }
            builder.append(");");
            try {
                // A failed CREATE is only printed, and the index loop below still runs.
                DatabaseUtils.executeQuery(true,databaseFactory, builder.toString(),null,false,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rewinds the property cursor to walk the same rows a second time, this time for
            // indexes.
            cursor.moveToFirst();
            do {
                String isIndexed = DatabaseUtils.getValueFromCursor(cursor, "Indexed");
                String propertyName = DatabaseUtils.getValueFromCursor(cursor, "Name");
                if (isIndexed.equals("True")) {
                    // For table Client and indexed property Status, this gives CREATE INDEX IF NOT
                    // EXISTS IX_TObj_Client_Status ON Client(Status).
                    String createIndexSQL = "CREATE INDEX IF NOT EXISTS IX_TObj_" + nombreTipoObjeto + "_" + propertyName + " ON " + nombreTipoObjeto + "(" + propertyName + ")";
                    DatabaseUtils.executeQuery(true,databaseFactory, createIndexSQL,null,false,null);
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
    }

    private void insertPrototype(String idTipoObjeto, String nombreTipoObjeto, String keyByCode) {
       insertPrototype(idTipoObjeto, nombreTipoObjeto, keyByCode,databaseFactory);
    }
    /**
     * Inserts the type's prototype row with stage _default and Prototype True, using the id and
     * code from the prototype lookup, followed by one value per parent property. The values are
     * appended by walking padres with valueAt, so they must follow the column order that
     * getInsertPrototypeQuery builds from the same map. No row is inserted when the lookup returns
     * no cursor.
     */
    public void insertPrototype(String idTipoObjeto, String nombreTipoObjeto, String keyByCode,DatabaseFactory databaseFactory) {
        String queryIndex = QueryUtils.getPrototypeCodeName();
        Cursor indexCursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, queryIndex, new String[]{idTipoObjeto},false,null);
        if (indexCursor!=null) {
            String idObject = indexCursor.getString(0);
            String code = indexCursor.getString(1);
            SimpleArrayMap<String, String> padres = getPropertyParents(idTipoObjeto);
            String insertProto = QueryUtils.getInsertPrototypeQuery(nombreTipoObjeto,padres);
            ArrayList<String> values = new ArrayList<>();
            values.add(idTipoObjeto);
            values.add("_default");
            values.add("True");
            values.add(idObject);
            values.add(code);
            if (padres.size()>0){
                for (int i = 0; i < padres.size(); i++) {
                    values.add(padres.valueAt(i));
                }
            }
            DatabaseUtils.executeQuery(true,databaseFactory, insertProto, values.toArray(new String[values.size()]),false,null);
            indexCursor.close();
        }
    }

    /**
     * Maps each parent property name, taken from column 0 of the parent rows, to column 0 of the
     * prototype lookup for its parent type, whose id is in column 1. A repeated property name
     * keeps the last value, and parents with no prototype row are left out.
     */
    private SimpleArrayMap<String, String> getPropertyParents(String idTipoObjeto) {
        // Crear un SimpleArrayMap para almacenar propiedades padre
        SimpleArrayMap<String, String> propertyParents = new SimpleArrayMap<>();

        // Obtener las propiedades del objeto tipo
        String propertiesQuery = QueryUtils.getObjectTypeParentsQuery();
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, propertiesQuery, new String[]{idTipoObjeto},false,null);

        if (cursor != null) {
            do {
                String queryIndex = QueryUtils.getPrototypeCodeName();
                Cursor indexCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, queryIndex, new String[]{cursor.getString(1)},false,null);
                if (indexCursor!=null) {
                    String code = indexCursor.getString(0);
                    // Agregar el código al SimpleArrayMap
                    propertyParents.put(cursor.getString(0), code);
                    indexCursor.close();
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        // Devolver el SimpleArrayMap con las propiedades padre
        return propertyParents;
    }
}
