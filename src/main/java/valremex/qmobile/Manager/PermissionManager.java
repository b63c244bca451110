package valremex.qmobile.Manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import valremex.qmobile.Interfaces.QPermissionReceiver;
import valremex.qmobile.Util.Constant;

/**
 * Runtime permissions the app needs, asked together with request code
 * Constant.PERMISSIONS_MULTIPLE (120).
 */
public class PermissionManager {

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
    };

    /**
     * Asks for every permission. When all are already granted and the activity is a
     * QPermissionReceiver, its view is set up at once, since its onRequestPermissionsResult
     * would only call initializeView.
     */
    public static void requestPermissions(Activity activity) {
        if (!requiresAndroidPermissions(activity) && activity instanceof QPermissionReceiver) {
            ((QPermissionReceiver) activity).initializeView();
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, Constant.PERMISSIONS_MULTIPLE);
        }
    }

    /**
     * @return true when at least one of the permissions should show its rationale, i.e. the user
     * refused it without "don't ask again" and it can be asked once more.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when some permission the app needs is still missing.
     */
    public static boolean requiresAndroidPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the given permission is granted, so the caller can go on
     * (UploadFileOperationsLF stops on false).
     */
    public static boolean requiresPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
