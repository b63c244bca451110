package valremex.qmobile.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import java.io.File;

import valremex.qmobile.Abstracts.FragmentAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.OnFragmentInteractionListener;
import valremex.qmobile.R;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

public class DatabaseChooserFragment extends FragmentAbstract {
    private File databaseFile;
    private TextView choosedFile;
    private String databaseFileName;
    /**
     * Request code for the file chooser, passed by the click listener and matched in
     * onActivityResult.
     */
    private final int REQUEST_CHOOSE_FILE = 2;
    public DatabaseChooserFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         switch(requestCode) {
            case (REQUEST_CHOOSE_FILE) : {
                try {
                    // The chooser returns the picked File under "output_file_object". A result
                    // without data ends in the catch and keeps the previous choice.
                    File file = (File)data.getExtras().getSerializable("output_file_object");
                    databaseFile = file;
                    choosedFile.setText(file.getAbsolutePath());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.i("CAJV", "Error " + e.getMessage());
                }
            }
        }
    }

    @Override
    /**
     * Use onCreate, onStart and onResume to retrieve arguments
     * objectTypeId
     * objectId
     * displayId
     * processId
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A retained instance keeps databaseFile across configuration changes.
            setRetainInstance(true);
            objectTypeId = getArguments().getString("objectTypeId");
            objectId = getArguments().getString("objectId");
            displayId = getArguments().getString("displayId");
            processId = getArguments().getString("processId");
        }

        if(objectTypeId != null) {
            databaseFactory = new DatabaseFactory(getActivity());
            queryUtils = new QueryUtils();
        }
        else{
            MessageUtils.showToast(getActivity(),R.string.no_objectTypeId);
        }
    }

    @Override
    /**
     * Called to have the fragment instantiate its user interface view.
     * This will be called between onCreate(Bundle) and onActivityCreated(Bundle)
     *
     * @param inflater: The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container: The parent view that the fragment's UI should be attached to.
     *                   The fragment should not add the view itself, but this can be used to
     *                   generate the LayoutParams of the view.
     * @param savedInstanceState: If non-null, this fragment is being re-constructed from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_database_chooser, container, false);
        LinearLayout linearLayout = view.findViewById(R.id.fragment_buttons_container);
        choosedFile = view.findViewById(R.id.fragment_directory);
        Button chooseFile = view.findViewById(R.id.database_chooser_button);

        addFormButtonAcceptController(linearLayout);
        addFormButtonCancelController(linearLayout);

        chooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),FileChooserActivity.class);
                // Opens the file chooser; its result is handled in onActivityResult.
                startActivityForResult(intent,REQUEST_CHOOSE_FILE);
            }
        });


        return view;
    }

    /**
     * True for mounted storage, whether read-write or read-only.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean okAction() {

        try {
            if (databaseFile != null) {
                // Accepts only an existing regular file whose name ends in ".sql"; the file's
                // content is not checked here.
                if (databaseFile.exists() && databaseFile.isFile() && databaseFile.getName().endsWith(".sql")) {
                    // On success the database file is already replaced. The dialog then asks the
                    // user to close the app, and its button finishes the activity.
                    if (databaseFactory.replaceDatabase(getActivity(), databaseFile)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setMessage(R.string.close_app);
                        alertDialog.setPositiveButton(R.string.close_app_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                        alertDialog.show();
                        // True only after a successful replacement; every other path shows a toast
                        // or prints the exception, and returns false.
                        return true;
                    } else
                        MessageUtils.showToast(getActivity(), R.string.error_replacing_database);
                } else
                    MessageUtils.showToast(getActivity(), R.string.incorrect_file);
            } else
                MessageUtils.showToast(getActivity(), R.string.select_file);
        }
        catch(Exception ex) {ex.printStackTrace();}
        return false;
    }

    @Override
    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity: The Activity that is attaching the fragment.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException that names it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void refreshData(){

    }
}
