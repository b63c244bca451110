/*
 * Manages the lifetime of the USB serial link as a bound service. On create it builds three
 * receivers, registers them for USB, outgoing-message and link-status actions, broadcasts an
 * attach event so a device that is already plugged in gets searched for, and starts the pulse and
 * data-check timers. Clients bind through UsbBinder to reach the service instance, and setHandler
 * hands ConnectionTimer a Handler for status messages. Destroying the service undoes these steps:
 * it unregisters the receivers, cancels the timers and broadcasts a stop event.
 */
package valremex.qmobile.SerialServices.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import valremex.qmobile.SerialServices.Functions.SerialServiceDataManager;
import valremex.qmobile.SerialServices.Timers.ConnectionTimer;
import valremex.qmobile.SerialServices.broadcasts.CheckConnectionBroadCast;
import valremex.qmobile.SerialServices.broadcasts.MessagesBroadcast;
import valremex.qmobile.SerialServices.broadcasts.USBReceiverBroadcast;
import valremex.qmobile.Util.Constant;

public class USBSerialService extends Service {

    private MessagesBroadcast messagesBroadcast;
    private static boolean SERVICE_CONNECTED = false;
    private USBReceiverBroadcast usbReceiverBroadcast;
    private SerialServiceDataManager serialServiceDataManager;
    private CheckConnectionBroadCast connectionBroadcast;
    private IBinder binder = new UsbBinder();

    @Override
    public void onCreate() {
        messagesBroadcast = new MessagesBroadcast();
        connectionBroadcast = new CheckConnectionBroadCast();
        // The data manager is created before the USB receiver because the receiver takes it, and
        // later attaches its read callback to the opened port.
        serialServiceDataManager = new SerialServiceDataManager(this);
        ConnectionTimer connectionTimer = new ConnectionTimer();
        usbReceiverBroadcast = new USBReceiverBroadcast(this, serialServiceDataManager);
        // Must run before the attach broadcast below, or usbReceiverBroadcast would not yet be
        // registered to receive it and no device search would start.
        setFilters();
        try {
            // The app's own attach action triggers the same device search as a system attach
            // event, so a device present at startup is found without replugging.
            Intent check_usb = new Intent(Constant.ACTION_USB_ATTACHED);
            sendBroadcast(check_usb);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The timers live in static fields of ConnectionTimer, so this local instance need not be
        // kept; onDestroy stops them through the static cancelJob.
        connectionTimer.sendPulse();
        connectionTimer.startCheckData();
    }

    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(Constant.ACTION_USB_ATTACHED);
        registerAppReceiver(usbReceiverBroadcast, filter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.REGISTER_LMU_MESSAGE);
        intentFilter.addAction(Constant.SEND_MESSAGE);
        intentFilter.addAction(Constant.CLEAN_MESSAGE);
        registerAppReceiver(messagesBroadcast, intentFilter);

        IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction(Constant.LMU_CONDATOS);
        connectFilter.addAction(Constant.LMU_SINDATOS);
        registerAppReceiver(connectionBroadcast, connectFilter);
    }

    /**
     * From API 33 (TIRAMISU) registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED
     * accepts only broadcasts from this app; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only when started or bound anew.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Intent intent = new Intent(Constant.USB_STOP_EVENT);
        SERVICE_CONNECTED = false;
        // Each receiver here was registered in setFilters during onCreate; unregistering them
        // stops USB, message and status events from arriving after destruction.
        unregisterReceiver(usbReceiverBroadcast);
        unregisterReceiver(messagesBroadcast);
        unregisterReceiver(connectionBroadcast);
        ConnectionTimer.cancelJob();
        // The stop event goes out last, after receivers and timers are shut down.
        sendBroadcast(intent);
    }

    /**
     * The binder returns the outer service object directly, so only clients in the same process
     * can use it.
     */
    public class UsbBinder extends Binder {
        public USBSerialService getService() {
            return USBSerialService.this;
        }
    }

    /**
     * Static, so it can be called whether or not the service exists; passing null turns off status
     * messages.
     */
    public static void setHandler(Handler handler) {
        ConnectionTimer.setHandler(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

}
