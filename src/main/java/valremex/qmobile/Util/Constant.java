/*
 * Holds the app's shared constants: operation and event names, broadcast action strings, request
 * and notification codes, controller codes, table names, storage keys and log tags. It also holds
 * one mutable timestamp, LastActiveConnectionDate, which ValidateUserExistsTask writes. Code
 * compares many of these strings by value, so two constants with the same value cannot be told
 * apart.
 */
package valremex.qmobile.Util;

import java.util.Date;

public class Constant {
    public static final int MESSAGE_FROM_SERIAL_PORT = 111;
    /**
     * Serial-port speed in bits per second.
     */
    public static final int BAUD_RATE=9600;
    public static final String EVIDENCE_TYPE_PHOTO = "Foto";
    public static final String EVIDENCE_TYPE_SIGNATURE = "Firma";
    /**
     * Values "update", "create" and "delete" name record operations. REQUIRE_UPDATE and
     * UPDATE_MODEL_TABLES share "update", and CREATE_MODEL_TABLES shares "create", so a value
     * check cannot tell these apart.
     */
    public static final String OPERATION_TYPE_UPDATE = "update";
    public static final String OPERATION_TYPE_CREATE = "create";
    public static final String OPERATION_TYPE_DELETE = "delete";
    public static final String HTTP_OPERATION_QUERY = "query";
    public static final String HTTP_OPERATION_SP = "StoredProcedure";
    public static final String MUTEX = "MUTEX";
    public static final String ERROR = "ERROR";
    public static final String ORIGEN_LOCACION = "ORIGEN_LOCACION";
    /**
     * Markers compared against incoming text to decide which update, permission or password action
     * is required.
     */
    public static final String REQUIRE_UPDATE = "update";
    public static final String UPDATE_STRUCTURE_DATA = "update structure";
    public static final String UPDATE_PERMISSION_DATA = "update permissions";
    public static final String REQUIRE_PERMISSION = "pemissions";
    public static final String REQUIRE_NEW_PASSWORD = "password";
    public static final String REQUIRE_ANDROID_PERMISSION = "update android permission";
    public static final String REQUIRE_RECOVERABLE_GPS = "recoverable gps";
    public static final String USER_INACTIVE = "inactive user";
    public static final String REGISTER_LMU_MESSAGE="REGISTER_LMU_MESSAGE";
    public static final String RECOVER_GPS = "recover gps";
    /**
     * This and the ACTION_ and USB_PERMISSION_ strings below carry the package prefix, so they are
     * unique as intent action names.
     */
    public static final String USB_STOP_EVENT ="valremex.qmobile.RestartUSBSerial";
    public static final String SEND_MESSAGE="enviar mensaje";
    public static final String CLEAN_MESSAGE="limpiar mensaje";
    public static final String LMU_CONNECTED="lmu_conectada";
    public static final String LMU_SINDATOS="sin_datos";
    public static final String LMU_CONDATOS="con_datos";
    public static final String LMU_NOTCONNECTED="lmu_no conectada";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "valremex.qmobile.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "valremex.qmobile.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_USB_PERMISSION = "valremex.qmobile.USB_PERMISSION";
    public static final String ACTION_USB_ATTACHED = "valremex.qmobile.USB_ATTACHED";
    public static final String ACTION_USB_DETACHED = "valremex.qmobile.USB_DETACHED";
    public static final String USB_PERMISSION_GRANTED="valremex.qmobile.USB_PERMISSION_GRANTED";
    public static final String USB_PERMISSION_NOT_GRANTED="valremex.qmobile.USB_PERMISSION_NOT_GRANTED";
    /**
     * Mode values passed to table synchronization; SynchronizeStructureTask passes
     * UPDATE_MODEL_TABLES on both of its passes.
     */
    public static final String CREATE_MODEL_TABLES = "create";
    public static final String UPDATE_MODEL_TABLES = "update";
    /**
     * Keys passed to syncStructure; the structure task syncs the app structure first and the model
     * structure second.
     */
    public static final String MODEL_STRUCTURE = "modelStructure";
    public static final String APP_STRUCTURE = "appStructure";
    /**
     * Text for the start and end log entries that SynchronizeStructureTask writes around its run.
     */
    public static final String INICIO = "Inicio";
    public static final String FIN = "Fin";
    public static final String INFO = "INFO";
    public static final String WARN = "WARN";
    public static final String IMAGES_DIRECTORY = "Images";
    /**
     * Set by ValidateUserExistsTask when the server answers "true". It is null until that first
     * happens.
     */
    public static Date LastActiveConnectionDate;
    /**
     * Permission request codes run from 120 to 123 and are all distinct, so each permission
     * callback can be told apart.
     */
    public static     final int PERMISSIONS_MULTIPLE = 120;
    public static     final int PERMISSIONS_PHONE = 121;
    public static     final int PERMISSIONS_LOCACION = 122;
    public static final int PERMISSIONS_STORAGE = 123;
    /**
     * Notification ids run from 1 to 7 and are unique. Reusing one would replace an existing
     * notification.
     */
    public static final int NOTIFICATION_UPDATE = 1;
    public static final int NOTIFICATION_PERMISSION = 2;
    public static final int NOTIFICATION_PASSWORD = 3;
    public static final int NOTIFICATION_ANDROID_PERMISSION = 4;
    public static final int NOTIFICATION_USER_INACTIVE = 5;
    public static final int NOTIFICATION_RECOVERABLE_GPS = 6;
    public static final int NOTIFICATION_SYNCHRONIZED_OBJECT = 7;
    /**
     * Status values are stored under the GPS_STATUS and PERMISSION_STATUS keys; each pair differs
     * only after the colon.
     */
    public static final String GPS_DISABLED = "GPS:disabled";
    public static final String GPS_ENABLED = "GPS:enabled";
    public static final String PERMISSION_GRANTED = "PERMISSION:granted";
    public static final String PERMISSION_DENIED = "PERMISSION:denied";
    public static final String GPS_STATUS = "GPS_STATUS";
    public static final String GPS_STATUS_TIME = "GPS_STATUS_TIME";
    public static final String PERMISSION_STATUS = "PERMISSION_STATUS";
    public static final String PERMISSION_STATUS_TIME = "PERMISSION_STATUS_TIME";
    /**
     * Key names for the last known location fields.
     */
    public static final String LATITUD = "LATITUD";
    public static final String LONGITUD = "LONGITUD";
    public static final String ACCURACY = "ACCURACY";
    public static final String TIME_LOCATION = "TIME_LOCATION";
    public static final String PROVIDER = "PROVIDER";
    /**
     * Controller codes are the single-digit strings "0" to "9", each used once. Adding a
     * controller needs a value not yet taken.
     */
    public static final String IMAGE_BUTTON_CONTROLLER="8";
    public static final String MESSAGE_CONTROLLER = "9";
    public static final String HOME_BUTTON_CONTROLLER="5";
    /**
     * Position names as plain direction words.
     */
    public static final String POSITION_UP = "up";
    public static final String POSITION_RIGHT = "right";
    public static final String POSITION_DOWN = "down";
    public static final String POSITION_LEFT = "left";
    public static final String BACKBUTTON_CONTROLLER = "0";
    public static final String BUTTON_CONTROLLER = "1";
    public static final String BUTTON_MENU_CONTROLLER = "2";
    public static final String LIST_CLICK_LISTENER_CONTROLLER = "3";
    public static final String LIST_LONGCLICL_LISTENER_CONTROLLER = "4";
    public static final String RESULT_OK_CONTROLLER = "6";
    /**
     * Table names; TABLE_STRUCTURE_TYPE is the type that SynchronizeStructureTask uses when it
     * queues each table for sync.
     */
    public static final String TABLE_OBJECT_TYPE = "S3TblObjectType";
    public static final String TABLE_STRUCTURE_TYPE = "S3TblStructureType";
    public static final String SYNCHRONIZED_OBJECT = "sincronizacion";
    public static final String TokenFCM = "TokenFCM";
    public static final String TOKEN = "Token";
    public static final String RESULT_CANCEL_CONTROLLER = "7";
    /**
     * Action names for objects that were deleted or updated.
     */
    public static final String DELETE_OBJECT_ACTION = "Deleted";
    public static final String UPDATE_OBJECT_ACTION = "Updated";
    /**
     * File names for stored memory objects, shared preferences and the USB serial log.
     */
    public static final String MEMORY_OBJECTS_FILE = "mem.obj";
    public static final String SHARED_FILE = "sharedpreferencesFile";
    public static final String USB_SERIALSERVICE_LOG = "usbserial.log";
    /**
     * TAG is the log tag used by DatabaseUtils.printQuery.
     */
    public static String TAG = "QMobileApplication";
    public static String TAG_LOG = "QMobileLogd";
    public static int SEND_LOG_REQUEST=2010;
}
