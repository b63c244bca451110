/*
 * Shows a swipe-to-refresh list of objects through an icon adapter, narrowed by parent link and
 * stored filters. getListObjectCursor builds the list query from the display's columns, the parent
 * link and any stored filter for the table, and collects the bind arguments in the order the query
 * uses them. loadObjectData swaps the resulting cursor into the adapter or shows the empty-list
 * element, and it stops the refresh spinner on both the normal and the error path.
 */
package valremex.qmobile.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import valremex.qmobile.Abstracts.ListObjectAbstract;
import valremex.qmobile.Adapters.ListIconObjectAdapter;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.FilterObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

public class ListIconObjectFragment extends ListObjectAbstract {

    private SwipeRefreshLayout swipeRefreshLayout;

    //region METHODS REGION

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_object_update, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        swipeRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.fragment_list_object_update_refresh);
        swipeRefreshLayout.setColorSchemeColors(DesingUtils.getAccentColor(getActivity()));
        // Pulling down reruns the query and rebinds the adapter through loadObjectData.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadObjectData();
            }
        });

        return view;
    }

    @Override
    protected void getListObjectCursor() {
        columnas = ColumnManager.getColumnsByDisplay(databaseFactory, displayId, objectTypeId, processId);
        String tableName="";

        // With no columns nothing is queried, and listObjectCursor keeps its previous value.
        if(columnas.size()>0) {
            // The first column's object type serves as the table name and as the key for the
            // stored filter.
            tableName=columnas.get(0).getObjectType();
            objectTypeColumnIdName = ColumnManager.getObjectTypeIndexColumn(databaseFactory, objectTypeId);
            String parentId = getParentName();

            FilterObject filters = MemoryObjectsManager.findFilterByObjectType(tableName);

            String qSelect = QueryUtils.getObjectListIdQuery(columnas, tableName, parentId, filters, databaseFactory);

            ArrayList<String> argumentsList = new ArrayList<>();

            // Arguments bind by position, so the parent object id comes first, and only when the
            // query has a parent link.
            if (parentId != null && objectId != null) {
                argumentsList.add(objectId);
            }

            if (filters != null) {
                ArrayList<String[]> fieldsArray = filters.getFields();

                for (int i = 0; i < fieldsArray.size(); i++) {
                    String[] arrayFromField = fieldsArray.get(i);

                    // Each field is [column, value, condition]. A "desde" entry binds its own
                    // value and the next entry's value, so the following "hasta" entry is skipped
                    // when the loop reaches it.
                    if (!arrayFromField[2].equalsIgnoreCase("hasta")) {
                        if (arrayFromField[2].equalsIgnoreCase("desde")) {
                            String[] arrayToField = fieldsArray.get(i + 1);
                            argumentsList.add(arrayFromField[1]);
                            argumentsList.add(arrayToField[1]);
                        } else {
                            // LIKE values are wrapped for substring matching, e.g. "ann" binds as
                            // "%ann%".
                            if (arrayFromField[2].equalsIgnoreCase("like")) {
                                String value = arrayFromField[1];
                                String DBType = ColumnManager.getObjectTypeColumnDBType(databaseFactory, tableName, arrayFromField[0]);

                                // Date-time values are matched by their date part only
                                if (DBType.equals("valremex.qmobile.QTypes.QDateTime")) {
                                    value = arrayFromField[1].substring(0, arrayFromField[1].indexOf(" "));
                                }

                                argumentsList.add("%" + value + "%");
                            } else {
                                // Any other condition binds the raw value.
                                argumentsList.add(arrayFromField[1]);
                            }
                        }
                    }
                }
            }

            String[] whereArgs = argumentsList.toArray(new String[argumentsList.size()]);

            listObjectCursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, qSelect, whereArgs, false, null);
        }
    }

    @Override
    protected void loadObjectData() {
        try {
            getListObjectCursor();

            if (listObjectCursor != null) {
                // An existing adapter takes the new cursor; otherwise one is created with the
                // current columns.
                if (listObjectAdapter != null) {
                    listObjectAdapter.changeCursor(listObjectCursor);
                    listObjectAdapter.notifyDataSetChanged();
                }
                else {
                    listObjectAdapter = new ListIconObjectAdapter(getActivity(), listObjectCursor, columnas);

                    listObjectAdapter.notifyDataSetChanged();
                }
            } else {
                // A null cursor clears the adapter's data and makes the empty-list element
                // visible, registering it as the list's empty view when the list exists.
                if (listObjectAdapter != null) {
                    listObjectAdapter.changeCursor(null);
                    listObjectAdapter.notifyDataSetChanged();
                }

                if (view != null) {
                    View emptyElement = view.findViewById(R.id.emptyListElem);

                    if (emptyElement != null) {
                        emptyElement.setVisibility(View.VISIBLE);

                        if (listObjectItems != null)
                            listObjectItems.setEmptyView(emptyElement);
                    }
                }
            }

            if(swipeRefreshLayout!=null) swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            // Errors stop the spinner first, then are logged and reported to the user in a toast.
            if(swipeRefreshLayout!=null) swipeRefreshLayout.setRefreshing(false);
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
        }
    }

    //endregion

}
