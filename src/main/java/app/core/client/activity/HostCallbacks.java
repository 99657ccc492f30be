package app.core.client.activity;

import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;

/**
 * The activity that hosts a call's fragments; a hosted page gets the host's lifecycle through
 * hostActivityCallbacks.
 */
public abstract class HostCallbacks extends BaseActivity {

    public HostActivityCallbacks hostActivityCallbacks;

    /**
     * The host's lifecycle and server events, for a page hosted by the activity.
     */
    public interface HostActivityCallbacks {
        void onHostStart();

        void onHostStop();

        void onHostAttach(ServerEvent event);

        void onHostReset();

        void onHostStateChanged(boolean z, boolean z2, boolean z3);

        void onServerEventUpdated(ServerEvent event);

        void onHostVisibilityChanged(boolean visible);

        void onHostPause();

        void onHostProgress(long j, int i, boolean z);

        void onServerEventRemoved(ServerEvent event);

        void onHostResume();

        void onHostMessage(CharSequence message, boolean z);
    }
}
