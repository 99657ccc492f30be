package app.call.ui;

import android.util.Log;
import android.widget.CompoundButton;

/**
 * Keeps one row of owner.items in step with its checkbox; the row is fixed by the position
 * given at construction.
 */
public class ChannelCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final OptionsFragment owner;
    public final int position;

    public ChannelCheckListener(OptionsFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        owner.items.get(position).checked = isChecked;
        // Unchecking also clears the row's main and pip choices and resets mainSelected or
        // pipSelected to -1 when either points at this row.
        if (!isChecked){
            owner.mainButtons.get(position).setChecked(false);
            owner.pipButtons.get(position).setChecked(false);
            if (owner.mainSelected == position)
                owner.mainSelected = -1;
            if (owner.pipSelected == position)
                owner.pipSelected = -1;
        }
        Log.d("WFLOG", owner.items.get(position).label + ", idx:" + position + ", size:" + owner.items.size());
    }

}
