/*
 * Shows five lists of search filters (type, sort, upload, duration, quality) in a dialog, each
 * list driven by its own adapter that keeps the pending choice. Apply compares the five pending
 * choices with the global selections in Utils; if any differ, it copies all five and notifies the
 * target fragment through onActivityResult with RESULT_OK, then dismisses in either case. Close
 * dismisses without copying anything.
 */
package mitetec.sonostube.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.Duration.DurationListAdapter;
import mitetec.sonostube.Quality.QualityListAdapter;
import mitetec.sonostube.R;
import mitetec.sonostube.Sort.SortListAdapter;
import mitetec.sonostube.Type.TypeListAdapter;
import mitetec.sonostube.Upload.UploadListAdapter;
import mitetec.sonostube.Utils;

public class FilterFragment extends DialogFragment {
    /**
     * Returns a bare instance; the Apply result reaches only a target fragment set on it, and the
     * globals are updated even when none is set.
     */
    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    private TypeListAdapter typeListAdapter = null;
    private LinearLayoutManager typeListLayoutManager = null;

    private SortListAdapter sortListAdapter = null;
    private LinearLayoutManager sortListLayoutManager = null;

    private UploadListAdapter uploadListAdapter = null;
    private LinearLayoutManager uploadListLayoutManager = null;

    private DurationListAdapter durationListAdapter = null;
    private LinearLayoutManager durationListLayoutManager = null;

    private QualityListAdapter qualityListAdapter = null;
    private LinearLayoutManager qualityListLayoutManager = null;

    /**
     * Adapters and layout managers are built once per fragment instance and reused by every view
     * onCreateView inflates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeListLayoutManager = new LinearLayoutManager(getContext());
        typeListAdapter = new TypeListAdapter(getActivity());

        sortListLayoutManager = new LinearLayoutManager(getContext());
        sortListAdapter = new SortListAdapter(getActivity());

        uploadListLayoutManager = new LinearLayoutManager(getContext());
        uploadListAdapter = new UploadListAdapter(getActivity());

        durationListLayoutManager = new LinearLayoutManager(getContext());
        durationListAdapter = new DurationListAdapter(getActivity());

        qualityListLayoutManager = new LinearLayoutManager(getContext());
        qualityListAdapter = new QualityListAdapter(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        ImageButton apply_button = (ImageButton) view.findViewById(R.id.filter_apply_button);
        ImageButton close_button = (ImageButton) view.findViewById(R.id.filter_close_button);
        TextView tvTitle = (TextView) view.findViewById(R.id.filter_title);
        TextView tvType = (TextView) view.findViewById(R.id.filter_type);
        TextView tvSort = (TextView) view.findViewById(R.id.filter_sort);
        TextView tvUpload = (TextView) view.findViewById(R.id.filter_upload);
        TextView tvDuration = (TextView) view.findViewById(R.id.filter_duration);
        TextView tvQuality = (TextView) view.findViewById(R.id.filter_quality);

        tvTitle.setTypeface(Utils.boldPanton);
        tvType.setTypeface(Utils.semiBoldPanton);
        tvSort.setTypeface(Utils.semiBoldPanton);
        tvUpload.setTypeface(Utils.semiBoldPanton);
        tvDuration.setTypeface(Utils.semiBoldPanton);
        tvQuality.setTypeface(Utils.semiBoldPanton);

        RecyclerView typeListRecyclerView= (RecyclerView) view.findViewById(R.id.type_list);
        typeListRecyclerView.setHasFixedSize(true);
        typeListRecyclerView.setLayoutManager(typeListLayoutManager);
        typeListRecyclerView.setAdapter(typeListAdapter);

        RecyclerView sortListRecyclerView= (RecyclerView) view.findViewById(R.id.sort_list);
        sortListRecyclerView.setHasFixedSize(true);
        sortListRecyclerView.setLayoutManager(sortListLayoutManager);
        sortListRecyclerView.setAdapter(sortListAdapter);

        RecyclerView uploadListRecyclerView= (RecyclerView) view.findViewById(R.id.upload_list);
        uploadListRecyclerView.setHasFixedSize(true);
        uploadListRecyclerView.setLayoutManager(uploadListLayoutManager);
        uploadListRecyclerView.setAdapter(uploadListAdapter);

        RecyclerView durationListRecyclerView= (RecyclerView) view.findViewById(R.id.duration_list);
        durationListRecyclerView.setHasFixedSize(true);
        durationListRecyclerView.setLayoutManager(durationListLayoutManager);
        durationListRecyclerView.setAdapter(durationListAdapter);

        RecyclerView qualityListRecyclerView= (RecyclerView) view.findViewById(R.id.quality_list);
        qualityListRecyclerView.setHasFixedSize(true);
        qualityListRecyclerView.setLayoutManager(qualityListLayoutManager);
        qualityListRecyclerView.setAdapter(qualityListAdapter);

        apply_button.setOnClickListener((View v) -> {
            // Calls equals on the Utils values, so those must be non-null. Example: with only the
            // sort changed the condition holds, all five values are copied and the target fragment
            // is notified once.
            if (!Utils.selType.equals(typeListAdapter.selType) ||
                !Utils.selSort.equals(sortListAdapter.selSort) ||
                !Utils.selUpload.equals(uploadListAdapter.selUpload) ||
                !Utils.selDuration.equals(durationListAdapter.selDuration) ||
                !Utils.selQuality.equals(qualityListAdapter.selQuality)) {
                Utils.selType = typeListAdapter.selType;
                Utils.selSort = sortListAdapter.selSort;
                Utils.selUpload = uploadListAdapter.selUpload;
                Utils.selDuration = durationListAdapter.selDuration;
                Utils.selQuality = qualityListAdapter.selQuality;
                // Without a target fragment or attached activity the new selections are still
                // stored in Utils, but nobody is notified.
                Fragment targetFragment = getTargetFragment();
                FragmentActivity activity = getActivity();
                if(targetFragment != null && activity != null) {
                    // The activity's own intent is passed and carries no filter values; the
                    // receiver reads the new choices from Utils.
                    Intent intent = activity.getIntent();
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            }
            // Dismisses whether or not anything changed, so Apply with unchanged choices acts like
            // Close.
            getDialog().dismiss();
        });

        close_button.setOnClickListener((View v) -> {
            getDialog().dismiss();
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Nothing of its own is saved; the pending choices live only in the adapters, which are
     * created again in onCreate.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
