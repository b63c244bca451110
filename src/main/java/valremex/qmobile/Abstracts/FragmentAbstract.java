/*
 * Builds a base Fragment whose buttons and list actions come from controller rows in a local
 * SQLite database, keyed by a controller type plus this screen's processId and displayId. Each add
 * method runs the same controller query, makes one view per returned row, and wires its click to
 * the host activity's OnFragmentInteractionListener with the row's controller id. The orientation
 * variants first look up a layout direction, inflate a scroller, and then fill its container
 * through the matching ViewGroup or LinearLayout method. Subclasses must set queryUtils,
 * databaseFactory and the id fields before calling any add method or onBackPressed. Database
 * errors are logged and shown as a toast, never rethrown.
 */
package valremex.qmobile.Abstracts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Interfaces.OnFragmentInteractionListener;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.TelephonyUtils;

public abstract class FragmentAbstract extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so every click handler checks it at click time and
     * does nothing while the fragment is detached.
     */
    protected OnFragmentInteractionListener mListener;

    /**
     * Never assigned in this class; a subclass must set it before any controller method runs,
     * since each one calls it first.
     */
    protected QueryUtils queryUtils;
    protected DatabaseFactory databaseFactory;

    /**
     * Sent to the listener as the target object by the form buttons and the back action; the list
     * handlers send the clicked row's tag instead.
     */
    protected String objectId;
    protected String objectTypeId;
    protected String displayId;
    /**
     * processId and displayId are the second and third query arguments in every controller lookup,
     * after the controller type.
     */
    protected String processId;
    /**
     * Holds the tag of the last clicked or long-clicked list row; it is overwritten on each click
     * before being sent to the listener.
     */
    String listItemId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is built, so the in-memory objects are loaded from file each time a
        // subclass fragment is created.
        MemoryObjectsManager.getMemoryObjectsFromFile(getActivity(), false);
    }

    /**
     * Returns true only when a back-button controller row exists and a listener is attached; the
     * listener then gets that row's id. With no row, no listener, or a database error, it returns
     * false.
     */
    public boolean onBackPressed() {
        Cursor cursor;

        try {
            String query = queryUtils.getControllerQuery(false);

            String selectionArgs[] = new String[]{Constant.BACKBUTTON_CONTROLLER, processId, displayId};
            cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            if (cursor != null) {
                if (mListener != null) {
                    // Only column 0 of the current row is read, with no moveToFirst call, so this
                    // depends on the cursor returned by DatabaseUtils already being on a row. The
                    // id is copied before close because the cursor cannot be read after closing.
                    String controllerId = String.valueOf(cursor.getInt(0));
                    cursor.close();
                    mListener.onFragmentInteractionListener(controllerId, objectId, objectTypeId);
                    return true;
                } else {
                    cursor.close();
                    return false;
                }
            } else return false;
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
            return false;
        }
    }

    /**
     * Adds one text button per controller row to viewGroup, in cursor order. Column 0 is the
     * controller id, column 1 the label and column 2 an optional icon name.
     */
    protected void addFormButtonsController(ViewGroup viewGroup) {
        Cursor displayButtonsQueryControllerCursor;

        try {
            String query = queryUtils.getControllerQuery(false);

            String selectionArgs[] = new String[]{Constant.BUTTON_CONTROLLER, processId, displayId};
            displayButtonsQueryControllerCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            //Agregado de botones dentro del layout
            if (displayButtonsQueryControllerCursor != null) {
                // The do-while handles the row the cursor is already on before calling moveToNext,
                // so the first row is not skipped.
                do {
                    Button button = new Button(getActivity());
                    button.setText(displayButtonsQueryControllerCursor.getString(1));
                    // These layout params are built but never passed to the button; addView
                    // applies the parent's default params instead.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (!displayButtonsQueryControllerCursor.getString(2).isEmpty()) {
                        String icon = displayButtonsQueryControllerCursor.getString(2);
                        DesingUtils.setIcon(getActivity(), button, icon, "left");

                        // When an icon was set, the default drawable padding is removed and end
                        // padding is scaled by screen density. For example, at density 2.0 the end
                        // padding is 12 * 2.0 = 24 px.
                        if (button.getCompoundDrawables().length > 0) {
                            button.setCompoundDrawablePadding(0);
                            button.setPaddingRelative(0, 0, (int) (12 * ImageFactory.getDensity(getActivity())), 0);
                            button.setGravity(Gravity.CENTER);
                        }
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        // This field is filled when the listener object is created, inside the
                        // loop, so each button keeps the id of its own row. If the id were read in
                        // onClick, every button would read whatever row the cursor was on at that
                        // moment.
                        final String controllerId = String.valueOf(displayButtonsQueryControllerCursor.getInt(0));

                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onFragmentInteractionListener(controllerId, objectId, objectTypeId);
                            }
                        }
                    });
                    viewGroup.addView(button);
                } while (displayButtonsQueryControllerCursor.moveToNext());
                displayButtonsQueryControllerCursor.close();
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Chooses a horizontal or vertical scroller from the controller's orientation column, adds it
     * to view, and fills its fragment_buttons_container through the ViewGroup variant. view must
     * be a ViewGroup, because it is cast without a check.
     */
    protected void addFormButtonsController(View view) {
        Cursor displayButtonsQueryControllerOrientationCursor;
        String orientation = "horizontal";
        try {
            String query = queryUtils.getControllerOrientation(true);

            String selectionArgs[] = new String[]{Constant.BUTTON_CONTROLLER, processId, displayId};
            // The inner catch only logs a missing Orientation column and keeps the horizontal
            // default, so the buttons are still built when the schema lacks that column.
            try {
                displayButtonsQueryControllerOrientationCursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, query, selectionArgs, false, null);
                if (displayButtonsQueryControllerOrientationCursor != null) {
                    // The value is lower-cased before the comparison: "HORIZONTAL" gives the
                    // horizontal layout, while "Vertical", or any other non-empty value, gives the
                    // vertical one.
                    orientation = displayButtonsQueryControllerOrientationCursor.getString(1).toLowerCase();
                    if (orientation.isEmpty())
                        orientation = "horizontal";
                    displayButtonsQueryControllerOrientationCursor.close();
                }
            } catch (SQLiteException sqle) {
                sqle.printStackTrace();
                Log.i("ButtonsController", "No existe columna Orientation en QMobileDisplayProcessController");
            }

            // The layout is inflated with attachToRoot false and then added explicitly, so it
            // takes layout params from view without being attached twice.
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            View v;
            if (orientation.equals("horizontal"))
                v = inflater.inflate(R.layout.buttons_horizontal_scroller, (ViewGroup) view, false);
            else
                v = inflater.inflate(R.layout.buttons_vertical_scroller, (ViewGroup) view, false);

            if (v != null) {
                ((ViewGroup) view).addView(v);

                // The container is looked up inside the inflated scroller v, so the buttons go
                // into the layout that was just added.
                LinearLayout layout = (LinearLayout) v.findViewById(R.id.fragment_buttons_container);
                if (layout != null) {
                    addFormButtonsController(layout);
                }
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Adds one image button per controller row to layout. Column 2 holds a file name that is
     * appended to the device image directory.
     */
    protected void addFormImageButtonsController(LinearLayout layout) {
        Cursor cursor;

        try {
            String query = queryUtils.getControllerQuery(false);

            String selectionArgs[] = new String[]{Constant.IMAGE_BUTTON_CONTROLLER, processId, displayId};
            cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            //Agregado de botones
            if (cursor != null) {
                do {
                    // Set again on every row, but the value is always the same, so only the first
                    // call changes anything.
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    ImageButton button = new ImageButton(getActivity());
                    String dir = TelephonyUtils.getImageDirectory(getActivity()) + cursor.getString(2);
                    try {
                        DesingUtils.setViewBackground(getActivity(), button);
                        // The bitmap is decoded sampled to about 48 and then scaled to 48 dp in
                        // pixels. For example, at density 3.0 it is 144 by 144 px.
                        int logoWidth = (int) (48 * ImageFactory.getDensity(getActivity()));
                        int logoHeight = (int) (48 * ImageFactory.getDensity(getActivity()));
                        Bitmap bitmap = Bitmap.createScaledBitmap(ImageFactory.decodeSampledBitmapFromPath(dir, 48,
                                48, getActivity()), logoWidth, logoHeight, true);
                        button.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        // As with the text buttons, the id is captured when the listener is
                        // created, so each image button keeps its own row's controller id.
                        final String controllerId = String.valueOf(cursor.getInt(0));

                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onFragmentInteractionListener(controllerId, objectId, objectTypeId);
                            }
                        }
                    });
                    layout.addView(button);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Does the same as the text-button orientation variant, but looks up IMAGE_BUTTON_CONTROLLER
     * rows and fills the container with image buttons.
     */
    protected void addFormImageButtonsController(View view) {
        Cursor displayButtonsQueryControllerOrientationCursor;
        String orientation = "horizontal";

        try {
            String query = queryUtils.getControllerOrientation(true);

            String selectionArgs[] = new String[]{Constant.IMAGE_BUTTON_CONTROLLER, processId, displayId};
            try {
                displayButtonsQueryControllerOrientationCursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, query, selectionArgs, false, null);
                if (displayButtonsQueryControllerOrientationCursor != null) {
                    orientation = displayButtonsQueryControllerOrientationCursor.getString(1).toLowerCase();
                    if (orientation.isEmpty())
                        orientation = "horizontal";
                    displayButtonsQueryControllerOrientationCursor.close();
                }
            } catch (SQLiteException sqle) {
                sqle.printStackTrace();
                Log.i("ButtonsController", "No existe columna Orientation en QMobileDisplayProcessController");
            }

            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            View v;
            if (orientation.equals("horizontal"))
                v = inflater.inflate(R.layout.buttons_horizontal_scroller, (ViewGroup) view, false);
            else
                v = inflater.inflate(R.layout.buttons_vertical_scroller, (ViewGroup) view, false);

            if (v != null) {
                ((ViewGroup) view).addView(v);

                // The container is searched from view, the parent, rather than from the inflated
                // v.
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.fragment_buttons_container);
                if (layout != null)
                    addFormImageButtonsController(layout);
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Sets a single item-click handler on listView when a list-click controller row exists. The
     * cursor is kept open in the handler, so column 0 is read again at click time.
     */
    void addListItemClickControllers(ListView listView) {
        Cursor cursor;

        try {
            String query = queryUtils.getControllerQuery(true);

            String selectionArgs[] = new String[]{Constant.LIST_CLICK_LISTENER_CONTROLLER, processId, displayId};
            cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            if (cursor != null) {
                cursor.moveToFirst();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mListener != null) {
                            // Each row view must carry a String tag, because the tag is cast
                            // directly and sent to the listener as the object id.
                            listItemId = (String) view.getTag();
                            mListener.onFragmentInteractionListener(String.valueOf(cursor.getInt(0)), listItemId, objectTypeId);
                        }
                    }
                });
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Sets a long-click handler that sends the long-click controller id with the row's tag and
     * consumes the event by returning true. Unlike the click variant, it calls no moveToFirst
     * first.
     */
    void addListItemLongClickControllers(ListView listView) {
        Cursor cursor;

        try {
            String query = queryUtils.getControllerQuery(true);

            String selectionArgs[] = new String[]{Constant.LIST_LONGCLICL_LISTENER_CONTROLLER, processId, displayId};
            cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            if (cursor != null) {
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mListener != null) {
                            // Here the tag is converted with toString rather than cast, so any
                            // non-null tag type is accepted.
                            listItemId = view.getTag().toString();
                            mListener.onFragmentInteractionListener(String.valueOf(cursor.getInt(0)), listItemId, objectTypeId);
                        }
                        return true;
                    }
                });
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Adds a single accept button for the first result-OK controller row. The listener is notified
     * only when okAction returns true, which lets subclasses block it, for example after failed
     * validation.
     */
    protected void addFormButtonAcceptController(ViewGroup viewGroup) {
        Cursor displayButtonOkQueryControllerCursor;

        try {
            String query = queryUtils.getControllerQuery(true);

            String selectionArgs[] = new String[]{Constant.RESULT_OK_CONTROLLER, processId, displayId};
            displayButtonOkQueryControllerCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            //Agregado de botones
            if (displayButtonOkQueryControllerCursor != null) {
                Button button = new Button(getActivity());
                button.setText(displayButtonOkQueryControllerCursor.getString(1));
                button.setOnClickListener(new View.OnClickListener() {
                    final String controllerId = String.valueOf(displayButtonOkQueryControllerCursor.getInt(0));

                    @Override
                    public void onClick(View v) {
                        if (okAction())
                            if (mListener != null)
                                mListener.onFragmentInteractionListener(controllerId, objectId, objectTypeId);
                    }

                });
                viewGroup.addView(button);
                displayButtonOkQueryControllerCursor.close();
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Adds one cancel button per result-cancel controller row. Each click calls cancelAction, and
     * mListener is used without a null check.
     */
    protected void addFormButtonCancelController(ViewGroup viewGroup) {
        Cursor displayButtonCancelQueryControllerCursor;

        try {
            String query = queryUtils.getControllerQuery(true);

            String selectionArgs[] = new String[]{Constant.RESULT_CANCEL_CONTROLLER, processId, displayId};
            displayButtonCancelQueryControllerCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, query, selectionArgs, false, null);

            //Agregado de botones
            if (displayButtonCancelQueryControllerCursor != null) {
                do {
                    Button button = new Button(getActivity());
                    button.setText(displayButtonCancelQueryControllerCursor.getString(1));
                    button.setOnClickListener(new View.OnClickListener() {
                        final String controllerId = String.valueOf(displayButtonCancelQueryControllerCursor.getInt(0));

                        @Override
                        public void onClick(View v) {
                            if (cancelAction()) {
                                mListener.onFragmentInteractionListener(controllerId, objectId, objectTypeId);
                            }
                        }
                    });
                    viewGroup.addView(button);
                } while (displayButtonCancelQueryControllerCursor.moveToNext());
                displayButtonCancelQueryControllerCursor.close();
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            LogUtils.Log(getActivity(), sqle, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the listener is taken from the Activity variant
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means clicks that arrive after detach reach no listener and the
        // activity is not held by the fragment.
        mListener = null;
    }

    /**
     * Hook for subclasses: returning false stops the accept button from notifying the listener. By
     * default it always allows it.
     */
    protected boolean okAction() {
        return true;
    }

    /**
     * Being private and always returning true, this cannot be overridden, so every cancel click
     * goes on to the listener.
     */
    private boolean cancelAction() {
        return true;
    }

    /**
     * Returns null unless a subclass overrides it to supply its form's field values as key-value
     * pairs.
     */
    public SimpleArrayMap<String, String> getFormValues() {
        return null;
    }

    /**
     * Subclasses reload their displayed data here. It is never called from this class.
     */
    public abstract void refreshData();

}
