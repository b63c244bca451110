/*
 * Sends locally queued bulk operations to a remote server over HTTP, asks the server to execute
 * each one, and writes the outcome back to the local database. Init runs passes: getBulkOperations
 * reads rows and marks each "Proceso"; each entry is then checked by esBulkValido, inserted
 * remotely by sendBulkAction, run through a stored procedure by executeBulkAction, and finished by
 * updateBulkResult, which sets the row to "Completo" or back to "Nueva". Three static fields are
 * shared across these methods: a re-entry flag, a per-entry flag that result handlers set when an
 * entry returns to "Nueva", and a list of codes that later passes of the same run skip. Passes
 * repeat while the last pass processed at least one entry that was not already in that list.
 */
package valremex.qmobile.LoadFunctions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.HttpConnectionManager;
import valremex.qmobile.Manager.HttpParametersManager;
import valremex.qmobile.Objects.BulkOperationEntry;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

/**
 * Has no instance state; every member is static, so all callers share the flags and the skip list
 * below.
 */
public class SendBulkOperationsLF {

    /**
     * Set true when Init starts work and reset to false on both its normal and exception exits;
     * while it is true, a second Init call logs "MUTEX" and returns without touching the queue.
     */
    public static boolean EJECUTANDO = false;
    private static final String TAG = SendBulkOperationsLF.class.getSimpleName();
    /**
     * Per-entry flag: Init clears it before each entry, and it becomes true whenever that entry is
     * put back to "Nueva", either in Init or in any updateBulkResult case except "100". Init's
     * finally block reads it to decide whether the entry's code joins the skip list.
     */
    private static boolean bulkTransicionadaANueva = false;
    /**
     * Codes of entries returned to "Nueva" during the current Init run. Init replaces it with an
     * empty list at the start of each run, so entries that failed in an earlier run are tried
     * again.
     */
    private static List<String> codesBulksEnviadasError = new ArrayList<>();

    /**
     * The origen argument is used only to tag the start, end and error log lines.
     */
    public static void Init(Context mContext, String origen) {

        try {

            LogUtils.Log(mContext, new Exception("Inicio"), TAG + " " + origen, LogUtils.Level.INFO, true, true);

            // Checked before anything else, so an overlapping call does no database or network
            // work.
            if (EJECUTANDO) {
                LogUtils.Log(mContext, new Exception("Fin"), TAG + " " + origen + " MUTEX", LogUtils
                        .Level.INFO, true, true);
                return;
            }
            EJECUTANDO = true;

            // Controls the pass loop below: a pass sets it back to 1 only when it processed an
            // entry that was not skipped.
            int SIn = 1; // Si = 1 no = 0

            DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);

            // A new list on each run, so the skip list only spans the passes of this call.
            codesBulksEnviadasError = new ArrayList<>();

            bulkTransicionadaANueva = false;

            // Verificamos la Conexion de Internet
            if (TelephonyUtils.isDeviceConnected(mContext)) {

                // Verificamos que tengamos LogId
                String mLogIt = TelephonyUtils.getUserInfo(mDatabaseFactory, "LogId");
                // An empty LogId skips the whole loop; Init still logs "Fin" and clears
                // EJECUTANDO.
                if (!mLogIt.isEmpty()) {

                    BulkOperationEntry[] mBulkOperationEntries = null;
                    // Each pass reads the table again. For example, if pass one returns codes A
                    // and B, A ends as "100" and B returns to "Nueva", B joins the skip list and
                    // SIn is 1. If pass two then returns only B, B is skipped, SIn stays 0, and
                    // the loop stops.
                    while (SIn == 1) {
                        try {
                            // The entries come back already marked "Proceso"; null means the read
                            // failed with an SQLiteException.
                            mBulkOperationEntries = getBulkOperations(mContext);

                            LogUtils.Log(mContext, new Exception("Operaciones Bulk a procesar: "
                                    + (mBulkOperationEntries == null ? 0 : mBulkOperationEntries.length)),
                                    "EnvioBulk", LogUtils
                                            .Level.DEBUG, true, true);

                            // A null or empty result goes to the else branch, which ends the loop.
                            if (mBulkOperationEntries != null && mBulkOperationEntries.length > 0) {

                                // Solo se repite el ciclo si se proceso alguna bulk en esta vuelta
                                SIn = 0;

                                // This names the same list object, not a copy, so a code added in
                                // the finally block is also skipped if it shows up again later in
                                // this pass.
                                List<String> codesCache = codesBulksEnviadasError;

                                for (BulkOperationEntry mBulk : mBulkOperationEntries) {

                                    // Cleared here so that a value left over from the previous
                                    // entry cannot put this entry's code on the skip list.
                                    bulkTransicionadaANueva = false;

                                    boolean esError = false;

                                    // Linear match on getCode(); because getCode() is read outside
                                    // the per-entry try, a null code lands in the pass-level catch
                                    // below.
                                    for (String codigoError : codesCache) {
                                        if (mBulk.getCode().equals(codigoError)) {
                                            esError = true;
                                            break;
                                        }
                                    }

                                    // Skipped entries are left exactly as they are and do not set
                                    // SIn, so a pass made up only of skipped entries ends the
                                    // loop.
                                    if (!esError) {
                                        try {
                                            // Validamos que la Bulk contenga un objeto en la base de datos para
                                            // enviar la accion
                                            boolean esValido = esBulkValido(mContext, mBulk);

                                            // Validation runs before any network call, so an entry
                                            // whose local object is missing never reaches the
                                            // server.
                                            if (esValido) {
                                                // Se esta enviando la acción al servidor para ser precesada
                                                LogUtils.Log(mContext, new Exception("Enviando "
                                                        + mBulk.getOperation() + " "
                                                        + mBulk.getValue() + " "
                                                        + mBulk.getTime() + " "
                                                        + mBulk.getSessionId()), "EnvioBulk",
                                                        LogUtils
                                                                .Level.INFO, true, true);
                                                // This returns true on an empty reply or on a
                                                // primary-key violation. Only then is the stored
                                                // procedure run, and its code decides the final
                                                // status.
                                                if (sendBulkAction(mBulk, mContext)) {
                                                    // Se envio correctamente la insercion a la tabla de bulk del
                                                    // VisorMobile
                                                    // Ejecutamos la accion y obtenemos el resultado
                                                    String mResultExecBulk = executeBulkAction(mBulk, mContext);
                                                    // Actualizamos la tabla de Visor_Accion_Bulk con el resultado
                                                    // obtenido de la ejecucion
                                                    updateBulkResult(mBulk, mResultExecBulk, mContext);

                                                } else {
                                                    // Se actualizará la bulk a nueva, para que se vuelva a enviar
                                                    // posteriormente
                                                    updateBulkOperationStatus(
                                                            "Nueva", mBulk.getTime(),
                                                            mBulk.getSessionId(), mContext);
                                                    // Marking the flag makes the finally block add this
                                                    // code, so later passes in this run do not resend
                                                    // it.
                                                    bulkTransicionadaANueva = true;
                                                }
                                            } else {
                                                // Si no existe su objeto, la bulk se marca como Error
                                                LogUtils.Log(mContext, new Exception("No se puede enviar la bulk: "
                                                                + mBulk.toString()
                                                                + " por que no existe su objeto en la BD local"),
                                                        "EnvioBulk",
                                                        LogUtils.Level.ERROR, true, true);
                                                // The flag stays false on this path, so an entry
                                                // marked "Error" is not added to the skip list.
                                                updateBulkOperationStatus("Error",
                                                        mBulk.getTime(),
                                                        mBulk.getSessionId(), mContext);
                                            }
                                        } catch (Exception e) {
                                            // Se actualizará la bulk a nueva, para que se vuelva a enviar
                                            // posteriormente por un error
                                            LogUtils.Log(mContext, e, "EnvioBulk", LogUtils.Level
                                                    .ERROR, true, true);
                                            // Any exception from validation, sending, execution or
                                            // result handling returns only this entry to "Nueva";
                                            // the other entries in the pass still run.
                                            updateBulkOperationStatus("Nueva",
                                                    mBulk.getTime(),
                                                    mBulk.getSessionId(), mContext);
                                            bulkTransicionadaANueva = true;
                                        } finally {
                                            // Runs on every path through the try, and sees the
                                            // flag whether Init set it or updateBulkResult did.
                                            if (bulkTransicionadaANueva) {
                                                codesBulksEnviadasError.add(mBulk.getCode());
                                            }
                                        }
                                        // Every non-skipped entry asks for another pass, whatever
                                        // its outcome; the skip list is what eventually stops the
                                        // loop.
                                        SIn = 1;
                                    }
                                }
                            } else {
                                // Nothing was read, so no further pass is needed.
                                SIn = 0;
                            }

                        } catch (Exception e) {
                            // Reached by failures outside the per-entry try. It stops the loop and
                            // puts every entry of the last read array back to "Nueva".
                            e.printStackTrace();
                            LogUtils.Log(mContext, e, "EnvioBulk", LogUtils.Level.ERROR, true, true);
                            SIn = 0;
                            if (mBulkOperationEntries != null) {
                                for (BulkOperationEntry mBulk : mBulkOperationEntries) {
                                    updateBulkOperationStatus("Nueva",
                                            mBulk.getTime(),
                                            mBulk.getSessionId(), mContext);
                                }
                            }
                        }
                    }
                }

            } else {
                // Without a connection nothing is read or marked "Proceso"; only a warning is
                // logged.
                LogUtils.Log(mContext, new Exception("No tiene conexi\u00f3n a internet"), "SendBulk",
                        LogUtils.Level.WARN, true, true);
            }
            LogUtils.Log(mContext, new Exception("Fin"), TAG + " " + origen, LogUtils.Level.INFO, true, true);
            // Cleared only after the loop finishes, so a new Init can start only once this run is
            // fully done.
            EJECUTANDO = false;
        } catch (Exception e) {
            LogUtils.Log(mContext, e, TAG + origen, LogUtils.Level.ERROR, true, true);
            // Also cleared here, so an exception does not leave later calls blocked by the
            // re-entry check.
            EJECUTANDO = false;
        }
    }

    /**
     * Metodo para validar que el objeto de la ACCION se encuentre registrado en la base de datos
     *
     * @param mContext {@link Context}
     * @param mBulk    {@link BulkOperationEntry}
     * @return {@link Boolean}
     */
    private static boolean esBulkValido(Context mContext, BulkOperationEntry mBulk) {
        // Object types other than "117" and "99", and a null one, have no validation query and
        // always count as valid.
        boolean validaBulk = true;

        String mQuery = "";

        // A null type becomes the empty string because a Java switch on a null String throws
        // NullPointerException; the empty string matches no case.
        switch (mBulk.getObjectTypeId() != null ? mBulk.getObjectTypeId() : "") {
            case "117":
                mQuery = QueryUtils.validaOrdenCompra();
                break;
            case "99":
                mQuery = QueryUtils.validaEvidencia();
                break;
        }

        // An empty query means no check applies, so validaBulk keeps its initial true.
        if (!mQuery.equals("")) {
            DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);
            Cursor mData = DatabaseUtils.getCursorFromQuery(false, mDatabaseFactory, mQuery, new
                            String[]{mBulk.getCode()},
                    false, null);
            // The entry counts as valid exactly when the lookup, with the bulk code bound as its
            // only argument, yields a non-null cursor.
            validaBulk = mData != null;
        }

        return validaBulk;
    }

    /**
     * Metodo para recuperar el listado de {@link BulkOperationEntry} contenidas en la tabla de
     * Visor_Accion_Bulk en la base de datos
     *
     * @param mContext {@link Context}
     * @return {@link BulkOperationEntry} array
     */
    private static BulkOperationEntry[] getBulkOperations(Context mContext) {

        // Obtenemos instancia de la base de datos
        DatabaseFactory dbHelper = new DatabaseFactory(mContext);

        Cursor mData;
        try {

            List<BulkOperationEntry> mBulks = new ArrayList<>();

            // No arguments are bound. The reader below depends on the column order of the rows
            // this query returns.
            mData = DatabaseUtils.getCursorFromQuery(false, dbHelper, QueryUtils.getOperationQuery(),
                    null, false, null);


            // The do-while reads the current row before calling moveToNext, so it assumes a
            // non-null cursor is already positioned on its first row.
            if (mData != null) {

                do {
                    BulkOperationEntry mAux = new BulkOperationEntry();
                    // Columns by index: 0 code, 1 session id, 2 time, 3 value, 4 operation, 5
                    // object type id, 6 object index. Order is always set to 0.
                    mAux.setCode(mData.getString(0));
                    mAux.setSessionId(mData.getString(1));
                    mAux.setTime(mData.getString(2));
                    mAux.setValue(mData.getString(3));
                    mAux.setOperation(mData.getString(4));
                    mAux.setOrder(0);
                    mAux.setObjectTypeId(mData.getString(5));
                    mAux.setObjectIndex(mData.getString(6));

                    // Each row is marked "Proceso" while it is read, keyed by time (column 2) and
                    // session id (column 1). Every entry Init receives has therefore already left
                    // its previous status.
                    updateBulkOperationStatus("Proceso", mData.getString(2),
                            mData
                                    .getString(1), mContext);

                    mBulks.add(mAux);

                } while (mData.moveToNext());

                // Closed only when the loop finishes normally.
                DatabaseUtils.closeCursor(mData);

            }

            LogUtils.Log(mContext, new Exception("BulkOperationEntries encontradas: " + mBulks
                            .size()), "EnvioBulk",
                    LogUtils
                            .Level.INFO, true, true);

            // A null cursor yields an empty array, which Init treats the same as null.
            return mBulks.toArray(new BulkOperationEntry[mBulks.size()]);

        } catch (SQLiteException e) {
            LogUtils.Log(mContext, e, "EnvioBulk", LogUtils.Level.ERROR, true, true);
            // Only an SQLiteException is turned into null here; any other exception reaches Init's
            // pass-level catch.
            return null;
        }
    }

    /**
     * Metodo para actualizar el estado de la BULK en la base de datos
     *
     * @param mNewStatus {@link String}
     * @param mTime      {@link String}
     * @param mSessionID {@link String}
     */
    private static void updateBulkOperationStatus(String mNewStatus, String mTime, String mSessionID,
                                                  Context mContext) {


        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);

        LogUtils.Log(mContext, new Exception("Actualizando Status Visor_Accion_Bulk: " + mNewStatus),
                "EnvioBulk",
                LogUtils.Level.DEBUG, true, true);

        try {
            // Binds status, time and session id in that order; the time and session id pair is the
            // key used for every status change in this class.
            DatabaseUtils.executeQuery(false, mDatabaseFactory, QueryUtils
                            .getUpdateBulkOperationStatus(),
                    new String[]{mNewStatus, mTime, mSessionID}, true, mContext);
        } catch (Exception e) {
            // Failures are logged and swallowed, so a status write that fails does not stop Init
            // and the row keeps its previous status.
            LogUtils.Log(mContext, e, "EnvioBulk", LogUtils.Level.ERROR, true, true);
        }
    }

    /**
     * Metodo para enviar el circuito a la tabla de Visor_Accion_Bulk
     *
     * @param mNewBulk {@link BulkOperationEntry}
     * @return true si la operacion de envio fue correctamente
     */
    private static boolean sendBulkAction(BulkOperationEntry mNewBulk, Context mContext) {

        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);

        // Creamos una instancia de la clase HTTPConnectionManager
        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(mContext);

        // Creamos una lista para incluir la BulKOperationEntry a enviar
        List<BulkOperationEntry> mBulks = new ArrayList<>();
        // Anexamos el BULK para ser enviado
        mBulks.add(mNewBulk);

        // Creamos una instancia de Gson
        Gson mGson = new Gson();
        // Codificando el objeto passado en un String Json representativo
        String mJsonEntry = mGson.toJson(mBulks);

        // Stays empty if encoding fails, and the request below is still sent with that empty
        // value.
        String hClientId = "";
        try {
            // Three caret-joined values matching the parameter names SessionId|Time|BulkString,
            // for example "S1^<ticks>^<base64 json>". Base64.DEFAULT wraps its output with line
            // breaks.
            hClientId = mNewBulk.getSessionId() + "^" +
                    TelephonyUtils.convertDateTimeToTicks(mContext, mDatabaseFactory, mNewBulk.getTime()) +
                    "^" + Base64.encodeToString(mJsonEntry.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            LogUtils.Log(mContext, e, "EnvioBulk", LogUtils.Level.ERROR, true, true);
        }

        //se incorpora el envio hacia el servidor
        String mResultadoQuery = httpConnectionManager.getExecQueryHttpResult(
                "bulkInsert", "SessionId|Time|BulkString",
                "System.String|System.DateTime|System.String", hClientId,
                "Visor_Accion_Bulk", "BulkInsert");

        // Verificamos el resultado de la operacion
        LogUtils.Log(mContext, new Exception("Resultado del envio: " + ( mResultadoQuery
                .isEmpty() ? "OK" : mResultadoQuery)
        ), "EnvioBulk", LogUtils.Level.INFO, true, true);
        // An empty reply from the HTTP call is the success signal.
        if (mResultadoQuery.isEmpty()) {
            return true;
        } else {
            // A primary-key violation means the server already holds this row from an earlier
            // send, so the method reports success and Init goes on to execution.
            if (mResultadoQuery.contains("Violation of PRIMARY KEY constraint")) {
                LogUtils.Log(mContext, new Exception("El error ocurrio por un reenvio de la informaci\u00f3n,"
                                + " se mandar\u00e1 a ejecutar la informaci\u00f3n"),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
                return true;
            } else {
                LogUtils.Log(mContext, new Exception(mResultadoQuery), "EnvioBulk", LogUtils.Level.ERROR,
                        true,
                        true);
                // Any other reply makes Init put the entry back to "Nueva" and add its code to the
                // skip list.
                return false;
            }

        }

    }

    /**
     * Metodo para realizar un stored procedure en el servidor que se encarga de ejecutar la accion
     * recibida
     *
     * @param mBulkEntry {@link BulkOperationEntry}
     * @return El resultado de la ejecucion
     */
    private static String executeBulkAction(BulkOperationEntry mBulkEntry, Context mContext) {

        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);

        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(mContext);

        // The procedure name depends on the entry's operation and is sent as the "accion"
        // parameter.
        String mProcedure = HttpParametersManager.getBulkStoredProcedure(mDatabaseFactory, mBulkEntry
                .getOperation());
        // "0" is returned when there is no LogId, on an empty reply, on an error reply without a
        // primary-key violation, or when the reply has fewer than three rows; updateBulkResult
        // then sets the entry back to "Nueva".
        String mResult = "0";

        LogUtils.Log(mContext, new Exception("Inicio ejecuci\u00f3n del proceso de la bulk: "
                        + mBulkEntry.getOperation()),
                "EnvioBulk", LogUtils.Level.INFO, true, true);

        // Verificamos que tengamos nuestro LogID
        String mLogIt = TelephonyUtils.getUserInfo(mDatabaseFactory, "LogId");
        if (!mLogIt.isEmpty()) {

            //Se arma el Time en FormatInvariant
            String mResultadoQuery = httpConnectionManager.getExecQueryHttpResult("execQuery",
                    "IdUsuarioLog|SessionId|time|accion|LastUpdate|TipoObjeto|RaiseLock",
                    "System.Int64|System.String|System.DateTime|System.String|System.DateTime|System.DBNull|System.Boolean",
                    mLogIt + "^" + mBulkEntry.getSessionId() +
                            "^" + TelephonyUtils.convertDateTimeToTicks(mContext, mDatabaseFactory, mBulkEntry.getTime()) +
                            "^" + mProcedure + "^602421408000000000" +
                            "^DBNull.Value" +
                            "^False",
                    "Visor_CCM_Accion_ProcesarAccionManual",
                    "StoreProcedure");

            LogUtils.Log(mContext, new Exception("Resultado de la ejecuci\u00f3n de la bulk: "
                    + mResultadoQuery), "EnvioBulk", LogUtils.Level.INFO, true, true);

            // Verificamos el resultado de la operacion
            if (!mResultadoQuery.isEmpty()) {
                // Any reply containing "Error" is first saved as the observation on the bulk row
                // and, when possible, on its object.
                if (mResultadoQuery.contains("Error")) {
                    //Actualizamos las Observacione en la Bulk
                    updateBulkOperationObservacion(mResultadoQuery, mBulkEntry.getTime(), mBulkEntry
                            .getSessionId(), mBulkEntry, mContext);

                    LogUtils.Log(mContext, new Exception("Resultado de la ejecuci\u00f3n de la bulk: "
                                    + mResultadoQuery),
                            "EnvioBulk", LogUtils.Level.ERROR, true, true);

                    // A primary-key violation inside an error reply is mapped to "100", so
                    // updateBulkResult marks the entry "Completo" as if it had succeeded.
                    if (mResultadoQuery.contains("Violation of PRIMARY KEY constraint")) {
                        mResult = "100";
                    }

                } else {

                    // The third row from StringUtils.getRows is taken whole as the result code;
                    // for example, a third row of "101" makes updateBulkResult set "Nueva". Text
                    // that matches no case falls to the default branch.
                    String[] mRows = StringUtils.getRows(mResultadoQuery);
                    if (mRows.length > 2) {
                        mResult = mRows[2];
                    }
                }
            }
        } else {
            LogUtils.Log(mContext, new Exception("No cuenta con LogId"), "EnvioBulk", LogUtils
                    .Level.ERROR, true, true);
        }

        // Regresamos el resultado obtenido
        return mResult;

    }

    /**
     * The observation is always written to the bulk row keyed by time and session id. It is
     * written to the object's own table only when that object type has an "Observacion" column,
     * keyed by the entry's object index.
     */
    private static void updateBulkOperationObservacion(String mObservacion, String mTime, String
            mSessionId, BulkOperationEntry mBulkEntry, Context mContext) {
        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);
        DatabaseUtils.executeQuery(false, mDatabaseFactory, QueryUtils
                        .getUpdateBulkOperationObservation(),
                new String[]{mObservacion, mTime, mSessionId}, false, null);

        String mObjectType = ColumnManager.getObjectTypeName(mDatabaseFactory, mBulkEntry.getObjectTypeId());
        if (ColumnManager.objectTypeContainsColumn(mDatabaseFactory, mObjectType, "Observacion")) {
            DatabaseUtils.executeQuery(false, mDatabaseFactory,
                    QueryUtils.getUpdateObjectObservation(mContext, mDatabaseFactory,
                            mObjectType), new
                            String[]{mObservacion, mBulkEntry.getObjectIndex()}, false, null);
        }
    }

    /**
     * Metodo para actualizar la BULK con el resultado de su ejecucion
     *
     * @param mBulk   {@link BulkOperationEntry}
     * @param mResult Resultado de la ejecucion
     */
    private static void updateBulkResult(BulkOperationEntry mBulk, String mResult, Context mContext) {

        LogUtils.Log(mContext, new Exception("Resultado de la ejecuci\u00f3n " + mResult), "EnvioBulk",
                LogUtils.Level
                        .INFO, true, true);

        // Only "100" sets "Completo" and leaves the flag false. Every other code, including "0"
        // and unknown text, sets "Nueva" and raises the flag, so Init skips the entry for the rest
        // of the run.
        switch (mResult) {

            case "100":
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Completo (100)"),
                        "EnvioBulk", LogUtils.Level.INFO, true, true);
                // Se actualiza el estado de la bulk en la BD
                updateBulkOperationStatus("Completo", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                // Keeps the flag false so that Init's finally block does not put a completed entry
                // on the skip list.
                bulkTransicionadaANueva = false;
                break;

            case "101":
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva, no se puede " +
                                "ejecutar la acci\u00f3n en el servidor ya que existe un bloqueo de Objeto en la BD"
                                + " (101): "
                                + mBulk.toString()),
                        "EnvioBulk",
                        LogUtils.Level.ERROR, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;

            case "102":
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva, no se puede " +
                                "ejecutar la acci\u00f3n en el servidor ya que existen datos desactualizados en"
                                + " la BD (102): "
                                + mBulk.toString()),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;

            // The steps run in order: the observations are fetched and stored first, then the
            // status is reset, then the server-side observations are cleared. Clearing first would
            // leave nothing to fetch.
            case "103":
                //Se recuperan las observaciones
                String mObservaciones = getActionResults(mBulk, mContext);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                // Se limpian las observaciones del querySession
                cleanBulkObservation(mBulk, mContext);
                bulkTransicionadaANueva = true;
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva. Existen " +
                                "observaciones en la ejecuci\u00f3n del proceso de bulk (103) " + mObservaciones
                                + ": "
                                + mBulk.toString()),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
                break;

            case "104":
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva, No se puede " +
                                "ejecutar la acci\u00f3n en el servidor. Error SQL (104): "
                                + mBulk.toString()),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;

            case "105":
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva, No se puede " +
                                "ejecutar la acci\u00f3n en el servidor porque la operaci\u00f3n est\u00e1 restringida para el "
                                + "usuario (105): "
                                + mBulk.toString()),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;

            case "106":
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva, No se puede " +
                                "ejecutar la acci\u00f3n en el servidor porque el usuario esta desloggeado (106): "
                                + mBulk.toString()),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;

            case "0":
                //Aqui se quedan las bulk en nueva para que se vuelva a intentar el envio
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva (0): " + mBulk
                        .toString()), "EnvioBulk", LogUtils.Level.INFO, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;

            default:
                //Aqui se quedan las bulk en nueva para que se vuelva a intentar el envio
                LogUtils.Log(mContext, new Exception("Actualizando la bulk a Nueva (desconocido): " +
                                mBulk.toString()),
                        "EnvioBulk", LogUtils.Level.INFO, true, true);
                updateBulkOperationStatus("Nueva", mBulk.getTime(), mBulk
                        .getSessionId(), mContext);
                bulkTransicionadaANueva = true;
                break;
        }

        // Runs after every case, including the default one.
        transitionateObject(mBulk, mResult, mContext);

    }

    //Se llama el SP Visor_Sys_GetObservs
    private static String getActionResults(BulkOperationEntry mBulk, Context mContext) {

        // Remains empty unless a non-error reply has a third row with at least two values; the
        // returned text is used only in the "103" log message.
        String mResultado = "";

        // Creamos una instancia de la clase HTTPConnectionManager
        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(mContext);
        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);
        //Se arma el Time en FormatInvariant
        String mResultadoQuery = httpConnectionManager.getExecQueryHttpResult("execQuery",
                "IdSession|Time", "System.String|System.DateTime",
                mBulk.getSessionId() + "^" + TelephonyUtils.convertDateTimeToTicks(mContext, mDatabaseFactory, mBulk.getTime()),
                "Visor_Sys_GetObservs",
                "StoreProcedure");

        LogUtils.Log(mContext, new Exception("Resultado de la busqueda de observaciones: " +
                mResultadoQuery), "EnvioBulk", LogUtils.Level.DEBUG, true, true);

        if (!mResultadoQuery.isEmpty()) {

            // An error reply is stored as the observation in place of real observation text.
            if (mResultadoQuery.contains("Error")) {
                //Actualizamos las Observacione en la Bulk
                updateBulkOperationObservacion(mResultadoQuery, mBulk.getTime(), mBulk.getSessionId
                        (), mBulk, mContext);
                LogUtils.Log(mContext, new Exception("Error en la busqueda de observaciones: " +
                                mResultadoQuery),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
            } else {

                // The second value of the third row holds the observation text. It is stored on
                // the bulk and its object, then returned.
                String[] mRows = StringUtils.getRows(mResultadoQuery);
                if (mRows.length > 2) {

                    ArrayList<String> mValues = StringUtils.getValues(mRows[2]);
                    if (mValues.size() > 1) {

                        //Actualizamos las Observacione en la Bulk
                        updateBulkOperationObservacion(mValues.get(1), mBulk.getTime(), mBulk.getSessionId
                                (), mBulk, mContext);
                        mResultado = mValues.get(1);
                    }

                }
            }

        }

        return mResultado;
    }

    //Se llama el SP Visor_Sys_CleanObservs
    private static void cleanBulkObservation(BulkOperationEntry mBulk, Context mContext) {

        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);

        // Creamos una instancia de la clase HTTPConnectionManager
        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(mContext);

        //Se arma el Time en FormatInvariant
        String mResultadoQuery = httpConnectionManager.getExecQueryHttpResult("execQuery",
                "IdSession|Time", "System.String|System.DateTime",
                mBulk.getSessionId() + "^" + TelephonyUtils.convertDateTimeToTicks(mContext, mDatabaseFactory, mBulk.getTime()),
                "Visor_Sys_CleanObservs",
                "StoreProcedure");

        // An empty reply is ignored, so the stored observation keeps the text that
        // getActionResults wrote.
        if (!mResultadoQuery.isEmpty()) {

            if (mResultadoQuery.contains("Error")) {
                //Actualizamos las Observacione en la Bulk
                updateBulkOperationObservacion(mResultadoQuery, mBulk.getTime(), mBulk.getSessionId
                        (), mBulk, mContext);
                LogUtils.Log(mContext, new Exception("Error limpiando observaciones: " +
                                mResultadoQuery),
                        "EnvioBulk", LogUtils.Level.ERROR, true, true);
            } else {

                LogUtils.Log(mContext, new Exception("Resultado de la limpieza de observaciones: " +
                        mResultadoQuery), "EnvioBulk", LogUtils.Level.DEBUG, true, true);

                // Same layout as in getActionResults: the second value of the third row, when
                // present, is written as the observation and replaces what was stored just before.
                String[] mRows = StringUtils.getRows(mResultadoQuery);
                if (mRows.length > 2) {

                    ArrayList<String> mValues = StringUtils.getValues(mRows[2]);
                    if (mValues.size() > 1) {

                        //Actualizamos las Observacione en la Bulk
                        updateBulkOperationObservacion(mValues.get(1), mBulk.getTime(), mBulk.getSessionId
                                (), mBulk, mContext);
                    }

                }
            }
        }
    }

    /**
     * Checks whether the entry's object type has an "EstadoEtapa" column. An exception from these
     * lookups is logged and does not reach updateBulkResult.
     */
    private static void transitionateObject(BulkOperationEntry mBulk, String mResult, Context
            mContext) {

        DatabaseFactory mDatabaseFactory = new DatabaseFactory(mContext);

        try {

            // A null object type id skips both ColumnManager lookups.
            if (mBulk.getObjectTypeId() != null && ColumnManager.objectTypeContainsColumn
                    (mDatabaseFactory,
                            ColumnManager.getObjectTypeName(mDatabaseFactory, mBulk.getObjectTypeId()),
                            "EstadoEtapa")) {

                mResult.equals("100");
            }
        } catch (Exception e) {
            LogUtils.Log(mContext, e, "EnvioBulk", LogUtils.Level.ERROR, true, true);
        }

    }

    /**
     * Runnable that shows mText as a short toast. Toast.makeText requires a thread with a Looper,
     * so it has to run on such a thread, for example the main thread.
     */
    public static class DisplayToast implements Runnable {

        private final Context mContext;
        String mText;

        public DisplayToast(Context context, String text) {
            mContext = context;
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }


}
