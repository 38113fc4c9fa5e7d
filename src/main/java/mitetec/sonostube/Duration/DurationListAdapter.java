/*
 * Shows every entry of the shared duration array as a single-choice list. The adapter keeps its
 * own selection, seeded from the shared selected duration when the adapter is built. A tap changes
 * only that copy and redraws all rows, so the checkmark moves to the tapped row. The shared value
 * is not changed here.
 */
package mitetec.sonostube.Duration;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class DurationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * Public so the caller can read the user's choice; it is compared with equals during binding,
     * so it must not be null when rows bind.
     */
    public String selDuration;

    public DurationListAdapter(Activity activity) {
        this.activity = activity;
        selDuration = Utils.selDuration;
    }

    @Override
    public int getItemCount() {
        return Utils.allDurations.length;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.duration_item, parent, false);
        return new DurationHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        CheckedTextView ctvTitle = ((DurationHolder) holder).ctvTitle;
        ctvTitle.setText(Utils.allDurations[position]);

        if (selDuration.equals(Utils.allDurations[position])) {
            ctvTitle.setChecked(true);
        } else {
            ctvTitle.setChecked(false);
        }

        ctvTitle.setOnClickListener(view -> {
            selDuration = Utils.allDurations[position];
            // Rebinds every row so the checkmark on the previously selected row is cleared.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }
}
