package app.call.ui;

import android.util.Log;
import android.widget.CompoundButton;

/**
 * Keeps one row of owner.channels in step with its checkbox; the row is fixed by the position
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
        owner.channels.get(position).checked = isChecked;
        // Unchecking also clears the row's video and audio boxes and resets selectedIndex or
        // pendingIndex to -1 when either points at this row.
        if (!isChecked){
            owner.videoChecks.get(position).setChecked(false);
            owner.audioChecks.get(position).setChecked(false);
            if (owner.selectedIndex == position)
                owner.selectedIndex = -1;
            if (owner.pendingIndex == position)
                owner.pendingIndex = -1;
        }
        Log.d("WFLOG", owner.channels.get(position).name + ", idx:" + position + ", size:" + owner.channels.size());
    }

}
