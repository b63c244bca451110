/*
 * Shows one stored object as a read-only list of "column: value" text rows. onCreate reads the
 * type, display, process and object ids from the arguments and sets up database access.
 * onCreateView fills in a missing object id from the index field of the last in-memory object,
 * loads the display's columns, queries that row by id and adds one styled TextView per visible
 * column. It then adds the form buttons. getFormValues hands back only the index column paired
 * with the shown object id.
 */
package valremex.qmobile.Fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.Map;

import valremex.qmobile.Abstracts.FragmentAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

public class DetailFragment extends FragmentAbstract {

    /**
     * Table name taken from the first loaded column; stays null when the display has no columns.
     */
    private String objectType;
    /**
     * Name of the object type's index column, used both as the WHERE column of the detail query
     * and as the key in getFormValues.
     */
    private String objectTypeColumnId;
    private ArrayList<Column> columns;

    public DetailFragment() {
        // Starts with an empty Bundle so getArguments is non-null and values can be put into it
        // before the fragment is created.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            objectTypeId = getArguments().getString("objectTypeId");
            displayId = getArguments().getString("displayId");
            processId = getArguments().getString("processId");
            objectId = getArguments().getString("objectId");
        }

        // The database helpers are only created when an object type id arrived; otherwise the user
        // gets a toast and the fields stay unset.
        if (objectTypeId != null) {
            databaseFactory = new DatabaseFactory(getActivity());
            queryUtils = new QueryUtils();
        } else {
            MessageUtils.showToast(getActivity(), R.string.no_objectTypeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        LinearLayout container_form = (LinearLayout) rootView.findViewById(R.id.fragment_detail_linear_layout);
        LinearLayout container_buttons = (LinearLayout) rootView.findViewById(R.id.fragment_buttons_container);

        // With no id in the arguments, the most recent in-memory object supplies one from the
        // field named after its own type's index column; if that field is missing, objectId stays
        // null and the no_objectId toast below is shown.
        if (objectId == null) {
            Map.Entry<String, QObject> lastObject = MemoryObjectsManager.getLastObject();

            if (lastObject != null) {
                QObject lo = lastObject.getValue();
                String indexColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory, lo.getObjectTypeId());

                if (lo.fieldExists(indexColumn)) {
                    objectId = lo.getField(indexColumn);
                }
            }
        }

        if (objectId != null) {
            // Must run before columns is read, since it fills columns, objectTypeColumnId and
            // objectType for the query.
            loadFormColumns();
            if (columns.size() > 0) {
                String qSelect = QueryUtils.getObjectIdQuery(false, columns, objectTypeColumnId, objectType);
                String[] whereArgs = {objectId};
                Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, qSelect, whereArgs, false, null);
                if (cursor != null) {
                    String[] columnNames = cursor.getColumnNames();
                    // The do-while reads the current row before advancing, so it relies on the
                    // cursor already sitting on its first row.
                    do {
                        for (String columnName : columnNames) {
                            String value = DatabaseUtils.getValueFromCursor(cursor, columnName);
                            TextView textView = new TextView(container_form.getContext());
                            // Each cell becomes one line such as "Name: Ann"; the text is built
                            // before it is known whether the column will be shown.
                            textView.setText(columnName + ": " + value);

                            Column tempColumn = new Column(columnName);
                            // Result columns are matched back to their Column definition by a
                            // Column built from the name alone; a result column with no matching
                            // definition is dropped.
                            if (columns.contains(tempColumn)) {
                                Column column = columns.get(columns.indexOf(tempColumn));
                                // Index columns are hidden unless flagged to show; every other
                                // matched column is styled and added.
                                if (!column.isIndex() || column.getColumnShow()) {
                                    DesingUtils.setColumnDesign(column, textView);
                                    container_form.addView(textView);
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } else {
                TextView errorTextView = new TextView(container_form.getContext());
                errorTextView.setText(R.string.no_columns);

                container_form.addView(errorTextView);
            }

            // Showing the object id as the action bar subtitle is best effort: a missing action
            // bar raises a NullPointerException that is only logged.
            try {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(objectId);
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
            addFormImageButtonsController(container_buttons);

            addFormButtonsController(container_buttons);
        }else {
            MessageUtils.showToast(getActivity(), R.string.no_objectId);
        }
        return rootView;
    }

    private void loadFormColumns() {
        columns = ColumnManager.getColumnsByDisplay(databaseFactory, displayId, objectTypeId, processId);
        objectTypeColumnId = ColumnManager.getObjectTypeIndexColumn(databaseFactory, objectTypeId);

        if (columns.size() > 0) {
            objectType = columns.get(0).getObjectType();
        }
    }

    @Override
    public SimpleArrayMap<String, String> getFormValues() {
        SimpleArrayMap<String, String> values = new SimpleArrayMap<>();

        // A single entry maps the index column name to the displayed id, e.g. "id" -> "42".
        values.put(objectTypeColumnId, objectId);

        return values;
    }

    @Override
    public void refreshData() {

    }
}
