/*
 * Plain object list: inflates its own layout into the shared view field, then leaves the rest of
 * view setup and all data handling to ListObjectAbstract.
 */
package valremex.qmobile.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import valremex.qmobile.Abstracts.ListObjectAbstract;
import valremex.qmobile.R;

public class ListObjectFragment extends ListObjectAbstract {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_object, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }


}
