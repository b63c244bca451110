/*
 * Broadcast receiver that starts the USB serial service again for any intent it receives, passing
 * null for both extra arguments and skipping the function loading that AutoStartUp does.
 */
package valremex.qmobile.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valremex.qmobile.Util.USBSerialServiceUtils;

public class USBSerialRestart extends BroadcastReceiver {
    public USBSerialRestart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        USBSerialServiceUtils.StartService(context, null, null);
    }
}
