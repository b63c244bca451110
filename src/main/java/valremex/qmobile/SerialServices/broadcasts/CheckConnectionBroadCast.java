/*
 * Turns the LMU_CONDATOS and LMU_SINDATOS broadcasts into the shared ConnectionTimer.hasConnection
 * flag, which the 15-second check reads; any other action leaves the flag as it was.
 */
package valremex.qmobile.SerialServices.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valremex.qmobile.SerialServices.Timers.ConnectionTimer;
import valremex.qmobile.Util.Constant;

public class CheckConnectionBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(Constant.LMU_CONDATOS)) {
                ConnectionTimer.hasConnection = true;
            } else if (intent.getAction().equals(Constant.LMU_SINDATOS)) {
                ConnectionTimer.hasConnection = false;
            }
        }catch (Exception ex){
            // A null action throws on getAction().equals and is only printed, so the flag keeps
            // its value.
            ex.printStackTrace();
        }
    }

}
