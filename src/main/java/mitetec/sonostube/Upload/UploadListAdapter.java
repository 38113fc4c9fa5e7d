/*
 * Lists the titles in Utils.allUploads as checkable rows and tracks which one is chosen. A row is
 * checked only when its title equals selUpload. Tapping a row stores that title in selUpload and
 * refreshes the whole list on the UI thread, so the old check clears and the new one shows.
 */
package mitetec.sonostube.Upload;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

/**
 * The data management for all uploads.
 */
public class UploadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;

    /**
     * Title of the chosen upload. It is copied from Utils.selUpload when the adapter is made, and
     * replaced when a row is tapped.
     */
    public String selUpload;

    public UploadListAdapter(Activity activity) {
        this.activity = activity;
        selUpload = Utils.selUpload;
    }

    @Override
    public int getItemCount() {
        return Utils.allUploads.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UploadHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_item, parent, false)
        );
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, so onCreateViewHolder always builds an UploadHolder and the cast
        // in onBindViewHolder holds.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UploadHolder uploadHolder = (UploadHolder) holder;
        CheckedTextView ctvTitle = uploadHolder.ctvTitle;
        ctvTitle.setText(Utils.allUploads[position]);
        // Titles are compared by string value, so if titles repeat, every row with the chosen
        // title is checked.
        if(selUpload.equals(Utils.allUploads[position])) {
            ctvTitle.setChecked(true);
        }
        else {
            ctvTitle.setChecked(false);
        }

        ctvTitle.setOnClickListener(v -> {
            selUpload = Utils.allUploads[position];
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }
}
