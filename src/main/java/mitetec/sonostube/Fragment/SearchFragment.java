/*
 * Shows a scrollable list of YouTube trends or search results, with a search bar, autocomplete
 * suggestions and a button naming the active controllers from Utils.allControllers. Each list page
 * is loaded by a short-lived worker thread (TrendThread or SearchThread) that parses the JSON,
 * appends results through searchListAdapter and then clears the fetching flag. The next page
 * starts when scrolling nears the end of the list. Paging state lives in shared Utils fields
 * (pageToken, pageTokenSet, mediaIdSet, searchQ, userQueried), which submits, refreshes and
 * fetches reset or advance. Submitting a new query saves the previous list into queryPageMap, and
 * the toolbar's up button restores those saved lists in reverse order.
 */
package mitetec.sonostube.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Cast.CustomMediaRouteDialogFactory;
import mitetec.sonostube.Media.Media;
import mitetec.sonostube.Media.QueryPage;
import mitetec.sonostube.Media.SearchListAdapter;
import mitetec.sonostube.Model.TypefaceSpan;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements MaterialSearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * First visible item position and its pixel offset, written on every scroll and restored in
     * onResume and on up navigation. They are static, so they outlive this fragment instance; -1
     * in index means no position has been recorded yet.
     */
    private static int index = -1;
    private static int top = -1;
    /**
     * Saved lists, in the order they were saved, keyed by trimmed query text. The key "" holds the
     * trend list saved before the first search. It is only added while the map is empty, so it
     * stays first while present, which both the eviction in onQueryTextSubmit and the popping in
     * onOptionsItemSelected rely on.
     */
    private static LinkedHashMap<String, QueryPage> queryPageMap = new LinkedHashMap<>();

    private SearchListAdapter searchListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;

    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;

    /**
     * Each field holds the latest worker of its kind; a new fetch replaces it with a fresh
     * instance, so stop() only reaches the newest one.
     */
    private SuggestionThread suggestionThread = null;
    private TrendThread trendThread = null;
    private SearchThread searchThread = null;

    private MaterialSearchView searchView = null;
    /* QueryText on Toolbar */
    private EditText etQuery = null;
    /* Delete Button on Toolbar */
    private ImageButton ibDelete = null;
    /* Gap on Toolbar between Query and Filter */
    private View vGap = null;
    /* Search Button on Toolbar */
    private ImageButton ibSearch = null;
    /* Filter Button on Toolbar */
    private ImageButton ibFilter = null;

    private LinearLayout lSonosGroup = null;
    private Button bnControllerTitle = null;

    /**
     * True while a trend or search page is in flight. It is set on the UI thread and cleared by
     * worker threads, hence volatile, and it keeps scroll events from starting a second fetch.
     */
    private volatile boolean fetching = false;

    /**
     * Saves the list now on screen before switching to the new query, then starts that query from
     * its first page. Returns false without acting on the result itself.
     */
    @Override
    public boolean onQueryTextSubmit(String searchQ) {
        // The first submit saves the current trend list under "", so the up button can return to
        // it later.
        if (queryPageMap.isEmpty()) {
            QueryPage queryPage = new QueryPage(Utils.searchList, Utils.pageToken, Utils.pageTokenSet, Utils.mediaIdSet, index, top);
            queryPageMap.put("", queryPage);
        } else if (!searchQ.equals(Utils.searchQ)) {
            String key = Utils.searchQ.trim();
            if (!key.equals("")) {
                // The entry is removed before it is put back, because re-putting an existing key
                // in a LinkedHashMap keeps its old position; removing it first moves the freshest
                // save to the end, where the up button pops from.
                queryPageMap.remove(key);
                QueryPage queryPage = new QueryPage(Utils.searchList, Utils.pageToken, Utils.pageTokenSet, Utils.mediaIdSet, index, top);
                queryPageMap.put(key, queryPage);
                // Eviction skips index 0, the "" trend page, and drops the oldest named query.
                // Example with Utils.numLimit of 2: map {"", "cats"}, current query "dogs", submit
                // "birds": "dogs" is added giving {"", "cats", "dogs"}, size 3 exceeds 2, so
                // "cats" at index 1 is removed, leaving {"", "dogs"}.
                if (queryPageMap.size() > Utils.numLimit) {
                    Object[] queryArr = queryPageMap.keySet().toArray();
                    if (queryArr.length > 0) {
                        key = (String) queryArr[1];
                        queryPageMap.remove(key);
                    }
                }
            }
        }

        // Stored before the reset below, so backToOrigin shows the new text in the toolbar query
        // field.
        Utils.searchQ = searchQ;

        // Switches the toolbar to query mode: query text, delete and filter buttons, and an up
        // arrow instead of the title.
        backToOrigin(false);
        try {
            // An empty page token marks a first-page request. stopOldListFetch depends on it to
            // stop any fetch still running for the old list, and the spinner is shown only for it.
            Utils.mediaIdSet.clear();
            Utils.pageTokenSet.clear();
            Utils.pageToken = "";
            searchListAdapter.clearItemList();

            // From here on, refreshes and scroll paging run searches instead of trend fetches.
            Utils.userQueried = true;
            searchYouTubeQuery(searchQ);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each keystroke stops the previous suggestion worker and starts a new one for the current
     * text. A stopped worker still finishes its request but drops its result on the UI thread, so
     * only suggestions for the latest text are shown. Empty text clears the suggestion list.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (query.length() > 0) {
            if (suggestionThread.isRunning())
                suggestionThread.stop();
            suggestionThread = new SuggestionThread();
            suggestionThread.query = query;
            suggestionThread.start();
        } else {
            searchView.clearSuggestions();
        }
        return false;
    }

    /**
     * Pull-to-refresh empties the paging state and reloads the first page of whichever list is
     * active.
     */
    @Override
    public void onRefresh() {
        Utils.mediaIdSet.clear();
        Utils.pageTokenSet.clear();
        Utils.pageToken = "";
        Utils.searchList.clear();

        // In search mode with no stored query there is nothing to reload, so the swipe spinner is
        // stopped directly; otherwise the fetch methods stop it once they finish.
        if (Utils.userQueried) {
            if (Utils.searchQ != null)
                searchYouTubeQuery(Utils.searchQ);
            else
                swipe.setRefreshing(false);
        } else {
            fetchYouTubeTrends();
        }
    }

    public SearchFragment() { }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    /**
     * The layout manager and adapter belong to the fragment instance, so a recreated view in
     * onCreateView reattaches the same adapter and its items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemListLayoutManager = new LinearLayoutManager(getContext());
        searchListAdapter = new SearchListAdapter((MainActivity) getActivity());

        // Idle placeholders let isRunning() be asked before any fetch has run; it returns false
        // for them, so stop(), which needs the worker created by start(), is never called on them.
        suggestionThread = new SuggestionThread();
        trendThread = new TrendThread();
        searchThread = new SearchThread();

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Toolbar toolbar = view.findViewById(R.id.search_toolbar);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the cast button
        // would never be set up.
        setHasOptionsMenu(true);

        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            mainActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = mainActivity.getSupportActionBar();
            if (actionBar != null) {
                // The title is a SpannableString so a custom typeface can cover the whole text,
                // from 0 to its length.
                SpannableString s = new SpannableString(mainActivity.getString(R.string.search));
                s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(s);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        searchView = view.findViewById(R.id.search_view);
        etQuery = view.findViewById(R.id.toolbar_query);
        ibDelete = view.findViewById(R.id.toolbar_delete);
        vGap = view.findViewById(R.id.toolbar_gap);
        ibSearch = view.findViewById(R.id.toolbar_search);
        ibFilter = view.findViewById(R.id.toolbar_filter);
        swipe = view.findViewById(R.id.swipe);

        searchView.setOnQueryTextListener(this);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        // Starts in trend mode: only the search button is shown, the same layout
        // backToOrigin(true) produces.
        etQuery.setVisibility(View.GONE);
        ibDelete.setVisibility(View.GONE);
        vGap.setVisibility(View.GONE);
        ibSearch.setVisibility(View.VISIBLE);
        ibFilter.setVisibility(View.GONE);

        // History is kept and capped at Utils.nSHLimit entries; tapping the tinted area outside
        // the search box closes it.
        MaterialSearchView.setMaxHistoryResults(Utils.nSHLimit);
        searchView.adjustTintAlpha(0.8f);
        searchView.setShouldKeepHistory(true);
        searchView.setShouldAnimate(true);
        searchView.setCloseOnTintClick(true);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        // A tap on a suggestion submits it at once, which reaches onQueryTextSubmit; a long press
        // only copies it into the box for editing.
        searchView.setOnItemClickListener((parent, v, position, id) -> {
            String suggest = searchView.getSuggestionAtPosition(position);
            searchView.setQuery(suggest, true);
        });
        searchView.setOnItemLongClickListener((parent, v, position, id) -> {
            String suggest = searchView.getSuggestionAtPosition(position);
            searchView.setQuery(suggest, false);

            // Consumed, so the tap that ends the long press does not submit the text.
            return true;
        });
        // Tapping the query text reopens the search box prefilled with the current query; delete
        // and search buttons open it empty.
        etQuery.setOnClickListener(v -> {
            searchView.openSearch();
            searchView.setQuery(Utils.searchQ, false);
        });
        ibDelete.setOnClickListener(v -> {
            searchView.openSearch();
            searchView.setQuery("", false);
        });
        ibSearch.setOnClickListener(v -> {
            searchView.openSearch();
            searchView.setQuery("", false);
        });
        // The filter dialog reports back through onActivityResult with request code
        // Utils.FILTER_FRAGMENT, because this fragment is set as its target.
        ibFilter.setOnClickListener(v -> {
            FilterFragment filterFragment = FilterFragment.newInstance();
            filterFragment.setTargetFragment(this, Utils.FILTER_FRAGMENT);
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                filterFragment.show(fragmentManager, "Filter_Fragment");
            }
        });

        lSonosGroup = view.findViewById(R.id.sonos_group);
        bnControllerTitle = view.findViewById(R.id.sonos_group_button);
        bnControllerTitle.setTypeface(Utils.boldPanton);
        // Called here, after bnControllerTitle is assigned, so the button shows the current
        // controllers from the first frame.
        updateControllerButton();

        loadingIndicator = view.findViewById(R.id.search_load);

        RecyclerView itemList = view.findViewById(R.id.search_list);
        itemList.setHasFixedSize(true);
        itemList.setLayoutManager(itemListLayoutManager);
        itemList.setAdapter(searchListAdapter);
        itemList.clearOnScrollListeners();
        // A fling toward later items (velocityY above 100) fades the controller group out and
        // slides it up by its own height; a fling back (below -100) brings it back. The alpha
        // checks skip starting an animation when the group is already in the target state.
        // Visibility is switched only when the animation ends, so the layout does not jump while
        // it runs.
        itemList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                if (velocityY > 100) {
                    if (lSonosGroup.getAlpha() != 0) {
                        lSonosGroup.animate().alpha(0f).setDuration(300).translationY(-lSonosGroup.getHeight()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lSonosGroup.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (velocityY < -100) {
                    if (lSonosGroup.getAlpha() != 1) {
                        lSonosGroup.animate().alpha(1f).setDuration(300).translationY(0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lSonosGroup.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // Returning false leaves the fling unhandled here, so the RecyclerView still
                // performs its normal scroll.
                return false;
            }
        });
        itemList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // top is the first child's distance from the top padding, negative when partly
                // scrolled off; scrollToPositionWithOffset later uses the pair to restore the
                // exact position.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());

                /* on scrolling down (not up) */
                if (dy > 0) {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    // Prefetch starts once the visible items reach 80% of the list. Example: 20
                    // items, first visible position 10, 6 visible, 10 + 6 = 16 >= 20 * 0.8 = 16,
                    // so the next page is requested. Only downward scrolls (dy > 0) check this.
                    if (visibleItemCount + itemListLayoutManager.findFirstVisibleItemPosition() >= totalItemCount * 0.8) {
                        // Scroll events keep firing past the threshold; the fetching flag and
                        // pageTokenSet keep them from starting the same page again.
                        if (!fetching) {
                            if (Utils.userQueried) {
                                if (Utils.searchQ != null)
                                    searchYouTubeQuery(Utils.searchQ);
                            } else {
                                fetchYouTubeTrends();
                            }
                        }
                    }
                }
            }
        });
        // Any touch on the list sets the list mode to Related before the touch is handled;
        // returning false passes every event on to the list.
        itemList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (Utils.selListMode != Utils.ListMode.Related) {
                    Utils.selListMode = Utils.ListMode.Related;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) { }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        });

        // Utils.initialized is static, so this runs once per process, not once per view. The work
        // runs on a plain background thread; fetchYouTubeTrends posts its UI changes through
        // runOnUiThread.
        if (!Utils.initialized) {
            Utils.initialized = true;

            new Thread(() -> {
                try {
                    JSONArray ytKeys = YouTube.getYTKeys();
                    if (ytKeys != null && ytKeys.length() > 0) {
                        for (int i = 0; i < ytKeys.length(); i++) {
                            YouTube.apiKeys.add(ytKeys.getString(i));
                        }
                    }
                    // Picks one of the loaded keys at random; nextInt(n) returns 0 to n - 1, so
                    // with 3 keys any of indexes 0, 1 or 2.
                    int rand = new Random().nextInt(YouTube.apiKeys.size());
                    YouTube.apiKey = YouTube.apiKeys.get(rand);

                    // Starts from a clean first-page state: no seen ids, no requested tokens, an
                    // empty token and no saved query pages.
                    Utils.mediaIdSet.clear();
                    Utils.pageTokenSet.clear();
                    Utils.pageToken = "";
                    Utils.searchList.clear();
                    queryPageMap.clear();

                    Utils.userQueried = false;
                    Utils.searchQ = null;

                    // With pageToken "" this loads the first trend page and shows the loading
                    // indicator.
                    fetchYouTubeTrends();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Shows at most one dialog, and only while mainActivity.lYouTube is invisible. The rate dialog
     * wins when not yet reviewed and Utils.canReview has reached Utils.canReviewMax; otherwise the
     * related-app dialog appears once, since its flag is cleared before showing.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            if (mainActivity.lYouTube != null && mainActivity.lYouTube.getVisibility() == View.INVISIBLE) {
                if (!Utils.reviewed && Utils.canReview >= Utils.canReviewMax) {
                    RateFragment rateFragment = RateFragment.newInstance();
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    if (fragmentManager != null) {
                        rateFragment.show(fragmentManager, "Rate_Fragment");
                    }
                } else {
                    if (Utils.shouldShownRelatedApp) {
                        Utils.shouldShownRelatedApp = false;
                        RelatedAppFragment relatedAppFragment = RelatedAppFragment.newInstance();
                        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                        if (fragmentManager != null) {
                            relatedAppFragment.show(fragmentManager, "RelatedApp_Fragment");
                        }
                    }
                }
            }
        }
    }

    /**
     * Closing the search overlay here means it is not left open over the list when the fragment
     * comes back.
     */
    @Override
    public void onPause() {
        super.onPause();

        searchView.closeSearch();
    }

    /**
     * Restores the last scroll position and picks the toolbar mode: trend mode when there is no
     * query, query mode otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (index != -1)
            itemListLayoutManager.scrollToPositionWithOffset(index, top);

        if (Utils.searchQ == null)
            backToOrigin(true);
        else
            backToOrigin(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Inflates the menu and connects the cast item to Utils.mediaRouteSelector, using a custom
     * dialog factory for the route chooser.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);

        MenuItem mediaRouteMenuItem = menu.findItem(R.id.action_cast);
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(Utils.mediaRouteSelector);
        mediaRouteActionProvider.setDialogFactory(new CustomMediaRouteDialogFactory());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow steps back one saved list. Running fetches are stopped first so they cannot
        // append old results to the restored list, and fetching is cleared so the restored list
        // can page again.
        if (id == android.R.id.home) {
            if (trendThread.isRunning())
                trendThread.stop();
            if (searchThread.isRunning())
                searchThread.stop();
            fetching = false;

            // No saved lists left means nowhere to go back to except the trend layout.
            if (queryPageMap.isEmpty()) {
                Utils.userQueried = false;
                Utils.searchQ = null;

                backToOrigin(true);
                searchView.clearFocus();
            } else {
                // Pops the newest saved list. Example: map {"", "dogs"} while showing "birds": up
                // restores the "dogs" list and its scroll position; pressing up again pops "",
                // empties the map and restores the trend list in trend mode.
                Object[] queryArr = queryPageMap.keySet().toArray();
                if (queryArr.length > 0) {
                    Utils.searchQ = (String) queryArr[queryArr.length - 1];
                    QueryPage queryPage = queryPageMap.remove(Utils.searchQ);
                    if (queryPage != null) {
                        // Popping the "" entry empties the map, so the restored list is the trend
                        // list and the toolbar returns to trend mode; the restore below still
                        // runs.
                        if (queryPageMap.isEmpty()) {
                            Utils.userQueried = false;
                            Utils.searchQ = null;

                            backToOrigin(true);
                            searchView.clearFocus();
                        }

                        // Everything below puts back the saved page token, scroll offsets, seen
                        // ids, requested tokens and items, so paging resumes where that list
                        // stopped.
                        etQuery.setText(Utils.searchQ);
                        Utils.pageToken = queryPage.pageToken;
                        index = queryPage.scrollIndex;
                        top = queryPage.scrollTop;

                        Utils.mediaIdSet.clear();
                        Utils.mediaIdSet.addAll(queryPage.mediaIdSet);
                        Utils.pageTokenSet.clear();
                        Utils.pageTokenSet.addAll(queryPage.pageTokenSet);
                        Utils.searchList.clear();
                        searchListAdapter.addItemList(queryPage.mediaList);

                        // The list comes from memory, so any spinner left from a stopped fetch is
                        // hidden.
                        loadingIndicator.setVisibility(View.GONE);

                        if (index != -1)
                            itemListLayoutManager.scrollToPositionWithOffset(index, top);
                    }
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Handles two request codes here: the filter dialog result and speech input from the search
     * view's voice button. All others go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            /* Result of the filter dialog */
            case Utils.FILTER_FRAGMENT:
                // A changed filter restarts the current query from page one.
                if (resultCode == Activity.RESULT_OK) {
                    Utils.mediaIdSet.clear();
                    Utils.pageTokenSet.clear();
                    Utils.pageToken = "";
                    searchListAdapter.clearItemList();

                    if (Utils.searchQ != null)
                        searchYouTubeQuery(Utils.searchQ);
                }
                break;

            /* Result of speech recognition */
            case MaterialSearchView.REQUEST_VOICE:
                if (resultCode == Activity.RESULT_OK) {
                    // Retrieve and display the text
                    ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, top-ranked recognition result is used; an empty or missing
                    // result list changes nothing.
                    if (textMatchList != null && textMatchList.size() > 0) {
                        String query = textMatchList.get(0);
                        if (!TextUtils.isEmpty(query)) {
                            // Open search view and put the new query in without submitting it.
                            searchView.openSearch();
                            searchView.setQuery(query, false);
                        }
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Can be called from any thread, since the UI work is posted with runOnUiThread. It does
     * nothing when the fragment is detached. The button is looked up again from the view if the
     * field is still null.
     */
    public void updateControllerButton() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                View view = getView();
                if (this.bnControllerTitle == null && view != null) {
                    this.bnControllerTitle = view.findViewById(R.id.sonos_group_button);
                    this.bnControllerTitle.setTypeface(Utils.boldPanton);
                }
                // Controllers are still being discovered while the map is empty, so the button
                // shows a discovering message and is disabled.
                if (Utils.allControllers.isEmpty()) {
                    if (this.bnControllerTitle != null) {
                        this.bnControllerTitle.setText(R.string.discovery_info_discovering);
                        this.bnControllerTitle.setEnabled(false);
                    }
                } else {
                    String text = "";
                    // Joins the names of active controllers with " + ". Example: active "Kitchen"
                    // and "Den" give "Kitchen + Den". With none active the text stays empty but
                    // the button is still enabled.
                    for (SonosController ctr : Utils.allControllers.values()) {
                        if (ctr.active) {
                            if (text.equals("")) {
                                text = ctr.name;
                            } else {
                                text = String.format("%s + %s", text, ctr.name);
                            }
                        }
                    }
                    if (this.bnControllerTitle != null) {
                        this.bnControllerTitle.setText(text);
                        this.bnControllerTitle.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * These delegating methods require onCreateView to have run, since searchView is assigned
     * there.
     */
    public boolean isSearchViewOpen() {
        return searchView.isOpen();
    }

    public void openSearch() {
        searchView.openSearch();
    }

    public void closeSearch() {
        searchView.closeSearch();
    }

    public void setQuery(String query, boolean submit) {
        searchView.setQuery(query, submit);
    }

    public void clearHistory() {
        searchView.clearHistory();
    }

    /**
     * true switches the toolbar to trend mode (title, search button, no up arrow); false switches
     * to query mode (query text, delete and filter buttons, up arrow, no title). Work is posted to
     * the UI thread and each view is null-checked, since callers may run before the view exists.
     */
    private void backToOrigin(boolean b) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                if (b) {
                    if (etQuery != null)
                        etQuery.setVisibility(View.GONE);
                    if (ibDelete != null)
                        ibDelete.setVisibility(View.GONE);
                    if (vGap != null)
                        vGap.setVisibility(View.GONE);
                    if (ibSearch != null)
                        ibSearch.setVisibility(View.VISIBLE);
                    if (ibFilter != null)
                        ibFilter.setVisibility(View.GONE);

                    ActionBar actionBar = mainActivity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                } else {
                    if (etQuery != null) {
                        etQuery.setText(Utils.searchQ);
                        etQuery.setVisibility(View.VISIBLE);
                    }
                    if (ibDelete != null)
                        ibDelete.setVisibility(View.VISIBLE);
                    if (vGap != null)
                        vGap.setVisibility(View.VISIBLE);
                    if (ibSearch != null)
                        ibSearch.setVisibility(View.GONE);
                    if (ibFilter != null)
                        ibFilter.setVisibility(View.VISIBLE);

                    ActionBar actionBar = mainActivity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                }
            });
        }
    }

    /*
     ***************************
     * Networking for YouTube. *
     ***************************
     */

    public class TrendThread implements Runnable {
        private Thread worker;
        /**
         * Set by start() and cleared by stop(); run() reads it after each network call to drop
         * results that arrived after the fetch was replaced.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        TrendThread() { }

        boolean isRunning() {
            return running.get();
        }

        /**
         * Creates a new thread on every call, so each start runs a fresh fetch.
         */
        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        /**
         * Clears the flag before interrupting, so a worker woken by the interrupt already sees
         * itself as stopped.
         */
        void stop() {
            running.set(false);
            worker.interrupt();
        }

        /**
         * Fetches one trend page, turns the items into Media objects and appends them to the
         * adapter. The spinners are reset afterwards. The call to YouTube.fetchTrends blocks this
         * worker thread, not the UI.
         */
        @Override
        public void run() {
            List<Media> mediaList = new ArrayList<>();
            JSONObject jsonObject = YouTube.fetchTrends();

            // A null response while still running counts as a failure; a stop makes the result be
            // ignored whatever it is.
            if (isRunning() && jsonObject != null) {
                try {
                    // A missing nextPageToken means this was the last page; pageToken becomes
                    // null, and the next fetch call shows a "no more videos" message instead of
                    // requesting.
                    if (jsonObject.has("nextPageToken"))
                        Utils.pageToken = jsonObject.getString("nextPageToken");
                    else
                        Utils.pageToken = null;

                    JSONArray jsonItems = jsonObject.getJSONArray("items");

                    for (int i = 0; i < jsonItems.length(); i++) {
                        JSONObject json = jsonItems.getJSONObject(i);
                        if (json.has("id")) {
                            String mediaId = json.getString("id");
                            // Ids already in mediaIdSet are skipped, so overlapping pages do not
                            // list a video twice.
                            if (!Utils.mediaIdSet.contains(mediaId)) {
                                if (json.has("snippet")) {
                                    JSONObject jSnippet = json.getJSONObject("snippet");
                                    // Items whose liveBroadcastContent is anything but "none" are
                                    // left out; items without that field are kept.
                                    if (!jSnippet.has("liveBroadcastContent") || jSnippet.getString("liveBroadcastContent").equals("none")) {
                                        String title = null;
                                        String description = null;
                                        String channelTitle = null;
                                        String publishedAt = null;
                                        if (jSnippet.has("title"))
                                            title = StringEscapeUtils.unescapeXml(jSnippet.getString("title"));
                                        if (jSnippet.has("description"))
                                            description = jSnippet.getString("description");
                                        if (jSnippet.has("channelTitle"))
                                            channelTitle = jSnippet.getString("channelTitle");
                                        if (jSnippet.has("publishedAt"))
                                            publishedAt = jSnippet.getString("publishedAt");

                                        String med = null;
                                        String thumb = null;
                                        /* Only items with thumbnails are listed. */
                                        if (jSnippet.has("thumbnails")) {
                                            JSONObject jThumbnails = jSnippet.getJSONObject("thumbnails");

                                            // The medium URL is kept as its own field; the large
                                            // thumbnail prefers maxres, then standard, then high,
                                            // and falls back to the medium URL only when none of
                                            // those three entries exist.
                                            if (jThumbnails.has("medium")) {
                                                JSONObject jMedium = jThumbnails.getJSONObject("medium");
                                                if (jMedium.has("url"))
                                                    med = jMedium.getString("url");
                                            }
                                            if (jThumbnails.has("maxres")) {
                                                JSONObject jMaxres = jThumbnails.getJSONObject("maxres");
                                                if (jMaxres.has("url"))
                                                    thumb = jMaxres.getString("url");
                                            } else if (jThumbnails.has("standard")) {
                                                JSONObject jStandard = jThumbnails.getJSONObject("standard");
                                                if (jStandard.has("url"))
                                                    thumb = jStandard.getString("url");
                                            } else if (jThumbnails.has("high")) {
                                                JSONObject jHigh = jThumbnails.getJSONObject("high");
                                                if (jHigh.has("url"))
                                                    thumb = jHigh.getString("url");
                                            } else if (med != null) {
                                                thumb = med;
                                            }

                                            String duration = null;
                                            String quality = null;
                                            // Durations go through Utils.convertDuration before
                                            // display; missing fields stay null and cause the item
                                            // to be dropped at the end.
                                            if (json.has("contentDetails")) {
                                                JSONObject jContentDetails = json.getJSONObject("contentDetails");
                                                if (jContentDetails.has("duration"))
                                                    duration = Utils.convertDuration(jContentDetails.getString("duration"));
                                                if (jContentDetails.has("definition"))
                                                    quality = jContentDetails.getString("definition");
                                            }

                                            String viewCount = null;
                                            String likeCount = null;
                                            String dislikeCount = null;
                                            if (json.has("statistics")) {
                                                JSONObject jStatistics = json.getJSONObject("statistics");
                                                if (jStatistics.has("viewCount")) {
                                                    viewCount = jStatistics.getString("viewCount");
                                                    // Count formatting needs the activity; when the
                                                    // fragment is detached the raw count string from the
                                                    // response is kept.
                                                    MainActivity mainActivity = (MainActivity) getActivity();
                                                    if (mainActivity != null && viewCount != null)
                                                        viewCount = Utils.converCount(mainActivity, viewCount);
                                                }
                                                if (jStatistics.has("likeCount")) {
                                                    likeCount = jStatistics.getString("likeCount");
                                                    MainActivity mainActivity = (MainActivity) getActivity();
                                                    if (mainActivity != null && likeCount != null)
                                                        likeCount = Utils.converCount(mainActivity, likeCount);
                                                }
                                                if (jStatistics.has("dislikeCount")) {
                                                    dislikeCount = jStatistics.getString("dislikeCount");
                                                    MainActivity mainActivity = (MainActivity) getActivity();
                                                    if (mainActivity != null && dislikeCount != null)
                                                        dislikeCount = Utils.converCount(mainActivity, dislikeCount);
                                                }
                                            }

                                            // The id is recorded even when the final filter later
                                            // drops the item, so later pages skip it too.
                                            Utils.mediaIdSet.add(mediaId);
                                            mediaList.add(new Media(mediaId, "youtube#video", title, channelTitle, publishedAt, med, thumb, description, duration, viewCount, likeCount, dislikeCount, quality));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only videos with a duration, a definition and a view count are shown; the
                    // others are discarded here.
                    if (isRunning()) {
                        List<Media> medList = new ArrayList<>();
                        for (Media media : mediaList) {
                            if (media.duration != null && media.quality != null && media.views != null)
                                medList.add(media);
                        }
                        searchListAdapter.addItemList(medList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isRunning()) {
                // A failed page may be asked for once more.
                Utils.pageTokenSet.remove(Utils.pageToken);
            }

            // Runs whether the fetch succeeded, failed to parse or was stopped, so the spinners
            // always clear. Resetting fetching lets the next page be requested; a stopped worker
            // leaves it to the fetch that replaced it.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    loadingIndicator.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                });
            }

            if (isRunning())
                fetching = false;
        }
    }

    /**
     * Runs one search request, then fetches details for the found videos, playlists and channels
     * in three batch requests, and appends the merged results in search order. It shares the
     * start, stop and running-flag scheme of TrendThread.
     */
    public class SearchThread implements Runnable {
        private Thread worker;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private String query;

        SearchThread() { }

        void setQuery(String query) {
            this.query = query;
        }

        boolean isRunning() {
            return running.get();
        }

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop() {
            running.set(false);
            worker.interrupt();
        }

        @Override
        public void run() {
            // One map per kind; their key sets give the ids sent in each batch detail request, in
            // the order they were found.
            LinkedHashMap<String, Integer> videoIndex = new LinkedHashMap<>();
            LinkedHashMap<String, Integer> playlistIndex = new LinkedHashMap<>();
            LinkedHashMap<String, Integer> channelIndex = new LinkedHashMap<>();

            // searchList is a HashMap and keeps no order, so medIdList records the order of the
            // search response for the final list.
            List<String> medIdList = new ArrayList<>();
            Map<String, Media> searchList = new HashMap<>();

            // The search call blocks this worker. After it and after each detail call, isRunning()
            // is checked so a replaced search adds nothing.
            JSONObject jObject = YouTube.searchQuery(query);
            if (isRunning() && jObject != null) {
                try {
                    if (jObject.has("nextPageToken"))
                        Utils.pageToken = jObject.getString("nextPageToken");
                    else
                        Utils.pageToken = null;

                    JSONArray jItems = jObject.getJSONArray("items");

                    for (int i = 0; i < jItems.length(); i++) {
                        JSONObject json = jItems.getJSONObject(i);
                        if (!json.has("id"))
                            continue;

                        String mediaId = null;
                        JSONObject jId = json.getJSONObject("id");
                        if (!jId.has("kind"))
                            continue;
                        String kind = jId.getString("kind");
                        // The id field name depends on the kind; any other kind is skipped by the
                        // default branch's continue.
                        switch (kind) {
                            case "youtube#video":
                                if (jId.has("videoId"))
                                    mediaId = jId.getString("videoId");
                                break;

                            case "youtube#playlist":
                                if (jId.has("playlistId"))
                                    mediaId = jId.getString("playlistId");
                                break;

                            case "youtube#channel":
                                if (jId.has("channelId"))
                                    mediaId = jId.getString("channelId");
                                break;

                            default:
                                continue;
                        }

                        // Skips items without an id and ids already shown on earlier pages of this
                        // list.
                        if (mediaId != null && !Utils.mediaIdSet.contains(mediaId)) {
                            if (json.has("snippet")) {
                                JSONObject jSnippet = json.getJSONObject("snippet");
                                if (!jSnippet.has("liveBroadcastContent") || jSnippet.getString("liveBroadcastContent").equals("none")) {
                                    String title = null;
                                    String description = null;
                                    String channelTitle = null;
                                    String publishedAt = null;

                                    if (jSnippet.has("title"))
                                        title = StringEscapeUtils.unescapeXml(jSnippet.getString("title"));
                                    if (jSnippet.has("description"))
                                        description = jSnippet.getString("description");
                                    if (jSnippet.has("channelTitle"))
                                        channelTitle = jSnippet.getString("channelTitle");
                                    if (jSnippet.has("publishedAt"))
                                        publishedAt = jSnippet.getString("publishedAt");

                                    String med = null;
                                    String thumb = null;
                                    /* Only items with thumbnails are listed. */
                                    if (jSnippet.has("thumbnails")) {
                                        JSONObject jThumbnails = jSnippet.getJSONObject("thumbnails");

                                        if (jThumbnails.has("medium")) {
                                            JSONObject jMedium = jThumbnails.getJSONObject("medium");
                                            if (jMedium.has("url"))
                                                med = jMedium.getString("url");
                                        }
                                        if (jThumbnails.has("maxres")) {
                                            JSONObject jMaxres = jThumbnails.getJSONObject("maxres");
                                            if (jMaxres.has("url"))
                                                thumb = jMaxres.getString("url");
                                        } else if (jThumbnails.has("standard")) {
                                            JSONObject jStandard = jThumbnails.getJSONObject("standard");
                                            if (jStandard.has("url"))
                                                thumb = jStandard.getString("url");
                                        } else if (jThumbnails.has("high")) {
                                            JSONObject jHigh = jThumbnails.getJSONObject("high");
                                            if (jHigh.has("url"))
                                                thumb = jHigh.getString("url");
                                        } else if (med != null) {
                                            thumb = med;
                                        }

                                        // Anything reaching the default branch is a channel, since
                                        // the first switch lets only three kinds through.
                                        switch (kind) {
                                            case "youtube#video":
                                                videoIndex.put(mediaId, searchList.size());
                                                break;

                                            case "youtube#playlist":
                                                playlistIndex.put(mediaId, searchList.size());
                                                break;

                                            default:
                                                channelIndex.put(mediaId, searchList.size());
                                                break;
                                        }

                                        medIdList.add(mediaId);
                                        Utils.mediaIdSet.add(mediaId);

                                        // This constructor takes no duration or counts; they are
                                        // filled in from the detail responses below.
                                        searchList.put(mediaId, new Media(mediaId, kind, title, channelTitle, publishedAt, med, thumb, description));
                                    }
                                }
                            }
                        }
                    }

                    // Video details bring duration, definition and view, like and dislike counts;
                    // the response items are matched back to the Media objects by id.
                    JSONObject jVideos = YouTube.getVideoDetails(videoIndex.keySet().toArray(), "contentDetails,statistics");
                    if (isRunning() && jVideos != null) {
                        JSONArray jVideoItems = jVideos.getJSONArray("items");

                        for (int j = 0; j < jVideoItems.length(); j++) {
                            JSONObject json = jVideoItems.getJSONObject(j);

                            if (json.has("id")) {
                                String mediaId = json.getString("id");

                                String duration = null;
                                String quality = null;
                                if (json.has("contentDetails")) {
                                    JSONObject jContentDetails = json.getJSONObject("contentDetails");
                                    if (jContentDetails.has("duration"))
                                        duration = jContentDetails.getString("duration");
                                    if (duration != null) {
                                        duration = Utils.convertDuration(duration);
                                    }
                                    if (jContentDetails.has("definition")) {
                                        quality = jContentDetails.getString("definition");
                                    }
                                }

                                String viewCount = null;
                                String likeCount = null;
                                String dislikeCount = null;
                                if (json.has("statistics")) {
                                    JSONObject jStatistics = json.getJSONObject("statistics");
                                    if (jStatistics.has("viewCount")) {
                                        viewCount = jStatistics.getString("viewCount");
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null && viewCount != null)
                                            viewCount = Utils.converCount(mainActivity, viewCount);
                                    }
                                    if (jStatistics.has("likeCount")) {
                                        likeCount = jStatistics.getString("likeCount");
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null && likeCount != null)
                                            likeCount = Utils.converCount(mainActivity, likeCount);
                                    }
                                    if (jStatistics.has("dislikeCount")) {
                                        dislikeCount = jStatistics.getString("dislikeCount");
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null && dislikeCount != null)
                                            dislikeCount = Utils.converCount(mainActivity, dislikeCount);
                                    }
                                }

                                // Details are written into the Media object already stored under
                                // this id.
                                Media media = searchList.get(mediaId);
                                media.duration = duration;
                                media.quality = quality;
                                media.views = viewCount;
                                media.likes = likeCount;
                                media.dislikes = dislikeCount;

                                searchList.put(mediaId, media);
                            }
                        }
                    }

                    // Playlist details only bring the item count.
                    JSONObject jPlaylists = YouTube.getPlaylistDetails(playlistIndex.keySet().toArray(), "contentDetails");
                    if (isRunning() && jPlaylists != null) {
                        JSONArray jPlaylistItems = jPlaylists.getJSONArray("items");

                        for (int j = 0; j < jPlaylistItems.length(); j++) {
                            JSONObject json = jPlaylistItems.getJSONObject(j);

                            if (json.has("id")) {
                                String mediaId = json.getString("id");

                                // A playlist without itemCount keeps 0 items; playlists are listed
                                // whatever their count.
                                int items = 0;
                                if (json.has("contentDetails")) {
                                    JSONObject jContentDetails = json.getJSONObject("contentDetails");
                                    if (jContentDetails.has("itemCount"))
                                        items = jContentDetails.getInt("itemCount");
                                }

                                Media media = searchList.get(mediaId);
                                media.items = items;

                                searchList.put(mediaId, media);
                            }
                        }
                    }

                    // Channel details bring view and subscriber counts; channels missing either
                    // one are dropped below.
                    JSONObject jChannels = YouTube.getChannelDetails(channelIndex.keySet().toArray(), "statistics");
                    if (isRunning() && jChannels != null) {
                        JSONArray jChannelItems = jChannels.getJSONArray("items");

                        for (int j = 0; j < jChannelItems.length(); j++) {
                            JSONObject json = jChannelItems.getJSONObject(j);

                            if (json.has("id")) {
                                String mediaId = json.getString("id");

                                String viewCount = null;
                                String subscribeCount = null;
                                if (json.has("statistics")) {
                                    JSONObject jStatistics = json.getJSONObject("statistics");
                                    if (jStatistics.has("viewCount")) {
                                        viewCount = jStatistics.getString("viewCount");
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null && viewCount != null)
                                            viewCount = Utils.converCount(mainActivity, viewCount);
                                    }
                                    if (jStatistics.has("subscriberCount")) {
                                        subscribeCount = jStatistics.getString("subscriberCount");
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity != null && subscribeCount != null)
                                            subscribeCount = Utils.converCount(mainActivity, subscribeCount);
                                    }
                                }

                                Media media = searchList.get(mediaId);
                                media.views = viewCount;
                                media.subscribers = subscribeCount;

                                searchList.put(mediaId, media);
                            }
                        }
                    }

                    if (isRunning()) {
                        List<Media> medList = new ArrayList<>();
                        for (String mediaId : medIdList) {
                            if (!searchList.containsKey(mediaId))
                                continue;
                            Media media = searchList.get(mediaId);
                            // Filter by kind. Videos need duration, definition and views;
                            // playlists always pass; channels need views and subscribers. So a
                            // video whose details request failed is dropped while playlists still
                            // appear.
                            switch (media.kind) {
                                case "youtube#video":
                                    if (media.duration != null && media.quality != null && media.views != null)
                                        medList.add(media);
                                    break;

                                case "youtube#playlist":
                                    medList.add(media);
                                    break;

                                default:
                                    if (media.views != null && media.subscribers != null)
                                        medList.add(media);
                                    break;
                            }
                        }
                        searchListAdapter.addItemList(medList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isRunning()) {
                // A failed page may be asked for once more.
                Utils.pageTokenSet.remove(Utils.pageToken);
            }

            // As with trends, this always clears the spinners, even after a JSONException or a
            // stop, and the fetching flag unless a newer fetch replaced this one.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    loadingIndicator.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                });
            }

            if (isRunning())
                fetching = false;
        }
    }

    /**
     * Starts a worker for the next trend page unless the end was reached, a fetch is already
     * running, or this page token was already requested. The swipe spinner is stopped whenever
     * nothing is started.
     */
    private void fetchYouTubeTrends() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        // A null token means the previous page was the last one.
        if (Utils.pageToken == null) {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    mainActivity.showMessage(R.string.no_more_videos);
                    swipe.setRefreshing(false);
                });
            }
            return;
        }

        // Runs before the guard below, so a first-page request can stop an old fetch and reset
        // fetching, then pass the check.
        stopOldListFetch();

        // pageTokenSet keeps the same page from being requested twice, for example when onScrolled
        // fires repeatedly near the end of the list. The token is recorded before the thread
        // starts, so a second call sees it at once, and taken out if the request fails.
        if (!fetching && !Utils.pageTokenSet.contains(Utils.pageToken)) {
            fetching = true;
            Utils.pageTokenSet.add(Utils.pageToken);
            // The central spinner appears only for a first page; later pages load while the list
            // stays visible.
            if (Utils.pageToken.equals("") && mainActivity != null)
                mainActivity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));

            /* Fetch YouTube trend list. Each fetch has its own worker and running flag. */
            trendThread = new TrendThread();
            trendThread.start();
        } else {
            // The swipe spinner is stopped here because no worker will run to stop it.
            if (mainActivity != null)
                mainActivity.runOnUiThread(() -> swipe.setRefreshing(false));
        }
    }

    /**
     * A first page starts a new list, so a fetch still in flight belongs to the old one: it is
     * stopped, adds nothing and leaves fetching to the fetch that follows.
     */
    private void stopOldListFetch() {
        // Only first-page requests stop an older fetch. Example: a page-3 fetch of the previous
        // query is running when a new query is submitted with pageToken "": that fetch is stopped
        // and fetching reset. A page-2 request with fetching set is refused instead.
        if (fetching && Utils.pageToken.equals("")) {
            if (trendThread.isRunning())
                trendThread.stop();
            if (searchThread.isRunning())
                searchThread.stop();
            fetching = false;
        }
    }

    /**
     * Follows the same steps as fetchYouTubeTrends, with a "no more results" message at the end of
     * results and a SearchThread as the worker.
     */
    private void searchYouTubeQuery(String query) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (Utils.pageToken == null) {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    mainActivity.showMessage(R.string.no_more_results);
                    swipe.setRefreshing(false);
                });
            }
            return;
        }

        stopOldListFetch();

        // Also refuses to search while the query or Utils.selType is empty.
        if (!query.equals("") && !Utils.selType.equals("") && !fetching && !Utils.pageTokenSet.contains(Utils.pageToken)) {
            fetching = true;
            Utils.pageTokenSet.add(Utils.pageToken);
            if (Utils.pageToken.equals("") && mainActivity != null)
                mainActivity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));

            // A fresh SearchThread per request keeps the stopped worker's flag false, so its late
            // result is dropped.
            searchThread = new SearchThread();
            searchThread.setQuery(query);
            searchThread.start();
        } else {
            if (mainActivity != null)
                mainActivity.runOnUiThread(() -> swipe.setRefreshing(false));
        }
    }

    /*****************
     * Auto Complete *
     *****************/

    public class SuggestionThread implements Runnable {
        private Thread worker;
        private final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Set before start() and read once by run().
         */
        String query = "";

        SuggestionThread() { }

        boolean isRunning() {
            return running.get();
        }

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop() {
            running.set(false);
            worker.interrupt();
        }

        /**
         * autocomplete blocks this worker thread; a null result, from a failed request or a short
         * response, leaves the current suggestions in place.
         */
        @Override
        public void run() {
            JSONArray jSuggestions = autocomplete(query);
            if (jSuggestions != null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(() -> {
                        // A worker stopped by a later keystroke leaves the newer suggestions.
                        if (!isRunning())
                            return;
                        // The list is cleared and refilled in one UI task, so old and new
                        // suggestions are never mixed.
                        searchView.clearSuggestions();
                        try {
                            for (int i = 0; i < jSuggestions.length(); i++) {
                                searchView.addSuggestion(jSuggestions.getString(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
    }

    /**
     * Requests completion suggestions for the query from Utils.suggestUrl and returns the second
     * element of the response array as the suggestion list. Returns null on a failed request, a
     * response with fewer than two elements or a parse error.
     */
    private JSONArray autocomplete(String query) {
        ANRequest request = AndroidNetworking.get(Utils.suggestUrl)
                .addQueryParameter("client", "firefox")
                .addQueryParameter("ds", "yt")
                .addQueryParameter("q", query)
                .setPriority(Priority.IMMEDIATE)
                .build();
        // executeForJSONArray runs the request synchronously, so this method must not be called on
        // the UI thread; SuggestionThread calls it from its worker.
        ANResponse<JSONArray> response = request.executeForJSONArray();

        if (response.isSuccess()) {
            JSONArray jSuggestions = response.getResult();
            try {
                // Only element 1 is read; a response with fewer than two elements falls through to
                // null.
                if (jSuggestions.length() >= 2)
                    return jSuggestions.getJSONArray(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
