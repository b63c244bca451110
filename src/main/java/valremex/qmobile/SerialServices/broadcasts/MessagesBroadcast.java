/*
 * Queues outgoing messages and writes them to the serial port one at a time, moving to the next
 * only on CLEAN_MESSAGE. REGISTER_LMU_MESSAGE builds a line, queues it and fires SEND_MESSAGE when
 * nothing is in flight. SEND_MESSAGE writes the queue head without removing it and records a send
 * date. CLEAN_MESSAGE removes the head, records the ACK and fires SEND_MESSAGE again. The queue
 * and the sendingMessage flag are static and shared by every instance, and serialPort is set by
 * USBReceiverBroadcast.
 */
package valremex.qmobile.SerialServices.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.felhr.usbserial.UsbSerialDevice;

import java.util.LinkedList;
import java.util.Queue;

import valremex.qmobile.SerialServices.Functions.DatabaseFunctions;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.TelephonyUtils;

public class MessagesBroadcast extends BroadcastReceiver {

    public static UsbSerialDevice serialPort;
    private static Queue<String> outMessageQueue = new LinkedList<>();
    private static boolean sendingMessage = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Constant.REGISTER_LMU_MESSAGE)) {
            String message = "";
            String internalMessage = intent.getExtras().getString("event");
            String uniqueId = intent.getExtras().getString("id");
            // With no id, a database record is inserted and its returned id is prefixed. Example:
            // id 7, event ABC gives "7;ABC", length 5, so the line is "7;ABC;5". With an id given,
            // the event text is used as is before the length is appended.
            if (uniqueId == null) {
                uniqueId = DatabaseFunctions.insertNewRecord(context, internalMessage);
                message = uniqueId + ";" + internalMessage;
                message += ";" + String.valueOf(message.length());
            } else {
                message = internalMessage;
                message += ";" + String.valueOf(message.length());
            }
            // The "\r" terminator is added before the duplicate check, so an identical line
            // already waiting in the queue is not queued twice.
            if (!outMessageQueue.contains(message + "\r")) {
                outMessageQueue.add(message + "\r");
                TelephonyUtils.logFile(context, "A punto de enviar mensaje: " + message, "USBSerial", false);
            }
            // When a send is already in flight, the new message waits until CLEAN_MESSAGE triggers
            // the next send.
            if (!sendingMessage) {
                Intent newIntent = new Intent(Constant.SEND_MESSAGE);
                context.sendBroadcast(newIntent);
                TelephonyUtils.logFile(context, "Enviando mensaje", "USBSerial", false);
            }
        } else if (intent.getAction().equals(Constant.SEND_MESSAGE)) {
            // peek, not poll: the message stays at the head until CLEAN_MESSAGE removes it, so a
            // repeated SEND_MESSAGE writes the same message again.
            String message = outMessageQueue.peek();
            if (message != null) {
                sendingMessage = true;
                if (serialPort != null && USBReceiverBroadcast.isConnected) {
                    TelephonyUtils.logFile(context, "Actualizando mensaje envio " + message, "USBSerial", false);
                    // The record id is the text before the first ';', which is the id prefix the
                    // message got when it was registered.
                    DatabaseFunctions.updateMessageRecord(context, message.substring(0, message.indexOf(";")), "SendDate");
                    TelephonyUtils.logFile(context, "Escribiendo mensaje", "USBSerial", false);
                    try {
                        serialPort.write(message.getBytes("ISO-8859-1"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        sendingMessage = false;
                    }
                } else {
                    // With no port or no USB permission, the in-flight flag is cleared so the next
                    // registration triggers another attempt; the message stays queued.
                    sendingMessage = false;
                }
            }
        } else if (intent.getAction().equals(Constant.CLEAN_MESSAGE)) {
            try {
                // Ends the in-flight state even when the queue is empty.
                sendingMessage = false;
                String message = outMessageQueue.poll();
                if (message != null) {
                    TelephonyUtils.logFile(context, "Actualizando mensaje ACK " + message, "USBSerial", false);
                    DatabaseFunctions.updateMessageRecord(context, message.substring(0, message.indexOf(";")), "ReceiveACK");
                }
                TelephonyUtils.logFile(context, "Enviando nuevo mensaje", "USBSerial", false);
                Intent newIntent = new Intent(Constant.SEND_MESSAGE);
                // Always fires the next send; SEND_MESSAGE does nothing if the queue is now empty.
                context.sendBroadcast(newIntent);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
