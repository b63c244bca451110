/*
 * Robolectric check of the first launch of RegisterActivity while a SyncServer runs: setup must
 * leave a permission request with code 120, and after that request is answered as granted, the
 * register layout must hold six children, with the device id field hinted by its prompt and the
 * name row shown with nothing after it.
 */
package valremex.qmobile;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void freshInstallAsksPermissionsThenShowsRegisterForm() throws Exception {
        SyncServer server = AppTestSupport.startServer();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(120, shadowOf(activity).getLastRequestedPermission().requestCode);

        AppTestSupport.grantPermissions();
        // The zero-filled array reports every permission as granted, because
        // PackageManager.PERMISSION_GRANTED is 0, and the code 120 ties this reply to the request
        // checked above.
        activity.onRequestPermissionsResult(120, AppTestSupport.PERMISSIONS, new int[AppTestSupport.PERMISSIONS.length]);

        LinearLayout form = activity.findViewById(R.id.register_layout);
        // instructions, name, mail, phone, device id (none is known) and the button
        assertEquals(6, form.getChildCount());
        assertEquals(activity.getString(R.string.prompt_imei), ((EditText) form.getChildAt(4)).getHint().toString());
        assertTrue(AppTestSupport.screen(form).contains("[" + activity.getString(R.string.prompt_name) + ": ]"));
        server.stop();
    }
}
