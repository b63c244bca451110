package valremex.qmobile.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import valremex.qmobile.Objects.Column;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;

/**
 * Adapter that take a cursor and an array of columns and
 * create a view with all if spanned vertically.
 */
public class ListObjectAdapter extends CursorAdapter implements Filterable {

    private final ArrayList<Column> columns;

    public ListObjectAdapter(Context context, Cursor cursor, ArrayList<Column> columns) {
        // autoRequery true makes the adapter requery when the cursor's content changes.
        super(context, cursor, true);
        this.columns = columns;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false: the parent supplies layout params, but the list adds the view
        // itself.
        return inflater.inflate(R.layout.listviewitem_vertical, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get the data item view
        LinearLayout dataItemView = (LinearLayout) view.findViewById(R.id.list_object_item);

        // Remove all of the subviews from the data item
        dataItemView.removeAllViewsInLayout();

        // Iterate through the columns in the cursor
        String[] columnNames = cursor.getColumnNames();
        // Text views follow the query's column order, not the order of the columns list.
        for (String columnName : columnNames) {

            // Get the value from the cursor
            String cursorValue = DatabaseUtils.getValueFromCursor(cursor, columnName);

            // Process the _id column
            if (columnName.equals("_id")) {
                // Set the tag so that we can retrieve the id when the item is clicked
                view.setTag(cursorValue);
            } else {
                // Create a new text view
                TextView item = new TextView(context);
                // Raw pixels, not dp.
                item.setPadding(0, 2, 0, 2);
                item.setText(cursorValue);

                // Matching relies on Column equality against a Column built from the name alone.
                // Columns that are not listed, or whose show flag is off, are dropped.
                Column column = new Column(columnName);
                if (columns.contains(column)) {
                    column = columns.get(columns.indexOf(column));
                    if (column.getColumnShow()) {
                        DesingUtils.setColumnDesign(column, item);
                        dataItemView.addView(item);
                    }
                }
            }
        }
    }
}
