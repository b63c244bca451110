/*
 * Assembles text arriving from a USB serial device into lines ended by a carriage return and
 * dispatches each line. UsbSerialCallback decodes each chunk, appends it to a static buffer shared
 * by all instances, and pulls complete lines with getLine. A line with three or five ";"-separated
 * fields is first acknowledged over serialPort with its first field, and the rest of the line is
 * then handled. executeOperation maps reserved keywords to broadcasts or a database update.
 * Anything else goes to executeFunction, which places a call, sets the volume, or passes the
 * payload to DataTableUpdaterManager to refresh an object table.
 */
package valremex.qmobile.SerialServices.Functions;

import android.content.Context;
import android.content.Intent;

import androidx.collection.SimpleArrayMap;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.DataTableUpdaterManager;
import valremex.qmobile.SerialServices.Timers.ConnectionTimer;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.TelephonyUtils;

public class SerialServiceDataManager {

    private final WeakReference<Context> contextWeakReference;
    private final DataTableUpdaterManager dataTableUpdaterManager;
    private final DatabaseFactory databaseFactory;
    /**
     * Static, so partial lines survive between chunks and are shared by every instance. It grows
     * only through receiveData and shrinks only when getLine removes a complete line.
     */
    private static StringBuffer stringBuffer = new StringBuffer(200);
    /**
     * Public and static; while it is null, sendACKServer writes nothing.
     */
    public static UsbSerialDevice serialPort;
    /**
     * Keywords that may arrive without a ";". seekReservedWords appends one so that the ";" check
     * in executeOperation accepts them.
     */
    private static final List<String> reservedWords = Arrays.asList("ACKLMU", "MSFLMU", "CONDATOS", "SINDATOS", "ACKOK");

    public SerialServiceDataManager(Context context) {
        this.contextWeakReference = new WeakReference<Context>(context);
        this.dataTableUpdaterManager = new DataTableUpdaterManager(context);
        this.databaseFactory = new DatabaseFactory(context);
    }

    /**
     * Dispatches on the text before the first ";", and ignores a command with no ";". The string
     * switch maps the five reserved words to codes 0 to 4. Every other prefix stays at -1, falls
     * to default, and goes to executeFunction.
     */
    private void executeOperation(String command) {

        TelephonyUtils.logFile(contextWeakReference.get(), "Ejecutando proceso de linea completa", "USBSerial", true);
        if (command.contains(";")) {
            String operation = command.substring(0, command.indexOf(";"));
            TelephonyUtils.logFile(contextWeakReference.get(), "accion a realizar: " + operation, "USBSerial", true);
            int requestCode = -1;
            switch (operation) {
                case "ACKLMU":
                    requestCode = 0;
                    break;
                case "MSFLMU":
                    requestCode = 1;
                    break;
                case "CONDATOS":
                    requestCode = 2;
                    break;
                case "SINDATOS":
                    requestCode = 3;
                    break;
                case "ACKOK":
                    requestCode = 4;
                    break;
            }

            switch (requestCode) {
                case 0:
                    try {
                        TelephonyUtils.logFile(contextWeakReference.get(), "Actualizando rows: " + command, "USBSerial", false);
                        Intent cleanMsg = new Intent(Constant.CLEAN_MESSAGE);
                        contextWeakReference.get().sendBroadcast(cleanMsg);
                    } catch (Exception e) {
                        TelephonyUtils.logFile(contextWeakReference.get(), e.getMessage(), "USBSerial", false);
                    }
                    break;
                case 1:
                    TelephonyUtils.logFile(contextWeakReference.get(), "Error al enviar el mensaje", "USBSerial", false);
                    // A failed-send report triggers a resend broadcast only while
                    // ConnectionTimer.hasConnection is set.
                    if (ConnectionTimer.hasConnection) {
                        Intent sendMessages = new Intent(Constant.SEND_MESSAGE);
                        contextWeakReference.get().sendBroadcast(sendMessages);
                    }
                    break;
                case 2:
                    try {
                        TelephonyUtils.logFile(contextWeakReference.get(), "Actualizando con datos", "USBSerial", false);
                        // The broadcast is sent from a new thread, so executeOperation returns
                        // without waiting for it.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Intent conDatos = new Intent(Constant.LMU_CONDATOS);
                                    contextWeakReference.get().sendBroadcast(conDatos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    } catch (Exception e) {
                        TelephonyUtils.logFile(contextWeakReference.get(), e.getMessage(), "USBSerial", false);
                    }
                    break;
                case 3:

                    try {
                        TelephonyUtils.logFile(contextWeakReference.get(), "Actualizando con datos", "USBSerial", false);
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Intent sinDatos = new Intent(Constant.LMU_SINDATOS);
                                    contextWeakReference.get().sendBroadcast(sinDatos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    } catch (Exception e) {
                        TelephonyUtils.logFile(contextWeakReference.get(), e.getMessage(), "USBSerial", false);
                    }
                    break;
                case 4:
                    TelephonyUtils.logFile(contextWeakReference.get(), "Actualizando ACKOK: " + command, "USBSerial", false);
                    // The payload is everything after the first ";". For example, "ACKOK;abc"
                    // gives "abc", while a bare ACKOK, completed to "ACKOK;", gives an empty
                    // string. The payload is stored against the fixed id "ReceiveServer".
                    String mensaje = command.substring(command.indexOf(";") + 1);
                    DatabaseFunctions.updateMessageRecord(contextWeakReference.get(), mensaje, "ReceiveServer");
                    break;
                default:
                    TelephonyUtils.logFile(contextWeakReference.get(), "Creando objetos " + command, "USBSerial", false);
                    executeFunction(command);
                    break;
            }
        }
    }

    /**
     * Echoes a field back to the device as ACKTBL, ";", the field and a carriage return; msg "12"
     * writes "ACKTBL;12\r". The bytes use the platform default charset.
     */
    public void sendACKServer(String msg) {
        if (serialPort != null) {
            String ack = "ACKTBL;" + msg + "\r";
            serialPort.write(ack.getBytes());
        }

    }

    public void receiveData(String data) {
        stringBuffer.append(data);
    }

    /**
     * Returns null while the buffer holds no carriage return, leaving the partial text for the
     * next chunk. Otherwise it removes and returns the first line.
     */
    public String getLine() {
        int index = stringBuffer.indexOf("\r");
        String linea = null;
        if (index > -1) {
            linea = seekReservedWords(index);
        }
        return linea;
    }

    // Takes the buffered text up to the carriage return; bare reserved words get a trailing ";"
    private String seekReservedWords(int newLineIndex) {
        String line = stringBuffer.substring(0, newLineIndex);
        line = reservedWords.contains(line) ? line + ";" : line;
        // Deletes the line and its carriage return. For example, buffer "ACKLMU\rX" with index 6
        // returns "ACKLMU;" and leaves "X".
        stringBuffer.delete(0, newLineIndex + 1);
        return line;
    }

    /**
     * Handles commands that are not reserved words. CALLPHONE and MUTE act on the text after the
     * first ";", an empty prefix such as ";x" does nothing, and any other prefix names an object
     * table to refresh. Exceptions are logged rather than thrown.
     */
    public void executeFunction(String command) {
        try {
            if (command.contains(";")) {

                String operation = command.substring(0, command.indexOf(";"));

                if (!operation.isEmpty()) {
                    switch (operation) {
                        case "CALLPHONE":
                            callPhone(command);
                            break;
                        case "MUTE":
                            mutePhone(command);
                            break;
                        default:
                            createObjectFromString(operation, command);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            TelephonyUtils.logFile(contextWeakReference.get(), "Error: " + e.getMessage(), "USBSerial", false);
        }
    }

    public void createObjectFromString(String operation, String command) {
        TelephonyUtils.logFile(contextWeakReference.get(), "Ejecutando createObjectFromString", "USBSerial", false);
        // Operation is the text before the first ";", so the data is everything after it. For
        // "A;b;c" the data is "b;c" and the table is S3TblObj_A.
        String data = command.substring(operation.length() + 1, command.length());
        dataTableUpdaterManager.cleanTables();
        SimpleArrayMap<String, String> tabla = new SimpleArrayMap<>();
        // The map pairs the table name with the current timestamp and is passed, with the user id
        // and the data, to synchronizeTables as an "update".
        tabla.put("S3TblObj_" + operation, TelephonyUtils.getCurrentTimeStamp(null));
        dataTableUpdaterManager.addTable("S3TblObj_" + operation, Constant.TABLE_OBJECT_TYPE);
        dataTableUpdaterManager.synchronizeTables("update", tabla,
                                                  TelephonyUtils.getUserInfo(databaseFactory, "UserId"), data,
                                                  true, false);
        TelephonyUtils.logFile(contextWeakReference.get(), "Ejecutado createObjectFromString", "USBSerial", false);

    }

    public void mutePhone(String command) {
        String value;
        value = command.substring(command.indexOf(";") + 1);
        // The value is the raw text after the first ";", passed on unparsed.
        TelephonyUtils.setVolume(contextWeakReference.get(), value);
    }

    public void callPhone(String command) {
        String value = command.substring(command.indexOf(";") + 1);
        TelephonyUtils.callPhone(contextWeakReference.get(), value);
    }


    public UsbSerialInterface.UsbReadCallback UsbSerialCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                TelephonyUtils.logFile(contextWeakReference.get(), "entrando a callback", "USBSerial", true);
                // ISO-8859-1 maps every byte to exactly one char, so a chunk boundary can never
                // split a character.
                String dataString = new String(data, "ISO-8859-1");
                TelephonyUtils.logFile(contextWeakReference.get(), "data recibida:" + dataString, "USBSerial", true);
                receiveData(dataString);
                TelephonyUtils.logFile(contextWeakReference.get(), "data en buffer:" + stringBuffer.toString(), "USBSerial", true);
                // getLine runs until no complete line is left, so a chunk that completes two
                // lines handles both. An empty line has no ";" and executeOperation drops it.
                String linea = getLine();
                TelephonyUtils.logFile(contextWeakReference.get(), "Linea recibida:" + linea, "USBSerial", true);
                while (linea != null) {
                    String[] linea_procesar = linea.split(";");
                    // split drops trailing empty fields, so a completed reserved word such as
                    // "ACKLMU;" yields one field and gets no acknowledgement. For "12;A;b;c;d"
                    // (five fields), "ACKTBL;12\r" is sent and "A;b;c;d" continues to
                    // executeOperation, which routes it through executeFunction to table
                    // S3TblObj_A.
                    if (linea_procesar.length == 5 || linea_procesar.length == 3) {
                        String toSend = linea_procesar[0];
                        sendACKServer(toSend);
                        linea = linea.substring(linea.indexOf(";") + 1);
                    }
                    executeOperation(linea);
                    linea = getLine();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

}
