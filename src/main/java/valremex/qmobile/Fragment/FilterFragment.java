/*
 * Builds a filter form for an object type, with one labelled input per column of the display; each
 * column's class name picks the control type, which is created by reflection. A column with a
 * BETWEEN condition gets a "Desde" and a "Hasta" control, a parent column gets a spinner of its
 * parent type, and every other shown column gets one control keyed by its condition. getFormValues
 * turns each control's value into a string under those keys. onCreateView and refreshData swap
 * objectTypeId between the fragment's own type and its parent type, so the base builds the form
 * for the own type and objectTypeId points at the parent afterwards.
 */
package valremex.qmobile.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import valremex.qmobile.Abstracts.FormAbstract;
import valremex.qmobile.Interfaces.QObtenible;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.QTypes.QDateTime;
import valremex.qmobile.QTypes.QParent;
import valremex.qmobile.R;
import valremex.qmobile.Util.DesingUtils;

public final class FilterFragment extends FormAbstract {

    /**
     * Own object type id, kept here while objectTypeId points at the parent type.
     */
    private String objectTypeIdSaved;
    private SimpleArrayMap<String, String> formConditions = new SimpleArrayMap<>();


    /**
     * This method create a filter fragment
     *
     * @param inflater           LayoutInflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a later onCreateView objectTypeId still holds the parent id, so the own type is put
        // back before the base class builds the view.
        if (objectTypeIdSaved != null) {
            objectTypeId = objectTypeIdSaved;
        }
        super.onCreateView(inflater, container, savedInstanceState);

        // After the build, the own id is saved and objectTypeId is pointed at the parent type;
        // with no parent type nothing changes.
        if (objectTypeParentId != null) {
            objectTypeIdSaved = objectTypeId;
            objectTypeId = objectTypeParentId;
        }
        return view;
    }

    /**
     * This method create a form with a set of controls
     *
     * @param formContainer LinearLayout
     */
    @Override
    protected void createForm(LinearLayout formContainer) {
        // The control map is dropped and the container emptied before the columns are reloaded, so
        // a rebuild keeps no controls or views from the last build.
        formControls = null;
        formContainer.removeAllViews();
        loadFormColumns();
        formControls = new SimpleArrayMap<>();

        if (columns.size() > 0) {
            // Controls are created with the app theme applied through this wrapper rather than
            // with the bare activity.
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), DesingUtils.getThemeId(getActivity()));

            for (Column column_temp : columns) {
                try {
                    Object control = null;
                    Object formControlTo = null;
                    Class clase;
                    Constructor<?> constructor;

                    // Parent columns become a spinner listing rows of the parent type; their own
                    // class name is not used.
                    if (column_temp.getIsParent()) {
                        QParent parentSpinner = new QParent(contextWrapper);
                        control = parentSpinner;
                        parentSpinner.setCursorAdapter(databaseFactory, column_temp.getObjectTypeParentId());
                        DesingUtils.setSpinnerBackgroundColor(getActivity(), parentSpinner);
                    } else {
                        // Non-parent index columns get no control, so they are left out of both
                        // the form and getFormValues.
                        if (!column_temp.isIndex()) {
                            // The column's class name must name a type with a public (Context)
                            // constructor that implements QObtenible; otherwise the exception is
                            // caught below and that column is skipped.
                            clase = Class.forName(column_temp.getColumnQType());
                            constructor = clase.getConstructor(Context.class);
                            control = constructor.newInstance(contextWrapper);
                            QObtenible controlObs = (QObtenible) control;
                            controlObs.setHintString(column_temp.getColumnName());

                            if (column_temp.getFormatControl() != null && !column_temp.getFormatControl().isEmpty()) {
                                // The format text is the name of a public InputType constant read
                                // by reflection, e.g. "TYPE_CLASS_NUMBER" yields that constant's
                                // int value.
                                int inputType = InputType.class.getField(column_temp.getFormatControl()).getInt(null);
                                controlObs.setInputType(inputType);
                            }

                            if (column_temp.getColumnFilterCondition() != null && column_temp.getColumnFilterCondition().equals("BETWEEN")) {
                                // BETWEEN needs a second control of the same class, set up the
                                // same way, for the upper bound.
                                formControlTo = constructor.newInstance(contextWrapper);
                                QObtenible formControlObservableTo = (QObtenible) formControlTo;
                                formControlObservableTo.setHintString(column_temp.getColumnName());

                                if (column_temp.getFormatControl() != null && !column_temp.getFormatControl().isEmpty()) {
                                    int inputType = InputType.class.getField(column_temp.getFormatControl()).getInt(null);
                                    formControlObservableTo.setInputType(inputType);
                                }

                            }
                        }
                    }
                    if (control != null) {
                        // The labels are plain TextViews, also created by reflection.
                        clase = Class.forName("android.widget.TextView");
                        constructor = clase.getConstructor(Context.class);

                        if (column_temp.getColumnFilterCondition() != null && column_temp.getColumnFilterCondition().equals("BETWEEN")) {

                            Object formControlLabelFrom = constructor.newInstance(contextWrapper);
                            Object formControlLabelTo = constructor.newInstance(contextWrapper);
                            Method setText = clase.getDeclaredMethod("setText", CharSequence.class);
                            setText.invoke(formControlLabelFrom, column_temp.getColumnName() + " Desde");
                            setText.invoke(formControlLabelTo, column_temp.getColumnName() + " Hasta");

                            // Keys join column name and bound, e.g. "Price-Desde" and
                            // "Price-Hasta", while the labels read "Price Desde" and "Price
                            // Hasta".
                            formControls.put(column_temp.getColumnName() + "-" + "Desde", control);
                            formControls.put(column_temp.getColumnName() + "-" + "Hasta", formControlTo);

                            formContainer.addView((View) formControlLabelFrom);

                            // A date-time control adds its own views to the container through its
                            // addView instead of being added as a single view.
                            if (column_temp.getColumnQType().equals("valremex.qmobile.QTypes.QDateTime")) {
                                ((QDateTime) control).addView(formContainer);
                            } else {
                                formContainer.addView((View) control);
                            }

                            formContainer.addView((View) formControlLabelTo);

                            if (column_temp.getColumnQType().equals("valremex.qmobile.QTypes.QDateTime")) {
                                ((QDateTime) formControlTo).addView(formContainer);
                            } else {
                                formContainer.addView((View) formControlTo);
                            }
                        } else {
                            Object formControlLabel = constructor.newInstance(contextWrapper);
                            Method setText = clase.getDeclaredMethod("setText", CharSequence.class);
                            // For a single control the condition goes into both label and key,
                            // e.g. column "Name" with "LIKE" gives label "Name LIKE" and key
                            // "Name-LIKE"; a null condition puts "null" in both.
                            setText.invoke(formControlLabel, column_temp.getColumnName() + " " + column_temp.getColumnFilterCondition());
                            formControls.put(column_temp.getColumnName() + "-" + column_temp.getColumnFilterCondition(), control);

                            formContainer.addView((View) formControlLabel);

                            if (column_temp.getColumnQType().equals("valremex.qmobile.QTypes.QDateTime")) {
                                ((QDateTime) control).addView(formContainer);
                            } else {
                                formContainer.addView((View) control);
                            }
                        }
                    }
                } catch (Exception ce) {
                    // A failure on one column is logged and the loop goes on, so the form just
                    // lacks that column's control.
                    ce.printStackTrace();
                }
            }
        } else {
            // With no columns the form holds only an error message, and formControls stays empty.
            TextView errorTextView = new TextView(getActivity());
            errorTextView.setText(R.string.no_columns);

            formContainer.addView(errorTextView);
        }
    }

    /**
     * This method return the values of the form with their columns names
     *
     * @return SimpleArrayMap<String, String>
     */
    @Override
    public SimpleArrayMap<String, String> getFormValues() {
        SimpleArrayMap<String, String> values = new SimpleArrayMap<>();

        if (formControls != null && formControls.size() > 0) {
            for (int i = 0; i < formControls.size(); i++) {
                String key = formControls.keyAt(i);
                // String.valueOf turns a null value into the text "null", so every key appears in
                // the result.
                values.put(key, String.valueOf(((QObtenible) formControls.get(key)).getValue()));
            }
        }

        return values;
    }

    /**
     * This method refresh the data
     */
    @Override
    public void refreshData() {
        // onCreateView leaves objectTypeId pointing at the parent type when there is one, so the
        // own type is restored before the base refreshes.
        if (objectTypeIdSaved != null)
            objectTypeId = objectTypeIdSaved;
        super.refreshData();
    }

    @Override
    protected void getValuesFromId() {

    }
}
