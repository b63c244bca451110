/*
 * Binds each cursor row into a row layout holding an optional icon and a vertical stack of text
 * views, one per configured column marked as shown. The constructor records the list position of
 * the first column flagged as icon. bindView uses that same number both as a cursor column index,
 * to read the image file name, and as a list index, to find the column to leave out of the text.
 * It therefore relies on the column list and the cursor columns being in the same order.
 */
package valremex.qmobile.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.TelephonyUtils;

/**
 * Adapter that take a cursor and an array of columns and
 * create a view with icon and span in vertical mode.
 */
public class ListIconObjectAdapter extends CursorAdapter  implements Filterable {

    private final ArrayList<Column> columns;
    /**
     * Stays -1 when no column is flagged, which turns off both the icon and the skip in bindView.
     */
    private int iconIndex = -1;

    public ListIconObjectAdapter(Context context, Cursor cursor, ArrayList<Column> columns) {
        super(context, cursor, true);
        this.columns = columns;

        int index = 0;
        for (Column column : columns) {
            // Compares with the exact text "True", so any other spelling leaves the column
            // unflagged.
            if (column.getColumnIsIcon().equals("True")) {
                iconIndex = index;
                break;
            } else {
                index++;
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.listviewitem_icon, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {


        // Get the icon and data field views
        LinearLayout iconLayout = (LinearLayout) view.findViewById(R.id.list_object_item_icon);
        LinearLayout dataLayout = (LinearLayout) view.findViewById(R.id.list_object_item_data);
        // Remove all of the subviews from the parent
        dataLayout.removeAllViewsInLayout();
        // Clearing both containers matters because CursorAdapter hands recycled views to bindView,
        // which would otherwise keep the previous row's children.
        iconLayout.removeAllViewsInLayout();

        if (iconIndex >= 0 && !cursor.isNull(iconIndex) && !cursor.getString(iconIndex).equals("")) {
            ImageView imageview = new ImageView(context);
            // 48 dp in pixels; with a density of 2.0 this is 96 px.
            int dp48 = (int) (48 * ImageFactory.getDensity(context));
            imageview.setLayoutParams(new LinearLayout.LayoutParams(dp48, dp48));
            // Joins the image directory and the stored file name, decoding at a 40 by 40 request.
            imageview.setImageBitmap(ImageFactory.decodeSampledBitmapFromPath(TelephonyUtils.getImageDirectory(context) + cursor.getString(iconIndex), 40, 40, context));
            iconLayout.addView(imageview);
        }

        String[] columnNames = cursor.getColumnNames();
        for (String columnName : columnNames) {

            // Get the value from the cursor
            String cursorValue = DatabaseUtils.getValueFromCursor(cursor, columnName);

            if (iconIndex >= 0 && columnName.equals(columns.get(iconIndex).getColumnName())) {
                //already put it as icon, not necessary
            } else if (columnName.equals("_id")) {
                // Set the tag so that we can retrieve the id when the item is clicked
                view.setTag(cursorValue);
            } else {
                TextView item = new TextView(context);
                item.setPadding(0, 2, 0, 2);
                item.setText(cursorValue);

                Column column = new Column(columnName);
                // Columns absent from the configured list or not marked shown produce no text
                // view.
                if (columns.contains(column)) {
                    column = columns.get(columns.indexOf(column));
                    if (column.getColumnShow()) {
                        DesingUtils.setColumnDesign(column, item);
                        dataLayout.addView(item);
                    }
                }
            }
        }
    }
}
