/*
 * Shows every entry of Utils.allSorts as a checkable row and keeps the user's pick in selSort,
 * which callers read off this adapter. Utils.selSort is only read when the adapter is built. A tap
 * stores the choice and rebinds all rows so only the matching row is checked.
 */
package mitetec.sonostube.Sort;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class SortListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public String selSort;

    private Activity activity;

    public SortListAdapter(Activity activity) {
        this.activity = activity;
        // Taken from Utils.selSort once, so a pick survives new holders. It must be non-null
        // before the first bind.
        selSort = Utils.selSort;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_item, parent, false);
        return new SortHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SortHolder sortHolder = (SortHolder) holder;
        CheckedTextView ctvTitle = sortHolder.ctvTitle;
        ctvTitle.setText(Utils.allSorts[position]);
        // The match uses string equality, so if selSort equals no entry of allSorts, no row is
        // checked.
        if (selSort.equals(Utils.allSorts[position])) ctvTitle.setChecked(true);
        else ctvTitle.setChecked(false);
        ctvTitle.setOnClickListener(view -> {
            selSort = Utils.allSorts[position];
            // A full rebind is needed because the row checked before must be unchecked too.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }

    @Override
    public int getItemCount() {
        return Utils.allSorts.length;
    }
}
