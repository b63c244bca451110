/*
 * Registers a new user with the server and, on success, stores the user's data locally. The first
 * argument is a map read by the keys "name", "mail", "imei", "phone" and "company". Only a
 * response equal to "Usuario registrado" leads to the local insert. Any other response, a missing
 * connection message, or an exception message is passed unchanged to responseinterface, which must
 * be set before execute().
 */
package valremex.qmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class RegisterUserDataTask extends AsyncTask<SimpleArrayMap<String, String>, Void, String> {
    public DatabaseFactory databaseFactory;
    public AsyncResponse responseinterface;
    private WeakReference<Context> contextWeakReference;

    public RegisterUserDataTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
        databaseFactory = new DatabaseFactory(context);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @SafeVarargs
    @Override
    protected final String doInBackground(SimpleArrayMap<String, String>... args) {
        if (args.length > 0) {
            if (TelephonyUtils.isDeviceConnected(contextWeakReference.get())) {
                try {
                    String response = TelephonyUtils.registerUserNewData(contextWeakReference.get(), args[0]);
                    // The server's reply text is the success check, so it must match exactly.
                    if (response.equals("Usuario registrado")) {
                        String query = QueryUtils.getInsertUserDataDispatcher();
                        // Values are added in the insert query's placeholder order: the five map
                        // fields, a registration timestamp, then two empty strings for the last
                        // two columns. A key missing from the map adds null.
                        ArrayList<String> clms = new ArrayList<>();
                        clms.add(args[0].get("name"));
                        clms.add(args[0].get("mail"));
                        clms.add(args[0].get("imei"));
                        clms.add(args[0].get("phone"));
                        clms.add(args[0].get("company"));
                        clms.add(TelephonyUtils.getCurrentTimeStamp("yyyy-MM-dd HH:mm:ss"));
                        clms.add("");
                        clms.add("");
                        boolean save = DatabaseUtils.executeQuery(true,
                                databaseFactory, query, clms.toArray(new String[clms.size()]),
                                false, null);
                        if (save) {
                            return response;
                        } else {
                            return "Error al guardar el usuario en base de datos";
                        }
                    } else {
                        return response;
                    }
                } catch (Exception e) {
                    // An exception yields its message as the result, and that message may be null.
                    e.printStackTrace();
                    return e.getMessage();
                }
            } else {
                return "No esta conectado a internet";
            }
        } else {
            return "No se recibieron parametros";
        }
    }

    @Override
    protected void onPreExecute() {
        responseinterface.processStart();
    }

    @Override
    protected void onPostExecute(String result) {
        responseinterface.processFinish(result);
    }
}
