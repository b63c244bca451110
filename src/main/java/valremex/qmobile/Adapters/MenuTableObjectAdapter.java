package valremex.qmobile.Adapters;

import android.app.Activity;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Interfaces.OnFragmentInteractionListener;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;
import valremex.qmobile.Util.USBSerialServiceUtils;

/**
 * Menu adapter that take a table and
 * create a tabular view
 */
public class MenuTableObjectAdapter {

    private Activity activity;
    private Cursor dataCursor;
    private String processId;
    /**
     * Created per adapter and used only for the click-controller lookups.
     */
    private DatabaseFactory databaseFactory;
    private OnFragmentInteractionListener mListener;

    private float screenHeight;
    private float screenWidth;
    private int numEntries;
    private int numColumns;
    private int numRows;

    /**
     * Constructor for the class
     *
     * @param activity     the activity
     * @param dataCursor   cursor containing the data elements from menu
     * @param process_id   the process id of the menu
     * @param mListener    listener for the clicks
     */
    public MenuTableObjectAdapter(Activity activity, Cursor dataCursor, String process_id, OnFragmentInteractionListener mListener) {
        this.activity = activity;
        this.dataCursor = dataCursor;
        processId = process_id;
        databaseFactory = new DatabaseFactory(activity);
        this.mListener = mListener;
    }

    /**
     * Method that calculate the dimensions in pixels
     * of the current screen
     */
    private void calculateDimensions() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = activity.getResources().getConfiguration().orientation;

        // Raw pixel sizes. Only their ratio matters for the grid shape.
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Method that calculate the number of rows and columns
     * based in the number of elements that we have to
     * distribute in the table.
     */
    private void calculateSpaces() {
        // Column count is about sqrt(n * w/h), so columns/rows follows the screen's aspect. The
        // floor and ceiling are two candidate column counts, and each needs ceil(n/candidate)
        // rows. The candidate leaving fewer empty cells wins, and ties go to the floor. Example: 6
        // entries at 1080x1920 gives 1.84, candidates 1 and 2, rows 6 and 3, both with 0 empty, so
        // the result is 1 column by 6 rows.
        double divider = Math.sqrt(numEntries * (screenWidth / screenHeight));
        int rows = (int) Math.floor(divider);
        int cols = (int) Math.ceil(divider);
        int rowsPlus = (int) Math.ceil(numEntries / ((float) rows));
        int rowsMinus = (int) Math.ceil(numEntries / ((float) cols));
        int emptyA = (rows * rowsPlus) - numEntries;
        int emptyB = (cols * rowsMinus) - numEntries;

        // Negative only when the floor candidate is 0: n / 0f is infinity, the int cast yields
        // Integer.MAX_VALUE, and 0 times that minus n is below 0. For example, 1 entry at
        // 1080x1920 gives 0.75, which results in 1 column by 1 row.
        if (emptyA < 0) {
            numColumns = cols;
            numRows = rowsMinus;
        } else if (emptyB < 0) {
            numColumns = rows;
            numRows = rowsPlus;
        } else {
            if (emptyA <= emptyB) {
                numColumns = rows;
                numRows = rowsPlus;
            } else {
                numColumns = cols;
                numRows = rowsMinus;
            }
        }
    }

    /**
     * Method that create the elements in the layout
     *
     * @param parent Layout parent of the view
     */
    public void createLayout(ViewGroup parent) {
        // Rewound because each createView call consumes exactly one cursor row.
        dataCursor.moveToFirst();
        int entry = 0;
        boolean keepgoing = true;
        // Clears any earlier grid so repeated calls do not stack rows.
        parent.removeAllViews();
        numEntries = dataCursor.getCount();
        // Recomputed on every call, so the grid follows the current display size.
        calculateDimensions();
        calculateSpaces();
        for (int i = 0; i < numRows; i++) {
            TableRow row = new TableRow(activity);
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Equal weights split the available height evenly between rows.
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER;
            row.setLayoutParams(layoutParams);
            // Stops once every entry is placed. The last row may be partly filled, and no empty
            // rows are added after it.
            for (int j = 0; j < numColumns && keepgoing; j++) {
                createView(row);
                entry++;
                if (entry >= numEntries)
                    keepgoing = false;
            }
            parent.addView(row);
            if (!keepgoing)
                break;
        }
    }

    /**
     * Method that creates the icon for a menu
     *
     * @param row the table row that hold the icon
     */
    private void createView(TableRow row) {
        // An entry with an empty image name still counts as a slot but adds no view, so a row can
        // hold fewer than numColumns icons.
        if (!dataCursor.getString(2).equals("")) {
            ImageView imageview = new ImageView(activity);
            TableRow.LayoutParams lparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT);
            imageview.setLayoutParams(lparams);
            imageview.setImageBitmap(ImageFactory.decodeSampledBitmapFromPath(TelephonyUtils.getImageDirectory(activity) + dataCursor.getString(2), 50, 50, USBSerialServiceUtils.context));
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageview.setAdjustViewBounds(true);
            row.addView(imageview);
            addListItemClickControllers(imageview);
        }
        // Advances even when no icon was added, keeping the cursor in step with the entry counter
        // in createLayout.
        dataCursor.moveToNext();
    }

    /**
     * Adds a click listener for the elements
     *
     * @param imageview the image view object that is holding the image
     */
    private void addListItemClickControllers(ImageView imageview) {

        try {
            String listItemClickQuery = QueryUtils.getListItemClickQuery();
            String[] arguments = new String[2];
            // Bound positionally to the query's placeholders in this order.
            arguments[0] = Constant.LIST_CLICK_LISTENER_CONTROLLER;
            arguments[1] = processId;
            Cursor listItemControllers = DatabaseUtils.getCursorFromQuery(false, databaseFactory, listItemClickQuery, arguments, false, null);
            if (listItemControllers != null) {
                // dataCursor is still on the entry being drawn, because createView advances only
                // after this call returns.
                setOnClick(imageview, listItemControllers.getInt(0), dataCursor.getInt(0));
                listItemControllers.close();
            }
        } catch (Exception e) {
            // On failure the icon stays in the grid without a click handler, and layout continues.
            e.printStackTrace();
        }
    }

    /**
     * Method that specify what to do when the view is clicked
     *
     * @param imageview        image view object that hold the image
     * @param menuprocess_id   id of the controller to run on click
     * @param dataprocess_id   id of the current menu entry
     */
    private void setOnClick(ImageView imageview, final int menuprocess_id, final int dataprocess_id) {
        // Both ids are captured as final values, so a click reports the entry it was built for
        // even after the cursor has moved on.
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onProcessMenuListSelected(String.valueOf(menuprocess_id), String.valueOf(dataprocess_id));
            }
        });
    }
}
