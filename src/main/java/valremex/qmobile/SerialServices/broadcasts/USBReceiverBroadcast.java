/*
 * Finds a USB device, asks the user for permission, opens it as a serial port and shares the open
 * port with the classes that write to it. An attach event, from the system or the app itself,
 * starts a background search that requests permission for the first matching device. The
 * permission result opens the connection, and ConnectionThread then configures the port and starts
 * reading into SerialServiceDataManager's callback. Detach clears the shared port references and
 * the static isConnected flag. The search, permission and connection steps pass device and
 * connection through instance fields, so they depend on running in that order.
 */
package valremex.qmobile.SerialServices.broadcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import valremex.qmobile.SerialServices.Functions.SerialServiceDataManager;
import valremex.qmobile.SerialServices.Timers.ConnectionTimer;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.TelephonyUtils;

public class USBReceiverBroadcast extends BroadcastReceiver {

    /**
     * Holds the last device the search examined; the permission handler and ConnectionThread open
     * this field, so it must still be the device permission was requested for.
     */
    private UsbDevice device;
    private UsbManager usbManager;
    /**
     * The weak reference keeps the service context reachable for logging and PendingIntent
     * creation without keeping it alive; get() returns null once it is collected.
     */
    private WeakReference<Context> contextWeakReference;
    /**
     * Set true as soon as permission is granted, before the port is opened, and read by the
     * message sender and status timer.
     */
    public static boolean isConnected = false;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private SerialServiceDataManager serialServiceDataManager;

    public USBReceiverBroadcast(Context context, SerialServiceDataManager manager) {
        this.contextWeakReference = new WeakReference<>(context);
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.serialServiceDataManager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Constant.ACTION_USB_PERMISSION)) {
            // The system puts EXTRA_PERMISSION_GRANTED in the result of the PendingIntent made in
            // requestUserPermission.
            if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                TelephonyUtils.logFile(context, "Permission Granted", "USBSerial", false);
                // openDevice runs on the receiver's thread; creating and configuring the serial
                // port is left to ConnectionThread.
                connection = usbManager.openDevice(device);
                isConnected = true;
                ConnectionThread connectionThread = new ConnectionThread();
                connectionThread.start();
            } else {
                TelephonyUtils.logFile(context, "Permission Not Granted", "USBSerial", false);
                isConnected = false;
            }
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || intent.getAction().equals(Constant.ACTION_USB_ATTACHED)) {
            // The search runs on a new thread because findSerialPortDevice may sleep and retry
            // while no device is listed.
            FindSerialPortThread findSerialPortThread = new FindSerialPortThread();
            findSerialPortThread.start();
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            TelephonyUtils.logFile(context, "USB Detached", "USBSerial", false);
            isConnected = false;
            // The pulse timer and message sender check these references for null and stop writing,
            // and the port this receiver opened is then closed.
            MessagesBroadcast.serialPort = null;
            ConnectionTimer.serialPort = null;
            SerialServiceDataManager.serialPort = null;
            if (this.serialPort != null) {
                this.serialPort.close();
            }
        }
    }

    public void findSerialPortDevice() {
        TelephonyUtils.logFile(contextWeakReference.get(), "findSerialPortService Running", "USBSerial", false);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        // With an empty device list, the search logs, sleeps 10 seconds on this thread and calls
        // itself again, repeating until a device is listed or the thread is interrupted.
        if (!usbDevices.isEmpty()) {
            // keep stays true until a device is chosen; the loop stops at the first device that
            // passes the check.
            boolean keep = true;
            for (Map.Entry entry : usbDevices.entrySet()) {
                device = (UsbDevice) entry.getValue();
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();
                // Devices from vendor 0x1d6b (Linux Foundation root hubs) are skipped
                if (deviceVID != 0x1d6b && (devicePID != 1 || devicePID != 2 || devicePID != 3)) {
                    TelephonyUtils.logFile(contextWeakReference.get(), "Requested Permission", "USBSerial", false);
                    // The permission request uses the device field, which holds the entry being
                    // examined; the answer arrives later as an ACTION_USB_PERMISSION broadcast.
                    requestUserPermission();
                    keep = false;
                } else {
                    TelephonyUtils.logFile(contextWeakReference.get(), "Not Encountered", "USBSerial", false);
                    // Entries that don't match reset device and connection, so no value from an
                    // earlier pass is left behind.
                    connection = null;
                    device = null;
                }
                if (!keep) {
                    break;
                }
            }
            if (keep) {
                TelephonyUtils.logFile(contextWeakReference.get(), "No USB Recognized by App", "USBSerial", false);
                Log.i("USBSerial", "No USB Recognized by App");
            }
        } else {
            TelephonyUtils.logFile(contextWeakReference.get(), "No USB Connected", "USBSerial", false);
            try {
                Thread.sleep(10000);
                findSerialPortDevice();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestUserPermission() {
        // The PendingIntent broadcasts ACTION_USB_PERMISSION, which the service registered this
        // receiver for, so the user's answer comes back to onReceive.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(contextWeakReference.get(), 0, new Intent(Constant.ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, mPendingIntent);
    }

    public class FindSerialPortThread extends Thread {
        @Override
        public void run() {
            findSerialPortDevice();
        }
    }

    private class ConnectionThread extends Thread {
        @Override
        public void run() {
            try {
                // createUsbSerialDevice picks a driver for the device and connection; a null
                // result is logged below as no controller found.
                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                // The message sender, pulse timer and data manager write through these static
                // fields, so all of them use this same port object.
                MessagesBroadcast.serialPort = serialPort;
                ConnectionTimer.serialPort = serialPort;
                SerialServiceDataManager.serialPort = serialPort;
                if (serialPort != null) {
                    if (serialPort.open()) {
                        // The port is configured only after open succeeds and before reading
                        // starts: Constant.BAUD_RATE, 8 data bits, 1 stop bit, no parity, no flow
                        // control.
                        serialPort.setBaudRate(Constant.BAUD_RATE);
                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                        // Registers the data manager's callback, so incoming bytes are delivered
                        // to SerialServiceDataManager asynchronously.
                        serialPort.read(serialServiceDataManager.UsbSerialCallback);
                        TelephonyUtils.logFile(contextWeakReference.get(), "USB Ready Again", "USBSerial", false);
                    } else {
                        if (serialPort instanceof CDCSerialDevice) {
                            TelephonyUtils.logFile(contextWeakReference.get(), "CDC Error", "USBSerial", false);
                        } else {
                            TelephonyUtils.logFile(contextWeakReference.get(), "Device controller not working", "USBSerial", false);
                        }
                    }
                } else {
                    TelephonyUtils.logFile(contextWeakReference.get(), "No Controller found", "USBSerial", false);
                }
            } catch (Exception ex) {
                // Only the exception message is logged; isConnected keeps the value set when
                // permission was granted.
                TelephonyUtils.logFile(contextWeakReference.get(), ex.getMessage(), "USBSerial", false);
            }
        }
    }

}
