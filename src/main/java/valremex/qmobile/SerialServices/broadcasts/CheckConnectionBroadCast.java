package valremex.qmobile.SerialServices.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valremex.qmobile.SerialServices.Timers.ConnectionTimer;

public class CheckConnectionBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("con_datos")) {
                ConnectionTimer.hasConnection = true;
            } else if (intent.getAction().equals("sin_datos")) {
                ConnectionTimer.hasConnection = false;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
