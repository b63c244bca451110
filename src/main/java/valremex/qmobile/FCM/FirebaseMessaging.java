/*
 * Handles Firebase Cloud Messaging events. A data message whose payload has a "body" entry is
 * logged before and after that string is passed to TelephonyUtils.processPushNotification. A
 * message without that entry is only logged. A new registration token is logged and then stored in
 * shared preferences, so other code can read it later.
 */
package valremex.qmobile.FCM;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.TelephonyUtils;

public class FirebaseMessaging extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage rm) {
        Map<String, String> body = rm.getData();
        // Only the data map is read, so a message that carries only a notification part takes the
        // else branch.
        if(body.containsKey("body")){
            String strBody = body.get("body");
            LogUtils.Log(FirebaseMessaging.this,new Exception("Inicio"),"FCM FirebaseMessaging " + strBody, LogUtils.Level.DEBUG,true,true);
            LogUtils.Log(FirebaseMessaging.this,new Exception("Mensaje recibido: " + strBody),"FCM FirebaseMessaging", LogUtils.Level.DEBUG,true,true);
            // The body string is passed on without parsing, along with the application context
            // rather than the service itself.
            TelephonyUtils.processPushNotification(getApplicationContext(),strBody);
            LogUtils.Log(FirebaseMessaging.this,new Exception("Fin"),"FCM FirebaseMessaging " + strBody, LogUtils.Level.DEBUG,true,true);
        }
        else{
            LogUtils.Log(FirebaseMessaging.this,new Exception("No se recibio cuerpo de la notificación"),"FCM FirebaseMessaging", LogUtils.Level.DEBUG,true,true);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtils.Log(FirebaseMessaging.this,new Exception("Token recibido"),"FirebaseMessaging", LogUtils.Level.DEBUG,true,true);
        // The token is kept under Constant.TokenFCM in the private Constant.SHARED_FILE preferences.
        // commit writes synchronously and replaces any earlier token.
        SharedPreferences sharedpreferences = getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor  editor  = sharedpreferences.edit();
        editor.putString(Constant.TokenFCM, token);
        editor.commit();
    }
}
