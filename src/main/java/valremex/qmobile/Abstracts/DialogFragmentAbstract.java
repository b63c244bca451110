/*
 * Base dialog fragment that builds its controls from controller rows stored in the database for
 * the current process and display, and forwards user actions to the host activity. Each controller
 * method runs a query from queryUtils with a controller type constant, the processId and the
 * displayId. From the returned columns it creates text buttons, image buttons or a message view.
 * Clicks and the back key are turned into a controller id, which is passed to mListener together
 * with objectTypeId. mListener is set in onAttach and cleared in onDetach, while databaseFactory,
 * queryUtils and the id fields are assigned outside this class and must be set before these
 * methods run.
 */
package valremex.qmobile.Abstracts;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.DialogFragment;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Interfaces.OnFragmentInteractionListener;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.Controller;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

public abstract class DialogFragmentAbstract extends DialogFragment {

    protected DatabaseFactory databaseFactory;
    protected String objectTypeId;
    /**
     * Returned under the "Code" key by the default getFormValues.
     */
    protected String itemId;
    protected String processId;
    protected String objectId;
    protected String displayId;
    /**
     * Null until assigned elsewhere; every controller method dereferences it, and the resulting
     * NullPointerException is not caught by their SQLiteException handlers.
     */
    protected QueryUtils queryUtils;
    /**
     * Receives every controller id chosen by the user, along with objectTypeId.
     */
    protected OnFragmentInteractionListener mListener;
    /**
     * Dismissed by text buttons before they notify the listener, if it has been assigned.
     */
    protected Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate so it is already in place when the dialog is
        // built.
        setTheme();
        super.onCreate(savedInstanceState);
        MemoryObjectsManager.getMemoryObjectsFromFile(getActivity(), false);
    }

    protected void setTheme() {
        DesingUtils.setStyle(this, getActivity());
    }

    public abstract void refreshData();

    /**
     * Devuelve los valores del formulario. Se sobrescribe en las clases hijas.
     * @return Mapa con los valores del formulario.
     */
    public SimpleArrayMap<String, String> getFormValues(){
        // The default form holds one entry, "Code" mapped to itemId; if itemId is null, the stored
        // value is null.
        SimpleArrayMap<String, String> data = new SimpleArrayMap<>();
        data.put("Code", itemId);
        return data;
    }

    /**
     * Se controla el botón back del cuadro de dialogo
     * @return Valor booleano que indica si fue procesado o no el evento por el controlador de forma
     * o no.
     */
    public boolean onBackPressed(){
        try{
            // Asks for the back-button controller of this process and display; only the first row
            // is used, and its id in column 0 is read straight from the cursor without moving it.
            String displayControllerBackButton = queryUtils.getControllerQuery(false);
            String[] queryParameters = {Constant.BACKBUTTON_CONTROLLER,processId,displayId};
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, displayControllerBackButton, queryParameters, false, null);
            // A null cursor means no back-button controller row was found, so the event is
            // reported as not handled.
            if(cursor != null) {
                if (mListener != null) {
                    String controllerId = String.valueOf(cursor.getInt(0));
                    // The cursor is closed before the listener call, so it is released whatever
                    // the listener does.
                    cursor.close();
                    mListener.onFragmentInteractionListener(controllerId, null, objectTypeId);
                    // True only when a controller row exists and a listener is attached; with no
                    // listener the cursor is just closed and false is returned.
                    return true;
                }
                else{
                    cursor.close();
                }
            }
            return false;
        } catch (SQLiteException e) {
            // A database error is logged, shown as a toast and reported as not handled.
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
            return false;
        }
    }

    /**
     * Método que añade los botones de controlador al formulario.
     * El tipo de controlador 1 corresponde a botones de texto.
     * @param linearLayout Contenedor donde se añadirán los botones.
     */
    protected void addFormButtonsController(ViewGroup linearLayout) {
        try {
            // Botones
            String displayButtonsQueryController = queryUtils.getControllerQuery(false);
            // The parameters fill the controller query in the order controller type, process,
            // display.
            String[] queryParameters = {Constant.BUTTON_CONTROLLER,processId,displayId};
            final Cursor displayButtonsQueryControllerCursor= DatabaseUtils.getCursorFromQuery(false, databaseFactory, displayButtonsQueryController, queryParameters, false, null);
            if(displayButtonsQueryControllerCursor != null) {
                // In this do-while the first row is read before any moveToNext, so a non-null
                // cursor is treated as already positioned on a row; one button is created per row.
                do{
                    Button button = new Button(getActivity());
                    // Column 1 holds the button label, column 2 an icon name that is empty for
                    // none, and column 0 the controller id.
                    button.setText(displayButtonsQueryControllerCursor.getString(1));
                    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    if(!displayButtonsQueryControllerCursor.getString(2).isEmpty()) {
                        String iconName = displayButtonsQueryControllerCursor.getString(2);
                        DesingUtils.setIcon(getActivity(), button, iconName, "left");
                        if(button.getCompoundDrawables().length > 0) {
                            button.setCompoundDrawablePadding(0);
                            // With density 2.0 the end padding is (int)(2.0 * 12) = 24 px; the
                            // start padding and the icon padding are zero.
                            button.setPaddingRelative(0,0,(int)(ImageFactory.getDensity(getActivity()) * 12),0);
                            button.setGravity(Gravity.CENTER);
                        }
                    }
                    // The id is copied into a final local so each click handler keeps its own
                    // row's controller after the cursor moves on and is closed.
                    final String controllerId = String.valueOf(displayButtonsQueryControllerCursor.getInt(0));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                // The dialog is dismissed first, and then the listener receives
                                // the controller id with no extra data.
                                if(dialog != null)
                                    dialog.dismiss();
                                mListener.onFragmentInteractionListener(controllerId, null, objectTypeId);
                            }
                        }
                    });
                    linearLayout.addView(button);
                }while(displayButtonsQueryControllerCursor.moveToNext());
                displayButtonsQueryControllerCursor.close();
            }
        } catch (SQLiteException e) {
            // A query failure stops adding buttons; buttons already added stay in the container.
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Método que añade los botones de texto a la vista.
     * @param rootView Vista donde se añadirá el contenedor de los botones.
     */
    protected void addFormButtonsController(View rootView) {
        try {

            // Se obtiene la orientación del contenedor de botones, horizontal o vertical.

            String displayButtonsObjectTypeQuery = queryUtils.getControllerOrientation(true);
            String[] queryParameters = {Constant.BUTTON_CONTROLLER,processId,displayId};

            // This default holds when no row exists, when the value is empty, or when the column
            // is missing.
            String orientation = "horizontal";
            try {
                Cursor cursorOrientation = DatabaseUtils.getCursorFromQuery(true, databaseFactory, displayButtonsObjectTypeQuery, queryParameters, false, null);
                if (cursorOrientation != null) {
                    // The value is lower-cased so "Horizontal" matches; any other value, such as
                    // "Vertical", selects the vertical layout.
                    orientation = cursorOrientation.getString(1).toLowerCase();
                    if(orientation.isEmpty())
                        orientation = "horizontal";
                }
            }catch (SQLiteException e){
                // A missing Orientation column raises SQLiteException here; catching it locally
                // keeps the horizontal default and avoids the outer error toast.
                e.printStackTrace();
                Log.i("ButtonsController", "No existe columna Orientation en QMobileDisplayProcessController");
            }

            View insertPoint;
            LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
            if(orientation.equals("horizontal"))
                insertPoint = inflater.inflate(R.layout.buttons_horizontal_scroller, (ViewGroup)rootView, false);
            else{
                insertPoint = inflater.inflate(R.layout.buttons_vertical_scroller, (ViewGroup)rootView, false);
            }

            // The scroller is inflated with attachToRoot false and added explicitly, which
            // requires rootView to be a ViewGroup.
            if(insertPoint != null){
                ((ViewGroup)rootView).addView(insertPoint);
                // The lookup searches the whole rootView tree, so the first view with id
                // fragment_buttons_container in traversal order is the one that gets filled.
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.fragment_buttons_container);
                if (linearLayout != null) {
                    // Delegates to the ViewGroup overload, which adds one text button per
                    // controller row.
                    addFormButtonsController(linearLayout);
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Método que añade los botones de controlador al formulario.
     * El tipo de controlador 8 corresponde a botones con imagenes.
     * @param linearLayout Contenedor donde se añadirán los botones.
     */
    protected void addFormImageButtonsController(LinearLayout linearLayout) {
        try {
            // Botones de imagen
            String displayButtonsImgsQuery = queryUtils.getControllerQuery(false);
            String[] queryParameters = {Constant.IMAGE_BUTTON_CONTROLLER,processId,displayId};
            final Cursor displayButtonsImgsQueryCursor= DatabaseUtils.getCursorFromQuery(false, databaseFactory, displayButtonsImgsQuery, queryParameters, false, null);
            if(displayButtonsImgsQueryCursor != null) {
                do {
                    // The container gravity is set inside the loop, so it changes only when at
                    // least one image-button row exists.
                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                    ImageButton imageButton = new ImageButton(getActivity());
                    // The image file name in column 2 is appended to the app image directory to
                    // form the full path.
                    String path = TelephonyUtils.getImageDirectory(getActivity())+displayButtonsImgsQueryCursor.getString(2);
                    try {
                        DesingUtils.setViewBackground(getActivity(), imageButton);
                        // The button side is 48 dp in pixels, so density 3.0 gives 144 px; the
                        // bitmap is first decoded down-sampled for 48x48 and then scaled to that
                        // size.
                        int finalButtonSize = (int)(48 * ImageFactory.getDensity(getActivity()));
                        Bitmap bmImg = ImageFactory.decodeSampledBitmapFromPath(path, 48, 48, getActivity());
                        imageButton.setImageBitmap(Bitmap.createScaledBitmap(bmImg, finalButtonSize, finalButtonSize, true));
                    } catch (Exception e) {
                        // Any failure to load or scale the image is only printed, and the button
                        // is still added without an image.
                        e.printStackTrace();
                    }
                    final String controllerId = String.valueOf(displayButtonsImgsQueryCursor.getInt(0));
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike text buttons, image buttons do not dismiss the dialog before
                            // notifying the listener.
                            if (mListener != null) {
                                mListener.onFragmentInteractionListener(controllerId, null, objectTypeId);
                            }
                        }
                    });
                    linearLayout.addView(imageButton);
                } while (displayButtonsImgsQueryCursor.moveToNext());
                displayButtonsImgsQueryCursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }


    /**
     * Método que añade los botones de imagen a la vista.
     * El tipo de controlador 8 corresponde a botones con imagenes.
     * @param rootView Vista donde se añadirá el contenedor de los botones.
     */
    protected void addFormImageButtonsController(View rootView) {
        try {
            // Botones de imagen

            String displayButtonsImgsQuery = queryUtils.getControllerOrientation(true);
            String[] queryParameters = {Constant.IMAGE_BUTTON_CONTROLLER,processId,displayId};

            String orientation = "horizontal";
            try {
                Cursor cursorOrientation = DatabaseUtils.getCursorFromQuery(true, databaseFactory, displayButtonsImgsQuery, queryParameters, false, null);
                if (cursorOrientation != null) {
                    orientation = cursorOrientation.getString(1).toLowerCase();
                    if(orientation.isEmpty())
                        orientation = "horizontal";
                }
            }catch (SQLiteException e){
                e.printStackTrace();
                Log.i("ButtonsController", "No existe columna Orientation en QMobileDisplayProcessController");
            }

            View insertPoint;
            LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
            if(orientation.equals("horizontal"))
                insertPoint = inflater.inflate(R.layout.buttons_horizontal_scroller, (ViewGroup)rootView, false);
            else{
                insertPoint = inflater.inflate(R.layout.buttons_vertical_scroller, (ViewGroup)rootView, false);
            }

            if(insertPoint != null){
                ((ViewGroup)rootView).addView(insertPoint);
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.fragment_buttons_container);
                if (linearLayout != null) {
                    // Delegates to the LinearLayout overload, which adds one image button per
                    // controller row.
                    addFormImageButtonsController(linearLayout);
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    /**
     * Método que añade, de haberlo, un mensaje al contenedor.
     *
     * @param linearLayout Contenedor donde se añadirá el mensaje.
     * @param item Objeto cuyos valores se sustituyen en el mensaje.
     */
    protected void addMessageController(ViewGroup linearLayout, QObject item) {
        try {
            // Mensaje
            String displayMessageQuery = queryUtils.getControllerQuery(true);
            String[] queryParameters = {Constant.MESSAGE_CONTROLLER,processId,displayId};
            // Only the first message row is used, because moveToNext is never called.
            final Cursor displayMessageQueryCursor= DatabaseUtils.getCursorFromQuery(false, databaseFactory, displayMessageQuery, queryParameters, false, null);
            if(displayMessageQueryCursor != null) {
                TextView textView = new TextView(getActivity());
                // Column 1 is a message template whose values are substituted from item, using the
                // container's context.
                String message = StringUtils.replaceObjectString(linearLayout.getContext(), displayMessageQueryCursor.getString(1), item);
                textView.setText(message);

                // Columns 3 to 6 give size, color, gravity and style; they are copied into a
                // Controller that DesingUtils applies to the text view.
                Controller messageDesign = new Controller();
                messageDesign.setSize(displayMessageQueryCursor.getString(3));
                messageDesign.setColor(displayMessageQueryCursor.getString(4));
                messageDesign.setGravity(displayMessageQueryCursor.getString(5));
                messageDesign.setStyle(displayMessageQueryCursor.getString(6));
                DesingUtils.setControllerDesign(messageDesign, textView);

                linearLayout.addView(textView);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops clicks and back presses from reaching an activity after
        // detach, because each of them checks for null.
        mListener = null;
    }
}
