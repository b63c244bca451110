/*
 * Loads a row from an object type's table into a QObject and checks whether an object already
 * exists, treating a null cursor from DatabaseUtils as no result.
 */
package valremex.qmobile.Util;

import android.database.Cursor;

import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Objects.QObject;

public class QObjectUtils {

    /**
     * Either objectType or objectTypeId may be null, and the missing one is then looked up from
     * the other; when both are given they are used as is without a consistency check. Returns null
     * when the Code lookup gives no cursor; otherwise every returned column is copied into the
     * object under its column name.
     */
    public static QObject getQObject(DatabaseFactory databaseFactory, String objectType, String objectTypeId, String objectCode) {
        QObject newQObject = new QObject();
        newQObject.setObjectTypeId(objectTypeId != null ? objectTypeId : ColumnManager.getObjectTypeId(databaseFactory, objectType));
        newQObject.setObjectType(objectType != null ? objectType : ColumnManager.getObjectTypeName(databaseFactory, objectTypeId));

        ArrayList<String> objectTypeColumns = ColumnManager.getColumnsByObjectTypeIdPragma(databaseFactory, newQObject.getObjectTypeId());
        String query = QueryUtils.getObjectIdQueryColumns(false, objectTypeColumns, "Code", newQObject.getObjectType());
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, new String[]{objectCode},false,null);

        if (cursor != null) {
            for (String columnName : cursor.getColumnNames()) {
                newQObject.setField(columnName, DatabaseUtils.getValueFromCursor(cursor, columnName));
            }

            cursor.close();
        } else {
            return null;
        }
        return newQObject;
    }

    /**
     * True when the query built from resultValue and objectTypeId, bound to signatureCode, yields
     * any cursor; the cursor is closed before returning.
     */
    public static boolean objectExists(DatabaseFactory databaseFactory, String resultValue, String objectTypeId, String signatureCode) {

        String countQuery = QueryUtils.getObjectTypeExistsQuery(resultValue, objectTypeId);

        Cursor countCursor = DatabaseUtils.getCursorFromQuery(true,databaseFactory,countQuery, new String[]{signatureCode},false,null);

        if(countCursor != null) {
            countCursor.close();
            return true;
        }

        return false;
    }
}
