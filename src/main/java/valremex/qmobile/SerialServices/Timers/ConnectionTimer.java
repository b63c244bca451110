/*
 * Keeps the serial link alive and reports its status with two java.util.Timer schedules. One
 * schedule writes a pulse to the port every 12 seconds. The other, every 15 seconds, combines
 * hasConnection and USBReceiverBroadcast.isConnected into a status message posted to a Handler.
 * The port, the flag and the handler are static fields written from elsewhere: the USB receiver
 * sets serialPort, CheckConnectionBroadCast sets hasConnection and the service sets handler, so
 * every instance and timer thread shares them. cancelJob expects both timers to have been created
 * by sendPulse and startCheckData.
 */
package valremex.qmobile.SerialServices.Timers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.felhr.usbserial.UsbSerialDevice;

import java.util.Timer;
import java.util.TimerTask;

import valremex.qmobile.SerialServices.broadcasts.USBReceiverBroadcast;
import valremex.qmobile.Util.Constant;

public class ConnectionTimer {

    public static Handler handler;

    public static boolean hasConnection;
    private static Timer sendPulseTimerExecutor;
    private static Timer checkDataTimerExecutor;
    private SendPulseTimer sendPulseTimer = new SendPulseTimer();
    private CheckDataTimer checkDataTimer = new CheckDataTimer();
    public static UsbSerialDevice serialPort;

    public void startCheckData() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    checkDataTimerExecutor = new Timer();
                    // First check after 5,000 ms, then every 3 * 5 * 1000 = 15,000 ms; the Timer
                    // runs the task on its own thread, not on the short-lived thread that created
                    // it.
                    checkDataTimerExecutor.scheduleAtFixedRate(checkDataTimer, 5 * 1000, 3 * 5 * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public void sendPulse() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendPulseTimerExecutor = new Timer();
                // Delay 0 sends the first pulse at once, then one every 12,000 ms.
                sendPulseTimerExecutor.scheduleAtFixedRate(sendPulseTimer, 0, 12 * 1000);
            }
        };
        thread.start();
    }

    private class SendPulseTimer extends TimerTask {
        @Override
        public void run() {
            // serialPort is null until the USB receiver opens a port and again after detach, so no
            // pulse is written while there is no device.
            if (serialPort != null)
                serialPort.write("PULSO".getBytes());
        }
    }

    private static class CheckDataTimer extends TimerTask {
        @Override
        public void run() {
            // Connected only when both hold: the last status broadcast was LMU_CONDATOS and USB
            // permission was granted; either one false reports not connected.
            if (!hasConnection || !USBReceiverBroadcast.isConnected) {
                setNotConnected();
            } else {
                setConnected();
            }
        }
    }

    public static void cancelJob() {
        sendPulseTimerExecutor.cancel();
        sendPulseTimerExecutor.purge();
        checkDataTimerExecutor.cancel();
        checkDataTimerExecutor.purge();
    }

    public static void setNotConnected() {
        if (handler != null) {
            try {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                // Tells apart the two failure causes: USB is attached but no data arrives, or USB
                // itself is not connected.
                if (USBReceiverBroadcast.isConnected) {
                    bundle.putString("message", "LMU sin conexión");
                } else {
                    bundle.putString("message", "USB no conectada");
                }
                msg.setData(bundle);
                handler.sendMessage(msg);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public static void setConnected() {
        if (handler != null) {
            try {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                // Both status methods send one string under the key "message", which the handler's
                // owner reads from the message data.
                bundle.putString("message", Constant.LMU_CONNECTED);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same effect as assigning mHandler; null makes setConnected and setNotConnected skip sending.
     */
    public static void setHandler(Handler mHandler) {
        if (mHandler != null) {
            handler = mHandler;
        } else {
            handler = null;
        }
    }

}
