/*
 * Builds a data-entry form from the columns configured for a display, object type and process, and
 * reads the entered values back. onCreate takes the ids from the fragment arguments and creates
 * the database factory. onCreateView inflates the layout, calls createForm, adds image and text
 * controller buttons and sets the action bar subtitle. createForm calls loadFormColumns, which
 * also fetches the stored values of objectId when an existing object is edited, then creates one
 * labelled control per column and records it in formControls under the column name. getFormValues
 * reads every recorded control back as a string, and refreshData rebuilds the form in the same
 * container.
 */
package valremex.qmobile.Abstracts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.QObtenible;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.QTypes.QDateTime;
import valremex.qmobile.QTypes.QParent;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

public abstract class FormAbstract extends FragmentAbstract {

    protected View view;
    /**
     * Maps each column name to its control; every entry is cast to QObtenible when the form is
     * read.
     */
    protected SimpleArrayMap<String, Object> formControls;
    protected ArrayList<Column> columns;
    protected String objectTypeParentId;
    /**
     * Maps column names to the stored values of the edited object; it stays null until a lookup
     * succeeds and is left unchanged when a later lookup fails.
     */
    private SimpleArrayMap<String, String> formValuesFromId;
    /**
     * Kept so refreshData can rebuild the form; null until onCreateView has run with an
     * objectTypeId.
     */
    private LinearLayout linearLayout;
    /**
     * The object type of the first loaded column, used to build the lookup query.
     */
    private String objectType;
    private String objectTypeColumnId;

    public FormAbstract() {
        // Gives every instance a non-null arguments Bundle that callers can fill in place through
        // getArguments().
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            objectTypeId = getArguments().getString("objectTypeId");
            objectId = getArguments().getString("objectId");
            objectTypeParentId = getArguments().getString("objectTypeParentId");
            displayId = getArguments().getString("displayId");
            processId = getArguments().getString("processId");
            queryUtils = new QueryUtils();
        }
        // Without objectTypeId no database factory is created; onCreateView then shows the same
        // toast and returns the bare layout.
        if (objectTypeId != null) {
            databaseFactory = new DatabaseFactory(getActivity());
        } else {
            MessageUtils.showToast(getActivity(), R.string.no_objectTypeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_form, container, false);

        if (objectTypeId != null) {
            linearLayout = (LinearLayout) view.findViewById(R.id.fragment_form_linear_layout);
            createForm(linearLayout);

            LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.fragment_buttons_container);
            // Image buttons are added before text buttons, so they come first in the shared
            // container.
            addFormImageButtonsController(linearLayoutButtons);
            addFormButtonsController(linearLayoutButtons);

            if (objectId != null) {
                // When editing, the object id is shown as the action bar subtitle; otherwise the
                // subtitle is cleared. A missing action bar makes getSupportActionBar() return
                // null, and the resulting NullPointerException is only printed.
                try {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(objectId);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            MessageUtils.showToast(getActivity(), R.string.no_objectTypeId);
        }
        return view;
    }

    protected void createForm(LinearLayout linearLayout) {
        // The old controls are discarded and removed before the columns reload, so a rebuild never
        // keeps controls from a previous set of columns.
        formControls = null;
        linearLayout.removeAllViews();
        loadFormColumns();
        formControls = new SimpleArrayMap<>();
        Class<?> clazz;
        if (columns.size() > 0) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), DesingUtils.getThemeId(getActivity()));
            for (Column column : columns) {
                try {
                    Object editText = null;

                    // Parent columns get a spinner filled from the parent object type and receive
                    // no stored value; index columns that are not parents get neither a control
                    // nor a label.
                    if (column.getIsParent()) {
                        QParent qParentViewSpinner = new QParent(ctw);
                        editText = qParentViewSpinner;
                        qParentViewSpinner.setCursorAdapter(databaseFactory, column.getObjectTypeParentId());
                        DesingUtils.setSpinnerBackgroundColor(getActivity(), qParentViewSpinner);
                    } else if (!column.isIndex()) {
                        // El control se instancia por reflexión a partir del tipo de la columna
                        clazz = Class.forName(column.getColumnQType());
                        // The type name must resolve to a class with a public constructor taking a
                        // Context, and the instance must implement QObtenible; otherwise an
                        // exception skips the column.
                        Constructor<?> ctor = clazz.getConstructor(Context.class);
                        editText = ctor.newInstance(ctw);

                        QObtenible qObtenibleView = (QObtenible) editText;
                        qObtenibleView.setHintString(column.getColumnHeader());
                        if (column.getFormatControl() != null && !column.getFormatControl().isEmpty()) {
                            // The format text names a public static field of InputType, such as
                            // "TYPE_CLASS_NUMBER", whose int value is read by reflection; an
                            // unknown name throws, and the column is skipped.
                            qObtenibleView.setInputType(InputType.class.getField(column.getFormatControl()).getInt(null));
                        }

                        // Stored values are applied only when editing and only after a successful
                        // lookup, matched by column name.
                        if (objectId != null && formValuesFromId != null) {
                            qObtenibleView.setValue(formValuesFromId.get(column.getColumnName()));
                        }
                    }

                    if (editText != null) {
                        // The label is a plain TextView holding the column header, added just
                        // before its control.
                        Class<?> textViewClass = Class.forName("android.widget.TextView");
                        Constructor<?> ctor = textViewClass.getConstructor(Context.class);
                        Object textView = ctor.newInstance(ctw);
                        textViewClass.getDeclaredMethod("setText", CharSequence.class).invoke(textView, column.getColumnHeader());
                        formControls.put(column.getColumnName(), editText);
                        linearLayout.addView((View) textView);
                        // A QDateTime adds its own views to the container instead of being added
                        // as a single view.
                        if (column.getColumnQType().equals("valremex.qmobile.QTypes.QDateTime")) {
                            ((QDateTime) editText).addView(linearLayout);
                        } else
                            linearLayout.addView((View) editText);
                    }
                } catch (Exception e) {
                    // An error in one column is printed, and the loop continues with the next
                    // column.
                    e.printStackTrace();
                }
            }
        } else {
            // With no columns, a single message replaces the form.
            TextView textView = new TextView(getActivity());
            textView.setText(R.string.no_columns);
            linearLayout.addView(textView);
        }
    }

    protected void loadFormColumns() {
        columns = ColumnManager.getColumnsByDisplay(databaseFactory, displayId, objectTypeId, processId);
        if (columns.size() > 0) {
            // Only the first column's object type is used, for every column.
            objectType = columns.get(0).getObjectType();
        }
        // Stored values are loaded before the controls are built, so createForm can fill them in.
        if (objectId != null) {
            getValuesFromId();
        }
    }

    protected void getValuesFromId() {
        Cursor cursor = null;
        try {
            if (columns.size() > 0) {
                String query = QueryUtils.getObjectIdQuery(true, columns, objectTypeColumnId, objectType);
                // The query selects the form columns for one object, with objectId as its only
                // parameter.
                cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, new String[]{objectId}, false, null);
                if (cursor != null) {
                    // Only the cursor's current row is read, and each result column name is mapped
                    // to its value.
                    String[] columnNames = cursor.getColumnNames();
                    formValuesFromId = new SimpleArrayMap<>();
                    for (String columnName : columnNames) {
                        String value = DatabaseUtils.getValueFromCursor(cursor, columnName);
                        formValuesFromId.put(columnName, value);
                    }
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            // On failure the previous map, or null, is kept, so the controls are filled from old
            // values or left empty.
            e.printStackTrace();
        }
    }

    @Override
    public void refreshData() {
        // Nothing is rebuilt until onCreateView has created the form.
        if (linearLayout != null) {
            createForm(linearLayout);
        }
    }

    @Override
    public SimpleArrayMap<String, String> getFormValues() {
        SimpleArrayMap<String, String> formValues = new SimpleArrayMap<>();
        if (formControls != null) {
            if (formControls.size() > 0) {
                for (int i = 0; i < formControls.size(); i++) {
                    String key = formControls.keyAt(i);
                    // String.valueOf turns a null value into text, so a control whose getValue()
                    // returns null is stored as "null" rather than as an empty string.
                    String value = String.valueOf(((QObtenible) formControls.get(key)).getValue());
                    formValues.put(key, value);
                }
            }
        }
        return formValues;
    }
}
