/*
 * Starts the USB serial service on demand, gated by the USBSerialActive value in the local
 * configuration. The context is always stored first, even when the service stays off. The handler
 * is handed to USBSerialService before startService, so the service already has it when it runs.
 * Start or bind failures are logged rather than thrown.
 */
package valremex.qmobile.Util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.SerialServices.Services.USBSerialService;

/**
 * Starts the USB serial service when the app is configured for it (config USBSerialActive).
 */
public class USBSerialServiceUtils {

    /**
     * Application context of the last StartService call; null until the service was asked for.
     */
    public static Context context;

    /**
     * Stores the context and starts USBSerialService when USBSerialActive is "True".
     *
     * @param handler    receives the connection messages of the serial link (may be null).
     * @param connection bound to the service's UsbBinder when given (may be null).
     */
    public static void StartService(Context context, Handler handler, ServiceConnection connection) {
        // The application context is kept, so the static field never holds on to an activity.
        USBSerialServiceUtils.context = context.getApplicationContext();

        // Exactly "True" is required; "true", "" or a missing value leaves the service off.
        if (!TelephonyUtils.getAppConfigValue(context, new DatabaseFactory(context), "USBSerialActive").equals("True")) {
            return;
        }

        if (handler != null) {
            USBSerialService.setHandler(handler);
        }

        Intent intent = new Intent(context, USBSerialService.class);
        try {
            context.startService(intent);
            if (connection != null) {
                // Binding happens after startService, so the started service keeps running when
                // this connection is later unbound.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (IllegalStateException | SecurityException e) {
            LogUtils.Log(context, new Exception("No se pudo iniciar el servicio USB: " + e.getMessage()), "USBSerial", LogUtils.Level.ERROR, true, true);
        }
    }
}
