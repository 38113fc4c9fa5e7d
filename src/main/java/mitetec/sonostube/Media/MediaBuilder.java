/*
 * Fills search-result rows and the now-playing details block from Media items and shared Utils
 * state, and attaches each row's tap handlers. SearchListAdapter calls buildVideo, buildPlaylist
 * or buildChannel according to the holder class, and buildContent fills a ContentHolder from
 * Utils.curVideo. The handlers read and write static Utils fields when they run, including the
 * video id waiting to be added to a playlist, the autoplay flag and the trial start date. Playback
 * goes to MainActivity through toggle or playVideo. Each row builder first stamps item.kind, so
 * the Media records which row type it was shown in.
 */
package mitetec.sonostube.Media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.AddPlaylistFragment;
import mitetec.sonostube.Fragment.CreateFragment;
import mitetec.sonostube.Fragment.SubscriptionVideosFragment;
import mitetec.sonostube.Fragment.YouTubePlaylistVideosFragment;
import mitetec.sonostube.Model.ImageErrorLoadingListener;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only the activity and the image settings and keeps no per-row state, so one instance can
 * bind any number of rows; every value shown comes from the item passed in or from Utils.
 */
class MediaBuilder {
    private MainActivity activity;

    /**
     * Process-wide loader singleton; displayImage needs it to have been initialised with a
     * configuration before the first row binds.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Memory caching is switched on and disk caching is left at the builder default, so a
     * thumbnail scrolled back into view can come from memory instead of being loaded again.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();

    MediaBuilder(MainActivity pActivity) {
        activity = pActivity;
    }

    /**
     * Nothing is touched when Utils.curVideo is null, so the views keep their earlier text. Likes,
     * dislikes, title and description are only overwritten when non-null, so a missing field
     * leaves the previous value showing.
     */
    void buildContent(final ContentHolder holder) {
        if (Utils.curVideo != null) {
            if (Utils.curVideo.title != null)
                holder.tvContentTitle.setText(Utils.curVideo.title);

            // The watch_views format gets the raw views value, and " · " plus the converted time
            // is added only when time is set and convertTime returns non-null; otherwise the line
            // shows the views part alone.
            String info = String.format(activity.getString(R.string.watch_views), Utils.curVideo.views);
            if (Utils.curVideo.time != null) {
                String display = Utils.convertTime(activity, Utils.curVideo.time);
                if (display != null)
                    info = info + " · " + display;
            }
            holder.tvContentViewsTime.setText(info);

            if (Utils.curVideo.likes != null)
                holder.tvLikes.setText(Utils.curVideo.likes);
            if (Utils.curVideo.dislikes != null)
                holder.tvDislikes.setText(Utils.curVideo.dislikes);

            if (Utils.curVideo.description != null)
                holder.tvContentDescription.setText(Utils.curVideo.description);

            // Utils.openedDescription decides the state on every rebuild, so the open or closed
            // description survives the block being bound again; the icon and the visibility always
            // change together.
            if (Utils.openedDescription) {
                holder.ibDescription.setImageResource(R.mipmap.close_description);
                holder.tvContentDescription.setVisibility(View.VISIBLE);
            } else {
                holder.ibDescription.setImageResource(R.mipmap.open_description);
                holder.tvContentDescription.setVisibility(View.GONE);
            }

            // This handler reads Utils.curVideo when tapped, not when bound, so it adds whichever
            // video is current at that moment.
            holder.ibAddToList.setOnClickListener(view -> {
                if (Utils.isStoragePermissionGranted(activity)) {
                    // With no stored playlists there is nothing to pick from, so the create dialog
                    // opens; otherwise the picker of existing playlists opens.
                    if (Utils.stPlaylists.isEmpty()) {
                        CreateFragment dialog = CreateFragment.newInstance();
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if (fm != null) {
                            // Utils.toAddVideoId is the channel through which the dialog learns
                            // which video to add, so it must be set before show; if the fragment
                            // manager is null, neither the id nor the dialog is touched.
                            Utils.toAddVideoId = Utils.curVideo.mediaId;
                            dialog.show(fm, "Create_Fragment");
                        }
                    } else {
                        AddPlaylistFragment dialog = AddPlaylistFragment.newInstance();
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if (fm != null) {
                            Utils.toAddVideoId = Utils.curVideo.mediaId;
                            dialog.show(fm, "Add_Playlist_Fragment");
                        }
                    }
                }
            });

            // The autoplay row appears only in Related list mode; every other mode hides it and
            // takes up no space.
            if (Utils.selListMode == Utils.ListMode.Related)
                holder.vAutoplay.setVisibility(View.VISIBLE);
            else
                holder.vAutoplay.setVisibility(View.GONE);

            // The stored flag is applied before the new listener is attached, so restoring the
            // switch does not write the preference through this listener; after that, each toggle
            // updates Utils.autoplay and saves it with apply, which writes in the background.
            holder.swAutoplay.setChecked(Utils.autoplay);
            holder.swAutoplay.setOnCheckedChangeListener((button, state) -> {
                Utils.autoplay = state;
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(activity.getString(R.string.key_autoplay), Utils.autoplay);
                editor.apply();
            });
        }
    }

    /**
     * position is the row's index in the adapter list; it is copied into item.position only when
     * this item is sent to playVideo.
     */
    void buildVideo(final VideoHolder holder, final Media item, final int position) {
        // Overwrites whatever kind the item arrived with, so the Media now matches the row type it
        // was shown as.
        item.kind = "youtube#video";

        // INVISIBLE rather than GONE keeps the missing title's space in the layout, so rows with
        // and without a title line up the same; source and quality follow the same rule.
        if (item.title != null) {
            holder.tvTitle.setText(item.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else
            holder.tvTitle.setVisibility(View.INVISIBLE);

        if (item.source != null) {
            holder.tvSource.setText(item.source);
            holder.tvSource.setVisibility(View.VISIBLE);
        } else
            holder.tvSource.setVisibility(View.INVISIBLE);

        // item.quality is dereferenced here, so it must be non-null; only the exact lowercase
        // string "hd" shows the badge.
        if (item.quality.equals("hd")) {
            holder.tvQuality.setText(R.string.video_hd);
            holder.tvQuality.setVisibility(View.VISIBLE);
        } else
            holder.tvQuality.setVisibility(View.INVISIBLE);
        holder.tvDuration.setText(item.duration);

        String info = String.format(activity.getString(R.string.watch_views), item.views);
        if (item.time != null) {
            String display = Utils.convertTime(activity, item.time);
            if (display != null)
                info = info + " · " + display;
        }
        holder.tvViewsTime.setText(info);

        // The placeholder is set first so a recycled row never keeps the previous item's
        // thumbnail, either while loading or when this item has no URL.
        holder.ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_video);
        if (item.thumbnailURL != null)
            imageLoader.displayImage(item.thumbnailURL, holder.ivThumbnail, options, new ImageErrorLoadingListener());

        // Add the video to playlist
        holder.ibAddToList.setOnClickListener(view -> {
            if (Utils.isStoragePermissionGranted(activity)) {
                if (Utils.stPlaylists.isEmpty()) {
                    CreateFragment dialog = CreateFragment.newInstance();
                    FragmentManager fm = activity.getSupportFragmentManager();
                    if (fm != null) {
                        Utils.toAddVideoId = item.mediaId;
                        dialog.show(fm, "Create_Fragment");
                    }
                } else {
                    AddPlaylistFragment dialog = AddPlaylistFragment.newInstance();
                    FragmentManager fm = activity.getSupportFragmentManager();
                    if (fm != null) {
                        Utils.toAddVideoId = item.mediaId;
                        dialog.show(fm, "Add_Playlist_Fragment");
                    }
                }
            }
        });

        // Play video
        holder.rlSelect.setOnClickListener(v -> {
            // Dismissal of the open list dialog is posted half a second later, so the checks and
            // playback below run first on this tap and the dialog closes afterwards. Which tag is
            // dismissed depends on the mode: Limited closes the playlist-videos dialog, Related
            // closes the channel dialog opened by buildChannel, and any other mode closes both the
            // dialog opened by buildPlaylist and the favorite-playlist dialog.
            v.postDelayed(() -> {
                try {
                    if (Utils.selListMode == Utils.ListMode.Limited) {
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SonosTube_Playlist_Videos_Fragment");
                        if (fragment != null)
                            ((DialogFragment) fragment).dismissAllowingStateLoss();
                    } else if (Utils.selListMode == Utils.ListMode.Related) {
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Subscription_Videos_Fragment");
                        if (fragment != null)
                            ((DialogFragment) fragment).dismissAllowingStateLoss();
                    } else {
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("YouTube_Playlist_Videos_Fragment");
                        if (fragment != null)
                            ((DialogFragment) fragment).dismissAllowingStateLoss();

                        fragment = activity.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment");
                        if (fragment != null)
                            ((DialogFragment) fragment).dismissAllowingStateLoss();
                    }
                } catch (IllegalStateException e) {
                    // A dismissal that fails with IllegalStateException is only logged, so the
                    // dialog may stay open while playback goes ahead.
                    e.printStackTrace();
                }
            }, 500);

            // With no controllers known, the tap ends at a notice dialog before any activation or
            // trial check, so nothing is recorded and nothing plays.
            if (Utils.allControllers.isEmpty()) {
                int primaryColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int darkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int lightColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                new MaterialDialog.Builder(activity)
                        .titleColor(primaryColor)
                        .backgroundColor(darkColor)
                        .contentColor(lightColor)
                        .title(R.string.app_name)
                        .content(R.string.no_sonos)
                        .positiveText(R.string.OK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive((dialog, which) -> dialog.dismiss())
                        .show();
                return;
            }

            // When Utils.activated is set, the trial checks are skipped. Tapping the video that is
            // already current toggles it, comparing by mediaId; any other video plays with its row
            // position recorded.
            if (Utils.activated) {
                if (Utils.curVideo != null && item.mediaId.equals(Utils.curVideo.mediaId))
                    activity.toggle();
                else {
                    item.position = position;
                    activity.playVideo(item);
                }
            } else {
                // Without the device id or either year-month value, no trial can be recorded, so
                // the user is offered the unlock path instead; OK opens activity.selectInfo.
                if (Utils.uniDevId == null || Utils.curYearMonth == null || Utils.preYearMonth == null) {
                    int primaryColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int darkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int lightColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(primaryColor)
                            .backgroundColor(darkColor)
                            .contentColor(lightColor)
                            .title(R.string.app_name)
                            .content(R.string.unlock_service)
                            .negativeText(R.string.cancel)
                            .positiveText(R.string.OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .onPositive((dialog, which) -> {
                                activity.selectInfo();
                                dialog.dismiss();
                            })
                            .show();
                } else {
                    // A null limitDate means no trial has started, so this tap starts it. The
                    // current time becomes the limit date, is stored under LimitDate, then the
                    // current year-month, then the device id in the Firebase database, is copied
                    // to preferences, and the video plays only after the user presses OK on the
                    // notice.
                    if (Utils.limitDate == null) {
                        // The pattern has a two-digit day, a month without padding, and a 12-hour
                        // clock with an AM/PM marker; the marker is what tells morning from
                        // afternoon.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.getDefault());
                        Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                        String currentDate = sdf.format(Utils.limitDate);
                        FirebaseDatabase.getInstance().getReference().child("LimitDate")
                                .child(Utils.curYearMonth).child(Utils.uniDevId).setValue(currentDate);

                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_limit_date), currentDate);
                        editor.apply();

                        int primaryColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int darkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int lightColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(primaryColor)
                                .backgroundColor(darkColor)
                                .contentColor(lightColor)
                                .title(R.string.app_name)
                                .content(R.string.free_trial)
                                .positiveText(R.string.OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> {
                                    if (Utils.curVideo != null && item.mediaId.equals(Utils.curVideo.mediaId))
                                        activity.toggle();
                                    else {
                                        item.position = position;
                                        activity.playVideo(item);
                                    }
                                    dialog.dismiss();
                                })
                                .show();
                    } else {
                        // Once a trial has started, the days from the stored limit date to now
                        // decide the outcome. With daysBetween returning 0, 1 or 2 the video still
                        // plays; from 3 upward the trial is marked as over.
                        Calendar limitD = Utils.dateToCalendar(Utils.limitDate);
                        Calendar currentD = Calendar.getInstance(TimeZone.getDefault());
                        long diff = Utils.daysBetween(limitD, currentD);
                        if (diff > 2) {
                            // Both the database entry and the preference get the same fixed date
                            // string in place of the real start date, so the stored value no
                            // longer holds the trial start.
                            FirebaseDatabase.getInstance().getReference().child("LimitDate")
                                    .child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");

                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                            editor.apply();

                            int primaryColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                            int darkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                            int lightColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                            new MaterialDialog.Builder(activity)
                                    .titleColor(primaryColor)
                                    .backgroundColor(darkColor)
                                    .contentColor(lightColor)
                                    .title(R.string.app_name)
                                    .content(R.string.free_trial_over)
                                    .negativeText(R.string.cancel)
                                    .positiveText(R.string.OK)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .onPositive((dialog, which) -> {
                                        // OK on the trial-over notice leads to activity.selectInfo
                                        // and does not play the video.
                                        activity.selectInfo();
                                        dialog.dismiss();
                                    })
                                    .show();
                        } else {
                            // Within the trial window the same toggle-or-play rule as the
                            // activated path applies, with no dialog.
                            if (Utils.curVideo != null && item.mediaId.equals(Utils.curVideo.mediaId))
                                activity.toggle();
                            else {
                                item.position = position;
                                activity.playVideo(item);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills a playlist row and attaches two handlers: one saves the playlist as a favorite, the
     * other opens its video list.
     */
    void buildPlaylist(final PlaylistHolder holder, final Media item) {
        item.kind = "youtube#playlist";

        // The count is formatted with the default locale, so digits follow the device's number
        // style.
        holder.tvCount.setText(String.format(Locale.getDefault(), "%d", item.items));

        if (item.title != null) {
            holder.tvTitle.setText(item.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else
            holder.tvTitle.setVisibility(View.INVISIBLE);

        if (item.source != null) {
            holder.tvSource.setText(item.source);
            holder.tvSource.setVisibility(View.VISIBLE);
        } else
            holder.tvSource.setVisibility(View.INVISIBLE);

        // If convertTime returns null, the view stays visible but setText(null) leaves it empty;
        // only a null item.time hides it.
        if (item.time != null) {
            String display = Utils.convertTime(activity, item.time);
            holder.tvTime.setText(display);
            holder.tvTime.setVisibility(View.VISIBLE);
        } else
            holder.tvTime.setVisibility(View.INVISIBLE);

        holder.ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_playlist);
        if (item.thumbnailURL != null)
            imageLoader.displayImage(item.thumbnailURL, holder.ivThumbnail, options, new ImageErrorLoadingListener());

        holder.ibFavoriteList.setOnClickListener(view -> {
            if (Utils.isStoragePermissionGranted(activity)) {
                // Favorites are keyed by mediaId, so a playlist already saved gets a message and
                // no dialog. runOnUiThread runs straight away here because click handlers are
                // already on the UI thread.
                if (Utils.fPlaylists.containsKey(item.mediaId))
                    activity.runOnUiThread(() -> activity.showMessage(R.string.already_existed));
                else {
                    int primaryColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int darkColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int lightColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() ->
                            new MaterialDialog.Builder(activity)
                                    .titleColor(primaryColor)
                                    .backgroundColor(darkColor)
                                    .contentColor(lightColor)
                                    .title(R.string.app_name)
                                    .content(R.string.do_add_favorite_playlist)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .positiveText(R.string.Yes)
                                    .onPositive((dialog, which) -> {
                                        // The stored value is a two-entry list, the title first
                                        // and the thumbnail URL second; readers of
                                        // Utils.fPlaylists depend on that order.
                                        List<String> pair = new ArrayList<>();
                                        pair.add(item.title);
                                        pair.add(item.thumbnailURL);

                                        Utils.fPlaylists.put(item.mediaId, pair);
                                        // The map is changed in memory first and then saved, so
                                        // the new favorite is visible to the app even before the
                                        // save finishes.
                                        Utils.saveFavoritePlaylists(activity);
                                        activity.runOnUiThread(() -> activity.showMessage(R.string.added));

                                        dialog.dismiss();
                                    })
                                    .negativeText(R.string.No)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .show()
                    );
                }
            }
        });

        holder.bnSelect.setOnClickListener(view -> {
            YouTubePlaylistVideosFragment dialog = YouTubePlaylistVideosFragment.newInstance();
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                // Fields are set on the dialog before show; the tag given here is the one
                // buildVideo looks up to dismiss this dialog when a video from it is tapped.
                dialog.playlistId = item.mediaId;
                dialog.playlistTitle = item.title;
                dialog.show(fm, "YouTube_Playlist_Videos_Fragment");
            }
        });
    }

    /**
     * item.views is optional and hides its line when null, but subscribers is always formatted, so
     * a null value goes into the format as is.
     */
    void buildChannel(final ChannelHolder holder, final Media item) {
        item.kind = "youtube#channel";

        if (item.title != null) {
            holder.tvTitle.setText(item.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else
            holder.tvTitle.setVisibility(View.INVISIBLE);

        String value = String.format(activity.getString(R.string.subscribers), item.subscribers);
        holder.tvSubscribers.setText(value);

        if (item.views != null) {
            value = String.format(activity.getString(R.string.watch_views), item.views);
            holder.tvViews.setText(value);
            holder.tvViews.setVisibility(View.VISIBLE);
        } else
            holder.tvViews.setVisibility(View.INVISIBLE);

        holder.ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_channel);
        if (item.thumbnailURL != null)
            imageLoader.displayImage(item.thumbnailURL, holder.ivThumbnail, options, new ImageErrorLoadingListener());

        holder.bnSelect.setOnClickListener(view -> {
            SubscriptionVideosFragment dialog = SubscriptionVideosFragment.newInstance();
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                // showSubscribe is always true when the channel dialog is opened from a search
                // row; the tag matches the one buildVideo dismisses in Related mode.
                dialog.channelId = item.mediaId;
                dialog.channelTitle = item.title;
                dialog.channelImage = item.thumbnailURL;
                dialog.showSubscribe = true;
                dialog.show(fm, "Subscription_Videos_Fragment");
            }
        });
    }
}
