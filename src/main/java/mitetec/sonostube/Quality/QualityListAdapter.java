/*
 * Shows each entry of Utils.allQualities as a checkable row and tracks the picked entry in
 * selQuality, which starts from Utils.selQuality. A tap stores the tapped entry and rebinds every
 * row, so the check mark moves to the rows equal to that entry.
 */
package mitetec.sonostube.Quality;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class QualityListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Activity activity;
    /**
     * Taps change only this field; the adapter never writes the choice back to Utils.selQuality.
     */
    public String selQuality;

    public QualityListAdapter( Activity activity )
    {
        this.activity = activity;
        selQuality = Utils.selQuality;
    }

    @Override
    public int getItemCount()
    {
        return Utils.allQualities.length;
    }

    @Override
    public int getItemViewType( int position )
    {
        // Every row uses the same quality_item layout, so view type 0 serves all positions.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        LayoutInflater inflater    = LayoutInflater.from( parent.getContext() );
        View           view        = inflater.inflate( R.layout.quality_item, parent, false );

        return new QualityHolder( view );
    }

    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder, int position )
    {
        QualityHolder qualityHolder = (QualityHolder) holder;
        CheckedTextView ctvTitle = qualityHolder.ctvTitle;

        // The check state is set in both branches because a recycled view may still carry the
        // state of another row.
        ctvTitle.setText( Utils.allQualities[position] );
        // Utils.selQuality must be non-null by the time the adapter is made, because it is the
        // receiver of equals here.
        if( selQuality.equals(Utils.allQualities[position]) )
            ctvTitle.setChecked( true );
        else
            ctvTitle.setChecked( false );

        ctvTitle.setOnClickListener( view -> {
            selQuality = Utils.allQualities[position];
            // The whole list is rebound rather than the two changed rows, so the old check mark is
            // cleared wherever it was.
            activity.runOnUiThread( this::notifyDataSetChanged );
        } );
    }
}
