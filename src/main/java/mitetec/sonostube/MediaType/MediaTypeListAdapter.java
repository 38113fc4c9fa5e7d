/*
 * A RecyclerView adapter that lists the preferred media type choices, one row per
 * Utils.allMediaTypes entry, and checks the row that matches Utils.preferredMediaType. Tapping a
 * row sets that value, saves it to shared preferences and rebinds every row so the check mark
 * moves.
 */
package mitetec.sonostube.MediaType;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class MediaTypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;

    public MediaTypeListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The row count follows Utils.allMediaTypes, but onBindViewHolder sets text and check
        // state only for positions 0 to 3.
        return Utils.allMediaTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so media_type_item is always inflated.
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MediaTypeHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.media_type_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CheckedTextView ctvTitle = ((MediaTypeHolder) holder).ctvTitle;

        // Preferred media type: 0 = auto, otherwise the video height
        switch (position) {
            // Each case sets the check state both ways because views are recycled; if
            // preferredMediaType holds any other value, for example 1080, no row is checked.
            case 0:
                ctvTitle.setText(R.string.media_type_Auto);
                if (Utils.preferredMediaType == 0)
                    ctvTitle.setChecked(true);
                else
                    ctvTitle.setChecked(false);
                break;
            case 1:
                ctvTitle.setText(R.string.media_type_HD);
                if (Utils.preferredMediaType == 720)
                    ctvTitle.setChecked(true);
                else
                    ctvTitle.setChecked(false);
                break;
            case 2:
                ctvTitle.setText(R.string.media_type_SD);
                if (Utils.preferredMediaType == 480)
                    ctvTitle.setChecked(true);
                else
                    ctvTitle.setChecked(false);
                break;
            case 3:
                ctvTitle.setText(R.string.media_type_LD);
                if (Utils.preferredMediaType == 360)
                    ctvTitle.setChecked(true);
                else
                    ctvTitle.setChecked(false);
                break;
        }

        ctvTitle.setOnClickListener(v -> {
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            // The position captured at bind time picks the value; for example, tapping row 2
            // stores 480.
            switch (position) {
                case 0:
                    Utils.preferredMediaType = 0;
                    break;
                case 1:
                    Utils.preferredMediaType = 720;
                    break;
                case 2:
                    Utils.preferredMediaType = 480;
                    break;
                case 3:
                    Utils.preferredMediaType = 360;
                    break;
            }

            // Saved as an int under key_preferred_media_type; apply writes to disk in the
            // background while the in-memory value is already set.
            editor.putInt(activity.getString(R.string.key_preferred_media_type), Utils.preferredMediaType);
            editor.apply();

            // A full refresh lets the previously checked row clear its check mark.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }
}
