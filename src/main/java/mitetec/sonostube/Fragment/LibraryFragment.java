/*
 * Shows a library screen of four vertical lists, backed by the YouTube playlist, SonosTube
 * playlist, subscription and favorite playlist adapters, stacked inside one NestedScrollView.
 * onCreate builds the adapters and layout managers, and onCreateView binds them to freshly
 * inflated RecyclerViews. Per-list scroll listeners record the first visible row and its offset
 * into static fields, which onResume replays. The outer scroll position is written to
 * Utils.libraryScrollPosition when the view is destroyed or state is saved, and restored in
 * onActivityCreated. An edit menu item toggles all four adapters together. On the first view and
 * before creating a playlist, write-storage permission is checked, and a grant loads any list not
 * yet loaded and refreshes its adapter.
 */
package mitetec.sonostube.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.FavoritePlaylist.FavoritePlaylistListAdapter;
import mitetec.sonostube.Model.TypefaceSpan;
import mitetec.sonostube.R;
import mitetec.sonostube.SonosTubePlaylist.SonosTubePlaylistListAdapter;
import mitetec.sonostube.SonosTubeSubscription.SonosTubeSubscriptionListAdapter;
import mitetec.sonostube.Utils;
import mitetec.sonostube.YouTubePlaylist.YouTubePlaylistListAdapter;

public class LibraryFragment extends Fragment
{
    // Index of first visible row and top offset of it
    private static int ytPlaylistIndex = -1;
    /**
     * These fields are static, so the recorded positions outlive this fragment instance and apply
     * to the next one. A value of -1 means nothing has been recorded yet, and onResume then skips
     * restoring that list.
     */
    private static int ytPlaylistTop = -1;
    private static int stPlaylistIndex = -1;
    private static int stPlaylistTop = -1;
    private static int stSubscriptionIndex = -1;
    private static int stSubscriptionTop = -1;
    private static int fPlaylistIndex = -1;
    private static int fPlaylistTop = -1;

    /**
     * Instance fields assigned in onCreate and reused by every view this fragment inflates. The
     * options handler and the permission result handler also drive these adapters directly.
     */
    private YouTubePlaylistListAdapter ytPlaylistListAdapter = null;
    private LinearLayoutManager ytPlaylistListLayoutManager = null;
    private SonosTubePlaylistListAdapter stPlaylistListAdapter = null;
    private LinearLayoutManager stPlaylistListLayoutManager = null;
    private SonosTubeSubscriptionListAdapter stSubscriptionListAdapter = null;
    private LinearLayoutManager stSubscriptionListLayoutManager = null;
    private FavoritePlaylistListAdapter fPlaylistListAdapter = null;
    private LinearLayoutManager fPlaylistListLayoutManager = null;

    private NestedScrollView scrollView = null;
    private MenuItem editItem = null;

    /**
     * Tracks whether the four adapters are in edit mode. It is flipped only in
     * onOptionsItemSelected, and editItem's icon is switched to match it.
     */
    private boolean bEdit = false;

    public LibraryFragment()
    {

    }

    /**
     * Takes no arguments and puts nothing in a Bundle, so a new instance starts from the static
     * scroll fields and the Utils state alone.
     */
    public static LibraryFragment newInstance()
    {
        return new LibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Managers and adapters are created once here, not per view, so they survive view
        // recreation and onResume can scroll them. New adapters start out of edit mode, and so
        // does the edit flag the menu icon follows.
        bEdit = false;
        // Each adapter constructor receives getActivity() cast to MainActivity, so hosting this
        // fragment in any other activity throws ClassCastException here.
        ytPlaylistListLayoutManager = new LinearLayoutManager(getContext());
        ytPlaylistListAdapter = new YouTubePlaylistListAdapter((MainActivity)getActivity());

        stPlaylistListLayoutManager = new LinearLayoutManager(getContext());
        stPlaylistListAdapter = new SonosTubePlaylistListAdapter((MainActivity)getActivity());

        stSubscriptionListLayoutManager = new LinearLayoutManager(getContext());
        stSubscriptionListAdapter = new SonosTubeSubscriptionListAdapter((MainActivity)getActivity());

        fPlaylistListLayoutManager = new LinearLayoutManager(getContext());
        fPlaylistListAdapter = new FavoritePlaylistListAdapter((MainActivity)getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves attaching the inflated view to the fragment machinery rather than
        // to the container.
        View view = inflater.inflate(R.layout.fragment_library, container, false);

        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        scrollView = view.findViewById(R.id.library_scroll);
        Toolbar toolbar = view.findViewById(R.id.library_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        MainActivity mainActivity = (MainActivity)getActivity();

        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The title is set only when both the action bar and the activity exist. The typeface span
        // covers the whole string, from 0 to its length.
        if(supportActionBar != null && mainActivity != null)
        {
            SpannableString titleString = new SpannableString(mainActivity.getString(R.string.library));
            titleString.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            supportActionBar.setTitle(titleString);
        }

        TextView titleText = view.findViewById(R.id.youtube_import_title);
        titleText.setTypeface(Utils.regularPanton);

        // A single InputMethodManager is shared by the four touch listeners below. Each listener
        // hides the soft keyboard using the root view's window token.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        RecyclerView ytPlaylists = view.findViewById(R.id.youtube_playlists);
        ytPlaylists.setHasFixedSize(true);
        ytPlaylists.setLayoutManager(ytPlaylistListLayoutManager);
        ytPlaylists.setAdapter(ytPlaylistListAdapter);
        // Clearing first means the list carries only the position-recording listener added next.
        ytPlaylists.clearOnScrollListeners();
        ytPlaylists.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // When the list is empty, findFirstVisibleItemPosition gives -1, so onResume skips
                // this list. Example: first visible position 3, child top 20, top padding 8 gives
                // an offset of 12, and onResume later calls scrollToPositionWithOffset(3, 12). A
                // missing first child yields offset 0.
                ytPlaylistIndex = ytPlaylistListLayoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.getChildAt(0);
                ytPlaylistTop = (firstView == null) ? 0 : (firstView.getTop() - recyclerView.getPaddingTop());
            }
        });
        // Returning false leaves the touch unconsumed, so the list still scrolls and handles
        // clicks after the keyboard is hidden.
        ytPlaylists.setOnTouchListener((view1, motionEvent) ->
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        // Same wiring as the first list, recording into the stPlaylist fields.
        RecyclerView stPlaylists = view.findViewById(R.id.sonostube_playlists);
        stPlaylists.setHasFixedSize(true);
        stPlaylists.setLayoutManager(stPlaylistListLayoutManager);
        stPlaylists.setAdapter(stPlaylistListAdapter);
        stPlaylists.clearOnScrollListeners();
        stPlaylists.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                stPlaylistIndex = stPlaylistListLayoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.getChildAt(0);
                stPlaylistTop = (firstView == null) ? 0 : (firstView.getTop() - recyclerView.getPaddingTop());
            }
        });
        stPlaylists.setOnTouchListener((view1, motionEvent) ->
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        // Same wiring, recording into the stSubscription fields.
        RecyclerView stSubscriptions = view.findViewById(R.id.sonostube_subscriptions);
        stSubscriptions.setHasFixedSize(true);
        stSubscriptions.setLayoutManager(stSubscriptionListLayoutManager);
        stSubscriptions.setAdapter(stSubscriptionListAdapter);
        stSubscriptions.clearOnScrollListeners();
        stSubscriptions.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                stSubscriptionIndex = stSubscriptionListLayoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.getChildAt(0);
                stSubscriptionTop = (firstView == null) ? 0 : (firstView.getTop() - recyclerView.getPaddingTop());
            }
        });
        stSubscriptions.setOnTouchListener((view1, motionEvent) ->
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        // Same wiring, recording into the fPlaylist fields.
        RecyclerView fPlaylists = view.findViewById(R.id.favorite_playlists);
        fPlaylists.setHasFixedSize(true);
        fPlaylists.setLayoutManager(fPlaylistListLayoutManager);
        fPlaylists.setAdapter(fPlaylistListAdapter);
        fPlaylists.clearOnScrollListeners();
        fPlaylists.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                fPlaylistIndex = fPlaylistListLayoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.getChildAt(0);
                fPlaylistTop = (firstView == null) ? 0 : (firstView.getTop() - recyclerView.getPaddingTop());
            }
        });
        fPlaylists.setOnTouchListener((view1, motionEvent) ->
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });


        // When permission is missing, the check shows the prompt and returns false, so this tap
        // opens nothing. The user must tap again after granting.
        ImageButton createButton = view.findViewById(R.id.create_playlist_button);
        createButton.setOnClickListener((View v) ->
        {
            if(mainActivity != null)
            {
                if (isStoragePermissionGranted(mainActivity) == true)
                {
                    CreateFragment createFragment = CreateFragment.newInstance();
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    if (fragmentManager != null)
                    {
                        // Utils.toAddVideoId is cleared before the dialog opens. CreateFragment is
                        // handed the SonosTube playlist adapter, the same object shown in this
                        // screen's list.
                        Utils.toAddVideoId = null;
                        createFragment.stPlaylistListAdapter = stPlaylistListAdapter;
                        createFragment.show(fragmentManager, "Create_Fragment");
                    }
                }
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            // The result is ignored here. The call only makes sure the permission prompt appears
            // when the screen first shows without access.
            isStoragePermissionGranted(mainActivity);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each list is restored only if its listener has recorded a real position. This relies on
        // the layout managers created in onCreate still being bound to the current views.
        if(ytPlaylistIndex != -1)
        {
            ytPlaylistListLayoutManager.scrollToPositionWithOffset(ytPlaylistIndex, ytPlaylistTop);
        }

        if(stPlaylistIndex != -1)
        {
            stPlaylistListLayoutManager.scrollToPositionWithOffset(stPlaylistIndex, stPlaylistTop);
        }

        if(stSubscriptionIndex != -1)
        {
            stSubscriptionListLayoutManager.scrollToPositionWithOffset(stSubscriptionIndex, stSubscriptionTop);
        }

        if(fPlaylistIndex != -1)
        {
            fPlaylistListLayoutManager.scrollToPositionWithOffset(fPlaylistIndex, fPlaylistTop);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // scrollView is assigned in onCreateView, so it is non-null here. The values go to the
        // shared Utils array, not to a Bundle, so they carry over to a later LibraryFragment.
        Utils.libraryScrollPosition[0] = scrollView.getScrollX();
        Utils.libraryScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving here too captures the position when state is saved without the view being
        // destroyed.
        Utils.libraryScrollPosition[0] = scrollView.getScrollX();
        Utils.libraryScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so scrollView exists. post defers scrollTo until after the
        // pending layout pass, when the content height is known and the target offset can be
        // reached.
        scrollView.post(() -> scrollView.scrollTo(Utils.libraryScrollPosition[0], Utils.libraryScrollPosition[1]));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.library_menu, menu);
        // Kept so the edit toggle can swap this item's icon between toolbar_edit and
        // toolbar_apply.
        editItem = menu.findItem(R.id.action_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_edit:
            {
                // Each press flips all four adapters and the icon together, keeping bEdit, the
                // adapters and the icon in the same state. The method returns true to mark the
                // press as handled.
                if(bEdit == true)
                {
                    bEdit = false;
                    ytPlaylistListAdapter.showEditStatus(false);
                    stPlaylistListAdapter.showEditStatus(false);
                    stSubscriptionListAdapter.showEditStatus(false);
                    fPlaylistListAdapter.showEditStatus(false);
                    editItem.setIcon(R.mipmap.toolbar_edit);
                }
                else
                {
                    bEdit = true;
                    ytPlaylistListAdapter.showEditStatus(true);
                    stPlaylistListAdapter.showEditStatus(true);
                    stSubscriptionListAdapter.showEditStatus(true);
                    fPlaylistListAdapter.showEditStatus(true);
                    editItem.setIcon(R.mipmap.toolbar_apply);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode)
        {
            // permissions and grantResults are parallel arrays walked by index. Only a granted
            // WRITE_EXTERNAL_STORAGE entry triggers loading.
            case Utils.REQUEST_CODE_EXTERNAL_PERMISSION:
            {
                for(int i = 0; i < permissions.length; ++i)
                {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && (grantResult == PackageManager.PERMISSION_GRANTED))
                    {
                        // Each list loads only while its Utils flag is false. The flag takes the
                        // loader's result, so a failed load is retried on the next grant, and the
                        // adapter refreshes only when loading succeeded.
                        if(Utils.bLoadedYouTubePlaylists == false)
                        {
                            Utils.bLoadedYouTubePlaylists = Utils.loadYouTubePlaylists();
                            if(Utils.bLoadedYouTubePlaylists == true)
                            {
                                ytPlaylistListAdapter.updateData();
                            }
                        }

                        if(Utils.bLoadedSonosTubePlaylists == false)
                        {
                            Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists();
                            if(Utils.bLoadedSonosTubePlaylists == true)
                            {
                                stPlaylistListAdapter.updateData();
                            }
                        }

                        if(Utils.bLoadedSonosTubeSubscriptions == false)
                        {
                            Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions();
                            if(Utils.bLoadedSonosTubeSubscriptions == true)
                            {
                                stSubscriptionListAdapter.updateData();
                            }
                        }

                        if(Utils.bLoadedFavoritePlaylists == false)
                        {
                            Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists();
                            if(Utils.bLoadedFavoritePlaylists == true)
                            {
                                fPlaylistListAdapter.updateData();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Below Android M, permissions are granted at install, so the method returns true. On M and
     * later, it returns true if already granted. Otherwise it queues the prompt and returns false
     * at once, without waiting for the user's answer.
     */
    private boolean isStoragePermissionGranted(MainActivity mainActivity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permissionCheck = mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }

            // Light theme uses a black title on white with grey 100. Dark mode swaps to white on
            // black with grey 155, so content is Color.rgb(155, 155, 155).
            int titleColor = Color.BLACK;
            int backgroundColor = Color.WHITE;

            int contentColor = 100;
            if(Utils.darkMode == true)
            {
                titleColor = Color.WHITE;
                backgroundColor = Color.BLACK;
                contentColor = 155;
            }
            // The lambda below may capture only effectively final locals, so the colors chosen
            // above are copied into finals.
            int finalContentColor = contentColor;
            int finalTitleColor = titleColor;
            int finalBackgroundColor = backgroundColor;
            // The dialog is built and shown through runOnUiThread on the activity's UI thread.
            mainActivity.runOnUiThread(() ->
            {
                // With autoDismiss and cancelable both false, the dialog closes only through the
                // handlers below, and each one calls dismiss itself.
                new MaterialDialog.Builder(mainActivity)
                        .titleColor(finalTitleColor)
                        .backgroundColor(finalBackgroundColor)
                        .contentColor(Color.rgb(finalContentColor, finalContentColor, finalContentColor))
                        .title(R.string.app_name)
                        .content(R.string.grant_permission)
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.Yes)
                        .onPositive((@NonNull MaterialDialog dialog, @NonNull DialogAction which) ->
                        {
                            // requestPermissions throws IllegalStateException when the fragment is
                            // no longer attached. In that case the dialog is still dismissed and
                            // no request is made. A successful request is answered in this
                            // fragment's onRequestPermissionsResult.
                            try
                            {
                                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utils.REQUEST_CODE_EXTERNAL_PERMISSION);
                                dialog.dismiss();
                            }
                            catch(IllegalStateException e)
                            {
                                e.printStackTrace();
                                dialog.dismiss();
                            }
                        })
                        .negativeText(R.string.No)
                        .onNegative((@NonNull MaterialDialog dialog, @NonNull DialogAction which) ->
                        {
                            // Declining only closes the dialog. No lists are loaded, and the
                            // create button keeps prompting on each tap.
                            dialog.dismiss();
                        })
                        .show();
            });

            return false;
        }
        else
        {
            return true;
        }
    }
}
