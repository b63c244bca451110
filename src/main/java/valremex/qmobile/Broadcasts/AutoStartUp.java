/*
 * Broadcast receiver that, for any intent it receives, loads functions through LoadFunctionUtils
 * first and then starts the USB serial service with null for both extra arguments.
 */
package valremex.qmobile.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.USBSerialServiceUtils;

public class AutoStartUp extends BroadcastReceiver {
    public AutoStartUp() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LoadFunctionUtils.loadFunctions(context);
        USBSerialServiceUtils.StartService(context, null, null);
    }
}
