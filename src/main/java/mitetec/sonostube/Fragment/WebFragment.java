package mitetec.sonostube.Fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Model.YouTube;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.util.Arrays;

/**
 * Shows the YouTube site (Utils.youtubeWebUrl) in place of the tabs for importing playlists. Every
 * page whose address holds list=<id> is imported into Utils.ytPlaylists. MainActivity.importYouTube
 * shows it; the close button (closeWeb) and back on the home page return to the library.
 */
public class WebFragment extends Fragment {

    private WebView webView = null;

    public static WebFragment newInstance() {
        return new WebFragment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        TextView hint = view.findViewById(R.id.web_hint);
        hint.setTypeface(Utils.regularPanton);

        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Called for every new address, also when the site changes it by script without
            // loading a page.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                importPlaylist(url);
            }
        });
        // Each time the view is made again the site starts from its home page.
        webView.loadUrl(Utils.youtubeWebUrl);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
        webView = null;
    }

    /**
     * True from the time it is placed in the container until it is replaced.
     */
    public boolean isOpen() {
        return isAdded();
    }

    /**
     * True when the web history has nothing to go back to.
     */
    public boolean isHomePage() {
        return webView == null || !webView.canGoBack();
    }

    public void back() {
        if (webView != null)
            webView.goBack();
    }

    /**
     * Title and thumbnail come from the API on a worker thread; the entry is stored as
     * [title, thumbnail] on the UI thread, where the lists read the map.
     */
    private void importPlaylist(String url) {
        MainActivity activity = (MainActivity) getActivity();
        String playlistId = Uri.parse(url).getQueryParameter("list");
        if (activity == null || playlistId == null || playlistId.isEmpty())
            return;

        if (Utils.ytPlaylists.containsKey(playlistId)) {
            activity.showMessage(R.string.already_existed);
            return;
        }

        new Thread(() -> {
            String[] info = YouTube.getPlaylistInfo(playlistId);
            activity.runOnUiThread(() -> {
                if (info[0] == null)
                    activity.showMessage(R.string.playlist_not_exist);
                // Checked again: the same address may have been reported twice while fetching.
                else if (!Utils.ytPlaylists.containsKey(playlistId) && Utils.isStoragePermissionGranted(activity)) {
                    Utils.ytPlaylists.put(playlistId, Arrays.asList(info[0], info[1]));
                    Utils.saveYouTubePlaylists(activity);
                    activity.showMessage(R.string.added);
                }
            });
        }).start();
    }
}
