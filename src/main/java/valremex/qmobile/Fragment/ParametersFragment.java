/*
 * Runs flow functions and shows the app's in-memory objects and filters as text.
 * executeFlowFunction reads the rows of a flow function from the database. Each row names a
 * FunctionManager method, with an optional parameter name and value, and that method is called by
 * reflection and returns a boolean. Rows run in order until one returns false, and the form values
 * are available to the manager only during that run. The fragment is retained across configuration
 * changes, and its text view is refreshed after every run.
 */
package valremex.qmobile.Fragment;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.OnSynchronizeCommunicationListener;
import valremex.qmobile.Manager.FunctionManager;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.FilterObject;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

public class ParametersFragment extends Fragment {

    private DatabaseFactory databaseFactory;
    private TextView textView;
    private FunctionManager functionManager;
    private OnSynchronizeCommunicationListener mListener;

    public ParametersFragment() {
        setArguments(new Bundle());
    }

    //region METHODS REGION

    public boolean executeFlowFunction(String functionId, SimpleArrayMap<String, String> formValues) {
        // Returns true when every row ran with a true result, or when there are no rows or no
        // database, and false on the first false result or on an SQLite error; e.g. rows returning
        // true, false, true stop after the second and return false.
        try {
            boolean valid = true;

            if (databaseFactory != null) {
                // Named form values are given to the manager for this run only; the finally block
                // clears them.
                if (formValues != null) {
                    this.functionManager.setNamedData(formValues);
                }

                String qSelect = QueryUtils.getFlowFunctionQuery();
                String[] whereArgs = {functionId};

                Cursor cursor = DatabaseUtils.getCursorFromQuery(false, this.databaseFactory, qSelect, whereArgs, false, null);
                if (cursor != null) {
                    do {
                        try {
                            if (!cursor.isNull(1)) {
                                this.functionManager.setParameterName(cursor.getString(1));
                            }
                            if (!cursor.isNull(2)) {
                                this.functionManager.setParameterValue(cursor.getString(2));
                            }
                            // Column 0 holds the name of a public no-argument method of the
                            // manager, whose result is read as a boolean.
                            valid = (boolean) this.functionManager.getClass().getMethod(cursor.getString(0)).invoke(this.functionManager);
                        } catch (NumberFormatException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ce) {
                            ce.printStackTrace();
                            MessageUtils.showToast(this.getActivity(), ce.getMessage());
                        }

                        // Parameter name and value are reset after each row, so one row's
                        // parameters never carry into the next.
                        this.functionManager.setParameterName("");
                        this.functionManager.setParameterValue("");
                    } while (cursor.moveToNext() && valid);

                    cursor.close();
                }
            }

            return valid;
        } catch (SQLiteException se) {
            se.printStackTrace();
            MessageUtils.showToast(getActivity(), se.getMessage());
            return false;
        } finally {
            // Cleanup and the text refresh run on every exit, including after an SQLite error.
            if (this.functionManager != null) {
                this.functionManager.setNamedData(null);
            }
            printObjects();
        }
    }

    /**
     * Empties both in-memory stores, objects and filters.
     */
    public void cleanAllObjects() {
        MemoryObjectsManager.cleanObjects();
        MemoryObjectsManager.cleanFilters();
    }

    //endregion

    //region OVERRIDE METHODS REGION

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, which the manager receives through
            // its constructor.
            mListener = (OnSynchronizeCommunicationListener) activity;
            // A retained instance is attached to the new activity after a configuration change.
            if (functionManager != null)
                functionManager = new FunctionManager(activity, mListener);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps databaseFactory and functionManager across configuration
        // changes, so onCreate runs only once.
        setRetainInstance(true);

        databaseFactory = new DatabaseFactory(getActivity());
        // onAttach runs before onCreate, so mListener is already set here.
        functionManager = new FunctionManager(getActivity(), mListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_parameters, container, false);

        textView = (TextView) rootView.findViewById(R.id.fragment_parameters_content);
        // Scrolling movement lets the dump text scroll inside the view.
        textView.setMovementMethod(new ScrollingMovementMethod());

        printObjects();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only this field is cleared; functionManager keeps its listener until the next onAttach.
        mListener = null;
    }

    //endregion

    //region AUXILIAR REGION

    private void printObjects() {
        // Each entry is written as "key: value", objects first and then filters, appended with no
        // separator.
        String texto = "";
        if (MemoryObjectsManager.memoryObjects.size() > 0) {
            for (Map.Entry<String, QObject> itemList : MemoryObjectsManager.memoryObjects.entrySet()) {
                texto += itemList.getKey() + ": " + itemList.getValue().toString();
            }
        }

        if (MemoryObjectsManager.filterObjects.size() > 0) {
            for (Map.Entry<String, FilterObject> itemList : MemoryObjectsManager.filterObjects.entrySet()) {
                texto += itemList.getKey() + ": " + itemList.getValue().toString();
            }
        }

        // The view may not exist yet when this runs from executeFlowFunction, so the text is set
        // only when it does.
        if (textView != null) {
            textView.setText(texto);
        }
    }

    //endregion

}
