/*
 * Forwards controller status-text and state-change callbacks to the settings fragment, which then
 * redraws all of its buttons.
 */
package app.call.ui;

import app.controller.AuthBase;

public class AVSettingsListener extends AuthBase {
	public final AVSettingsFragment fragment;

	public AVSettingsListener(AVSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onStatusText(String t) {
		fragment.updateButtons();
	}

	@Override
	public void onStateChanged(boolean receivingVideo, boolean addCapture) {
		fragment.updateButtons();
	}
}
