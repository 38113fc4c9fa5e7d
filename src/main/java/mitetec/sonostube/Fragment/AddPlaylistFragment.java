/*
 * Shows a dialog that lists playlists through AddPlaylistListAdapter, which receives the hosting
 * MainActivity. The adapter and layout manager are built once in onCreate and attached to the
 * RecyclerView each time onCreateView inflates the layout. show adds the dialog through its own
 * transaction, which also goes on the back stack.
 */
package mitetec.sonostube.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.AddPlaylist.AddPlaylistListAdapter;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class AddPlaylistFragment extends DialogFragment {

    private LinearLayoutManager playlistListLayoutManager = null;
    private AddPlaylistListAdapter addPlaylistListAdapter = null;

    public AddPlaylistFragment() {
        // Required empty public constructor
    }


    public static AddPlaylistFragment newInstance() {
        AddPlaylistFragment fragment = new AddPlaylistFragment();

        return fragment;
    }

    /**
     * The adapter and layout manager are built here rather than in onCreateView, so a recreated
     * view reuses them. The cast throws ClassCastException if the host activity is not a
     * MainActivity.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlistListLayoutManager = new LinearLayoutManager(this.getContext());
        addPlaylistListAdapter = new AddPlaylistListAdapter((MainActivity) getActivity());
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_playlist, container, false);
        TextView addPlaylistTitle = (TextView) rootView.findViewById(R.id.add_playlist_title);
        addPlaylistTitle.setTypeface(Utils.boldPanton);

        RecyclerView playlistList = (RecyclerView)rootView.findViewById(R.id.playlist_list);
        // Tells the RecyclerView that changes to the adapter's content do not change its own size,
        // so it can skip a relayout of itself on those changes.
        playlistList.setHasFixedSize(true);
        playlistList.setLayoutManager(playlistListLayoutManager);
        playlistList.setAdapter(addPlaylistListAdapter);
        playlistList.clearOnScrollListeners();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces DialogFragment.show with a transaction that is put on the back stack and commits
     * even after the activity has saved its state. An IllegalStateException from the transaction
     * is swallowed, so the dialog is then simply not shown.
     */
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag).addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }
}
