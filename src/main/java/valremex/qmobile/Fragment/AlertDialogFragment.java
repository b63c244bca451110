package valremex.qmobile.Fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import valremex.qmobile.Abstracts.DialogFragmentAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.DisplayManager;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QObjectUtils;
import valremex.qmobile.Util.QueryUtils;

/**
 * <h1>AlertDialogFragment</h1>
 * AlertDialogFragment is used to show alert dialog
 */
public class AlertDialogFragment extends DialogFragmentAbstract {

    private String objectType;
    private String objectTypeColumnId;
    private ArrayList<Column> columns;
    /**
     * An empty bundle lets callers put arguments in before the fragment is shown; onCreate reads
     * them.
     */
    public AlertDialogFragment(){
        setArguments(new Bundle());
    }

    @Override
    /**
     * Use onCreate, onStart and onResume to retrieve arguments
     * objectTypeId
     * objectId
     * displayId
     * processId
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            objectTypeId = getArguments().getString("objectTypeId");
            displayId = getArguments().getString("displayId");
            processId = getArguments().getString("processId");
            objectId = getArguments().getString("objectId");
            // itemId is always the same as objectId.
            itemId = objectId;
        }

        // Without objectTypeId, no database factory or query helper is created and a toast is
        // shown instead.
        if(objectTypeId != null) {
            databaseFactory = new DatabaseFactory(getActivity());
            queryUtils = new QueryUtils();
        }
        else{
            MessageUtils.showToast(getActivity(),R.string.no_objectTypeId);
        }
    }

    @Override
    /**
     * Called to have the fragment instantiate its user interface view.
     * This will be called between onCreate(Bundle) and onActivityCreated(Bundle)
     *
     * @param inflater: The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container: The parent view that the fragment's UI should be attached to.
     *                   The fragment should not add the view itself, but this can be used to
     *                   generate the LayoutParams of the view.
     * @param savedInstanceState: If non-null, this fragment is being re-constructed from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_dialog, container, false);
        LinearLayout linearLayout = view.findViewById(R.id.fragment_dialog_linear_layout);
        // The dialog closes only through its buttons, because outside touches and cancel are both
        // disabled.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(DisplayManager.getDisplayName(displayId,getActivity()));
        setCancelable(false);

        if(objectId != null){
            addMessageController(linearLayout,QObjectUtils.getQObject(databaseFactory,null,objectTypeId,objectId));
            loadFormColumns();

            // With no columns for the display, only the message and buttons are shown.
            if(columns.size() > 0){
                String query = QueryUtils.getObjectIdQuery(false,columns,objectTypeColumnId,objectType);
                // objectId binds to the single placeholder in the object-id query.
                String[] parameters = {objectId};
                Cursor cursor = DatabaseUtils.getCursorFromQuery(false,databaseFactory,query,parameters,false,null);

                if(cursor != null){
                    String[] columnNames =  cursor.getColumnNames();
                    // The do-while expects the cursor on its first row. Each row adds one TextView
                    // per shown column.
                    do{
                        for(String columnName: columnNames){
                            String value = DatabaseUtils.getValueFromCursor(cursor,columnName);
                            TextView textView = new TextView(linearLayout.getContext());
                            textView.setText(value);
                            // contains and indexOf match against a Column built from the name
                            // alone.
                            Column column = new Column(columnName);

                            if(columns.contains(column)){
                                column = columns.get(columns.indexOf(column));
                                // Index columns appear only when marked to show; other columns
                                // always appear.
                                if(!column.isIndex() || column.getColumnShow()) {
                                    DesingUtils.setColumnDesign(column, textView);
                                    linearLayout.addView(textView);
                                }
                            }
                        }
                    }while(cursor.moveToNext());
                    cursor.close();
                }
            }
        }
        else{
            addMessageController(linearLayout,null);
        }
        addFormImageButtonsController(view);
        addFormButtonsController(view);
        dialog = getDialog();

        return view;
    }

    private void loadFormColumns(){
        columns = ColumnManager.getColumnsByDisplay(databaseFactory,displayId,objectTypeId,processId);
        if(columns.size() > 0){
            // The first column decides objectType for the object-id query.
            Column column = columns.get(0);
            objectType = column.getObjectType();
        }
    }

    @Override
    public boolean onBackPressed(){
        return super.onBackPressed();
    }

    @Override
    public void refreshData(){

    }
}
