/*
 * Handles a tap on a row's PiP option so that at most one row is PiP, and clears the main choice
 * on that same row. It mirrors MainOptionClickListener.
 */
package app.call.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class PipOptionClickListener implements View.OnClickListener {
	public final int index;
	public final RadioButton button;

	public PipOptionClickListener(OptionsFragment owner, int idx, RadioButton button) {
		this.owner = owner;
		index = idx;
		this.button = button;
	}

	public final OptionsFragment owner;

	@Override
	public void onClick(View v) {
		for (RadioButton b : owner.pipButtons) {
			b.setChecked(false);
		}
		// Tapping the row that is already PiP sets pipSelected to -1 and leaves every PiP button
		// unchecked.
		if (index != owner.pipSelected) {
			button.setChecked(true);
			owner.rowButtons.get(index).setChecked(true);
			owner.pipSelected = index;
		} else {
			owner.pipSelected = -1;
		}

		if (owner.mainSelected == index) {
			owner.mainButtons.get(index).setChecked(false);
			owner.mainSelected = -1;
		}
		Log.d("WFLOG", "Pip: " + owner.items.get(index).label + ", idx:" + index + ", size:" + owner.items.size());
	}
}
