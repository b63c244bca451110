/*
 * Stand-in for the aFileDialog library's FileChooserActivity (ar.com.daidalos.afiledialog), which
 * no registry here serves. Written from its caller, Fragment/DatabaseChooserFragment, which starts
 * it for a result with no extras: it lists the files of the external storage folder and returns
 * the clicked one as the Serializable extra "output_file_object" with RESULT_OK.
 */
package ar.com.daidalos.afiledialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileChooserActivity extends Activity {

    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = Environment.getExternalStorageDirectory().listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("output_file_object", files[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(listView);
    }
}
