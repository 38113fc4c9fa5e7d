/*
 * A RecyclerView adapter that shows a list of Media rows using the video_item layout and has
 * MediaBuilder.buildVideo fill in each row. A tap on a row does several things in order. In
 * YouTube mode it first copies the list and its paging state into Utils. After a 500 ms delay it
 * closes the dialog fragments that belong to the current list mode. It then either warns that the
 * controller list is empty or plays or toggles the tapped video, depending on activation and on a
 * trial date kept in Firebase and SharedPreferences. Edit mode replaces each row's add button with
 * a delete button, which removes the media from both this list and the matching Utils.stPlaylists
 * entry. List changes are announced through activity.runOnUiThread.
 */
package mitetec.sonostube.Media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VideosListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Builds each row's views from its Media and position; it is created once for the adapter's
     * lifetime.
     */
    private final MediaBuilder mediaBuilder;
    /**
     * The rows shown. addItemList appends to it, clear empties it, and a delete removes one entry;
     * a row tap in YouTube mode copies the whole list into Utils.detailList.
     */
    private List<Media> videosList;

    private MainActivity activity;

    /**
     * Read when a row is clicked, not when it is bound, so a later setTitleOrId also affects rows
     * that are already on screen. In YouTube mode it becomes Utils.detailPlaylistId.
     */
    private String titleOrId;

    /**
     * Starts false and decides, on each bind, whether a row shows its delete button or its
     * add-to-list button.
     */
    private boolean bShowEdit = false;

    public VideosListAdapter(MainActivity activity, String titleOrId) {

        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
        videosList = new ArrayList<>();
        this.titleOrId = titleOrId;
    }

    /**
     * Posts the full refresh to the UI thread, so callers on any thread can use it.
     */
    private void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * The list is emptied at once, while the refresh is only posted, so getItemCount already
     * returns 0 before the views update.
     */
    public void clear() {
        videosList.clear();
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Rebinds every row so that each one swaps between its delete button and its add button.
     */
    public void showEditStatus(boolean b) {
        bShowEdit = b;
        updateData();
    }

    /**
     * Does not refresh anything; the new value is picked up by the next click or delete.
     */
    public void setTitleOrId(String titleOrId) {
        this.titleOrId = titleOrId;
    }

    /**
     * A null list is ignored, and items already present are appended again as duplicates.
     */
    public void addItemList(List<Media> itemList) {
        if (itemList != null) {
            videosList.addAll(itemList);
            activity.runOnUiThread(this::notifyDataSetChanged);
        }
    }

    @Override
    public int getItemCount() {
        return videosList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so onCreateViewHolder ignores viewType and always
        // inflates video_item.
        return -1;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        mediaBuilder.buildVideo((VideoHolder) holder, videosList.get(position), position);

        RelativeLayout rlSelect = ((VideoHolder) holder).rlSelect;
        Button bnDelete = ((VideoHolder) holder).bnDelete;
        ImageButton ibAddToList = ((VideoHolder) holder).ibAddToList;

        // Both buttons are set in both branches because holders are recycled, so a reused row
        // could otherwise keep the previous row's button state.
        if (bShowEdit) {
            ibAddToList.setVisibility(View.GONE);
            bnDelete.setVisibility(View.VISIBLE);
        } else {
            bnDelete.setVisibility(View.GONE);
            ibAddToList.setVisibility(View.VISIBLE);
        }

        // The listener keeps the position from bind time, and the code below uses it with
        // videosList.get(position).
        rlSelect.setOnClickListener(v -> {
            // Only YouTube mode copies the current rows, the fp page token fields and titleOrId
            // into the detail fields; the other modes leave those fields as they were.
            if (Utils.selListMode == Utils.ListMode.YouTube) {
                Utils.detailList.clear();
                Utils.detailList.addAll(videosList);
                Utils.detailPageToken = Utils.fpPageToken;
                Utils.detailPageTokenSet = Utils.fpPageTokenSet;
                Utils.detailVideoIdList = Utils.fpVideoIdList;
                Utils.detailPlaylistId = titleOrId;
            }

            // This runs 500 ms later whichever branch follows. Fragments are looked up by tag and
            // cast to DialogFragment. dismissAllowingStateLoss and the caught
            // IllegalStateException keep a late dismissal, after the activity's state is saved,
            // from crashing.
            v.postDelayed(() -> {
                try {
                    // Limited mode closes one tag, Related mode closes two, and any other mode
                    // closes the two remaining tags.
                    if (Utils.selListMode == Utils.ListMode.Limited) {
                        Fragment playlist = activity.getSupportFragmentManager().findFragmentByTag("SonosTube_Playlist_Videos_Fragment");
                        if (playlist != null)
                            ((DialogFragment) playlist).dismissAllowingStateLoss();
                    } else if (Utils.selListMode == Utils.ListMode.Related) {
                        Fragment subscription = activity.getSupportFragmentManager().findFragmentByTag("Subscription_Videos_Fragment");
                        if (subscription != null)
                            ((DialogFragment) subscription).dismissAllowingStateLoss();

                        Fragment history = activity.getSupportFragmentManager().findFragmentByTag("Play_History_Videos_Fragment");
                        if (history != null)
                            ((DialogFragment) history).dismissAllowingStateLoss();
                    } else {
                        Fragment playlist = activity.getSupportFragmentManager().findFragmentByTag("YouTube_Playlist_Videos_Fragment");
                        if (playlist != null)
                            ((DialogFragment) playlist).dismissAllowingStateLoss();

                        Fragment fav = activity.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment");
                        if (fav != null)
                            ((DialogFragment) fav).dismissAllowingStateLoss();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }, 500);

            // With no controllers the video is not played; only an OK dialog appears, though the
            // fragments are still dismissed after the delay.
            if (Utils.allControllers.isEmpty()) {
                int titleColor, backgroundColor, contentColor;
                // Dark mode gives a white title, black background and grey(155) content; light
                // mode gives black, white and grey(100). The same triple is repeated for each
                // dialog below.
                if (Utils.darkMode) {
                    titleColor = Color.WHITE;
                    backgroundColor = Color.BLACK;
                    contentColor = Color.rgb(155, 155, 155);
                } else {
                    titleColor = Color.BLACK;
                    backgroundColor = Color.WHITE;
                    contentColor = Color.rgb(100, 100, 100);
                }
                // autoDismiss(false) and cancelable(false) stop the dialog from closing on an
                // outside tap or automatically, so the positive handler has to dismiss it itself.
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.no_sonos)
                        .positiveText(R.string.OK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            } else {
                // Activated users play right away with no date checks.
                if (Utils.activated) {
                    // If the tapped media has the same mediaId as Utils.curVideo, playback is
                    // toggled instead of restarted; otherwise the position is stored on the Media
                    // before playVideo.
                    if (Utils.curVideo != null && (videosList.get(position).mediaId).equals(Utils.curVideo.mediaId)) {
                        activity.toggle();
                    } else {
                        Media videoInfo = videosList.get(position);
                        videoInfo.position = position;
                        activity.playVideo(videoInfo);
                    }
                } else {
                    // The trial path needs the device id and both year-month values; if any is
                    // null, the unlock dialog below is shown instead.
                    if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                        if (Utils.limitDate == null) {
                            // First play without activation starts the free trial
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.getDefault());
                            Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                            String stLimitDate = dateFormat.format(Utils.limitDate);
                            // The same string goes to Firebase at LimitDate/curYearMonth/uniDevId
                            // and to shared preferences under key_limit_date.
                            FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(stLimitDate);
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_limit_date), stLimitDate);
                            editor.apply();

                            int titleColor, backgroundColor, contentColor;
                            if (Utils.darkMode) {
                                titleColor = Color.WHITE;
                                backgroundColor = Color.BLACK;
                                contentColor = Color.rgb(155, 155, 155);
                            } else {
                                titleColor = Color.BLACK;
                                backgroundColor = Color.WHITE;
                                contentColor = Color.rgb(100, 100, 100);
                            }
                            // In this branch the video starts only when OK is tapped, not when the
                            // row is tapped.
                            new MaterialDialog.Builder(activity)
                                    .titleColor(titleColor)
                                    .backgroundColor(backgroundColor)
                                    .contentColor(contentColor)
                                    .title(R.string.app_name)
                                    .content(R.string.free_trial)
                                    .positiveText(R.string.OK)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onPositive((dialog, which) -> {
                                        if (Utils.curVideo != null && (videosList.get(position).mediaId).equals(Utils.curVideo.mediaId)) {
                                            activity.toggle();
                                        } else {
                                            Media videoInfo = videosList.get(position);
                                            videoInfo.position = position;
                                            activity.playVideo(videoInfo);
                                        }
                                        dialog.dismiss();
                                    }).show();
                        } else {
                            Calendar lastDay = Utils.dateToCalendar(Utils.limitDate);
                            Calendar curDay = Calendar.getInstance(TimeZone.getDefault());
                            // The days between the stored limit date and now, as counted by
                            // Utils.daysBetween. A result of 3 ends the trial; a result of 2 or
                            // less still plays.
                            long days = Utils.daysBetween(lastDay, curDay);
                            if (days > 2) {
                                // Trial is over; store the expired marker date
                                FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue("01-1-1900 00:00:00 AM");
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                                editor.apply();

                                int titleColor, backgroundColor, contentColor;
                                if (Utils.darkMode) {
                                    titleColor = Color.WHITE;
                                    backgroundColor = Color.BLACK;
                                    contentColor = Color.rgb(155, 155, 155);
                                } else {
                                    titleColor = Color.BLACK;
                                    backgroundColor = Color.WHITE;
                                    contentColor = Color.rgb(100, 100, 100);
                                }
                                // OK calls activity.selectInfo and then closes; Cancel only
                                // closes, and nothing is played either way.
                                new MaterialDialog.Builder(activity)
                                        .titleColor(titleColor)
                                        .backgroundColor(backgroundColor)
                                        .contentColor(contentColor)
                                        .title(R.string.app_name)
                                        .content(R.string.free_trial_over)
                                        .negativeText(R.string.cancel)
                                        .positiveText(R.string.OK)
                                        .autoDismiss(false)
                                        .cancelable(false)
                                        .onNegative((dialog, which) -> {
                                            dialog.dismiss();
                                        })
                                        .onPositive((dialog, which) -> {
                                            activity.selectInfo();
                                            dialog.dismiss();
                                        }).show();
                            } else {
                                // Still within the trial, so the same play-or-toggle rule applies
                                // as for activated users.
                                if (Utils.curVideo != null && (videosList.get(position).mediaId).equals(Utils.curVideo.mediaId)) {
                                    activity.toggle();
                                } else {
                                    Media videoInfo = videosList.get(position);
                                    videoInfo.position = position;
                                    activity.playVideo(videoInfo);
                                }
                            }
                        }
                    } else {
                        // Shown when a device id or year-month value is missing; OK goes to
                        // activity.selectInfo.
                        int titleColor, backgroundColor, contentColor;
                        if (Utils.darkMode) {
                            titleColor = Color.WHITE;
                            backgroundColor = Color.BLACK;
                            contentColor = Color.rgb(155, 155, 155);
                        } else {
                            titleColor = Color.BLACK;
                            backgroundColor = Color.WHITE;
                            contentColor = Color.rgb(100, 100, 100);
                        }
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.unlock_service)
                                .negativeText(R.string.cancel)
                                .positiveText(R.string.OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .onPositive((dialog, which) -> {
                                    activity.selectInfo();
                                    dialog.dismiss();
                                }).show();
                    }
                }
            }
        });

        // Delete only acts when titleOrId is a key in Utils.stPlaylists. It removes the row from
        // the adapter and the media id from the stored id list. The row is the holder's at the
        // tap; none while the list is laid out again after an earlier delete.
        bnDelete.setOnClickListener(v -> {

            if (titleOrId != null && Utils.stPlaylists.containsKey(titleOrId)
                    && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                int index = holder.getAdapterPosition();
                // The row is removed from the adapter's list before the stored id list is looked
                // up.
                Media removedMedia = videosList.remove(index);

                List<String> idList = Utils.stPlaylists.get(titleOrId);
                if (idList != null) {
                    // List.remove(Object) removes only the first matching id, so a duplicate id
                    // stays in the stored list.
                    idList.remove(removedMedia.mediaId);
                    Utils.stPlaylists.put(titleOrId, idList);
                    // The map is updated and saved before the refresh. The refresh rebinds every
                    // row rather than notifying one removal, so each click listener gets its
                    // shifted position again.
                    Utils.saveSonosTubePlaylists(activity);
                    updateData();

                    // The confirmation message is posted to the UI thread.
                    activity.runOnUiThread(() -> activity.showMessage(R.string.deleted));
                }
            }
        });
    }
}
