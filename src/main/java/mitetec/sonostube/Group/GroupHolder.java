/*
 * Holds the views of one speaker-group row, so the list adapter can rebind them without searching
 * the layout again. Each widget is looked up once by id when the row is created. The title and
 * join buttons get their fonts here, so binding only has to set text, images, colours and
 * listeners.
 */
package mitetec.sonostube.Group;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

//--------------------------------------------------------------------------------------------------

class GroupHolder extends RecyclerView.ViewHolder {

    final RelativeLayout rl_group;
    final Button bn_title;
    final Button bn_join;
    final ImageButton ib_volume;
    final SeekBar sb_volume;
    final ImageButton ib_equalizer;

    GroupHolder(View view) {
        super(view);
        this.rl_group = (RelativeLayout) view.findViewById(R.id.group_item);
        this.bn_title = (Button) view.findViewById(R.id.group_title);
        this.bn_join = (Button) view.findViewById(R.id.group_join);
        this.ib_volume  = (ImageButton) view.findViewById(R.id.volume_button);
        this.sb_volume =  (SeekBar) view.findViewById(R.id.volume_bar);
        this.ib_equalizer = (ImageButton) view.findViewById(R.id.equalizer_button);
        // The fonts are read from shared Utils fields when the row is built, so each row keeps the
        // Typeface objects those fields held at that moment.
        bn_title.setTypeface(Utils.regularPanton);
        bn_join.setTypeface(Utils.lightPanton);
    }
}

//--------------------------------------------------------------------------------------------------
