package valremex.qmobile.LoadFunctions;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import valremex.qmobile.Util.LogUtils;

/**
 * Runs one scheduled load function: the extra "Name" is the QMobileLoadFunctions row's Name and
 * selects valremex.qmobile.LoadFunctions.<Name>LF (or <Name> when it already names an LF class,
 * such as SendLogLFError), whose static Init(Context, String) is called.
 */
public class LoadFunctionService extends IntentService {

    private static final String TAG = LoadFunctionService.class.getSimpleName();

    public LoadFunctionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("Name");
        String className = LoadFunctionService.class.getPackage().getName() + "." + (name.contains("LF") ? name : name + "LF");
        try {
            Class.forName(className)
                    .getMethod("Init", Context.class, String.class)
                    .invoke(null, this, TAG);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            LogUtils.Log(this, new Exception("No existe la función " + className), TAG, LogUtils.Level.ERROR, true, true);
        } catch (Exception e) {
            LogUtils.Log(this, e, TAG + " " + className, LogUtils.Level.ERROR, true, true);
        }
    }
}
