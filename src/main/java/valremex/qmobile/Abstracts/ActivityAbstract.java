/*
 * Base activity that applies the app theme before creation, installs a default uncaught-exception
 * handler bound to this activity, and offers a helper that colors the background and toolbar.
 */
package valremex.qmobile.Abstracts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import valremex.qmobile.Manager.UncaughtExceptionManager;
import valremex.qmobile.Util.DesingUtils;

public abstract class ActivityAbstract extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views created during creation already use
        // it.
        setTheme();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionManager(ActivityAbstract.this));
    }

    private void setTheme() {
        DesingUtils.setTheme(this);
    }

    protected void setAppColors() {
        DesingUtils.setBackgroundColor(this);
        DesingUtils.setToolbar(this);
    }
}
