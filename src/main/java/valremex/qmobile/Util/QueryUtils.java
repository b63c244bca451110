/*
 * Builds SQL text for the app's local SQLite database and for server-side table functions, and
 * returns the strings for callers to prepare and bind. Most methods return fixed statements, and
 * their "?" placeholders set the bind order the caller must follow. Others splice table names,
 * column lists, config choices and filter values straight into the text. Several builders take
 * column names from ColumnManager, last-update stamps from TelephonyUtils and the KeyByCode
 * setting from app config, so what they build depends on what is stored locally at call time. No
 * state is kept between calls.
 */
package valremex.qmobile.Util;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.DisplayManager;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.Objects.FilterObject;

/**
 * Holds no fields. Every builder is static except getControllerQuery and getControllerOrientation,
 * which need an instance.
 */
public class QueryUtils {

    /**
     * Builds an upsert that writes the given columns plus Stage, Prototype and sys_DateUpdate, and
     * adds ObjectID unless the array already names it. Example: table T with columns {Code, Name}
     * gives "INSERT OR REPLACE INTO T(Code,Name,ObjectID,Stage,Prototype,sys_DateUpdate) VALUES (
     * ?,?,?,?,?,?)". The caller binds Code, Name, ObjectID, Stage, Prototype and sys_DateUpdate in
     * that order.
     */
    public static String getUpdateObjectTypeQuery(String tableName, String[] columnsArray)
    {
        // The check is exact and case-sensitive, so "ObjectId" in the array counts as absent and
        // ObjectID is still appended.
        boolean objectIdExists = Arrays.asList(columnsArray).contains("ObjectID");

        String query = "INSERT OR REPLACE INTO "+tableName+"(";

        // The fixed trailing columns are appended only while the last element is written, in the
        // same step as its name, so they always close the list.
        for(int i = 0; i < columnsArray.length; i++)
        {
            query += columnsArray[i];

            if( i < columnsArray.length - 1)
                query += ",";
            else if(!objectIdExists)
                query += ",ObjectID,Stage,Prototype,sys_DateUpdate";
            else
                query += ",Stage,Prototype,sys_DateUpdate";
        }

        query += ") VALUES ( ";

        // Mirrors the first loop branch by branch. Any change to the appended column names must be
        // matched here by the same number of placeholders, or binding fails.
        for(int i = 0; i < columnsArray.length; i++)
        {
            query += "?";

            if( i < columnsArray.length - 1)
                query += ",";
            else if(!objectIdExists)
                query += ",?,?,?,?";
            else
                query += ",?,?,?";
        }

        query += ")";

        return query;
    }

    /**
     * Same column and placeholder layout as the upsert, but plain INSERT INTO. Under SQLite's
     * default conflict handling, a row that clashes with an existing unique key makes the
     * statement fail instead of replacing that row.
     */
    public static String getInsertObjectTypeQuery(String tableName, String[] columnsArray)
    {
        boolean objectIdExists = Arrays.asList(columnsArray).contains("ObjectID");

        String query = "INSERT INTO "+tableName+"(";

        for(int i = 0; i < columnsArray.length; i++)
        {
            query += columnsArray[i];

            if( i < columnsArray.length - 1)
                query += ",";
            else if(!objectIdExists)
                query += ",ObjectID,Stage,Prototype,sys_DateUpdate";
            else
                query += ",Stage,Prototype,sys_DateUpdate";
        }

        query += ") VALUES ( ";

        for(int i = 0; i < columnsArray.length; i++)
        {
            query += "?";

            if( i < columnsArray.length - 1)
                query += ",";
            else if(!objectIdExists)
                query += ",?,?,?,?";
            else
                query += ",?,?,?";
        }

        query += ")";

        return query;
    }

    /**
     * Builds an UPDATE that sets each given column plus Stage, Prototype and sys_DateUpdate, and
     * ObjectID when the array lacks it. Rows are matched on the column named by code. Example:
     * table T, columns {Name} and code "Code" give "UPDATE T SET Name = ? ,ObjectID = ?,Stage =
     * ?,Prototype = ?,sys_DateUpdate = ? WHERE Code = ?", so the key value is always the last
     * bind.
     */
    public static String getUpdateObjectTypeQuery(String tableName, String[] columnsArray, String code)
    {
        boolean objectIdExists = Arrays.asList(columnsArray).contains("ObjectID");

        String query = "UPDATE "+ tableName +" SET ";

        for(int i = 0; i < columnsArray.length; i++)
        {
            query += columnsArray[i] + " = ? ";

            if( i < columnsArray.length - 1)
                query += ",";
            else if(!objectIdExists)
                query += ",ObjectID = ?,Stage = ?,Prototype = ?,sys_DateUpdate = ?";
            else
                query += ",Stage = ?,Prototype = ?,sys_DateUpdate = ?";
        }

        // code is a column name spliced into the text; only its value goes through the final
        // placeholder.
        query += " WHERE "+code+" = ?";

        return query;
    }

    /**
     * Adds no fixed columns, unlike getUpdateObjectTypeQuery: the statement writes exactly the
     * listed columns with one "?" each. Example: {A, B} on table X gives "INSERT OR REPLACE INTO
     * X(A,B) VALUES ( ?,?)".
     */
    public static String getUpdateQuery(String objectTypeName, String[] executableObjectColumns)
    {
        String query = "INSERT OR REPLACE INTO "+objectTypeName+"(";

        for(int i = 0; i < executableObjectColumns.length; i++)
        {
            query += executableObjectColumns[i];

            if( i < executableObjectColumns.length - 1)
                query += ",";
        }

        query += ") VALUES ( ";

        for(int i = 0; i < executableObjectColumns.length; i++)
        {
            query += "?";

            if( i < executableObjectColumns.length - 1)
                query += ",";
        }

        query += ")";

        return query;
    }

    /**
     * The table and key column names are spliced in; only the key value is bound.
     */
    public static String getDeleteObjectType(String tableName, String whereKey)
    {
        return "DELETE FROM "+tableName+" WHERE "+whereKey+" = ?";
    }

    public static String getQueryFromObject(Context context, DatabaseFactory dataBase, String objectName, String idUser)
    {
        String querySelect = "";

        // String.replace removes every occurrence of the prefix, not only a leading one.
        String proyectoName = objectName.replace("S3TblObj_", "");

        String functionName = "S3_ObjType_FN_QMobile_" + proyectoName;

        // A stored stamp is passed quoted as the last function argument; null falls back to the
        // SQL keyword DEFAULT.
        String lastUpdate = TelephonyUtils.getLastUpdateFromObjectType(dataBase, objectName);

        // Starts from the metadata names; the next line narrows them to those the table itself
        // reports.
        Set<String> columnas = new HashSet<>(ColumnManager.getColumnsByObjectType(dataBase, objectName));
        // retainAll keeps only names present in both lists. A column described in metadata but
        // missing from the local table, or the reverse, is left out of the SELECT.
        columnas.retainAll(new HashSet<>(ColumnManager.getColumnsByObjectTypePragma(dataBase, objectName)));

        // The list follows HashSet iteration order, so the SELECT column order is not the order of
        // either source list. Read results by column name.
        ArrayList<String> listaCP = new ArrayList<>();

        listaCP.addAll(columnas);

        if(listaCP.size() > 0)
        {
            String query = "SELECT ";

            for (int i = 0; i < listaCP.size(); i++)
            {
                query += listaCP.get(i);
                if (i < (listaCP.size() - 1))
                    query = query + ",";
            }

            // idUser is inserted unquoted, so it must already be a valid SQL literal such as a
            // number.
            query = query + " FROM " + functionName +
                    "(" + idUser + ",'VER',DEFAULT,DEFAULT,"
                    + (lastUpdate != null ? "'"+lastUpdate+"'" : "DEFAULT") + ")";

            querySelect = query;
        }

        // Excludes rows whose Prototype equals 1 from what the function returns.
        querySelect = querySelect + " WHERE Prototype <> 1";

        return querySelect;
    }

    /**
     * Returns the stored stamp without quotes, or the bare word DEFAULT when none exists, for
     * splicing into a function argument list. A caller that needs a quoted string must add the
     * quotes itself.
     */
    public static String getLastUpdateByObjectType(DatabaseFactory dataBase, String objectName)
    {
        String lastUpdate = TelephonyUtils.getLastUpdateFromObjectType(dataBase, objectName);

        String dateUpdate = "";

        if(lastUpdate != null)
            dateUpdate += lastUpdate;
        else
            dateUpdate += "DEFAULT";

        return dateUpdate;
    }

    public static String getColumnsByObjectType(DatabaseFactory dataBase, String objectName)
    {
        Set<String> columnas = new HashSet<>(ColumnManager.getColumnsByObjectType(dataBase, objectName));
        columnas.retainAll(new HashSet<>(ColumnManager.getColumnsByObjectTypePragma(dataBase, objectName)));

        ArrayList<String> listaCP = new ArrayList<>();

        listaCP.addAll(columnas);

        String campos = "";

        for(int i = 0; i < listaCP.size(); i++)
        {
            campos += listaCP.get(i);

            if( i < listaCP.size() - 1)
                campos += ",";
        }

        return campos;
    }

    /**
     * Builds a SELECT from the project's S3_ObjType_FN_U_ function. The first argument is resolved
     * on the server from S3TblUsuarios, matching Login against this device's ID. Here idUser is
     * quoted and passed last, after three DEFAULT arguments. Returns "" when no column is shared
     * and, unlike getQueryFromObject, adds no Prototype filter.
     */
    public static String getQueryUFromObject(Context context, DatabaseFactory dataBase, String objectName, String proyectoName, String idUser)
    {
        String querySelect = "";

        String functionName = "S3_ObjType_FN_U_" + proyectoName;

        Set<String> columnas = new HashSet<>(ColumnManager.getColumnsByObjectType(dataBase, objectName));
        columnas.retainAll(new HashSet<>(ColumnManager.getColumnsByObjectTypePragma(dataBase, objectName)));

        ArrayList<String> listaCP = new ArrayList<>();

        listaCP.addAll(columnas);

        if(listaCP.size() > 0)
        {
            String query = "SELECT ";

            for (int i = 0; i < listaCP.size(); i++)
                query = query + listaCP.get(i) + ((i < (listaCP.size() - 1)) ? "," : "");

            query = query +
                    " FROM " + functionName +
                    "((SELECT IdUser FROM S3TblUsuarios WHERE Login = '" + TelephonyUtils.getIDDevice(context) + "' ),"
                    + "'VER',DEFAULT,DEFAULT,DEFAULT,'"
                    + idUser
                    + "')";

            querySelect = query;
        }

        return querySelect;
    }

    public static String getQueryFromStructure(Context context, DatabaseFactory dataBase, String objectName)
    {
        Set<String> columnas = new HashSet<>(ColumnManager.getColumnsByObjectTypePragma(dataBase, objectName));

        ArrayList<String> listaCP = new ArrayList<>();

        listaCP.addAll(columnas);

        String querySelect = "";

        if(listaCP.size() > 0)
        {
            String query = "SELECT ";

            for (int i = 0; i < listaCP.size(); i++)
                query = query + listaCP.get(i) + ((i < (listaCP.size() - 1)) ? "," : "");

            query = query +
                    " FROM " + "S3_Table_FN_" + objectName + "('"+ TelephonyUtils.getIDDevice(context) +"')";

            querySelect = query;
        }

        return querySelect;
    }

    public static String getColumnsByStructType(DatabaseFactory dataBase, String objectName)
    {
        Set<String> columnas = new HashSet<>(ColumnManager.getColumnsByObjectTypePragma(dataBase, objectName));

        ArrayList<String> listaCP = new ArrayList<>();

        listaCP.addAll(columnas);

        String campos = "";

        for(int i = 0; i < listaCP.size(); i++)
        {
            campos += listaCP.get(i);

            if( i < listaCP.size() - 1)
                campos += ",";
        }

        return campos;
    }

    /**
     * true sorts by CreationOrder descending and false ascending. The bound-free result lists ID,
     * name, last update and alias of every type.
     */
    public static String getObjectTypesQuery(boolean order)
    {
        return "SELECT ObjectTypeId, ObjectTypeName, LastUpdate, Alias FROM S3TblObjectType ORDER BY CreationOrder " + (order ? "DESC" : "ASC");
    }

    /**
     * Lists each distinct parent relation name once, shaped as a property row; GROUP BY r.Name
     * collapses relations that share a name. PropertyTypeId is spliced as given, so it must be a
     * SQL literal, and every row carries that same value with Indexed set to the text 'True'.
     */
    public static String getParentPropertiesQuery(String PropertyTypeId)
    {
        return
                " SELECT r.rowid + 10000 AS PropertyID," +
                        "   r.Name AS Name," +
                        "   r.Name AS Description," +
                        "   "+PropertyTypeId+" AS PropertyTypeID," +
                        "   'True' as Indexed" +
                        "    FROM S3TblParentRelation r" +
                        "   GROUP BY r.Name";
    }

    public static String getPragmaTableInfo(String tableName)
    {
        return "pragma table_info(" + tableName +")";
    }

    /**
     * Selects every column in list order and uses each index-flagged column as the WHERE key. With
     * several index columns the last one wins; with none, the keyColumn argument is used as given.
     * With aliasId, each index column is also returned as _id, the name Android's CursorAdapter
     * needs. Example: {Code(index), Name} on T gives "SELECT Code, Code as _id,Name FROM T  WHERE
     * Code = ? AND Prototype = 'False'".
     */
    public static String getObjectIdQuery(boolean aliasId, ArrayList<Column> columns, String keyColumn, String tableName)
    {
        String Query = "SELECT ";

        for(int i = 0; i < columns.size(); i++)
        {
            Column column = columns.get(i);

            Query += column.getColumnName();

            if (column.isIndex())
            {
                if(aliasId) Query += ", " + column.getColumnName() + " as _id" ;
                // Reassigning the parameter affects only this call; the caller's string is
                // unchanged.
                keyColumn = column.getColumnName();
            }

            if(i < columns.size() - 1)
                Query += ",";
        }

        Query += " FROM " + tableName + " ";
        // Prototype is compared with the text 'False', so only rows stored with exactly that text
        // are returned.
        Query += " WHERE " + keyColumn + " = ? AND Prototype = 'False'";

        return Query;
    }

    /**
     * Same shape as getObjectIdQuery, but takes plain column names and always uses the caller's
     * key column. The _id alias is added only when keyColumn appears in the list, and LIMIT 1
     * returns at most one row.
     */
    public static String getObjectIdQueryColumns(boolean aliasId, ArrayList<String> columns, String keyColumn ,String tableName)
    {
        String Query = "SELECT ";

        for(int i = 0; i < columns.size(); i++)
        {
            Query += columns.get(i);

            if (aliasId && columns.get(i).equals(keyColumn))
                Query += ", " + columns.get(i) + " as _id" ;

            if(i < columns.size() - 1)
                Query += ",";
        }

        Query += " FROM " + tableName + " ";
        Query += " WHERE " + keyColumn + " = ? AND Prototype = 'False' LIMIT 1 ";

        return Query;
    }

    /**
     * Builds the list query for a display. It selects the given columns plus the index column as
     * _id from the table named by idColumn, keeps non-prototype rows and adds three kinds of
     * conditions. Conditions built from each column's fixed value are literals collected in
     * whereClaus and placed after the placeholder conditions. So binds go first to SearchColumn,
     * if set, then to the filter fields in list order. Sort columns form ORDER BY in column order.
     */
    public static String getObjectListIdQuery(ArrayList<Column> columns, String idColumn, String SearchColumn,FilterObject filter,DatabaseFactory dataBase)
    {
        // Marks a filter field whose date or time type makes its values go through strftime.
        boolean ascii = false;

        String Query = "SELECT ";
        String orderBy = "";
        String whereClaus = "";

        String key = "";

        for(int i = 0; i < columns.size(); i++)
        {
            Column column = columns.get(i);

            Query += column.getColumnName();

            // A column with a non-empty sort order adds its name and that order text, such as
            // "Name DESC", joined by commas. Null or empty means the column is not sorted.
            if(column.getColumnSortOrder() != null && !column.getColumnSortOrder().isEmpty())
            {
                if(!orderBy.isEmpty()) orderBy += ",";
                orderBy += column.getColumnName() + " " + column.getColumnSortOrder();
            }

            // getColumnValue is read without a null check, so each column must carry a non-null
            // value; an empty one adds no condition.
            if(!column.getColumnValue().isEmpty())
            {
                // A value containing º is compared with "=" after the º is removed, and it is
                // inserted unquoted. For example, "º5" on column Qty adds " AND Qty = 5".
                if(column.getColumnValue().contains("º"))
                    whereClaus += " AND "+ column.getColumnName() + " = "+ column.getColumnValue().replace("º","");
                else
                {
                    // Collects one IN condition; the branches below fill its list.
                    String tmp = "";
                    tmp = " AND " + column.getColumnName() + " IN (";

                    // A value containing # is passed through StringUtils.replaceObjectString, and
                    // the result becomes a single quoted IN entry.
                    if(column.getColumnValue().contains("#"))
                        tmp += "'" + StringUtils.replaceObjectString(null, column.getColumnValue(), null) + "'";
                    else if(column.getColumnName().equals("EstadoEtapa"))
                        tmp += DisplayManager.getEstadoEtapaFilterByProcess(column.getColumnValue(), dataBase);
                    else if(column.getColumnValue().contains("|"))
                    {
                        // The pipe is escaped because String.split takes a regular expression,
                        // where a bare | means alternation.
                        String[] values = column.getColumnValue().split("\\|");

                        for(int x = 0; x < values.length; x++)
                        {
                            tmp += "'" + values[x] + "'";

                            if(x < values.length - 1)
                                tmp += ",";
                        }
                    }

                    else tmp += "'"+ column.getColumnValue() +"'";
                    // Closes the IN list for every non-º case, including a single quoted value.
                    tmp += ") ";
                    whereClaus += tmp;
                }

            }

            // As in getObjectIdQuery, the last index column becomes the _id source.
            if (column.isIndex()) key = column.getColumnName();

            if(i < columns.size() - 1)
                Query += ",";
        }

        // idColumn is used as the table name here, and Prototype is compared with the text
        // 'False'.
        Query += "," + key + " as _id FROM " + idColumn + " WHERE Prototype = 'False' ";


        // This placeholder comes before every filter placeholder in bind order.
        if(SearchColumn != null)
            Query += " AND " + SearchColumn + " = ? ";

        if(filter != null)
        {
            // Each field array holds the column name at index 0 and the operator or range marker
            // at index 2; index 1 is not read here.
            ArrayList<String[]> fields = filter.getFields();
            String fechaString = "";

            for(int i = 0; i < fields.size(); i++)
            {
                String[] field = fields.get(i);
                // Reset for each field so a date type seen on an earlier field does not wrap a
                // later non-date field in strftime.
                ascii = false;

                // Date and time columns are compared through strftime with the matching format
                String type = ColumnManager.getObjectTypeColumnDBType(dataBase, idColumn, field[0]);
                // Types are matched by the QTypes class name stored for the column. Any other type
                // is compared without strftime.
                switch (type)
                {
                    case "valremex.qmobile.QTypes.QDate":
                        ascii = true;
                        fechaString = "'%Y-%m-%d %H:%M:%f'";
                        break;

                    case "valremex.qmobile.QTypes.QTime":
                        ascii = true;
                        fechaString = "'%H:%M:%f'";
                        break;

                    case "valremex.qmobile.QTypes.QDateTime":
                        ascii = true;
                        fechaString = "'%Y-%m-%d %H:%M:%f'";
                        break;

                    default:
                        ascii = false;
                        break;
                }

                // A Desde field emits a BETWEEN with two placeholders, so the caller binds the
                // lower and upper bounds back to back for it.
                if(field[2].equalsIgnoreCase("Desde"))
                {
                    if(ascii)
                        Query += "AND "+ field[0] + " BETWEEN strftime("+ fechaString +",?) AND strftime("+ fechaString +",?)";
                    else
                        Query += "AND "+ field[0] + " BETWEEN ? AND ? ";

                }
                else if(field[2].equalsIgnoreCase("Hasta"))
                {
                    // A Hasta field adds no clause and no placeholder of its own; its bound fills
                    // the second placeholder of the Desde BETWEEN.
                    continue;
                }
                else
                {
                    if(ascii)
                    {
                        // LIKE on a date or time column binds the pattern unchanged, without
                        // strftime.
                        if(field[2].equals("LIKE"))
                        {
                            Query += "AND "+ field[0] + " " + field[2] + " ?";
                        }
                        else
                        {
                            // Any other operator text in field[2], such as = or >=, goes between
                            // the column and the strftime-wrapped placeholder.
                            Query += "AND " + field[0] + " " + field[2] + " strftime("+ fechaString +",?) ";
                        }
                    }

                    else
                        Query += "AND " + field[0] + " " + field[2] + " ? ";
                }
            }
        }

        // Literal value conditions come after all placeholder conditions, so they never shift bind
        // positions.
        if(!whereClaus.isEmpty())
            Query += whereClaus;

        // ORDER BY goes last, after every WHERE condition.
        if(!orderBy.isEmpty())
            Query += " ORDER BY " + orderBy;


        return Query;
    }

    /**
     * Code names the column to return; the type name is bound.
     */
    public static String getTipoEvidenciaQuery(String Code)
    {
        return "SELECT " + Code + " from S3TblObj_TipoEvidencia WHERE Name = ?";
    }

    /**
     * Returns the highest ROWID in the table, or no row when the table is empty.
     */
    public static String getLastIdQuery(String tableName)
    {
        return "SELECT ROWID FROM "+ tableName +" ORDER BY ROWID DESC LIMIT 1";
    }

    /**
     * Returns pending uploads: rows with the bound status together with every row already in
     * 'Proceso', ordered by Time. UNION drops rows found by both parts, as happens when 'Proceso'
     * itself is bound. An empty limit means one row; otherwise the text goes after LIMIT, so "5"
     * gives "LIMIT 5".
     */
    public static String getUploadFileQuery(String lmit)
    {
        String Query =
                "SELECT Code, SessionId, Time, Identifier FROM Visor_Upload_File WHERE Status = ? " + " UNION " +
                        "SELECT Code, SessionId, Time, Identifier FROM Visor_Upload_File WHERE Status = 'Proceso' "
                ;

        Query += " ORDER BY TIME ";

        if(lmit.isEmpty())
            Query += "LIMIT 1";
        else
            Query += "LIMIT "+lmit;

        return Query;
    }

    /**
     * status names the column to set, not a value. The new value, Time and SessionId are bound in
     * that order.
     */
    public static String getUpdateFileUploadAction(String status)
    {
        return "UPDATE Visor_Upload_File SET " + status + " = ? WHERE Time = ? AND SessionId = ?";
    }

    /**
     * Returns the same text as getPragmaTableInfo.
     */
    public static String getColumnsByObjectTypeIdPragma(String tableName)
    {
        return "pragma table_info(" + tableName + ")";
    }

    /**
     * Builds an upsert whose first five columns are always ObjectID, Stage, Prototype, Code and
     * Name, followed by the map's keys in index order, one "?" each. Example: keys {Color, Size}
     * on T give " INSERT OR REPLACE INTO T (ObjectID,Stage,Prototype,Code,Name,Color,Size) VALUES
     * (?,?,?,?,?,?,?)". The caller binds the five fixed values first, then one value per key in
     * keyAt order.
     */
    public static String getInsertPrototypeQuery(String tableName, SimpleArrayMap<String, String> columns_type)
    {
        String Query = " INSERT OR REPLACE INTO " + tableName;

        Query += " (ObjectID,Stage,Prototype,Code,Name";

        String valuesQuery = "";

        // An empty map leaves only the five fixed columns and their placeholders.
        if (columns_type.size() > 0)
        {
            for(int i = 0; i < columns_type.size(); i++)
            {
                Query += "," + columns_type.keyAt(i);
                valuesQuery += ",?";
            }

        }

        // valuesQuery already starts with a comma, so it follows the fifth fixed placeholder
        // directly.
        Query = Query + ") VALUES (?,?,?,?,?" + valuesQuery + ")";

        return Query;
    }

    /**
     * Asks the server function S3_ObjType_FN_ModifiedObjects for codes changed since the type's
     * stored last update. It passes the type ID without its "S3TblObj_" prefix and the type name,
     * both as quoted strings. With no stored stamp, it uses the value
     * TelephonyUtils.calculateDateTimeStamp computes from Calendar.DATE and -2. The string ends
     * with a semicolon.
     */
    public static String getDeletedObjectsQuery(DatabaseFactory dataBase, String objectTypeId, String objectTypeName)
    {
        String lastUpdate = TelephonyUtils.getLastUpdateFromObjectType(dataBase, objectTypeId);
        return "SELECT Code FROM S3_ObjType_FN_ModifiedObjects('"+objectTypeId.replace("S3TblObj_","")+"','"+objectTypeName+"',"+((lastUpdate != null) ? "'"+lastUpdate+"'" : "'"+TelephonyUtils.calculateDateTimeStamp(null, Calendar.DATE,-2)+"'")+");";
    }

    /**
     * Applies the same fallback as getDeletedObjectsQuery but returns the bare stamp instead of a
     * query.
     */
    public static String getLastUpdate(DatabaseFactory dataBase, String objectTypeName)
    {
        String lastUpdate = TelephonyUtils.getLastUpdateFromObjectType(dataBase, objectTypeName);
        return (lastUpdate != null) ? lastUpdate : TelephonyUtils.calculateDateTimeStamp(null, Calendar.DATE,-2);
    }

    /**
     * A KeyByCode setting of exactly "1" makes Code both the key and the _id of the combo rows;
     * any other value uses ObjectId. Rows are non-prototype and sorted by Name.
     */
    public static String getParentsComboQuery(Context context, DatabaseFactory dataBase, String table)
    {
        String key = "";

        String keyByCode = TelephonyUtils.getAppConfigValue(context, dataBase, "KeyByCode");

        if(keyByCode.equals("1"))
            key = "SELECT Code,Name, Code as _id FROM " + table + " WHERE Prototype = 'False' ORDER BY Name ASC";
        else
            key = "SELECT ObjectId,Name, ObjectId as _id FROM " + table + " WHERE Prototype = 'False' ORDER BY Name ASC";

        return key;
    }

    /**
     * SQLite's date('now') writes only the UTC date, with no time, into sys_DateUpdate.
     * EstadoEtapa is bound first, then the key value.
     */
    public static String getUpdateTransitionObject(String objectName, String keyWhere)
    {
        return " UPDATE " + objectName + " SET EstadoEtapa = ?,  sys_DateUpdate = date('now')  WHERE " + keyWhere + " = ? ";
    }

    /**
     * Unlike getPragmaTableInfo, the table name here is quoted.
     */
    public static String getCheckColumnQuery(String tableName)
    {
        return " pragma table_info('" + tableName + "')";
    }

    /**
     * Returns one row when a table with that exact name exists, and none otherwise.
     */
    public static String getTableExistsQuery(String tableName)
    {
        return "SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'";
    }

    /**
     * Uses the same KeyByCode choice as getParentsComboQuery. The observation is bound first, then
     * the Code or ObjectId value.
     */
    public static String getUpdateObjectObservation(Context context, DatabaseFactory dataBase, String objectName)
    {
        String key = "";

        String keyByCode = TelephonyUtils.getAppConfigValue(context, dataBase, "KeyByCode");

        if(keyByCode.equals("1"))
            key = "UPDATE " + objectName + " SET Observacion = ? WHERE Code = ?";
        else
            key = "UPDATE " + objectName + " SET Observacion = ? WHERE ObjectId = ?";

        return key;
    }

    /**
     * Builds the column list and the placeholder list in one pass and joins them at the end.
     * Example: {Login, Password} gives "INSERT OR REPLACE INTO QMobileUser (Login,Password) VALUES
     * (?,?)".
     */
    public static String getInsertUserQuery(String[] executableObjectColumns)
    {
        String query = "INSERT OR REPLACE INTO QMobileUser (";

        String questionsMarks = ")" + " VALUES (";

        for(int i = 0; i < executableObjectColumns.length; i++)
        {
            query += executableObjectColumns[i];
            questionsMarks += "?";

            if( i < executableObjectColumns.length - 1)
            {
                query += ",";
                questionsMarks += ",";
            }
        }

        query += questionsMarks + ")";

        return query;
    }

    /**
     * Same builder as getInsertUserQuery, for QMobileUserProjects.
     */
    public static String getInsertProjectsQuery(String[] executableObjectColumns)
    {
        String query = "INSERT OR REPLACE INTO QMobileUserProjects (";

        String questionsMarks = ")" + " VALUES (";

        for(int i = 0; i < executableObjectColumns.length; i++)
        {
            query += executableObjectColumns[i];
            questionsMarks += "?";

            if( i < executableObjectColumns.length - 1)
            {
                query += ",";
                questionsMarks += ",";
            }
        }

        query += questionsMarks + ")";

        return query;
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public static String getCleanObjectTypeTable(String tableName)
    {
        return " DELETE FROM " + tableName;
    }

    /**
     * Bind order is ControllerTypeId, ProcessId, DisplayId. Rows come in ControlOrder, and
     * withIndex appends LIMIT 1 to keep only the first. The ORDER BY text ends in a space, so the
     * appended LIMIT stays a separate word.
     */
    public String getControllerQuery(boolean withIndex)
    {
        return withIndex ?
                ("SELECT DisplayProcessControllerId, Title, Imagen, Size, Color, Gravity, Style " +
                        " FROM QMobileDisplay d " +
                        " JOIN QMobileDisplayProcessController dpc " +
                        " ON d.DisplayId = dpc.DisplayId " +
                        " JOIN QMobileControllerType dct " +
                        " ON dpc.ControllerTypeId = dct.ControllerTypeId " +
                        " WHERE dct.ControllerTypeId = ? " +
                        " AND dpc.ProcessId = ? " +
                        " AND d.DisplayId = ? " +
                        " ORDER BY dpc.ControlOrder ASC ") + "LIMIT 1" :

                ("SELECT DisplayProcessControllerId, Title, Imagen, Size, Color, Gravity, Style " +
                        " FROM QMobileDisplay d " +
                        " JOIN QMobileDisplayProcessController dpc " +
                        " ON d.DisplayId = dpc.DisplayId " +
                        " JOIN QMobileControllerType dct " +
                        " ON dpc.ControllerTypeId = dct.ControllerTypeId " +
                        " WHERE dct.ControllerTypeId = ? " +
                        " AND dpc.ProcessId = ? " +
                        " AND d.DisplayId = ? " +
                        " ORDER BY dpc.ControlOrder ASC ");
    }

    /**
     * Uses the same joins, bind order and LIMIT choice as getControllerQuery, but returns
     * Orientation instead of the display attributes.
     */
    public String getControllerOrientation(boolean withIndex)
    {
        return withIndex ?
                ("SELECT DisplayProcessControllerId, Orientation" +
                        " FROM QMobileDisplay d " +
                        " JOIN QMobileDisplayProcessController dpc " +
                        " ON d.DisplayId = dpc.DisplayId " +
                        " JOIN QMobileControllerType dct " +
                        " ON dpc.ControllerTypeId = dct.ControllerTypeId " +
                        " WHERE dct.ControllerTypeId = ? " +
                        " AND dpc.ProcessId = ? " +
                        " AND d.DisplayId = ? " +
                        " ORDER BY dpc.ControlOrder ASC ") + "LIMIT 1" :
                ("SELECT DisplayProcessControllerId, Orientation" +
                        " FROM QMobileDisplay d " +
                        " JOIN QMobileDisplayProcessController dpc " +
                        " ON d.DisplayId = dpc.DisplayId " +
                        " JOIN QMobileControllerType dct " +
                        " ON dpc.ControllerTypeId = dct.ControllerTypeId " +
                        " WHERE dct.ControllerTypeId = ? " +
                        " AND dpc.ProcessId = ? " +
                        " AND d.DisplayId = ? " +
                        " ORDER BY dpc.ControlOrder ASC ");
    }

    /**
     * field is spliced in as the select list, so it may name several comma-separated columns.
     */
    public static String getuserInfoQuery(String field)
    {
        return "SELECT "+field+" FROM QMobileUser";
    }

    /**
     * ObjectTypeId is spliced in unquoted, so it must be a numeric or otherwise valid SQL literal.
     */
    public static String getInsertObjectIdQuery(String ObjectTypeId)
    {
        return "INSERT INTO S3TblObjectTypeProperty (ObjectTypeId,PropertyName,isId) VALUES ("+ObjectTypeId+",'ObjectId','True')";
    }

    /**
     * Returns a row only when the named column holds the bound value.
     */
    public static String getObjectTypeExistsQuery(String tableName, String columnName)
    {
        return "SELECT " + columnName + " FROM " + tableName + " WHERE " + columnName + " = ?";
    }

    /**
     * column names the column to set; the value, then Id, are bound.
     */
    public static String getUpdateRecordsMessageQuery(String column)
    {
        return "UPDATE Visor_LMU_Messages SET " + column + " = ? WHERE Id = ?";
    }

    /**
     * Returns only 'Nueva' entries, at most 1000, ordered by Id. dynamicWhere adds level and date
     * limits from the level string.
     */
    public static String getQMobileLogQuery(String level)
    {
        return new StringBuilder()
                .append("SELECT Id,Stack,Fecha,Mensaje,Level FROM QMobileLog WHERE STATUS = 'Nueva' ")
                .append(dynamicWhere(level))
                .append(" ORDER BY Id LIMIT 1000").toString();
    }

    /**
     * Reads a comma-separated spec: a minimum level first, then an optional lower and upper bound
     * on fecha. Each level keeps itself and every more severe level; an unknown first entry adds
     * no level filter. Example: "INFO,A" gives " AND level in ('INFO', 'WARN', 'ERROR', 'FATAL')
     * AND fecha >= 'A'".
     */
    private static String dynamicWhere(String type_levels)
    {
        // String.split drops trailing empty entries, so "ERROR,," yields one element and no date
        // bounds.
        String[] filter = type_levels.split(",");

        String query = "";

        if(filter.length != 0)
        {
            if(filter.length >= 1)
            {
                switch(filter[0])
                {
                    case "DEBUG":
                        query += " AND level in ('DEBUG', 'INFO', 'WARN', 'ERROR', 'FATAL')";
                        break;

                    case "INFO":
                        query += " AND level in ('INFO', 'WARN', 'ERROR', 'FATAL')";
                        break;

                    case "WARN":
                        query += " AND level in ('WARN', 'ERROR', 'FATAL')";
                        break;

                    case "ERROR":
                        query += " AND level in ('ERROR', 'FATAL')";
                        break;

                    case "FATAL":
                        query += " AND level in ('FATAL')";
                        break;
                }
            }

            if(filter.length >= 2)
            {
                // Empty entries skip a bound, so ",,B" adds only " AND fecha <= 'B'".
                if (!filter[1].isEmpty())
                    query += " AND fecha >= '" + filter[1] + "'";
            }

            if(filter.length >= 3)
            {
                if (!filter[2].isEmpty())
                    query += " AND fecha <= '" + filter[2] + "'";
            }
        }

        return query;
    }

    /**
     * Deletes entries dated before the given day; entries on that same day are kept. replace turns
     * slashes into dashes so date() can read the argument. substr trims both values to their
     * leading date-time part before date() drops the time.
     */
    public static String getDeleteQMobileLogQuery(String date)
    {
        return "DELETE FROM QMobileLog WHERE date(substr(Fecha, 0, 20)) < date(substr(replace('"+ date + "', '/', '-'), 0, 20))";
    }

    /**
     * Returns codes of uploads not yet 'Completo' whose evidence row has the bound image path.
     */
    public static String ArchivoPendientePorSubirQuery()
    {
        return "SELECT V.Code FROM Visor_Upload_File V inner join S3TblObj_Evidencia E on E.code = V.code where V.status <> 'Completo' and E.imagepath = ? ";
    }

    /**
     * Counts messages missing either the ACK or the server receipt, without the SendDate and
     * two-minute conditions of getMessageToResend.
     */
    public static String countMessageToResend()
    {
        return " SELECT COUNT(Id) AS Id " +
                " FROM Visor_LMU_Messages " +
                " WHERE  ReceiveACK IS NULL  OR ReceiveServer IS NULL ";

    }

    public static String deleteUser()
    {
        return "DELETE FROM QMobileUser WHERE Login = ?";
    }

    public static String getBlockedApps()
    {
        return "SELECT AppClass FROM QMobileAppUnblocker";
    }

    public static String getBulkActionStringQuery()
    {
        return " SELECT ActionString, " +
                " ActionStringIdentifier " +
                " FROM QMobileBulkActionString " +
                " WHERE BulkOperation = ?";
    }

    public static String getBulkStoredProcedure()
    {
        return "SELECT BulkOperationStoredProcedure FROM QMobileBulkActionString WHERE BulkOperation = ?";
    }

    public static String getCheckProjectsInstalledQuery()
    {
        return "SELECT DBFile,ProjectStatus,UserStatus,ProjectName,BaseUrl FROM QMobileUserProjects";
    }

    public static String getCheckRegisterQuery()
    {
        return "SELECT IMEI FROM QMobileRegisteredUser";
    }

    /**
     * Deletes only the newest entry for the bound type and code. SQLite's DELETE takes no ORDER BY
     * or LIMIT by default, so the subquery picks that single rowid.
     */
    public static String getCleanModifiedQuery()
    {
        return "DELETE FROM QMobileModifiedObjects WHERE rowid = (SELECT rowid from QMobileModifiedObjects WHERE ObjectTypeId = ? AND Code = ? ORDER BY CreationDate DESC LIMIT 1)";
    }

    /**
     * Excludes only rows whose prototype text is exactly 'True'.
     */
    public static String getCodeOrdenCompra()
    {
        return "SELECT code FROM S3TblObj_OrdenCompra WHERE prototype <> 'True'";
    }

    /**
     * The property name is bound first, then the object type name.
     */
    public static String getColumnDBType()
    {
        return "SELECT pt.Type " +
                " FROM S3TblObjectTypeProperty otp " +
                " JOIN S3TblObjectType ot ON otp.ObjectTypeId = ot.ObjectTypeId " +
                " JOIN S3TblProperty p ON otp.PropertyName = p.Name " +
                " JOIN S3TblPropertyType pt ON p.PropertyTypeId = pt.PropertyTypeId " +
                " WHERE p.Name = ? " +
                " AND ot.ObjectTypeName = ? ";
    }

    /**
     * Returns the properties flagged isId 'True' for the bound type ID.
     */
    public static String getColumnNameQuery()
    {
        return " SELECT otp.PropertyName " +
               " FROM S3TblObjectTypeProperty otp " +
               " WHERE otp.isId = 'True' " +
               " AND otp.ObjectTypeId = ? ";
    }

    /**
     * Bind order is DisplayId, ObjectTypeId, ProcessId. Returns one row per display property in
     * OrderColumn order, with its type and display attributes.
     */
    public static String getColumnsByDisplayQuery()
    {
        return " SELECT ot.ObjectTypeName, " +
            " otp.isId, " +
            " pt.DBType, " +
            " dop.PropertyName, " +
            " pt.Type, " +
            " pt.FormatControl, " +
            " otp.isParent, " +
            " otp.ObjectTypeParentId, " +
            "dop.Size, dop.Color, dop.Gravity, dop.Style, dop.Visible, dop.SortOrder, dop.ColumnValue, " +
            " dop.FilterCondition, " +
            " dop.IsIcon, " +
            " dop.Header " +
            " FROM QMobileDisplayProcessObjectTypeProperty dop " +
            " JOIN S3TblObjectTypeProperty otp " +
            "  ON dop.ObjectTypeID = otp.ObjectTypeId " +
            "  AND dop.PropertyName = otp.PropertyName " +
            " JOIN S3TblObjectType ot ON otp.ObjectTypeId = ot.ObjectTypeId " +
            " JOIN S3TblProperty p ON otp.PropertyName = p.Name " +
            " JOIN S3TblPropertyType pt ON p.PropertyTypeId = pt.PropertyTypeId " +
            " WHERE dop.DisplayId = ? " +
            " AND dop.ObjectTypeId = ? " +
            " AND dop.ProcessId = ? " +
            " ORDER BY dop.OrderColumn ASC";
    }

    /**
     * Matches the type by its ID; getColumnsByObjectTypeQuery matches by name.
     */
    public static String getColumnsByObjectTypeIdQuery()
    {
        return "  SELECT otp.PropertyName AS ColumnName " +
                "  FROM S3TblObjectType ot " +
                " JOIN S3TblObjectTypeProperty otp ON otp.ObjectTypeId = ot.ObjectTypeId " +
                " WHERE ot.ObjectTypeId = ?";
    }

    /**
     * Matches the type by its name instead of its ID.
     */
    public static String getColumnsByObjectTypeQuery()
    {
        return "  SELECT otp.PropertyName AS ColumnName " +
                "  FROM S3TblObjectType ot " +
                " JOIN S3TblObjectTypeProperty otp ON otp.ObjectTypeId = ot.ObjectTypeId " +
                " WHERE ot.ObjectTypeName = ?";
    }

    public static String getColumnsPropertyQuery()
    {
        return  " SELECT otp.PropertyName " +
                " FROM S3TblObjectTypeProperty otp " +
                " WHERE otp.ObjectTypeID = ? ";
    }

    public static String getConditionQuery()
    {
        return " SELECT Query FROM QMobilePrevalidateQuerys WHERE EstadoEtapa = ? AND Proceso = ?";
    }

    public static String getConfigValueQuery()
    {
        return "SELECT ConfigValue FROM QMobileAppConfig WHERE ConfigName = ?";
    }

    public static String getCountQMobileLogQuery()
    {
        return "SELECT Count(Id) FROM QMobileLog";
    }

    public static String getDeleteQMobileLogQuery()
    {
        return "DELETE FROM QMobileLog WHERE Id = ?";
    }

    public static String getDisplayNameQuery()
    {
        return "SELECT DisplayName FROM QMobileDisplay WHERE DisplayId = ?";
    }

    public static String getDisplayNumCols()
    {
        return " SELECT Cols " +
               " FROM QMobileDisplay D " +
               " WHERE D.DisplayId = ? ";
    }

    /**
     * ObjectTypeId comes from the first object type whose Alias equals the display's ObjectName,
     * or is null when none matches.
     */
    public static String getDisplayQuery()
    {
        return " SELECT dt.DisplayTypeClass, dt.DisplayType, " +
               " (SELECT ObjectTypeId FROM S3TblObjectType o WHERE o.Alias = d.ObjectName LIMIT 1) AS ObjectTypeId, " +
               " d.DisplayName " +
               " FROM QMobileDisplay d " +
               " JOIN QMobileDisplayType dt " +
               " ON d.DisplayTypeId = dt.DisplayTypeId " +
               " WHERE d.DisplayId = ? LIMIT 1";
    }

    public static String getFilterColumn()
    {
        return "";
    }

    /**
     * GROUP BY returns each Filtro once for the bound process.
     */
    public static String getFiltroINOUT()
    {
        return "SELECT Filtro FROM S3TblObj_INOUTEstadoEtapa WHERE Proceso = ? GROUP BY Filtro";
    }

    /**
     * Functions come in FunctionOrder with one row per parameter, so a function with several
     * parameters spans several rows.
     */
    public static String getFlowFunctionQuery()
    {
        return "  SELECT f.FunctionName, " +
                " ff.ParameterName, " +
                " ff.ParameterValue " +
                "  FROM QMobileDisplayFlowFunction ff " +
                " JOIN QMobileFunctions f " +
                "  ON ff.FunctionName = f.FunctionName " +
                " WHERE ff.DisplayFlowId = ? " +
                "  ORDER BY ff.FunctionOrder ASC " +
                " ";
    }

    public static String getFunctionIntervalQuery()
    {
        return "SELECT FunctionInterval FROM QMobileLoadFunctions WHERE Name = ?";
    }

    /**
     * Five values are bound in column order: Id, TextMessage, SendDate, ReceiveACK, ReceiveServer.
     */
    public static String getInsertLMUMessageQuery()
    {
        return "INSERT INTO Visor_LMU_Messages (Id, " +
                " TextMessage, " +
                " SendDate, " +
                " ReceiveACK, " +
                " ReceiveServer) VALUES (?,?,?,?,?) ";
    }

    public static String getInsertLogQuery()
    {
        return "INSERT INTO QMobileLog (Mensaje,Stack,Fecha,Status,Level) VALUES (?,?,?,?,?) ";
    }

    public static String getInsertModifiedObjectQuery()
    {
        return "INSERT INTO QMobileModifiedObjects (ObjectTypeId, Code,Action,CreationDate) VALUES (?,?,?,?)";
    }

    public static String getInsertObjectIdPropertyQuery()
    {
        // Inserts fixed values, so nothing is bound.
        return "INSERT INTO S3tblProperty (PropertyId,Name,Description,PropertyTypeId,Indexed) VALUES (0,'ObjectId','ObjectId',9,1)";
    }

    public static String getInsertUploadFileQuery(Context context, DatabaseFactory dataBase)
    {
        // Bind order is Code, SessionId, Time, Status, Identifier.
        return "INSERT INTO Visor_Upload_File (Code, SessionId, Time, Status, Identifier) VALUES ( ? , ? , ? , ? , ?)";
    }

    public static String getInsertUserDataDispatcher()
    {
        // Eight values are bound in the listed order. OR REPLACE overwrites a row that clashes on
        // a unique key.
        return "INSERT OR REPLACE INTO QMobileRegisteredUser(Nombre,Correo,IMEI,Telefono,Empresa,CreateDate,Status,GoogleId) VALUES (?,?,?,?,?,?,?,?)";
    }

    public static String getLMUMessagesQuery()
    {
        return "SELECT Id,TextMessage FROM Visor_LMU_Messages WHERE Estado = 'Nueva' OR Estado = 'Enviada'";
    }

    public static String getLastUpdateObjectType()
    {
        return " SELECT LastUpdate " +
               " From S3TblObjectType " +
               " WHERE ObjectTypeName = ? ";
    }

    public static String getLastUpdateObjectTypes()
    {
        // One LastUpdate per type, in CreationOrder, without the type name beside it.
        return " SELECT LastUpdate " +
                " From S3TblObjectType " +
                " ORDER BY CreationOrder ASC ";
    }

    public static String getListItemClickQuery()
    {
        // Bind order is ControllerTypeId, then ProcessId; returns at most one controller.
        return "SELECT DisplayProcessControllerId " +
                " FROM QMobileDisplay d " +
                " JOIN QMobileDisplayProcessController dpc " +
                " ON d.DisplayId = dpc.DisplayId " +
                " JOIN QMobileControllerType dct " +
                " ON dpc.ControllerTypeId = dct.ControllerTypeId " +
                " WHERE dct.ControllerTypeId = ? " +
                " AND dpc.ProcessId = ? " +
                " LIMIT 1";
    }

    public static String getLoadFunctionQuery()
    {
        return "SELECT QMobileLoadFunctionId, Name, FunctionClass, FunctionInterval FROM QMobileLoadFunctions WHERE Active = 'True'";
    }

    /**
     * Login is bound first, then Password.
     */
    public static String getLoginPasswordQuery()
    {
        return "SELECT UserTypeId FROM QMobileUser WHERE Login = ? AND Password = ?";
    }

    public static String getLoginQuery()
    {
        return "SELECT UserTypeId FROM QMobileUser WHERE Login = ?";
    }

    /**
     * Selects two kinds of pending messages: sent with no ACK, and ACKed with no server receipt
     * where the ACK is more than two minutes old. The second column joins Id and text with a
     * semicolon, so Id 4 with text "hi" gives "4;hi". UNION drops duplicate rows.
     */
    public static String getMessageToResend()
    {
        return " SELECT Id, " +
                " Id || ';' ||TextMessage " +
                " FROM Visor_LMU_Messages " +
                " WHERE  SendDate IS NOT NULL " +
                " AND ReceiveACK IS NULL " +
                " UNION " +
                " SELECT Id, " +
                " Id || ';' ||TextMessage " +
                " FROM Visor_LMU_Messages " +
                " WHERE  SendDate IS NOT NULL AND ReceiveACK IS NOT NULL " +
                " AND ReceiveServer IS NULL " +
                " AND datetime('now','-2 Minutes') > datetime(ReceiveACK)";
    }

    public static String getModifiedObjectQuery()
    {
        // Returns only the latest action for the bound type and code.
        return " SELECT Action,CreationDate " +
                " FROM QMobileModifiedObjects " +
                " WHERE ObjectTypeId = ? " +
                " AND Code = ? ORDER BY CreationDate DESC LIMIT 1";
    }

    public static String getNextDisplayFlowIdQuery()
    {
        // Bind order is ProcessId, EnterDisplayId, controller type.
        return "SELECT DisplayFlowId " +
                " FROM QMobileDisplayFlow " +
                " WHERE ProcessId = ? " +
                " AND EnterDisplayId = ? " +
                " AND DisplayProcessControllerTypeId = ? LIMIT 1";
    }

    public static String getNextTransition()
    {
        // Bind order is filtro, Proceso, Condicion.
        return " SELECT EstadoEtapa " +
                " FROM S3TblObj_INOUTEstadoEtapa ioee " +
                " WHERE ioee.filtro = ? " +
                " AND ioee.Proceso = ? " +
                " AND ioee.Condicion = ?";
    }

    public static String getObjectSons()
    {
        // Lists properties of other types that name the bound type as their parent.
        return " SELECT ObjectTypeName,PropertyName " +
                " FROM S3TblObjectTypeProperty otp, S3TblObjectType o " +
                " WHERE otp.ObjectTypeId = o.ObjectTypeId " +
                " AND ObjectTypeParentId = ?";
    }

    public static String getObjectTypeIdByAliasQuery()
    {
        return " SELECT ot.ObjectTypeId " +
               " FROM S3TblObjectType ot " +
               " WHERE ot.Alias = ? ";
    }

    public static String getObjectTypeIdQuery()
    {
        return " SELECT ot.ObjectTypeId " +
                " FROM S3TblObjectType ot " +
                " WHERE ot.ObjectTypeName = ? ";
    }

    public static String getObjectTypeNameQuery()
    {
        return " SELECT ot.ObjectTypeName " +
                " FROM S3TblObjectType ot " +
                " WHERE ot.ObjectTypeId = ? ";
    }

    public static String getObjectTypeNameQueryByAlias()
    {
        return " SELECT ot.ObjectTypeName " +
                " FROM S3TblObjectType ot " +
                " WHERE ot.Alias = ? ";
    }

    public static String getObjectTypeParentsConstructQuery()
    {
        // Pairs each parent relation with its object type, in the shape of S3TblObjectTypeProperty
        // parent rows with isParent set to the text 'True'. The text ends with a semicolon.
        return " select r.ObjectTypeID as ObjectTypeId, " +
                "       r.Name as PropertyName, " +
                "       'True' AS isParent, " +
                "       r.ParentObjectTypeID as ObjectTypeParentId " +
                " from S3TblParentRelation r, " +
                "     S3TblObjectType o " +
                "  where o.ObjectTypeID = r.ObjectTypeID; ";
    }

    public static String getObjectTypeParentsQuery()
    {
        return " SELECT otp.PropertyName, otp.ObjectTypeParentId " +
                " FROM S3TblObjectTypeProperty otp " +
                " WHERE otp.isParent = 'True' " +
                " AND otp.ObjectTypeId = ? ";
    }

    public static String getObjectTypeQuery()
    {
        return " SELECT ot.ObjectTypeName, ot.Alias " +
                " FROM S3TblObjectType ot " +
                " WHERE ot.ObjectTypeId = ? ";
    }

    public static String getObjectTypesForModelQuery()
    {
        // COrder carries the PropertyId. Rows join property and type data through the property
        // name.
        return " SELECT otp.PropertyName as Name , " +
                " p.Indexed as Indexed, " +
                " pt.DBType as DBType, " +
                " pt.DBLength as DBLength, " +
                " p.PropertyId as COrder " +
                " FROM S3TblObjectTypeProperty otp, " +
                "   S3TblProperty p, " +
                "   S3TblPropertyType pt " +
                " WHERE otp.ObjectTypeId = ? " +
                " AND otp.PropertyName = p.Name " +
                " AND p.PropertyTypeId = pt.PropertyTypeId ";
    }

    public static String getObjectTypesMasterQuery()
    {
        // ESCAPE makes the underscore literal, so only tables whose names contain "S3TblObj_"
        // match, rather than an underscore matching any character. The Java "\\" is a single
        // backslash in the SQL. Rows are sorted by rootpage descending.
        return "SELECT name FROM sqlite_master  " +
               " WHERE type='table'  " +
               " AND name LIKE '%S3TblObj\\_%' ESCAPE '\\' " +
               " ORDER BY rootpage desc";
    }

    public static String getOperationQuery()
    {
        // Returns operations still 'Nueva' or in 'Proceso'.
        return "SELECT Code, SessionId, Time, Value, Operation, ObjectTypeId, ObjectTypeIndex FROM Visor_Accion_Bulk WHERE Status in ('Nueva', 'Proceso')";
    }

    public static String getParentNameQuery()
    {
        // Bind order is the parent type ID, then the child type ID.
        return " SELECT PropertyName FROM S3TblObjectTypeProperty WHERE ObjectTypeParentId = ? AND ObjectTypeId = ?";
    }

    public static String getParentStructureQuery()
    {
        return " SELECT otp.isParent as isParent, " +
                " otp.ObjectTypeParentId as ObjectTypeParentID, " +
                " otp.PropertyName as Alias " +
                " FROM S3TblObjectTypeProperty otp " +
                " WHERE otp.ObjectTypeID = ? ";
    }

    public static String getPrevalidateQuery()
    {
        // Bind order is Filtro, then Proceso.
        return " SELECT ioee.Code, " +
                " ioee.VerifyUser " +
                " FROM S3TblObj_INOUTEstadoEtapa ioee " +
                " WHERE ioee.Filtro = ? " +
                " AND ioee.Proceso = ? ";
    }

    public static String getPreviousDisplayQuery()
    {
        // Walks the flow backwards: finds the display whose exit is the bound one.
        return " SELECT EnterDisplayId " +
                " FROM QMobileDisplayFlow " +
                " WHERE ProcessId = ? " +
                " AND ExitDisplayId = ? " +
                " AND DisplayProcessControllerTypeId = ? "
                + " LIMIT 1";
    }

    public static String getProcessMenuQuery()
    {
        // Returns ProcessId as _id for cursor adapters, and only processes whose DisplayIdStart is
        // 1.
        return " SELECT ProcessId AS _id, " +
                " ProcessName, Image" +
                " FROM QMobileProcess" +
                " WHERE UserTypeId = ? AND DisplayIdStart = 1";
    }

    public static String getPrototypeCodeName()
    {
        return " SELECT PrototypeCode,PrototypeName" +
                " FROM S3TblObjectType" +
                " WHERE ObjectTypeID = ?";
    }

    public static String getQMobileLogQueryError()
    {
        return "SELECT Id,Stack,Fecha,Mensaje,Level FROM QMobileLog WHERE STATUS = 'Nueva' AND Level = 'ERROR'";
    }

    public static String getQueryStringQuery()
    {
        return "SELECT QueryString FROM QMobileQuerys WHERE QueryName = ?";
    }

    public static String getQuerysForPrevalidation()
    {
        return "SELECT Query,Response FROM QMobilePrevalidateQuerys WHERE Proceso = ?";
    }

    public static String getRegisteredUserImeiQuery()
    {
        return "SELECT imei FROM QMobileRegisteredUser";
    }

    public static String getResetLastUpdateQuery()
    {
        // Clears LastUpdate for every type, so the sync builders fall back to DEFAULT or the
        // computed stamp on their next call.
        return " UPDATE S3TblObjectType SET LastUpdate = NULL ";
    }

    public static String getRutaEvidenciaQuery()
    {
        return "SELECT ImagePath from S3TblObj_Evidencia WHERE Code = ?";
    }

    public static String getSaveVisorActionBulkQuery()
    {
        return "INSERT INTO Visor_Accion_Bulk (Code,SessionId,Time,Value,Operation,Status,ObjectTypeId,ObjectTypeIndex) "
                + "VALUES ( ? , ? , ? , ? , ? , ? , ? , ? )";
    }

    public static String getShowIndexQuery()
    {
        return "SELECT ShowIndex FROM QMobileDisplay WHERE DisplayId = ?";
    }

    public static String getSynchronizeFunctionQuery()
    {
        return "SELECT FunctionName,ParameterName,ParameterValue FROM QMobileSynchronizeFunctions WHERE Operation = ? AND ObjectType = ? ORDER BY FunctionOrder ASC";
    }

    public static String getTableStructureQuery(Context context)
    {
        // Returns a name rather than SQL text.
        return  "QMobile_S3Qry_Get_QMobileTableApp";
    }

    public static String getTablesConstructionQuery()
    {
        // Returns only tables flagged UpdateTable 'True', in CreationOrder.
        return " SELECT TableName FROM QMobileTableApp WHERE UpdateTable = 'True' ORDER BY CreationOrder";
    }

    public static String getUpdateBulkOperationObservation()
    {
        return "UPDATE Visor_Accion_Bulk SET Observacion = ? WHERE Time = ? AND SessionId = ?";
    }

    public static String getUpdateBulkOperationStatus()
    {
        return "UPDATE Visor_Accion_Bulk SET Status = ? WHERE Time = ? AND SessionId = ?";
    }

    public static String getUpdateConfigQuery()
    {
        return "UPDATE QMobileAppConfig SET ConfigValue = ? WHERE ConfigName = ?";
    }

    public static String getUpdateDBFile()
    {
        // Has no WHERE, so it sets DBFile on every project row.
        return "UPDATE QMobileUserProjects SET DBFile = ? ";
    }

    public static String getUpdateLMUQuery()
    {
        return "UPDATE Visor_LMU_Messages SET Estado = ? WHERE Id = ?";
    }

    public static String getUpdateLastUpdate()
    {
        return "UPDATE S3TblObjectType SET LastUpdate = ? WHERE ObjectTypeName = ?";
    }

    public static String getUpdateQMobileLogQueryStatus()
    {
        return "UPDATE QMobileLog SET Status = ? WHERE Id = ? ";
    }

    public static String getUpdateUserQuery()
    {
        return "UPDATE QMobileUser SET Password = ?, LastLoggedIn = ? WHERE Login = ?";
    }

    public static String getUpsertConfigQuery()
    {
        // COALESCE reuses the existing AppConfigId for the name, so OR REPLACE rewrites that row;
        // with no match it falls back to 0. The name is bound twice, once for the lookup and once
        // as ConfigName, then the value. SQLite table names are case-insensitive, so
        // QMobileAppCOnfig is the same table.
        return " INSERT OR REPLACE INTO QMobileAppConfig (AppConfigId, ConfigName, ConfigValue) VALUES ( " +
                "  COALESCE((SELECT AppConfigId FROM QMobileAppCOnfig WHERE ConfigName = ?), 0), " +
                " ? , " +
                " ? )";
    }

    public static String getUserLogIdQuery()
    {
        return "SELECT LogId FROM QMobileUser";
    }

    public static String getValidateQuery()
    {
        return "SELECT ValidateFunction FROM QMobileValidateFunctions WHERE Name = ?";
    }

    public static String getnextDisplayQuery()
    {
        // Bind order is ProcessId, EnterDisplayId, controller type; returns the first matching
        // exit display.
        return "SELECT ExitDisplayId " +
                " FROM QMobileDisplayFlow " +
                " WHERE ProcessId = ? " +
                " AND EnterDisplayId = ? " +
                " AND DisplayProcessControllerTypeId = ? LIMIT 1";
    }

    public static String getsearchColumn()
    {
        // Bind order is ProcessId, then DisplayId.
        return "SELECT PropertyName FROM QMobileDisplayProcessObjectTypeProperty WHERE ProcessId = ? AND DisplayId = ? AND SearchColumn = 'True' ";
    }

    public static String updateUnlogUser()
    {
        // Has no WHERE, so every user row is marked logged out.
        return "UPDATE QMobileUser SET IsLogged = 'False', LastLoggedIn = NULL";
    }

    public static String updateUserLogsQuery()
    {
        // Marks every user row as logged in; only the time is bound.
        return "UPDATE QMobileUser SET IsLogged = 'True', LastLoggedIn = ?";
    }

    public static String validaEvidencia()
    {
        return "SELECT Code FROM S3TblObj_Evidencia WHERE Code = ?";
    }

    public static String validaOrdenCompra()
    {
        return "SELECT Code FROM S3TblObj_OrdenCompra WHERE Code = ?";
    }

}
