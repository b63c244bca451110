/*
 * Turns a configured query template into a map of request parameters. Each public builder fills a
 * table of placeholder tokens such as "#time#" or "#project#" from call arguments, the current
 * ticks, the project name from app config, or the session LogId. replaceValues then splits the
 * template on "&" and "=" and replaces any value that exactly matches a token. Null arguments are
 * stored as "".
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.database.Cursor;

import androidx.collection.SimpleArrayMap;

import java.util.HashMap;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Objects.UploadFileActionEntry;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class HttpParametersManager {

    public static HashMap<String, String> getUploadFileActionParameters(Context context, DatabaseFactory databaseFactory
            , UploadFileActionEntry entry, String sURLBuilder) {
        SimpleArrayMap<String, String> valuesMap = new SimpleArrayMap<>();
        valuesMap.put("#time#", entry.getTime());
        valuesMap.put("#sessionId#", TelephonyUtils.getUserInfo(databaseFactory, "LogId"));
        valuesMap.put("#project#", TelephonyUtils.getAppConfigValue(context, databaseFactory, "ProjectName"));
        valuesMap.put("#identifier#", entry.getIdentifier());
        return replaceValues(sURLBuilder,valuesMap);
    }

    /**
     * For example, "oper=#operation#&t=#time#&x=fixed" with operation "Q1" gives {oper=Q1,
     * t=ticks, x=fixed}. Only a whole value equal to a token is replaced, so "#time#x" stays
     * literal. For a duplicate name, the last pair wins. An empty template gives an empty map, and
     * a null template throws at isEmpty.
     */
    private static HashMap<String, String> replaceValues(String sURLBuilder, SimpleArrayMap<String, String> valuesMap) {

        HashMap<String, String> keysAndValues = new HashMap<>();

        if (!sURLBuilder.isEmpty()) {
            String[] parts = sURLBuilder.split("&");
            for (String part : parts) {
                String[] nameValue = part.split("=");

                // String.split drops trailing empty strings, so "a=" yields ["a"] and the pair is
                // skipped, as is a part with no "=". A value that itself contains "=" is cut at
                // that sign, because only nameValue[1] is kept.
                if(nameValue.length>1){
                    String value =  nameValue[1];
                    if (valuesMap.containsKey(value)) value = valuesMap.get(value);
                    keysAndValues.put(nameValue[0], value);
                }
            }
        }

        return keysAndValues;
    }

    public static HashMap<String, String> getExecuteQuery(Context context, DatabaseFactory databaseFactory
            , String Operation, String Parameters, String ParametersTypes, String Values
            , String SPName, String SPType, String sURLBuilder) {

        SimpleArrayMap<String, String> valuesMap = new SimpleArrayMap<>();
        valuesMap.put("#operation#", (Operation == null) ? "" : Operation);
        valuesMap.put("#time#", TelephonyUtils.getTicksNow());
        valuesMap.put("#parameters#", (Parameters == null) ? "" : Parameters);
        valuesMap.put("#parameterTypes#", (ParametersTypes == null) ? "" : ParametersTypes);
        valuesMap.put("#values#", (Values == null) ? "" : Values);
        valuesMap.put("#storedProcedure#", (SPName == null) ? "" : SPName);
        valuesMap.put("#storedProcedureType#", (SPType == null) ? "" : SPType);
        valuesMap.put("#project#", TelephonyUtils.getAppConfigValue(context, databaseFactory, "ProjectName"));
        // This value is fixed and not taken from the arguments.
        valuesMap.put("#ciformat#", "dd/MM/yyyy|hh:mm tt|dddd, dd' de 'MMMM' de 'yyyy hh:mm:ss tt");
        valuesMap.put("#sid#", TelephonyUtils.getUserInfo(databaseFactory, "LogId"));

        // The check looks for the substring anywhere in the template. So "xsid=1" also counts as
        // present, and then no "&sid=#sid#" is appended.
        if (!sURLBuilder.contains("sid"))
            sURLBuilder += "&sid=#sid#";

        return replaceValues(sURLBuilder,valuesMap);

    }

    /**
     * Reads column 0 without moving the cursor, so this depends on getCursorFromQuery returning a
     * cursor already on a row. A null cursor gives "".
     */
    public static String getBulkStoredProcedure(DatabaseFactory databaseFactory, String QueryBulName) {
        String query = QueryUtils.getBulkStoredProcedure();
        String[] values = new String[]{QueryBulName};
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, values, false, null);
        String SPBulkName = "";
        if (cursor != null) {
            SPBulkName = cursor.getString(0);
            cursor.close();
        }
        return SPBulkName;
    }

    public static HashMap<String, String> getDownloadFileParameters(Context context, DatabaseFactory databaseFactory
            , String operacion, String nombreArchivo, String sURLBuilder) {
        SimpleArrayMap<String, String> valuesMap = new SimpleArrayMap<>();
        // Here the project token is "#proj#" and the file name fills "#function#", so the download
        // template must use these exact spellings.
        valuesMap.put("#operacion#", (operacion == null) ? "" : operacion);
        valuesMap.put("#time#", TelephonyUtils.getTicksNow());
        valuesMap.put("#function#", (nombreArchivo == null) ? "" : nombreArchivo);
        valuesMap.put("#proj#", TelephonyUtils.getAppConfigValue(context, databaseFactory, "ProjectName"));
        return replaceValues(sURLBuilder,valuesMap);
    }

    public static HashMap<String, String> getAuthenticationParameters(Context context, DatabaseFactory databaseFactory, String Operation, String Parameters,
                                                                      String Format, String sURLBuilder) {
        // Tokens are case-sensitive: this overload fills "#Operation#" and "#Project#", and
        // templates written for getExecuteQuery's lowercase tokens would keep their placeholders
        // unchanged.
        SimpleArrayMap<String, String> valuesMap = new SimpleArrayMap<>();
        valuesMap.put("#Operation#", (Operation == null) ? "" : Operation);
        valuesMap.put("#Parameters#", (Parameters == null) ? "" : Parameters);
        valuesMap.put("#Format#", (Format == null) ? "" : Format);
        valuesMap.put("#Project#", TelephonyUtils.getAppConfigValue(context, databaseFactory, "ProjectName"));
        return replaceValues(sURLBuilder,valuesMap);
    }

    //USER AUTHENTICATION
    public static HashMap<String, String> getAuthenticationParameters(Context context, DatabaseFactory databaseFactory, String UserName, String Password,
                                                                      String sURLBuilder) {
        // Fills the login template's #usrn#, #usrp# and #pr#, storing "" for a null user or
        // password so the map never holds a null credential.
        SimpleArrayMap<String, String> valuesMap = new SimpleArrayMap<>();
        valuesMap.put("#usrn#", (UserName == null) ? "" : UserName);
        valuesMap.put("#usrp#", (Password == null) ? "" : Password);
        valuesMap.put("#pr#", TelephonyUtils.getAppConfigValue(context, databaseFactory, "ProjectName"));

        return replaceValues(sURLBuilder,valuesMap);
    }
}
