/*
 * Covers the app with a password prompt that cannot be left with the back key and that brings its
 * task back to the front whenever it is paused. A matching password closes the screen; any other
 * input opens LoginActivity with the login form requested and closes this screen.
 */
package valremex.qmobile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class LockScreen extends AppCompatActivity {

    /**
     * Kept as a field so the click listener reads the current text at the moment the button is
     * pressed.
     */
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        Button accept = findViewById(R.id.acceptPassword);
        editText = findViewById(R.id.password);

        if (accept != null) {
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exact, case-sensitive match against a fixed string with no trimming;
                    // finishing shows whatever activity lies beneath.
                    if (editText.getText().toString().equals("LOCK_SCREEN_PASSWORD_PLACEHOLDER"))
                        finish();
                    else {
                        Intent intent = new Intent(LockScreen.this, LoginActivity.class);
                        // The extra is the string "true", not a boolean, so LoginActivity has to
                        // read it as a string.
                        intent.putExtra("SHOW_LOGIN_FORM","true");
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bring the lock screen back to the front when the user tries to leave it
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Flag 0 asks for no extra move options; moveTaskToFront needs the REORDER_TASKS
        // permission.
        activityManager.moveTaskToFront(getTaskId(), 0);
    }

    @Override
    public void onBackPressed() {
    }
}
