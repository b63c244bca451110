/*
 * Static helpers shared by the screens and workers. Configuration values and the user row are read
 * from the local database through QueryUtils and DatabaseUtils, and device state comes from
 * Android services. Dates are formatted as text or as .NET ticks, and synchronizer calls go
 * through a new HttpConnectionManager each time. A reply's rows 0 and 1 hold names and types, so
 * every reader starts at row 2. No field ever changes, so calls may come in any order; reads
 * return only "" until the local config and user rows exist.
 */
package valremex.qmobile.Util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.LockScreen;
import valremex.qmobile.Manager.HttpConnectionManager;

/**
 * Device, user, configuration and synchronizer calls. The synchronizer's stored procedures answer
 * with text tables (see StringUtils); every String result is "" rather than null unless noted.
 */
public class TelephonyUtils {

    /**
     * The format is fixed-width with the most significant field first, so later timestamps also
     * sort after earlier ones as plain strings; hasExpiredLoggin relies on this.
     */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Offset added in toTicks after the milliseconds have been scaled to 100 ns units.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    //region Configuracion
    public static String getAppConfigValue(Context context, DatabaseFactory databaseFactory, String name) {
        // The name is bound as the single query parameter; an unknown name yields "" through
        // getFirstValue.
        return getFirstValue(databaseFactory, QueryUtils.getConfigValueQuery(), new String[]{name});
    }

    public static void updateConfigValue(DatabaseFactory databaseFactory, String name, String value) {
        // Parameters bind positionally as value, then name. This is the reverse of the order
        // upsertConfigValue uses.
        DatabaseUtils.executeQuery(false, databaseFactory, QueryUtils.getUpdateConfigQuery(), new String[]{value, name}, false, null);
    }

    public static void upsertConfigValue(DatabaseFactory databaseFactory, String name, String value) {
        // The name is passed twice, followed by the value, so the upsert query binds three
        // parameters in that order.
        DatabaseUtils.executeQuery(false, databaseFactory, QueryUtils.getUpsertConfigQuery(), new String[]{name, name, value}, false, null);
    }

    /**
     * Seconds between two runs of the load function; "0" when it has none.
     */
    public static String getFunctionInterval(Context context, DatabaseFactory databaseFactory, String name) {
        String interval = getFirstValue(databaseFactory, QueryUtils.getFunctionIntervalQuery(), new String[]{name});
        // A function without a row, or with an empty interval, always yields "0" rather than "".
        return interval.isEmpty() ? "0" : interval;
    }

    /**
     * Only the cursor's current row is read, through the name of its first column, and the cursor
     * is closed here. A null cursor leaves the result as "".
     */
    private static String getFirstValue(DatabaseFactory databaseFactory, String query, String[] args) {
        String value = "";
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, args, false, null);
        if (cursor != null) {
            value = DatabaseUtils.getValueFromCursor(cursor, cursor.getColumnName(0));
            cursor.close();
        }
        return value;
    }
    //endregion

    //region Usuario
    public static String getUserInfo(DatabaseFactory databaseFactory, String field) {
        // The field goes to the query builder rather than being bound, which is why args is null.
        return getFirstValue(databaseFactory, QueryUtils.getuserInfoQuery(field), null);
    }

    public static void setUserLog(DatabaseFactory databaseFactory) {
        // Binds the current local time, in the default format, as the only parameter of the
        // update.
        DatabaseUtils.executeQuery(false, databaseFactory, QueryUtils.updateUserLogsQuery(), new String[]{getCurrentTimeStamp(null)}, false, null);
    }

    public static void unlogUser(DatabaseFactory databaseFactory) {
        DatabaseUtils.executeQuery(false, databaseFactory, QueryUtils.updateUnlogUser(), null, false, null);
    }

    public static void deleteUser(DatabaseFactory databaseFactory, String login) {
        DatabaseUtils.executeQuery(false, databaseFactory, QueryUtils.deleteUser(), new String[]{login}, false, null);
    }

    /**
     * True when the last login is older than the configured Login_DiasExpiracion days; no value
     * means logins never expire.
     */
    public static Boolean hasExpiredLoggin(Context context, DatabaseFactory databaseFactory) {
        String days = getAppConfigValue(context, databaseFactory, "Login_DiasExpiracion");
        String lastLoggedIn = getUserInfo(databaseFactory, "LastLoggedIn");
        // A missing setting, or a user with no LastLoggedIn, counts as not expired. A non-numeric
        // day count throws NumberFormatException.
        if (days.isEmpty() || lastLoggedIn.isEmpty())
            return false;
        String expiration = calculateDateTimeStamp(lastLoggedIn, Calendar.DATE, Integer.parseInt(days));
        // Both strings share the default format, so a string comparison works. With 30 days and a
        // last login at 10:00 on some day, expiry falls at 10:00 thirty days later, and once now
        // passes that moment the login has expired.
        return expiration.compareTo(getCurrentTimeStamp(null)) < 0;
    }

    public static ArrayList<String> getActiveProjects(DatabaseFactory databaseFactory, Context context) {
        ArrayList<String> projects = new ArrayList<>();
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getCheckProjectsInstalledQuery(), null, false, null);
        if (cursor != null) {
            // The do-while reads the row the cursor is on before its first moveToNext, collecting
            // column 3 of each row.
            do {
                projects.add(cursor.getString(3));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return projects;
    }

    /**
     * Asks for the password again once the last active connection is older than the configured
     * ActiveConnection_Minutos.
     */
    public static void ValidateLastActiveConnection(DatabaseFactory databaseFactory, Activity activity) {
        String minutes = getAppConfigValue(activity, databaseFactory, "ActiveConnection_Minutos");
        // Nothing happens until Constant.LastActiveConnectionDate has been set. With "15" the
        // limit is 15 * 60000 = 900000 ms, so a gap of 16 minutes shows the prompt.
        if (!minutes.isEmpty() && Constant.LastActiveConnectionDate != null
                && new Date().getTime() - Constant.LastActiveConnectionDate.getTime() > Long.parseLong(minutes) * 60000)
            MessageUtils.ShowPasswordPrompt(activity);
    }

    /**
     * Null when the object type has no last update date.
     */
    public static String getLastUpdateFromObjectType(DatabaseFactory databaseFactory, String table) {
        String lastUpdate = getFirstValue(databaseFactory, QueryUtils.getLastUpdateObjectType(), new String[]{table});
        // Unlike most helpers here, this one maps "" to null, so callers can tell "no date" apart
        // from a value.
        return lastUpdate.isEmpty() ? null : lastUpdate;
    }
    //endregion

    //region Dispositivo y fechas
    /**
     * The phone's IMEI when it can be read, otherwise the device id registered by the user; ""
     * when neither is known.
     */
    public static String getIDDevice(Context context) {
        String id = null;
        try {
            // The IMEI is read only when READ_PHONE_STATE is granted. Any exception from getImei
            // is logged, and the code falls through to the registered id.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Exception e) {
            Log.i(Constant.TAG, "IMEI no disponible: " + e.getMessage());
        }
        if (id == null || id.isEmpty())
            id = getFirstValue(new DatabaseFactory(context), QueryUtils.getRegisteredUserImeiQuery(), null);
        return id;
    }

    public static boolean isDeviceConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, and that counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Mobile data, or any other network type, gives false even when it is connected.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getCurrentTimeStamp(String format) {
        // A new SimpleDateFormat is built on every call because that class is not thread-safe; the
        // device's default time zone applies.
        return new SimpleDateFormat(format == null ? DEFAULT_FORMAT : format).format(new Date());
    }

    public static String getCurrentTimeStamp(String format, String timeZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format == null ? DEFAULT_FORMAT : format);
        // An unknown zone id makes TimeZone.getTimeZone fall back to GMT instead of failing.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        return simpleDateFormat.format(new Date());
    }

    /**
     * Adds amount of calendarField to date (now when null), both in yyyy-MM-dd HH:mm:ss.
     */
    public static String calculateDateTimeStamp(String date, int calendarField, int amount) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_FORMAT);
        Calendar calendar = Calendar.getInstance();
        try {
            // On a parse failure the stack trace is printed and the calendar keeps the current
            // time, so a bad date is counted from now.
            if (date != null)
                calendar.setTime(simpleDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // amount may be negative. For example, Calendar.DATE with 30 on a 10:00 timestamp gives
        // 10:00 thirty days later, with months and years rolling over as needed.
        calendar.add(calendarField, amount);
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * .NET ticks (100 ns since 0001-01-01) of the device's wall clock.
     */
    public static String getTicksNow() {
        return String.valueOf(toTicks(new Date()));
    }

    /**
     * .NET ticks of a date written as yyyy-MM-dd HH:mm:ss:SSS or yyyy-MM-dd HH:mm:ss.
     */
    public static String convertDateTimeToTicks(Context context, DatabaseFactory databaseFactory, String date) {
        try {
            // The length decides the format: 19 characters is yyyy-MM-dd HH:mm:ss, and anything
            // longer is read with :SSS milliseconds after a colon. A null date throws
            // NullPointerException, which is not caught here.
            String format = date.length() > 19 ? "yyyy-MM-dd HH:mm:ss:SSS" : DEFAULT_FORMAT;
            return String.valueOf(toTicks(new SimpleDateFormat(format).parse(date)));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static long toTicks(Date date) {
        // The zone offset at that instant is added, so ticks count wall-clock time rather than
        // UTC. At UTC+1 the result is 3600000 ms, or 36000000000 ticks, later than the UTC value.
        long millis = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
        // Multiplying milliseconds by 10000 gives 100 ns units, so one second (1000 ms) adds
        // 10000000 ticks.
        return millis * 10000 + TICKS_AT_EPOCH;
    }

    public static String getMimeType(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        // An unrecognised extension falls back to the generic binary type, so a MIME type is
        // always returned.
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public static String getImageDirectory(Context context) {
        // The path ends with a separator, so callers can append a file name directly.
        return context.getFilesDir().getAbsolutePath() + File.separator + Constant.IMAGES_DIRECTORY + File.separator;
    }

    public static void setVolume(Context context, String value) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The value is trimmed and parsed as the ring volume index, and a non-numeric value throws
        // NumberFormatException. The flags are 0, so no UI or sound accompanies the change.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, Integer.parseInt(value.trim()), 0);
    }

    public static void callPhone(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim()));
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // call screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one line to the files-dir log Constant.USB_SERIALSERVICE_LOG; toLogcat also prints it.
     */
    public static void logFile(Context context, String message, String tag, boolean toLogcat) {
        if (toLogcat)
            Log.d(tag, message);
        try {
            // The true flag opens the file in append mode, so lines accumulate across calls. Each
            // call opens and closes its own writer.
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), Constant.USB_SERIALSERVICE_LOG), true);
            writer.write(getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS") + " " + tag + " " + message + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Sincronizador
    /**
     * Calls a stored procedure; names and types are joined with "|", values with "^".
     */
    private static String execute(Context context, boolean logged, String storedProcedure, String names, String types, String values) {
        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(context);
        // logged picks getExecQueryHttpResult. The register, app-check and user-exists calls here
        // pass false and use the Login variant instead.
        return logged ? httpConnectionManager.getExecQueryHttpResult("execQuery", names, types, values, storedProcedure, "StoreProcedure")
                : httpConnectionManager.getExecQueryHttpResultLogin("execQuery", names, types, values, storedProcedure, "StoreProcedure");
    }

    /**
     * First value of the first data row of a reply, or "" on an error or an empty reply.
     */
    private static String getReplyValue(String reply) {
        // A reply that contains "Error" anywhere, even inside data, is treated as a failure.
        if (reply.isEmpty() || reply.contains("Error"))
            return "";
        String[] rows = StringUtils.getRows(reply);
        // rows[2] is the first data row after the names and types. For example,
        // "Result~System.String~OK" gives "OK", while a reply with only the two header rows gives
        // "".
        return rows.length > 2 ? StringUtils.getValues(rows[2]).get(0) : "";
    }

    public static String registerUserNewData(Context context, SimpleArrayMap<String, String> userData) {
        // Values are joined with ^ in the same order as the names. A key missing from the map
        // becomes the text null in the request.
        String reply = execute(context, false, "QMobile_S3Qry_Set_RegisterUser", "Nombre|Correo|Telefono|Imei",
                "System.String|System.String|System.String|System.String",
                userData.get("name") + "^" + userData.get("mail") + "^" + userData.get("phone") + "^" + userData.get("imei"));
        // Error replies are returned unchanged so the caller can show the server's text.
        if (reply.contains("Error"))
            return reply;
        // Only a first value of exactly "OK" counts as registered; anything else, including "",
        // gives the failure message.
        return getReplyValue(reply).equals("OK") ? "Usuario registrado" : "No se pudo registrar el usuario";
    }

    /**
     * Stores the projects the device may use, as the synchronizer lists them.
     */
    public static String checkUserApps(Context context, DatabaseFactory databaseFactory, String imei) {
        String reply = execute(context, false, "QMobile_S3Qry_Get_UserProjects", "Imei", "System.String", imei);
        if (reply.isEmpty() || reply.contains("Error"))
            return reply.isEmpty() ? "No se obtuvo respuesta del servidor" : reply;
        String[] rows = StringUtils.getRows(reply);
        if (rows.length <= 2)
            return "No tiene aplicaciones autorizadas";
        // The insert query is shaped by the header row's column names, so each data row binds in
        // the order the server sent its columns.
        String query = QueryUtils.getInsertProjectsQuery(StringUtils.getColumns(rows[0]));
        for (int i = 2; i < rows.length; i++) {
            // The loop stops at the first row that fails to insert; rows stored before it stay in
            // the table.
            if (!DatabaseUtils.executeQuery(false, databaseFactory, query, StringUtils.getColumns(rows[i]), false, null))
                return "Error al guardar las aplicaciones";
        }
        return "Aplicaciones descargadas";
    }

    /**
     * "false" only when the synchronizer no longer knows the device's user.
     */
    public static String userMobileExists(Context context, DatabaseFactory databaseFactory, String id) {
        String reply = execute(context, false, "QMobile_S3Qry_Get_UserExists", "Imei|Login", "System.String|System.String",
                id + "^" + getUserInfo(databaseFactory, "Login"));
        // Errors, empty replies and any value other than "false" all give "true", so a failed call
        // never marks the user as unknown.
        return getReplyValue(reply).equals("false") ? "false" : "true";
    }

    /**
     * Logs in with the synchronizer and stores the user and its token.
     */
    public static String getNewLoginData(Context context, DatabaseFactory databaseFactory, String login, String sha1Password) {
        // The password arrives already as SHA-1 text. A successful reply is parsed below as a JSON
        // object.
        String reply = new HttpConnectionManager(context).getExecuteLogin(login, sha1Password);
        if (reply.isEmpty())
            return "La consulta no regreso resultados";
        if (reply.contains("Error"))
            return reply;
        try {
            JSONObject user = new JSONObject(reply);
            String[] names = {"UserId", "LogId", "UserTypeId", "Login", "Password"};
            // Values are read in the same order as names, so each pair binds to its column. Any
            // missing key throws JSONException, which the catch below handles.
            String[] values = {user.getString("UserId"), user.getString("Logid"), user.getString("UserTypeId"),
                    user.getString("Login"), user.getString("Password")};
            SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
            // The token is saved before the user row is inserted, so it stays stored even when the
            // insert fails.
            sharedPreferences.edit().putString(Constant.TOKEN, user.getString("Token")).apply();
            if (!DatabaseUtils.executeQuery(false, databaseFactory, QueryUtils.getInsertUserQuery(names), values, false, null))
                return "Ocurrio un error al guardar el usuario";
            setUserLog(databaseFactory);
            return "Usuario guardado en la base";
        } catch (Exception e) {
            // Every exception, including unparsable JSON, comes back as text with the "Error >> "
            // prefix instead of being thrown.
            return "Error >> " + e.getMessage();
        }
    }

    /**
     * The synchronizer compares what the device holds with its own state and answers one row per
     * pending update (Key;Value). Null when it could not be asked.
     */
    public static SimpleArrayMap<String, String> checkUpdates(Context context, DatabaseFactory databaseFactory) {
        String tables = "", dates = "";
        Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getObjectTypesQuery(false), null, false, null);
        if (cursor != null) {
            do {
                // Table names lose the S3TblObj_ prefix. Both strings end with a trailing |, and a
                // null date still adds a lone |, so for two types "A|B|" lines up with "d1||".
                tables += cursor.getString(1).replace("S3TblObj_", "") + "|";
                dates += (cursor.isNull(2) ? "" : cursor.getString(2)) + "|";
            } while (cursor.moveToNext());
            cursor.close();
        }
        // logged is true, so the token-based call is used. Values are ^-joined in the order of the
        // names; tables and dates contain |, so they travel as the last two values.
        String reply = execute(context, true, "QMobile_S3Qry_Get_CheckUpdates",
                "IdUser|Imei|Password|Version|LastPermissionUpdate|LastAppsUpdates|LoadFunctionsUpdate|EnviaLog|tables|dates",
                "System.Int32|System.String|System.String|System.String|System.String|System.String|System.String|System.String|System.String|System.String",
                getUserInfo(databaseFactory, "UserId") + "^" + getIDDevice(context) + "^" + getUserInfo(databaseFactory, "Password")
                        + "^" + getAppConfigValue(context, databaseFactory, "Version")
                        + "^" + getAppConfigValue(context, databaseFactory, "LastPermissionUpdate")
                        + "^" + getAppConfigValue(context, databaseFactory, "LastAppsUpdates")
                        + "^" + getAppConfigValue(context, databaseFactory, "LoadFunctionsUpdate")
                        + "^" + getAppConfigValue(context, databaseFactory, "QMobileLog_EnviaLog")
                        + "^" + tables + "^" + dates);
        // An unauthorised answer counts as a failure, like an error or no reply. The result is
        // null so callers can tell it apart from an empty map meaning no updates.
        if (reply.isEmpty() || reply.contains("Error") || reply.contains("Acceso no autorizado"))
            return null;
        SimpleArrayMap<String, String> updates = new SimpleArrayMap<>();
        String[] rows = StringUtils.getRows(reply);
        for (int i = 2; i < rows.length; i++) {
            ArrayList<String> values = StringUtils.getValues(rows[i]);
            // A row without a second value maps its key to "". A repeated key keeps the later
            // row's value, because put replaces.
            updates.put(values.get(0), values.size() > 1 ? values.get(1) : "");
        }
        return updates;
    }

    public static String getLastPermissionUpdate(Context context, DatabaseFactory databaseFactory) {
        return getReplyValue(execute(context, true, "QMobile_S3Qry_Get_LastPermissionUpdate", "IdUser", "System.Int32",
                getUserInfo(databaseFactory, "UserId")));
    }

    public static String getLastVersionApp(Context context, DatabaseFactory databaseFactory) {
        // Identifies the device by its IMEI or registered id, where the permission call sends the
        // UserId.
        return getReplyValue(execute(context, true, "QMobile_S3Qry_Get_LastVersion", "Imei", "System.String", getIDDevice(context)));
    }

    /**
     * A push body is "Command" or "Command|value": LockScreen locks the device, NewAPK|version
     * downloads that version and notifies it.
     */
    public static void processPushNotification(Context context, String body) {
        // Limit 2 splits only at the first |, so "NewAPK|a|b" gives the value "a|b".
        String[] parts = body.split("\\|", 2);
        switch (parts[0]) {
            case "LockScreen":
                Intent intent = new Intent(context, LockScreen.class);
                // NEW_TASK is needed because the context here need not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case "NewAPK":
                File folder = Environment.getExternalStoragePublicDirectory("QMobile");
                folder.mkdirs();
                File apk = new File(folder, parts[1] + ".apk");
                // The notification is sent only when downloadImageFile reports success, and it
                // points at the file that was written.
                if (new HttpConnectionManager(context).downloadImageFile("apk", parts[1] + ".apk", apk))
                    NotificationUtils.sendNewAPKNotification(context, parts[1], apk);
                break;
            default:
                // An unknown command is logged as a warning rather than thrown, so the push is
                // simply ignored.
                LogUtils.Log(context, new Exception("Comando desconocido: " + body), "FCM", LogUtils.Level.WARN, true, true);
        }
    }

    /**
     * Queues a one-time run of the worker; onlyConnected makes it wait for a network.
     */
    public static void AddWorker(Context context, Class workerClass, String tag, boolean onlyConnected) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(onlyConnected ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass).setConstraints(constraints).addTag(tag).build();
        // enqueue adds a new request on every call and the tag only labels it, so repeated calls
        // queue repeated runs.
        WorkManager.getInstance(context).enqueue(request);
    }
    //endregion
}
