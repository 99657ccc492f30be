/*
 * Handles a tap on a row's main option so that at most one row is main, and clears the PiP choice
 * on that same row. Rows share indexes across mainButtons, pipButtons, rowButtons and items.
 */
package app.call.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class MainOptionClickListener implements View.OnClickListener {
	public final int index;
	public final RadioButton button;

	public MainOptionClickListener(OptionsFragment owner, int idx, RadioButton button) {
		this.owner = owner;
		index = idx;
		this.button = button;
	}

	public final OptionsFragment owner;

	@Override
	public void onClick(View v) {
		for (RadioButton b : owner.mainButtons) {
			b.setChecked(false);
		}

		// Tapping the row that is already main sets mainSelected to -1 and leaves every main
		// button unchecked.
		if (index != owner.mainSelected) {
			button.setChecked(true);
			owner.rowButtons.get(index).setChecked(true);
			owner.mainSelected = index;
		} else {
			owner.mainSelected = -1;
		}

		if (owner.pipSelected == index) {
			owner.pipButtons.get(index).setChecked(false);
			owner.pipSelected = -1;
		}
		Log.d("WFLOG", "Main: " + owner.items.get(index).label + ", idx:" + index + ", size:" + owner.items.size());
	}
}
