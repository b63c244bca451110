/*
 * Shows an error text passed as the "error" extra in a scrollable view and logs it at error level
 * through LogUtils. Before that it deletes the memory objects file from app storage and reloads
 * functions through LoadFunctionUtils.
 */
package valremex.qmobile;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.io.File;

import valremex.qmobile.Abstracts.ActivityAbstract;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.LoadFunctionUtils;
import valremex.qmobile.Util.LogUtils;

public class ErrorActivity extends ActivityAbstract {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        setAppColors();
        setTitle("Ocurrio un error");
        File fileObj = new File(getFilesDir(), Constant.MEMORY_OBJECTS_FILE);
        // The file is removed only when present, so opening the screen again finds nothing to
        // delete.
        if (fileObj.exists()) {
            fileObj.delete();
        }
        LoadFunctionUtils.loadFunctions(this);

        Bundle extras = getIntent().getExtras();
        TextView errorText = findViewById(R.id.error_text);
        // The intent must carry extras, since they are read without a null check.
        String error = extras.getString("error");
        errorText.setText(error);
        errorText.setMovementMethod(new ScrollingMovementMethod());
        // The text is wrapped in a new Exception so LogUtils receives it in the form it logs.
        LogUtils.Log(getApplication(), new Exception(error), "ERROR APLICACION", LogUtils.Level.ERROR, true, true);
    }
}
