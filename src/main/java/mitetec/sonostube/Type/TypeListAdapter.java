/*
 * Shows every entry of Utils.allTypes as a checkable row and keeps the user's pick in selType,
 * which callers read off this adapter. Utils.selType is only read when the adapter is built. A tap
 * stores the choice and rebinds all rows so only the matching row is checked.
 */
package mitetec.sonostube.Type;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class TypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public String selType;

    private Activity activity;

    public TypeListAdapter(Activity activity) {
        this.activity = activity;
        // Taken from Utils.selType once, so a pick survives new holders. It must be non-null
        // before the first bind.
        selType = Utils.selType;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_item, parent, false);
        return new TypeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TypeHolder typeHolder = (TypeHolder) holder;
        CheckedTextView ctvTitle = typeHolder.ctvTitle;
        ctvTitle.setText(Utils.allTypes[position]);
        // The match uses string equality, so if selType equals no entry of allTypes, no row is
        // checked.
        if (selType.equals(Utils.allTypes[position])) ctvTitle.setChecked(true);
        else ctvTitle.setChecked(false);
        ctvTitle.setOnClickListener(view -> {
            selType = Utils.allTypes[position];
            // A full rebind is needed because the row checked before must be unchecked too.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }

    @Override
    public int getItemCount() {
        return Utils.allTypes.length;
    }
}
