/*
 * Drives the launcher as a user would on first start: it sets up RegisterActivity and grants the
 * permissions in the environment and through the activity's result callback with code 120. It then
 * lets pending work settle and prints a header and the text that AppTestSupport.screen extracts
 * from the window.
 */
package valremex.qmobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServer;

/**
 * The start command (README): the app's launcher, RegisterActivity, in its host, against the
 * synchronizer stand-in; the user grants the permissions and the screen is printed.
 * Run with: mvn -q test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SyncServer server = AppTestSupport.startServer();
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity activity = controller.get();
        AppTestSupport.grantPermissions();
        // The same all-granted reply as in RegisterActivityTest, using a zero-filled array and
        // request code 120.
        activity.onRequestPermissionsResult(120, AppTestSupport.PERMISSIONS, new int[AppTestSupport.PERMISSIONS.length]);
        AppTestSupport.idle();
        Activity shown = activity;
        System.out.println("== QMobile " + BuildConfig.VERSION_NAME + " (sincronizador: " + server.getBaseUrl() + ")");
        System.out.println("== " + shown.getClass().getSimpleName());
        // The decor view is the window's root, so the printout covers the whole window rather than
        // the content layout alone.
        for (String line : AppTestSupport.screen(shown.getWindow().getDecorView()))
            System.out.println(line);
        server.stop();
    }
}
