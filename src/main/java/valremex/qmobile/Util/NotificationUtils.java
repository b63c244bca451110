/*
 * Posts system notifications that send the user to the activity that handles each event: app or
 * permission updates, GPS recovery, missing Android permissions, inactive users, password changes,
 * synchronization results and a downloaded APK. sendNotification maps a type keyword to a fixed
 * notification ID from Constant, so a repeated event replaces its earlier notification, while sync
 * notifications get random IDs and stack. Each tappable notification gets a PendingIntent whose
 * request code is the current time, keeping its extras apart from earlier intents.
 * ANDROID_CHANNEL_ID and ANDROID_CHANNEL_NAME are shared with MessageUtils for the channel
 * registered on Android O and later.
 */
package valremex.qmobile.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Random;

import valremex.qmobile.AutoUpdateActivity;
import valremex.qmobile.DisplayManagerActivity;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.R;
import valremex.qmobile.RegisterActivity;
import valremex.qmobile.UpdateApplicationActivity;

public class NotificationUtils {
    /**
     * tipo_notificacion must not be null, because switching on a String calls its hashCode; an
     * unrecognized keyword builds nothing and posts nothing.
     */
    public static void sendNotification(Context mContext, String tipo_notificacion) {
        Notification notif;

        NotificationCompat.Builder builder;

        // On O and later the builder is tied to the shared channel; older versions use the
        // constructor without a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(mContext, ANDROID_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(mContext);

        }

        // -1 is only an initial value; every case that builds a notification assigns its own fixed
        // ID from Constant.
        int notificationId = -1;
        // Distinct request codes keep each PendingIntent separate; FLAG_UPDATE_CURRENT only
        // matters if two calls land on the same truncated millisecond value.
        int requestCode = (int) System.currentTimeMillis();

        switch (tipo_notificacion) {
            // The key is spelled "pemissions", and callers must pass exactly that string. This
            // case, "update" and "recoverable gps" all open UpdateApplicationActivity and differ
            // only in the operation extra.
            case "pemissions":
                Intent permissionsIntent = new Intent(mContext, UpdateApplicationActivity.class);
                permissionsIntent.putExtra("operation", "update permissions");
                // CLEAR_TOP together with SINGLE_TOP reuses a running instance of the activity,
                // bringing it to the top and delivering the intent to it instead of stacking a new
                // copy.
                permissionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent permissionPendingIntent = PendingIntent.getActivity(mContext, requestCode, permissionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif = builder
                        .setContentTitle("Nueva Actualizaciòn de Permisos")
                        .setSmallIcon(R.drawable.qmobile_notification)
                        .setContentText("Click para actualizar")
                        .setContentIntent(permissionPendingIntent)
                        .build();
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationId = Constant.NOTIFICATION_PERMISSION;
                break;
            case "update":
                Intent updateIntent = new Intent(mContext, UpdateApplicationActivity.class);
                updateIntent.putExtra("operation", "update structure");
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent updatePendingIntent = PendingIntent.getActivity(mContext, requestCode, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif = builder
                        .setContentTitle("Nueva Actualización de Aplicación")
                        .setSmallIcon(R.drawable.qmobile_notification)
                        .setContentText("Click para actualizar")
                        .setContentIntent(updatePendingIntent)
                        .build();
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationId = Constant.NOTIFICATION_UPDATE;
                break;
            // Informational only: there is no content intent, so tapping opens nothing, and
            // auto-cancel still clears it.
            case "inactive user":
                notif = builder
                        .setContentTitle("Usuario Inactivo")
                        .setSmallIcon(R.drawable.qmobile_notification)
                        .setContentText("Tu sesion fue eliminada")
                        .build();
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationId = Constant.NOTIFICATION_USER_INACTIVE;
                break;
            case "password":
                notif = builder
                        .setContentTitle("Cambio de contraseña")
                        .setSmallIcon(R.drawable.qmobile_notification)
                        .setContentText("Reinicie la aplicación con su nuevo password")
                        .build();
                // Unlike the others, the password notice uses FLAG_NO_CLEAR, so it survives a
                // clear-all from the notification shade.
                notif.flags |= Notification.FLAG_NO_CLEAR;
                notificationId = Constant.NOTIFICATION_PASSWORD;
                break;
            case "recoverable gps":
                Intent mIntent = new Intent(mContext, UpdateApplicationActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mIntent.putExtra("operation", "recover gps");
                PendingIntent recoveryGPSPendingIntent = PendingIntent.getActivity(mContext, requestCode, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notif = builder
                        .setContentTitle("Android requiere atención")
                        .setSmallIcon(R.drawable.qmobile_notification)
                        .setContentText("click para revisar")
                        .setContentIntent(recoveryGPSPendingIntent)
                        .build();
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationId = Constant.NOTIFICATION_RECOVERABLE_GPS;
                break;
            // Opens RegisterActivity with no extras, unlike the UpdateApplicationActivity cases.
            case "update android permission":
                Intent androidPermissionIntent = new Intent(mContext, RegisterActivity.class);
                androidPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent androidPermissionPendingIntent = PendingIntent.getActivity(mContext, requestCode, androidPermissionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notif = builder
                        .setContentTitle("Android requiere permisos")
                        .setSmallIcon(R.drawable.qmobile_notification)
                        .setContentText("Click para otorgar los permisos")
                        .setContentIntent(androidPermissionPendingIntent)
                        .build();
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationId = Constant.NOTIFICATION_ANDROID_PERMISSION;
                break;
            default:
                notif = null;
        }

        // On O and later the channel is registered with lights and vibration just before posting;
        // both branches notify with the same ID.
        if (notif != null) {
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, importance);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(notificationId, notif);
            } else {
                notificationManager.notify(notificationId, notif);
            }
        }
    }

    /**
     * module must not be null; only "sincronizacion" produces a notification, and every other
     * module is ignored.
     */
    public static void sendDisplayManagerNotification(Context context, String module, String processId, String objectId, String message, String operation) {
        Notification notif;
        DatabaseFactory databaseFactory = new DatabaseFactory(context);
        int requestCode = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        int notificationId = 0;
        if(module.equals("sincronizacion")){
            Intent syncIntent = new Intent(context, DisplayManagerActivity.class);
            syncIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // These extras let DisplayManagerActivity open the synced process and object for the
            // user's type, which TelephonyUtils.getUserInfo reads when the notification is built.
            syncIntent.putExtra("userTypeId", TelephonyUtils.getUserInfo(databaseFactory, "UserTypeId"));
            syncIntent.putExtra("processId", processId);
            syncIntent.putExtra("objectId", objectId);
            PendingIntent syncPendingIntent = PendingIntent.getActivity(context, requestCode, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notif = builder
                    .setContentTitle(operation)
                    .setSmallIcon(R.drawable.qmobile_notification)
                    .setContentText(message)
                    .setContentIntent(syncPendingIntent)
                    .build();
            notif.flags |= Notification.FLAG_AUTO_CANCEL;

            Random rand = new Random();
            // nextInt(8999) yields 0 to 8998, so IDs fall in 1000 to 9998; random IDs let sync
            // notifications stack, but two can collide, and then the later one replaces the
            // earlier.
            notificationId = 1000 + rand.nextInt(8999);
        }else {
            notif = null;
        }

        if (notif != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notif);
        }
    }

    /**
     * file must not be null; its absolute path and the version string travel to AutoUpdateActivity
     * as extras.
     */
    public static void sendNewAPKNotification(Context context, String version, File file) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        int requestCode = (int) System.currentTimeMillis();
        Notification notif;
        Intent apkIntent = new Intent(context, AutoUpdateActivity.class);
        apkIntent.putExtra("file", file.getAbsolutePath());
        apkIntent.putExtra("version", version);
        apkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent apkPendingIntent = PendingIntent.getActivity(context, requestCode, apkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif = builder
                .setContentTitle("Nueva Actualización de APK")
                .setSmallIcon(R.drawable.qmobile_notification)
                .setContentText("Click para actualizar")
                .setContentIntent(apkPendingIntent)
                .build();
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // Fixed ID 8, so a newer APK notice replaces any earlier one still showing.
        int notificationId = 8;
        NotificationManager
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notif);
    }

    /**
     * Channel ID and visible name used when registering the channel on Android O and later, here
     * and in MessageUtils.ShowErrorConnectivity.
     */
    public static final String ANDROID_CHANNEL_ID = "valremex.qmobile";
    public static final String ANDROID_CHANNEL_NAME = "QMOBILE_CHANNEL";
}
