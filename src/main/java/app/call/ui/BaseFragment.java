/*
 * Ties a fragment's refresh listener to its attachment. onAttach asks the subclass for a listener
 * and registers it with the shared AppController; onDetach unregisters it, so a detached fragment
 * no longer receives controller callbacks.
 */
package app.call.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.controller.AppController;
import app.controller.AuthBase;

/**
 * Fragment base for the main screen's lists: the controller, and the subclass's refresh listener
 * registered with it while the fragment is attached.
 */
public abstract class BaseFragment extends Fragment {
    public AppController controller;
    public AuthBase refreshListener;

    /**
     * May return null, in which case nothing is registered.
     */
    public abstract AuthBase createRefreshListener();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = AppController.instance;
        refreshListener = createRefreshListener();
        if (refreshListener != null)
            controller.addListener(refreshListener);
    }

    @Override
    public void onDetach() {
        if (refreshListener != null)
            controller.removeListener(refreshListener);
        // Cleared so that the next attach registers a new listener from createRefreshListener
        // instead of this one.
        refreshListener = null;
        super.onDetach();
    }
}
