/*
 * Object list whose swipe gesture reloads the data. After each reload it checks the last recorded
 * connection and applies the current search text again.
 */
package valremex.qmobile.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import valremex.qmobile.Abstracts.ListObjectAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.TelephonyUtils;

public final class ListObjectUpdateFragment extends ListObjectAbstract {

    private SwipeRefreshLayout swipeRefreshLayout;

    //region METHODS REGION

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_object_update, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_list_object_update_refresh);
        swipeRefreshLayout.setColorSchemeColors(DesingUtils.getAccentColor(getActivity()));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull writes a debug log entry before reloading.
                LogUtils.Log(getActivity(), new Exception("Se ejecuto el control updateable"),
                        "DisplayShow", LogUtils.Level.DEBUG, true, true);
                loadObjectData();
            }
        });

        return view;
    }

    /**
     * This method reloads the list data, validates the last active connection and reapplies the search filter
     *
     */
    @Override
    protected void loadObjectData() {
        super.loadObjectData();

        // The extra steps run only once onCreateView has assigned the swipe layout; a call before
        // that does the base reload alone.
        if (swipeRefreshLayout != null) {
            // The connection check is skipped when no last active connection date has been
            // recorded.
            if (Constant.LastActiveConnectionDate != null) {
                TelephonyUtils.ValidateLastActiveConnection(new DatabaseFactory(getActivity()), getActivity());
            }
            swipeRefreshLayout.setRefreshing(false);

            //Make search filter if necessary
            if (listObjectSearchText != null) {
                // Applies the text currently in the search box to the reloaded list again.
                super.filterList(listObjectSearchText.getText());
            }

        }
    }

    //endregion

}
