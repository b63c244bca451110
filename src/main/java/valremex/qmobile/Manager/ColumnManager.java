/*
 * Reads column and object type metadata from the local database and turns query rows into Column
 * objects, name lists, ids and maps. Every method is static and keeps no state: it gets a cursor
 * from DatabaseUtils for a QueryUtils query and its arguments, reads the current row, advances
 * with moveToNext until that returns false, then closes the cursor. Most methods catch
 * SQLiteException, print it and return what was collected so far, an empty list or null; the last
 * three let it reach the caller. getColumnsByObjectTypeIdPragma chains getObjectTypeName with a
 * per-table query, so an id with no name yields an empty list.
 */
package valremex.qmobile.Manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;

public class ColumnManager {
    //Function to return the list of columns by the objectId and the display
    public static ArrayList<Column> getColumnsByDisplay(DatabaseFactory databaseFactory, String objectId, String display,
                                                        String language) {
        // Builds one Column per row of the display query, binding objectId, display and language
        // in that order; the positional reads below need the query to return at least 18 columns
        // (0 to 17) in this order.
        ArrayList<Column> list = new ArrayList<>();
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getColumnsByDisplayQuery(), new String[]{objectId, display, language}, false,
                    null);

            if (c != null) {
                do {
                    Column column = new Column();
                    column.setObjectType(c.getString(0));
                    // Boolean.valueOf yields true only for the text "true" in any letter case, so
                    // "True" gives true while "1" or null gives false.
                    column.setIsIndex(Boolean.valueOf(c.getString(1)));
                    column.setColumnDBType(c.getString(2));
                    column.setColumnName(c.getString(3));
                    column.setColumnQType(c.getString(4));
                    column.setFormatControl(c.getString(5));
                    column.setIsParent(Boolean.valueOf(c.getString(6)));
                    // The parent id at index 7 is read only for parent columns and is turned from
                    // an int into text, e.g. 12 becomes "12"; for other columns it stays unset.
                    if (column.getIsParent())
                        column.setObjectTypeParentId(String.valueOf(c.getInt(7)));
                    column.setColumnSize(c.getInt(8));
                    column.setColumnColor(c.getString(9));
                    column.setColumnGravity(c.getString(10));
                    column.setColumnStyle(c.getString(11));
                    // Only the exact text "False" hides the column; any other value, including
                    // "false" or "0", marks it shown.
                    if (!c.getString(12).equals("False"))
                        column.setColumnShow(true);
                    else
                        column.setColumnShow(false);
                    column.setColumnSortOrder(c.getString(13));
                    column.setColumnValue(c.getString(14));
                    column.setColumnFilterCondition(c.getString(15));
                    column.setColumnIsIcon(c.getString(16));
                    column.setColumnHeader(c.getString(17));
                    // The current row is read before any advance, so the first row is used without
                    // a moveToNext call; the loop ends when moveToNext returns false.
                    list.add(column);
                }
                while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            // The failure is only printed, so the caller gets the columns read before it, or an
            // empty list.
            e.printStackTrace();
        }
        return list;

    }

    //Function to get a list of columns from a given object id
    public static ArrayList<String> getColumnsByObjectTypeId(DatabaseFactory databaseFactory, String
            objectTypeId) {
        // Collects the first result column of each row for the given object type id; an empty list
        // means there was no cursor, no rows to read or a query failure.
        ArrayList<String> list = new ArrayList<>();
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getColumnsByObjectTypeIdQuery(), new String[]{objectTypeId}, false,
                    null);
            if (c != null) {
                do {
                    list.add(c.getString(0));
                }
                while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    //Function to get a list of columns from a given object name
    public static ArrayList<String> getColumnsByObjectType(DatabaseFactory databaseFactory, String objectTypeName) {
        // Same pattern as getColumnsByObjectTypeId, but the type is matched by name instead of id.
        ArrayList<String> columnsList = new ArrayList<>();
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getColumnsByObjectTypeQuery(), new String[]{objectTypeName}, false,
                    null);
            if (c != null) {
                do {
                    columnsList.add(c.getString(0));
                }
                while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return columnsList;
    }

    /**
     * Resolves the object type name from its id first, then lists the second result column (index
     * 1) of a query built around that name, so a missing or empty name skips the second query and
     * returns an empty list.
     */
    public static ArrayList<String> getColumnsByObjectTypeIdPragma(DatabaseFactory databaseFactory, String
            objectTypeId) {
        ArrayList<String> list = new ArrayList<>();
        try {
            String objectTypeName = getObjectTypeName(databaseFactory, objectTypeId);
            if (objectTypeName != null && !objectTypeName.isEmpty()) {
                Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                        QueryUtils.getColumnsByObjectTypeIdPragma(objectTypeName), null, false,
                        null);
                if (c != null) {
                    do {
                        list.add(c.getString(1));
                    }
                    while (c.moveToNext());
                    c.close();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first column of the first row, or null when there is no cursor, the value is SQL
     * NULL, or the query throws.
     */
    public static String getObjectTypeName(DatabaseFactory databaseFactory, String objectTypeId) {
        String objectTypeName = null;
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getObjectTypeNameQuery(), new String[]{objectTypeId}, false,
                    null);
            if (c != null) {
                if (!c.isNull(0))
                    objectTypeName = c.getString(0);
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return objectTypeName;
    }

    //Function to get the list of columns of a specific table
    public static ArrayList<String> getColumnsByObjectTypePragma(DatabaseFactory databaseFactory,
                                                                 String objectTypeName) {
        // Takes the table name directly and passes no bind arguments, because the name goes into
        // the query text itself.
        ArrayList<String> list = new ArrayList<>();
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getPragmaTableInfo(objectTypeName), null, false,
                    null);
            if (c != null) {
                do {
                    list.add(c.getString(1));
                }
                while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same single-value pattern as getObjectTypeName: null when the cursor is absent, the value is
     * NULL or the query fails.
     */
    public static String getObjectTypeIndexColumn(DatabaseFactory databaseFactory, String objectTypeName) {
        String column = null;
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getColumnNameQuery(), new String[]{objectTypeName}, false,
                    null);
            if (c != null) {
                if (!c.isNull(0))
                    column = c.getString(0);
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return column;
    }

    //Function to get the ID of the given object
    public static String getObjectTypeId(DatabaseFactory databaseFactory, String objectTypeName) {
        // Binds the name as the only argument and reads only the first row's first value, as text
        // whatever its stored type.
        String id = null;
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getObjectTypeIdQuery(), new String[]{objectTypeName}, false,
                    null);
            if (c != null) {
                if (!c.isNull(0))
                    id = c.getString(0);
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return id;
    }

    //Function to get the parent table names and their primary key
    public static SimpleArrayMap<String, String> getObjectTypeParents(DatabaseFactory databaseFactory,
                                                                      String objectTypeId) {
        // Maps the int at index 0, turned into text, to the string at index 1; a repeated key
        // replaces the earlier value, so only the last row for it remains.
        SimpleArrayMap<String, String> arrayMap = new SimpleArrayMap<>();
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getObjectTypeParentsQuery(), new String[]{objectTypeId}, false, null);
            if (c != null) {
                do {
                    arrayMap.put(String.valueOf(c.getInt(0)), c.getString(1));
                }
                while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return arrayMap;
    }

    //Function to get the object type id by an alias
    public static String getObjectTypeIdByAlias(DatabaseFactory databaseFactory,
                                                String objectTypeAlias) {
        // Same lookup as getObjectTypeId but matched by alias; null means no value, no cursor or a
        // failure.
        String id = null;
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getObjectTypeIdByAliasQuery(), new String[]{objectTypeAlias}, false,
                    null);
            if (c != null) {
                if (!c.isNull(0))
                    id = c.getString(0);
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return id;
    }

    //Function to get the object type name by an alias
    public static String getObjectTypeNameByAlias(DatabaseFactory databaseFactory,
                                                  String objectTypeAlias) {
        // Alias-based counterpart of getObjectTypeName with the same null rules.
        String name = null;
        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                    QueryUtils.getObjectTypeNameQueryByAlias(), new String[]{objectTypeAlias}, false,
                    null);
            if (c != null) {
                if (!c.isNull(0))
                    name = c.getString(0);
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return name;
    }

    //Function to check whether the given object type contains the specified column name
    public static boolean objectTypeContainsColumn(DatabaseFactory databaseFactory, String objectTypeName,
                                                   String columnName) {
        // There is no SQLiteException handler here, so a query failure reaches the caller instead
        // of returning false.
        boolean result = false;
        Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                QueryUtils.getCheckColumnQuery(objectTypeName), null, false, null);
        if (c != null) {
            do {
                // Compares the name at index 1 with a case-sensitive equals and stops at the first
                // match, e.g. "Code" does not match "code".
                if (c.getString(1).equals(columnName)) {
                    result = true;
                    break;
                }
            }
            while (c.moveToNext());
            c.close();
        }
        return result;
    }

    //Function to get the datatype of a column name on a specific table
    public static String getObjectTypeColumnDBType(DatabaseFactory databaseFactory, String objectTypeName,
                                                   String columnName) {
        // Starts as the empty string, so a missing cursor returns "" rather than null; the bind
        // order is column name, then table name.
        String type = "";
        Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                QueryUtils.getColumnDBType(), new String[]{columnName, objectTypeName}, false, null);
        if (c != null) {
            // Only the first row's value is read.
            type = c.getString(0);
            c.close();
        }
        return type;
    }

    //Function to check if the given table exists
    public static boolean tableExists(DatabaseFactory databaseFactory, String objectTypeName) {
        // Existence is judged only by whether a cursor comes back; its rows are never read.
        Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                QueryUtils.getTableExistsQuery(objectTypeName), null, false, null);
        if (c != null) {
            c.close();
            return true;
        }
        return false;
    }
}
