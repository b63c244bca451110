/*
 * Downloads table definitions and model metadata from the server through HttpConnectionManager and
 * applies them to the local database. For the app structure it drops and recreates every listed
 * table except a fixed set that is kept; for the model structure it runs four server queries in
 * order, empties each matching metadata table and writes the returned rows back with an update
 * query. getStructure turns an empty or error reply into null, and createTables treats null or
 * too-short replies as failure.
 */
package valremex.qmobile.Manager;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class DataStructureManager {

    /**
     * Held weakly so the manager does not keep the context alive; every use reads it again through
     * get.
     */
    private final WeakReference<Context> contextWeakReference;
    private final DatabaseFactory databaseFactory;

    public DataStructureManager(Context context) {
        contextWeakReference = new WeakReference<>(context);
        databaseFactory = new DatabaseFactory(context);
    }

    /**
     * Any name other than the two handled ones returns false without touching the database.
     */
    public boolean syncStructure(String structureName) {
        if (structureName.equals("appStructure")) {
            String structure = getStructure(structureName, null);
            return createTables(structureName, structure, null);
        }
        if (structureName.equals("modelStructure")) {
            // LinkedHashMap keeps insertion order, so object types load before properties, their
            // links and parent relations, with the parent relation entry last.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("QMobile_S3Qry_Get_ObjectTypes", "S3TblObjectType");
            map.put("QMobile_S3Qry_Get_Properties", "S3TblProperty");
            map.put("QMobile_S3Qry_Get_ObjectTypeProperties", "S3TblObjectTypeProperty");
            map.put("QMobile_S3Qry_Get_ParentRelation", "S3TblParentRelation");
            for (Map.Entry<String, String> pair : map.entrySet()) {
                // The table is emptied only after the server answered, so a failed call keeps its rows
                String structure = getStructure(structureName, pair.getKey());
                // A null structure skips truncation by short-circuit and goes to createTables,
                // which returns false for null; a non-null structure whose DELETE fails stops the
                // whole sync with false.
                if (structure == null || truncateObject(pair.getValue())) {
                    // A failed parent relation load is tolerated
                    if (!createTables(structureName, structure, pair.getValue()))
                        return pair.getKey().equals("QMobile_S3Qry_Get_ParentRelation");
                } else
                    return false;
            }
            return true;

        }
        return false;
    }

    /**
     * Expects rows[0] to hold the header, skips rows[1], and applies rows from index 2 on, so a
     * reply needs at least three rows; rows already applied stay in place when a later row fails.
     */
    private boolean createTables(String structureName, String structure, String tableName) {
        if (structure != null) {
            String[] rows = StringUtils.getRows(structure);
            if (rows.length > 2) {
                String[] columns = StringUtils.getColumns(rows[0]);
                ArrayList<String> values = StringUtils.getValues(rows[0]);
                // Header positions of the TableName and TableQuery fields, used only on the app
                // structure path.
                int tableNameIndex = values.indexOf("TableName");
                int tableQueryIndex = values.indexOf("TableQuery");
                for (int i = 2; i < rows.length; i++) {
                    ArrayList<String> scripts = StringUtils.getValues(rows[i]);
                    if (scripts.size() > 0) {
                        if (structureName.equals("modelStructure")) {
                            // Each model row becomes an update query on the target table built
                            // from the header columns, with the row's values bound as arguments.
                            String query = QueryUtils.getUpdateQuery(tableName, columns);
                            if (!DatabaseUtils.executeQuery(true, databaseFactory, query,
                                    scripts.toArray(new String[scripts.size()]), false, null))
                                return false;
                        } else {
                            // Rows whose first value is one of these names are skipped, so those
                            // local tables are never dropped.
                            if (!scripts.get(0).equals("QMobileAppConfig") &&
                                    !scripts.get(0).equals("S3TblPropertyType") &&
                                    !scripts.get(0).equals("Visor_Accion_Bulk") &&
                                    !scripts.get(0).equals("Visor_Upload_File") &&
                                    !scripts.get(0).equals("QMobileLog") &&
                                    !scripts.get(0).equals("QMobileUser")) {
                                // The drop runs before the TableQuery script so the table is built
                                // afresh; failure of either step returns false.
                                String query = "DROP TABLE IF EXISTS " + scripts.get(tableNameIndex);
                                if (!DatabaseUtils.executeQuery(true, databaseFactory, query, null, false, null))
                                    return false;
                                if (!DatabaseUtils.executeQuery(true, databaseFactory, scripts.get(tableQueryIndex), null, false, null))
                                    return false;
                            }
                        }
                    } else
                        return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private String getStructure(String storedProcedure, String query) {
        HttpConnectionManager httpConnection = new HttpConnectionManager(contextWeakReference.get());
        // For appStructure the query text comes from QueryUtils using the context; otherwise the
        // caller's query name is sent.
        String result = httpConnection.getExecQueryHttpResult("execQuery", "", "", "",
                storedProcedure.equals("appStructure") ? QueryUtils.getTableStructureQuery(contextWeakReference.get()) :query,
                "StoreProcedure");
        // An empty reply, or one with an "Error >>" or "Error>>" marker, becomes null, which
        // callers treat as a failed download.
        return result.isEmpty() || result.contains("Error >>") || result.contains("Error>>") ? null : result;
    }

    private boolean truncateObject(String table) {
        // Removes every row but keeps the table, so the model data is rewritten into the same
        // schema.
        String query = "DELETE FROM " + table;
        return DatabaseUtils.executeQuery(false, databaseFactory, query, null, false, null);
    }

    public boolean validateStructure() {
        ValidateTablesManager validateTablesManager = new ValidateTablesManager(contextWeakReference.get());
        // Reads the KeyByCode config value from the local database and hands it to the table
        // validation.
        String keyByCode = TelephonyUtils.getAppConfigValue(contextWeakReference.get(), databaseFactory,
                "KeyByCode");
        return validateTablesManager.validateObjectTables(keyByCode);
    }

}
