/*
 * Carries out synchronization actions on one QObject, each driven by a string parameter set
 * beforehand through setParameterValue. The context is held weakly, and a DatabaseFactory is built
 * once in the constructor and shared by every action. notifyUser and openDisplay split the
 * parameter on '^'. sendLMU, transitionateObject and saveBulk use it whole, as an operation id, a
 * transition or a bulk key. saveObject writes the object's fields to its type table after filling
 * in generated or default columns, and transitionateObject moves the object to its next stage and
 * copies that stage into the object. Each action reports its outcome as a boolean.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import valremex.qmobile.DisplayManagerActivity;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Task.AddBulkAsyncTask;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.NotificationUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class SynchronizeFunctionManager {
    /**
     * Held weakly so the manager does not keep the context alive, which means get() may return
     * null once the context has been collected.
     */
    WeakReference<Context> contextWeakReference;
    DatabaseFactory databaseFactory;
    private String parameterName;
    private String parameterValue;
    QObject qObject;

    public SynchronizeFunctionManager(Context context,QObject qObject){
        this.contextWeakReference = new WeakReference<>(context);
        this.databaseFactory = new DatabaseFactory(context);
        this.qObject = qObject;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Must be set before calling sendLMU, transitionateObject or saveBulk, because they call
     * isEmpty() on it directly.
     */
    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public String getParameterName() {
        return parameterName;
    }

    /**
     * Expects parameterValue as id^title^body. For "G1^Hi^Done" the split gives three parts, so
     * group G1 is notified with title and body after StringUtils.replaceObjectString resolves both
     * against qObject. Parts beyond the third are ignored. Fewer than three parts, a null
     * parameter or any exception returns false.
     */
    public boolean notifyUser(){
        try {
            if (this.parameterValue!=null){
                // split takes a regular expression, so the caret is escaped; unescaped, it would
                // match only the start of the input.
                String[] split = this.parameterValue.split("\\^");
                if (split.length>2){
                    String idGroupActivity = split[0];
                    String title = split[1];
                    String body = split[2];
                    String displayTitle = StringUtils.replaceObjectString(contextWeakReference.get(), title, this.qObject);
                    String displayBody = StringUtils.replaceObjectString(contextWeakReference.get(), body, this.qObject);
                    // The object's Code field is passed as its identifier, and displayBody comes
                    // before displayTitle in this call.
                    NotificationUtils.sendDisplayManagerNotification(contextWeakReference.get(),"sincronizacion",idGroupActivity,qObject.getField("Code"),displayBody,displayTitle);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds matching column and value lists from qObject's fields, adds the generated columns the
     * table needs, and runs the update query from QueryUtils with those values bound. Each
     * generated value is also written back into qObject so later actions see it. Returns the
     * executeQuery result, or false for a null object or an SQLiteException.
     */
    public boolean saveObject(){
        try {
            if (qObject!=null){
                // Keys and values come from the same map, so index i of both lists is meant to
                // refer to the same field; this relies on both views iterating in the same order.
                ArrayList<String> propertyList = new ArrayList<>(qObject.getFields().keySet());
                ArrayList<Object> valueList = new ArrayList<>(qObject.getFields().values());
                String enableKeyByCode = TelephonyUtils.getAppConfigValue(contextWeakReference.get(),databaseFactory, "KeyByCode");
                String index = "";
                // With KeyByCode set to "1", Code is the key, so a missing Code is generated.
                // Otherwise index is fetched only when the object has no ObjectID field to supply
                // one.
                if (enableKeyByCode.equals("1")) {
                    index = String.valueOf(DatabaseUtils.getObjectID(databaseFactory, qObject.getObjectType()));
                    if (!propertyList.contains("Code")) {
                        propertyList.add("Code");
                        // Code joins the next object ID, the timestamp text for pattern SSS, the
                        // type id and the device id. For index 12, timestamp 345, type 7 and
                        // device D1, it becomes 12345_7_D1.
                        String code = index + TelephonyUtils.getCurrentTimeStamp("SSS") + "_" + qObject.getObjectTypeId() + "_" + TelephonyUtils.getIDDevice(contextWeakReference.get());
                        valueList.add(code);
                        qObject.setField("Code",code);
                    }
                } else if (!propertyList.contains("ObjectID")) {
                    index = String.valueOf(DatabaseUtils.getObjectID(databaseFactory, qObject.getObjectType()));
                }
                // New objects default to stage Nueva, but only when the type's table has an
                // EstadoEtapa column and the object has no such field yet.
                if (!qObject.fieldExists("EstadoEtapa") && ColumnManager.objectTypeContainsColumn(databaseFactory,qObject.getObjectType(),"EstadoEtapa")){
                    propertyList.add("EstadoEtapa");
                    valueList.add("Nueva");
                    qObject.setField("EstadoEtapa","Nueva");
                }
                if (!qObject.fieldExists("UserUltMod")&& ColumnManager.objectTypeContainsColumn(databaseFactory,qObject.getObjectType(),"UserUltMod")){
                    propertyList.add("UserUltMod");
                    String idDevice = TelephonyUtils.getIDDevice(contextWeakReference.get());
                    valueList.add(idDevice);
                    qObject.setField("UserUltMod",idDevice);
                }
                // Unlike the two blocks above, this appends CreationUser whenever the table has
                // that column, without checking for an existing field, and fills it with the
                // logged-in user's Login.
                if (ColumnManager.objectTypeContainsColumn(databaseFactory,qObject.getObjectType(),"CreationUser")){
                    propertyList.add("CreationUser");
                    String loginUsuario = TelephonyUtils.getUserInfo(databaseFactory,"Login");
                    valueList.add(loginUsuario);
                    qObject.setField("CreationUser",loginUsuario);
                }
                if (!index.isEmpty() && !propertyList.contains("ObjectID")){
                    valueList.add(index);
                }
                // valueList ends up longer than propertyList. The property values come first, then
                // the index when set and the object has no ObjectID column, then "_default",
                // "False" and the timestamp, always in that order.
                valueList.add("_default");
                valueList.add("False");
                valueList.add(String.valueOf(TelephonyUtils.getCurrentTimeStamp(null)));

                // The query is built from the column names alone and the values are bound by
                // position, so the order of the lists above must match the query's placeholder
                // order.
                String query = QueryUtils.getUpdateObjectTypeQuery(qObject.getObjectType(), propertyList.toArray(new String[propertyList.size()]));
                return DatabaseUtils.executeQuery(true, databaseFactory, query, valueList.toArray(new String[valueList.size()]),false,null);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Looks up a bulk-action event string for the operation id in parameterValue, fills its
     * placeholders from qObject with StringUtils.replaceBulkString, and broadcasts it with action
     * REGISTER_LMU_MESSAGE under the extra "event". Returns true for any non-empty parameter, even
     * when the lookup finds no row.
     */
    public boolean sendLMU(){
        try {
            if (!this.parameterValue.isEmpty()) {
                String operationID =  parameterValue;
                TelephonyUtils.getIDDevice(contextWeakReference.get());
                TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss:SSS");

                String eventoYLogin = QueryUtils.getBulkActionStringQuery();
                String[] args = new String[]{operationID};
                // Column 0 is read at once, so this relies on getCursorFromQuery returning either
                // a cursor already on its first row or null.
                Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory,eventoYLogin, args,false,null);
                if (cursor!=null) {
                    String cursorString = cursor.getString(0);
                    cursorString = StringUtils.replaceBulkString(contextWeakReference.get(),cursorString,this.qObject);
                    Intent i = new Intent("REGISTER_LMU_MESSAGE");
                    i.putExtra("event", cursorString);
                    contextWeakReference.get().sendBroadcast (i);
                    cursor.close();
                }
                return true;
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(),e.getMessage());
        }
        return false;
    }

    /**
     * Moves qObject from its current EstadoEtapa along the transition named in parameterValue,
     * using two lookups. First, a stored condition query for the transition and current stage is
     * fetched and run with the object's Code, and its first column gives index. Next, the
     * next-transition query, given stage, transition and index, yields the next stage. The row
     * matched by the type's index column is then updated to that stage, and only if the update
     * succeeds does qObject's EstadoEtapa change. A missing object or next stage is logged and
     * returns false.
     */
    public boolean transitionateObject() {
        try {
            if (!this.parameterValue.isEmpty()) {
                String transition = parameterValue;
                if (this.qObject!=null) {
                   String conditionQuery = QueryUtils.getConditionQuery();
                    // Stays empty when no condition row exists, and is still passed to the
                    // next-transition lookup as an empty argument.
                    String index = "";
                    Cursor conditionCursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, conditionQuery,  new String[]{transition,this.qObject.getField("EstadoEtapa")},false,null);
                    if (conditionCursor!=null){
                        // The first column holds SQL text, which is then run as a second query
                        // against the object's Code.
                        String queryCondicionColumna = conditionCursor.getString(0);
                        Cursor conditionQueryCursor = DatabaseUtils.getCursorFromQuery(true,databaseFactory,queryCondicionColumna,new String[]{this.qObject.getField("Code")},false,null);
                        if (conditionQueryCursor!=null){
                            index = conditionQueryCursor.getString(0);
                            conditionQueryCursor.close();
                        }
                        conditionCursor.close();
                    }
                    String nextTransition = QueryUtils.getNextTransition();
                    Cursor siguienteEstadoCursor = DatabaseUtils.getCursorFromQuery(true,databaseFactory,nextTransition , new String[]{this.qObject.getField("EstadoEtapa"),transition,index},false,null);
                    if (siguienteEstadoCursor!=null){
                        String siguienteEstado = siguienteEstadoCursor.getString(0);
                        // The update targets whichever column the type uses as its index, matched
                        // against the object's own value in that column.
                        String indexColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory,qObject.getObjectTypeId());
                        String updateTransitionObject = QueryUtils.getUpdateTransitionObject(qObject.getObjectType(),indexColumn);
                        String[] updateArgs = new String[]{siguienteEstado, this.qObject.getField(indexColumn)};
                        siguienteEstadoCursor.close();
                        boolean res = DatabaseUtils.executeQuery(false, databaseFactory, updateTransitionObject, updateArgs, false, null);
                        if (res){
                            // Keeps the in-memory object in step with the updated row, so later
                            // actions read the new stage.
                            qObject.setField("EstadoEtapa",siguienteEstado);
                            return true;
                        }else {
                            return false;
                        }
                    }else {
                        Log.i("SyncFunctions","No existe el proximo status");
                    }
                } else {
                    Log.i("SyncFunctions","No existe el objeto");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(),e.getMessage());
        }
        return false;
    }

    /**
     * Hands qObject and the parameter to AddBulkAsyncTask and returns true as soon as the task is
     * started, before the bulk work finishes. An empty parameter shows a toast and returns false.
     */
    public boolean saveBulk(){
        try {
            if (!this.parameterValue.isEmpty()) {
                new AddBulkAsyncTask(databaseFactory, contextWeakReference.get(),null).execute(qObject,this.parameterValue);
                return true;
            }
            MessageUtils.showToast(contextWeakReference.get(), R.string.no_parameter_value);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            MessageUtils.showToast(contextWeakReference.get(), e.getMessage());
        }
        return false;
    }

    /**
     * Accepts only a parameter with no caret, which is taken as a single process id. For example,
     * "P5" opens DisplayManagerActivity for process P5 and the object's Code, while "P5^x" splits
     * into two parts and returns false.
     */
    public boolean openDisplay() {
        try {
            if (parameterValue!=null) {
                String[] split = parameterValue.split("\\^");
                if (split.length==1) {
                    String processId = split[0];
                    Intent intent = new Intent(contextWeakReference.get(), DisplayManagerActivity.class);
                    // NEW_TASK lets the activity start from a non-activity context, and SINGLE_TOP
                    // reuses the activity if it is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("userTypeId", TelephonyUtils.getUserInfo(databaseFactory,"UserTypeId"));
                    intent.putExtra("processId",processId);
                    intent.putExtra("objectId",qObject.getField("Code"));
                    contextWeakReference.get().startActivity(intent);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
