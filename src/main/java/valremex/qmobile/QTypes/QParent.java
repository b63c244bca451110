/*
 * Spinner for picking a parent record of a given object type. setCursorAdapter must run first: it
 * resolves the type's name, runs the parents query and binds the cursor rows to the spinner;
 * getValue then reads the first column of the selected row.
 */
package valremex.qmobile.QTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.lang.ref.WeakReference;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.QObtenible;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;

/**
 * Este correspondera al tipo propio de la clase que acepte la clave foranea de otra tabla.
 */
public class QParent extends Spinner implements QObtenible {

    /**
     * -----------------------	ATRIBUTOS DE LA CLASE ----------------------------
     */
    private final WeakReference<Context> contextWeakReference;

    /**
     * -----------------------	CONSTRUCTOR ---------------------------
     */
    public QParent(Context context) {
        // The weak reference is resolved at once, so the superclass receives the context itself.
        super(new WeakReference<>(context).get());
        contextWeakReference = new WeakReference<>(context);
    }

    /**
     * -----------------------	METODOS DE LA CLASE --------------------------
     */


    public void setCursorAdapter(DatabaseFactory dbHelper, String objType) {
        String objName = null;
        try {
            // The type id is turned into a type name, and the parents query is built from that
            // name.
            objName = ColumnManager.getObjectTypeName(dbHelper, objType);

            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, dbHelper, QueryUtils.getParentsComboQuery(contextWeakReference.get(), dbHelper, objName), null, false, null);
            // With a null cursor or an SQLiteException, the spinner keeps whatever adapter it had,
            // or none.
            if (cursor != null) {

                cursor.moveToFirst();

                // Code and Name both bind to the same text view, and binding runs in array order,
                // so the Name value is the one shown.
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(contextWeakReference.get(),
                        android.R.layout.simple_spinner_item,
                        cursor,
                        new String[]{"Code", "Name"},
                        new int[]{android.R.id.text1, android.R.id.text1},
                        0);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                this.setAdapter(adapter);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setInputType(Integer type) {

    }

    @Override
    public void setHintString(String hint) {

    }

    @Override
    public String getValue() {
        try {
            // The selected item of a cursor adapter is its cursor moved to that row; with no
            // selection or no adapter this throws, is printed, and "" is returned.
            return ((Cursor) this.getSelectedItem()).getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void setValue(String text) {

    }
}
