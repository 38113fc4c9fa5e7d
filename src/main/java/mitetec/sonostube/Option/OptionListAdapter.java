/*
 * Shows each entry of Utils.allOptions as one RecyclerView row. The item count is the array
 * length, and each new row inflates option_item into an OptionHolder whose title is set to the
 * entry at its position.
 */
package mitetec.sonostube.Option;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class OptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public int getItemCount() {
        return Utils.allOptions.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.option_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns an OptionHolder for every view type.
        final OptionHolder viewHolder = (OptionHolder) holder;
        viewHolder.tvTitle.setText(Utils.allOptions[position]);
    }
}
