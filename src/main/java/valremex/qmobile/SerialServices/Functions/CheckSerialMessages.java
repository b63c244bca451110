/*
 * Runs as an IntentService that, for each intent it handles, reads the messages selected by the
 * resend query. It rebroadcasts each one as a REGISTER_LMU_MESSAGE intent that carries its id and
 * text. onCreate sets up the context reference and the database factory that onHandleIntent and
 * the query helper depend on, and it runs before any intent is handled. A query error produces no
 * broadcasts instead of an exception.
 */
package valremex.qmobile.SerialServices.Functions;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.HttpParametersManager;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;

public class CheckSerialMessages extends IntentService {

    private WeakReference<Context> contextWeakReference;
    private DatabaseFactory databaseFactory;
    private HttpParametersManager httpParametersManager;
    private int MAX_CONNECTION_TRYS = 3;
    private String url;

    public CheckSerialMessages() {
        super("CheckSerialMessages");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contextWeakReference = new WeakReference<Context>(this);
        databaseFactory = new DatabaseFactory(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            // A null map (query error) and an empty map both fall through without broadcasting.
            // Each entry's key becomes the "id" extra and its value the "event" extra.
            final SimpleArrayMap<String,String> mensajes = getLMUMessages();
            if(mensajes!= null && mensajes.size()>0){
                for (int i = 0; i < mensajes.size(); i++) {
                    Intent registerMsg = new Intent(Constant.REGISTER_LMU_MESSAGE);
                    registerMsg.putExtra("event", mensajes.valueAt(i));
                    registerMsg.putExtra("id",mensajes.keyAt(i));
                    contextWeakReference.get().sendBroadcast(registerMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys each row by column 0 converted to a string and stores column 1 as the text. A repeated
     * id overwrites the earlier entry, so the map holds one message per id. A null cursor gives an
     * empty map, and an SQLiteException gives null.
     */
    private SimpleArrayMap<String,String> getLMUMessages() {
        try {
            SimpleArrayMap<String,String> mensajes = new SimpleArrayMap<>();
            String sql = QueryUtils.getMessageToResend();
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, sql, null, false, null);
            if (c != null) {
                do {
                    mensajes.put(String.valueOf(c.getInt(0)),c.getString(1));
                } while (c.moveToNext());
                c.close();
            }
            return mensajes;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Binds messageId then status positionally into the update query; any failure is printed and
     * swallowed.
     */
    private void updateLMUMessage(String messageId, String status) {
        try {
            String query = QueryUtils.getUpdateLMUQuery();
            String[] args = { messageId, status };
            databaseFactory.getTransquery(query, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
