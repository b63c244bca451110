/*
 * Changes the signed-in user's password through the authentication service and mirrors the result
 * in the local user table. doInBackground sends both passwords encrypted together with the user
 * id, then reads the first element of the JSON array reply. It either returns the service's error
 * text or saves the returned password, change date and login locally. responseinterface must be
 * assigned before execute(), because onPreExecute and onPostExecute call it without a null check.
 */
package valremex.qmobile.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.AsyncResponse;
import valremex.qmobile.Manager.HttpConnectionManager;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class ChangePasswordTask extends AsyncTask<String, Void, String> {
    private final WeakReference<Context> contextWeakReference;
    private final DatabaseFactory databaseFactory;
    public AsyncResponse responseinterface;
    private ProgressDialog progressDialog;
    private String url;

    public ChangePasswordTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
        databaseFactory = new DatabaseFactory(context);
    }

    @Override
    protected String doInBackground(String... args) {
        // args[0] is the current password and args[1] the new one, both passed in plain form and
        // encrypted here before sending.
        if (args.length > 0) {
            try {
                HttpConnectionManager hcm = new HttpConnectionManager(contextWeakReference.get());
                String currentPassEnc = args[0];
                String newPassEnc = args[1];
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("CurrentPassword", StringUtils.Encrypt(currentPassEnc));
                jsonObject.put("NewPassword", StringUtils.Encrypt(newPassEnc));
                jsonObject.put("UserId", TelephonyUtils.getUserInfo(databaseFactory, "UserId"));
                String response = hcm.getServiceHttpResult("AuthenticationUrl",
                        "AuthenticationBuilder", "ChangePassword",
                        jsonObject.toString());
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jo = jsonArray.getJSONObject(0);
                // A non-null "Error" member means the change was rejected; its text becomes the
                // result and nothing is written locally.
                if (!jo.isNull("Error")) {
                    return jo.getString("Error");
                }
                String query = QueryUtils.getUpdateUserQuery();
                // Order must match the update query's placeholders: new stored password,
                // modification date, then the login that selects the row.
                String[] arg = new String[]{jo.getString("Password"), jo.getString("FechaModifPass"), jo.getString("Login")};
                boolean save = DatabaseUtils.executeQuery(false, databaseFactory, query, arg, false, null);
                if (save) {
                    return "Contraseña modificada";
                } else {
                    return "Error al guardar la contraseña";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        } else {
            return "No se proporcionaron los datos";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responseinterface.processStart();
    }

    @Override
    protected void onPostExecute(String result) {
        responseinterface.processFinish(result);
    }
}
