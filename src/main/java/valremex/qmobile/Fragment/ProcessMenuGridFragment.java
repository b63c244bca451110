/*
 * Shows a process menu as a grid of the rows returned for the user type in the arguments. onCreate
 * builds the cursor and its adapter. onCreateView reads the column count configured for the
 * display, attaches the adapter and, only when it exists, looks up a single click controller for
 * the process. Each cell click reports that controller id and the clicked row's first column to
 * the host activity.
 */
package valremex.qmobile.Fragment;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import valremex.qmobile.Abstracts.FragmentAbstract;
import valremex.qmobile.Adapters.MenuGridObjectAdapter;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.OnFragmentInteractionListener;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

/**
 * Fragmento para mostrar el menu de un proceso en forma de cuadricula
 */
public class ProcessMenuGridFragment extends FragmentAbstract {

    private GridView gridView;
    /**
     * This class's own listener field; it hides the inherited mListener that PhotoFragment uses,
     * so onAttach here sets only this one.
     */
    private OnFragmentInteractionListener mListener;
    private MenuGridObjectAdapter processMenuCursorAdapter;

    private String userTypeId;
    /**
     * Set in onCreate and used in onCreateView for both the column-count query and the click
     * lookup; the fragment lifecycle runs onCreate before onCreateView.
     */
    private DatabaseFactory databaseFactory;

    public ProcessMenuGridFragment() {
        super();
        // Gives getArguments() a bundle even when the caller sets none.
        setArguments(new Bundle());
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtenemos los argumentos y lugar de donde se hizo el llamado.
        if (getArguments() != null) {
            userTypeId = getArguments().getString("userTypeId");
            processId = getArguments().getString("processId");
            displayId = getArguments().getString("displayId");
        }
        try {
          String getMenuProcessQuery = QueryUtils.getProcessMenuQuery();
          // Obtenemos el cursor del menu para el tipo de usuario
          databaseFactory = new DatabaseFactory(getActivity());
          // userTypeId is the only selection argument; this cursor stays open for the adapter
          // until onDestroy.
          Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, getMenuProcessQuery, new String[]{userTypeId}, false, null);
          processMenuCursorAdapter = new MenuGridObjectAdapter(getActivity(), cursor);
        } catch (SQLiteException e) {
            e.printStackTrace();
          LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
          // On a database error the adapter stays null, so the grid is empty and has no click
          // handling, although its column count is still set.
          MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_process_menu_grid, container, false);
        gridView = (GridView) view.findViewById(R.id.process_menu_grid);
        int columnas = 3; // Valor por defecto si el display no define columnas
        try {
          String getNumColsQuery = QueryUtils.getDisplayNumCols();
          // The column count comes from the configuration of the display named by displayId.
          Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, getNumColsQuery, new String[]{displayId}, false, null);
          if(cursor != null) {
            // A display set to 4 gives four columns. A stored 0 becomes 3, and a null cursor or a
            // SQLiteException keeps the default of 3. This cursor is closed right after reading,
            // unlike the menu cursor.
            columnas = cursor.getInt(0);
            if (columnas == 0)
              columnas = 3;
            cursor.close();
          }
        } catch (SQLiteException e) {
            e.printStackTrace();
          Log.i("ColNums", "Error al obtener el numero de columnas");
        }

        gridView.setNumColumns(columnas);
        if (processMenuCursorAdapter != null) {
            gridView.setAdapter(processMenuCursorAdapter);
            addListItemClickControllers();
        }
        return view;
    }

  /**
   * Asigna el controller de seleccion de Item a la cuadricula
   */
  private void addListItemClickControllers() {
    try{
      String getListItemClickQuery = QueryUtils.getListItemClickQuery();
      // The lookup uses only the click controller type and processId, so every grid of the same
      // process shares one controller.
      String[] args = new String[]{Constant.LIST_CLICK_LISTENER_CONTROLLER, processId};
      final Cursor listItemClickControllerCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, getListItemClickQuery, args, false, null);

      if (listItemClickControllerCursor != null) {
        // Read once and captured by the listener, so the cursor can be closed before any click;
        // each click reuses this id.
        final String controllerId = String.valueOf(listItemClickControllerCursor.getInt(0));
        listItemClickControllerCursor.close();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null) {
              // getItemAtPosition moves the adapter's cursor to the clicked row.
              String ITSId = String.valueOf(((Cursor) parent.getItemAtPosition(position)).getInt(0));
              // Every cell sends the same controller id; only ITSId varies.
              mListener.onProcessMenuListSelected(controllerId, ITSId);
            }
          }
        });
      }
    }
    catch (SQLiteException e){
      e.printStackTrace();
      LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
      MessageUtils.showToast(getActivity(), R.string.database_error);
    }
  }

    @Override
    public void refreshData() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                         + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's menu cursor is released with the fragment.
        if (processMenuCursorAdapter != null)
            processMenuCursorAdapter.changeCursor(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so cell clicks after detach are ignored by the null check in onItemClick.
        mListener = null;
    }

}
