/*
 * Shows one row per speaker group and lets the user join or leave, mute, change the volume and
 * open the equalizer for that group. Each row is keyed by a uuid taken from Utils.uuids by
 * position. The name, the active state and the cached volume and mute are read from shared maps in
 * Utils, and this adapter writes to those maps after a speaker call returns non-null. Binding
 * fills a row on the UI thread and then sets new listeners. Each mute tap runs on a new thread,
 * while volume changes go through the single shared sender.
 */
package mitetec.sonostube.Group;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Fragment.EqualizerFragment;
import mitetec.sonostube.R;
import mitetec.sonostube.Sonos.SonosController;
import mitetec.sonostube.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//--------------------------------------------------------------------------------------------------

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //------------

    public MainActivity activity = null;
    /**
     * Sends the volume bars' changes to the speakers in the order they were made.
     */
    private static final ExecutorService volumeSender = Executors.newSingleThreadExecutor();

    /**
     * The activity is used to post view changes to the UI thread and to reach the fragment manager
     * for the equalizer dialog.
     */
    public GroupListAdapter (MainActivity activity) {
        super();
        this.activity = activity;
    }

    //------------

    @Override
    public int getItemCount() {
        // The count comes from the size of the controller map, but rows are bound by looking up
        // uuids in Utils.uuids by position.
        return Utils.allControllers.size();
    }

    //------------

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same group_item layout, so viewType is ignored.
        return new GroupHolder(
            LayoutInflater.from(parent.getContext())
            .inflate(R.layout.group_item, parent, false));
    }

    //------------

    @Override
    public void onBindViewHolder (
            @NonNull final RecyclerView.ViewHolder holder, final int position) {

        // For a position outside Utils.uuids the method returns at once, so the holder keeps its
        // earlier text and listeners.
        if (position < 0 || position >= Utils.uuids.size()) {
            return;
        }

        final GroupHolder h = (GroupHolder) holder;
        final RelativeLayout rl_group = h.rl_group;
        final Button bn_title = h.bn_title;
        final Button bn_join = h.bn_join;
        final ImageButton ib_volume  = h.ib_volume;
        final SeekBar sb_volume =  h.sb_volume;
        final ImageButton ib_equalizer = h.ib_equalizer;

        final String uuid = Utils.uuids.get(position);
        // Both buttons carry the uuid as a tag, so the row's group can be read back from either
        // button.
        bn_title.setTag(uuid);
        bn_join.setTag(uuid);
        // If the uuid has no controller, the title, background and join button keep what they
        // showed before, but the volume and mute state are still refreshed.
        final SonosController controller = Utils.allControllers.get(uuid);

        this.activity.runOnUiThread(() -> {
            if (controller != null) {
                bn_title.setText(controller.name);
                // The active group gets the highlighted background. Its button offers leaving only
                // when Utils.relativeUUIDs is non-empty; otherwise the button is made invisible
                // but keeps its space in the layout.
                if (controller.active) {
                    rl_group.setBackground(
                        ContextCompat.getDrawable(activity, R.drawable.view_background));
                    if (Utils.relativeUUIDs.size() > 0) {
                        bn_join.setText(R.string.group_leave);
                        bn_join.setVisibility(View.VISIBLE);
                    }
                    else {
                        bn_join.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // An inactive row gets a plain black or white background, chosen by theme, and
                    // always shows the join label.
                    if (Utils.darkMode) {
                        rl_group.setBackgroundColor(Color.rgb(0,0,0));
                    }
                    else {
                        rl_group.setBackgroundColor(Color.rgb(255,255,255));
                    }
                    bn_join.setText(R.string.group_join);
                    bn_join.setVisibility(View.VISIBLE);
                }
            }
            // A uuid with no cached volume or mute state is shown as volume 0 and unmuted. The
            // listener of an earlier binding is dropped first, so it does not send this group's
            // volume to the group the row showed before.
            Integer volume_ = Utils.volumes.get(uuid);
            if (volume_ == null) {
                volume_ = 0;
            }
            sb_volume.setOnSeekBarChangeListener(null);
            sb_volume.setProgress(volume_);
            Boolean mute_ = Utils.mutes.get(uuid);
            if (mute_ == null) {
                mute_ = false;
            }

            // Mute takes priority over the level. Otherwise the icon is picked by range: 0 is
            // none, 1 to 21 low, 22 to 51 medium, and 52 or more high. For example, 30 fails the
            // under-22 test and passes the under-52 test, so it shows medium.
            if (mute_) {
                ib_volume.setImageResource(R.mipmap.volume_mute_setting);
            }
            else if (volume_ == 0) {
                ib_volume.setImageResource(R.mipmap.volume_no_setting);
            }
            else if (volume_ < 22) {
                ib_volume.setImageResource(R.mipmap.volume_low_setting);
            }
            else if (volume_ < 52) {
                ib_volume.setImageResource(R.mipmap.volume_medium_setting);
            }
            else {
                ib_volume.setImageResource(R.mipmap.volume_high_setting);
            }
        });

        // Each tap starts a new thread, so the setMute call runs off the UI thread.
        ib_volume.setOnClickListener(v -> new Thread(() -> {
            Boolean mute_ = Utils.mutes.get(uuid);
            SonosController controller_ = Utils.allControllers.get(uuid);
            // Nothing happens until a mute state is cached for the uuid, because the new state is
            // the inverse of the cached one.
            if (controller_ != null && mute_ != null) {
                // A null result counts as failure, and the cache and icon are then left unchanged.
                if (controller_.setMute(!mute_) != null) {
                    Utils.mutes.put(uuid, !mute_);
                    activity.runOnUiThread(() -> {
                        // mute_ holds the old state, so false here means the group has just been
                        // muted. On unmute the icon goes back to the range of the cached volume,
                        // or stays as it is when no volume is cached.
                        if (!mute_) {
                            ib_volume.setImageResource(R.mipmap.volume_mute_setting);
                        }
                        else {
                            final Integer volume = Utils.volumes.get(uuid);
                            if (volume != null) {
                                if (volume == 0) {
                                    ib_volume.setImageResource(R.mipmap.volume_no_setting);
                                } else if (volume < 22) {
                                    ib_volume.setImageResource(R.mipmap.volume_low_setting);
                                } else if (volume < 52) {
                                    ib_volume.setImageResource(R.mipmap.volume_medium_setting);
                                } else {
                                    ib_volume.setImageResource(R.mipmap.volume_high_setting);
                                }
                            }
                        }
                    });
                }
            }
        }).start());

        // A new listener is created on each bind and captures this row's uuid, so its sends target
        // the group the row shows now.
        sb_volume.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged (SeekBar volumeBar, int new_volume, boolean fromUser) {

                // fromUser is not checked, so every progress change sends the volume. The sends
                // run one after another on one worker thread, so the last step is the one that
                // stays. The cache is updated only when setVolume returns non-null.
                volumeSender.execute(() -> {
                    SonosController controller_ = Utils.allControllers.get(uuid);
                    if (controller_ != null) {
                        if (controller_.setVolume(new_volume) != null) {
                            Utils.volumes.put(uuid, new_volume);
                        }
                    }
                });
                // The icon is updated at once from the bar's value, without waiting for the
                // speaker, using the same ranges as binding. A missing mute entry counts as
                // unmuted.
                Boolean mute_ = Utils.mutes.get(uuid);
                if (mute_ == null) {
                    mute_ = false;
                }
                if (mute_) {
                    ib_volume.setImageResource(R.mipmap.volume_mute_setting);
                }
                else if (new_volume == 0) {
                    ib_volume.setImageResource(R.mipmap.volume_no_setting);
                }
                else if (new_volume < 22) {
                    ib_volume.setImageResource(R.mipmap.volume_low_setting);
                }
                else if (new_volume < 52) {
                    ib_volume.setImageResource(R.mipmap.volume_medium_setting);
                }
                else {
                    ib_volume.setImageResource(R.mipmap.volume_high_setting);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar volumeBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar volumeBar) {
            }

        } );

        // Opens the equalizer as a dialog for this row's group. selUUID is set before show is
        // called, so the fragment has the group when it starts.
        ib_equalizer.setOnClickListener(v -> {
            if (activity != null) {
                final EqualizerFragment fragment = EqualizerFragment.newInstance();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    fragment.selUUID = uuid;
                    fragment.show(fragmentManager, "Equalizer_Fragment");
                }
            }
        });
    }

    //------------
}

//----------------------------------------------------------------------------------------------------------------------------------------------
