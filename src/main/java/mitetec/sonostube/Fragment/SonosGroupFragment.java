/*
 * Shows speaker groups in a dialog, as a RecyclerView list driven by GroupListAdapter, with a
 * close button that dismisses the dialog. The layout manager and adapter are created once in
 * onCreate and attached to the list each time onCreateView builds the view. Other code calls
 * updateUI after the group data changes, which redraws every row.
 */
package mitetec.sonostube.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Group.GroupListAdapter;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class SonosGroupFragment extends DialogFragment {
    private GroupListAdapter groupListAdapter = null;

    private LinearLayoutManager groupListLayoutManager = null;

    public static SonosGroupFragment newInstance() {
        return new SonosGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter gets the hosting activity cast to MainActivity, so this dialog must be shown
        // from a MainActivity.
        groupListAdapter = new GroupListAdapter((MainActivity)getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sonos_group, container,false);

        ImageButton btnClose = v.findViewById(R.id.sonos_group_close_button);
        // getDialog() is non-null only when the fragment is shown as a dialog.
        btnClose.setOnClickListener(v1 -> getDialog().dismiss());

        TextView tvTitle = v.findViewById(R.id.sonos_group_title);
        tvTitle.setTypeface(Utils.boldPanton);

        RecyclerView rvGroupList = v.findViewById(R.id.sonos_group_list);
        rvGroupList.setHasFixedSize(true);
        rvGroupList.setLayoutManager(groupListLayoutManager);
        rvGroupList.setAdapter(groupListAdapter);

        return v;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void updateUI() {
        // Redraws the whole list. It relies on onCreate having run first, since the adapter is
        // null before then.
        groupListAdapter.notifyDataSetChanged();
    }
}
