/*
 * Shows user-facing feedback: short toasts pinned to the top of the screen, modal dialogs that
 * block until their OK button is handled, and a connectivity-error notification. The dialogs share
 * one pattern: create with a null positive listener, show, then replace the button's click
 * listener, which keeps the dialog open after a click unless the handler dismisses it. The
 * password prompt checks the typed password against the stored login through the database and
 * either refreshes Constant.LastActiveConnectionDate or sends the user to LoginActivity.
 */
package valremex.qmobile.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.Date;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.LoginActivity;
import valremex.qmobile.R;

public class MessageUtils {

    /**
     * All three overloads build a toast at the top of the screen with no offset; this one takes a
     * string resource ID and uses the short duration.
     */
    public static void showToast(Context context, int messageID){
        WeakReference<Context> weakReference = new WeakReference<>(context);

        Toast toast = Toast.makeText(weakReference.get(), messageID, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, String message){
        WeakReference<Context> weakReference = new WeakReference<>(context);

        Toast toast = Toast.makeText(weakReference.get(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * length goes straight to Toast.makeText, so it must be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String message, int length){
        WeakReference<Context> weakReference = new WeakReference<>(context);

        Toast toast = Toast.makeText(weakReference.get(), message, length);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Modal, non-cancelable prompt; it closes only when the typed password matches, so a wrong
     * entry leaves it open while LoginActivity is started on top.
     */
    public static void ShowPasswordPrompt(final Context context) {
        final EditText contrasenia = new EditText(context);
        contrasenia.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // This call replaces the previous input type; combining the text class with the password
        // variation masks the typed characters.
        contrasenia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final DatabaseFactory databaseFactory = new DatabaseFactory(context);
        final AlertDialog dialog =  new AlertDialog.Builder(context)
                .setPositiveButton("Ok", null)
                .setMessage(R.string.ActiveConnection_Password)
                .setCancelable(false)
                .setView(contrasenia)
                .create();
        dialog.show();

        // The listener is attached after show() because getButton returns null before the dialog
        // is shown, and installing it here instead of through the builder stops the button from
        // dismissing the dialog automatically.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rawPassword = contrasenia.getText().toString();

                // An empty entry only shows the incorrect-password toast and keeps the dialog
                // open, without querying the database.
                if((rawPassword == null) || rawPassword.isEmpty()){
                    MessageUtils.showToast(context, R.string.Password_incorrecto);
                } else {

                    String password = StringUtils.encryptSHA1String(rawPassword);
                    String user = TelephonyUtils.getUserInfo(databaseFactory, "Login");
                    String loginQuery = QueryUtils.getLoginPasswordQuery();

                    // The query is bound with the stored Login value and the encryptSHA1String
                    // result; any non-null cursor counts as a match.
                    Cursor cursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory, loginQuery, new String[]{user, password},false,null);

                    if(cursor != null){
                        cursor.close();
                        MessageUtils.showToast(context, R.string.Password_correcto);
                        // Stamped only on success; a failed attempt leaves the previous value
                        // untouched.
                        Constant.LastActiveConnectionDate = new Date();
                        dialog.dismiss();
                    } else {
                        MessageUtils.showToast(context, R.string.Password_incorrecto);
                        // On a mismatch the dialog stays on screen and LoginActivity is launched
                        // with SHOW_LOGIN_FORM set to the string "true".
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("SHOW_LOGIN_FORM","true");
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Blocking notice whose OK button closes it and opens the system location source settings so
     * the user can turn location back on.
     */
    public static void AvisoServicioUbicacionDesactivado(Context context, String message){
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK",null)
                .setMessage(message)
                .setCancelable(false)
                .create();

        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
    }

    /**
     * context must be an Activity, because the OK handler casts it to request ACCESS_FINE_LOCATION
     * with request code 0; the result arrives in that activity's permission callback.
     */
    public static void AvisoPermisoNoOtorgadoUbicacion(final Context context, String message){
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK",null)
                .setMessage(message)
                .setCancelable(false)
                .create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0 );
            }
        });
    }

     public static void ShowErrorConnectivity(Context context, String title, String message) {
        // The current time truncated to int serves as both notification ID and PendingIntent
        // request code, so each call posts a separate notification with its own intent instead of
        // replacing an earlier one.
        int mNotificationId = (int) System.currentTimeMillis();
        Intent mIntent = new Intent(context, LoginActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, mNotificationId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing stops the notification from being swiped away, while auto-cancel removes it once
        // tapped; the vibration pattern holding a single zero has no vibration segment.
        Notification notification = new NotificationCompat.Builder(context, NotificationUtils.ANDROID_CHANNEL_ID)
                .setSmallIcon(R.drawable.qmobile_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVibrate(new long[] { 0L })
                .setOnlyAlertOnce(true)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel must exist before notify; registering the same channel ID again
        // on later calls does no harm, and older versions ignore the channel ID given to the
        // builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID, NotificationUtils.ANDROID_CHANNEL_NAME, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(mNotificationId, notification);
    }

}
