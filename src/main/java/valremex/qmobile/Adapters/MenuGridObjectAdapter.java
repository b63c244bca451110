/*
 * Renders each menu row as a grid cell that shows only an image. It reads the cursor by fixed
 * position: column 0 becomes the view tag so a click handler can recover the id, and column 2
 * holds the image file name, read from the image directory.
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

import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.R;
import valremex.qmobile.Util.TelephonyUtils;

public class MenuGridObjectAdapter extends CursorAdapter  implements Filterable {
        public MenuGridObjectAdapter(Context context, Cursor cursor) {
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.gridviewitem, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Get the data item view
            LinearLayout dataItemView = (LinearLayout) view.findViewById(R.id.grid_object_item);

            // Remove all of the subviews from the data item
            dataItemView.removeAllViewsInLayout();

            // Process the _id column
            // Set the tag so that we can retrieve the id when the item is clicked
            view.setTag(cursor.getString(0));

            // An empty file name leaves the cell with no child views, only its tag.
            if (!cursor.getString(2).equals("")) {
                ImageView imageview = new ImageView(context);
                // 72 dp in pixels; a density of 1.5 gives 108 px, while the bitmap is decoded at a
                // 120 by 120 request.
                int dp72 = (int) (72 * ImageFactory .getDensity(context));
                imageview.setLayoutParams(new LinearLayout.LayoutParams(dp72, dp72));
                imageview.setImageBitmap(ImageFactory.decodeSampledBitmapFromPath(TelephonyUtils.getImageDirectory(context) + cursor.getString(2), 120, 120, context));
                dataItemView.addView(imageview);
            }
        }
    }
