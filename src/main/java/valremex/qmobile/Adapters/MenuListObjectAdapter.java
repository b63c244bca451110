/*
 * Renders each menu row as a horizontal list item: an optional icon followed by a label. Columns
 * are read by fixed position, with 0 as the id stored in the view tag, 1 as the label text and 2
 * as the image file name under the image directory.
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

import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.R;
import valremex.qmobile.Util.TelephonyUtils;

public class MenuListObjectAdapter extends CursorAdapter  implements Filterable {
        public MenuListObjectAdapter(Context context, Cursor cursor) {
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.listviewitem_horizontal, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Get the data item view
            LinearLayout dataItemView = (LinearLayout) view.findViewById(R.id.list_object_item);

            // Remove all of the subviews from the data item
            dataItemView.removeAllViewsInLayout();

            // Process the _id column
            // Set the tag so that we can retrieve the id when the item is clicked
            view.setTag(cursor.getString(0));

            // An empty file name skips only the icon; the label below is still added.
            if (!cursor.getString(2).equals("")) {
                ImageView imageview = new ImageView(context);
                // 48 dp in pixels, e.g. 96 px at density 2.0; the file is decoded at a 40 by 40
                // request.
                int dp48 = (int) (48 * ImageFactory.getDensity(context));
                imageview.setLayoutParams(new LinearLayout.LayoutParams(dp48, dp48));
                imageview.setImageBitmap(ImageFactory.decodeSampledBitmapFromPath(TelephonyUtils.getImageDirectory(context) + cursor.getString(2), 40, 40, context));
                dataItemView.addView(imageview);
            }

            TextView item = new TextView(context);
            // 20 dp of left and right padding, 40 px at density 2.0, keeps the label clear of the
            // icon and the row edges.
            int dp20 = (int) (20 * ImageFactory.getDensity(context));
            item.setPadding(dp20, 0, dp20, 0);
            item.setText(cursor.getString(1));
            dataItemView.addView(item);
        }
    }
