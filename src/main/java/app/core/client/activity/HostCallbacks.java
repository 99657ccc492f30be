/*
 * An abstract activity that forwards its start, resume, pause and stop to one optional
 * HostActivityCallbacks. It declares what the setup and video fragments report back to it. On the
 * way up the hook runs after the superclass method, and on the way down before it, so the hosted
 * page always sees the activity already started or still running. It also declares the
 * ChannelFragmentCallbacks contract for the fragment that shows the media.
 */
package app.core.client.activity;

import android.view.MotionEvent;

import java.util.List;

import app.call.ui.VideoChannelFragment;
import app.core.client.model.ChannelUser;
import app.core.media.MediaEncoder;
import app.core.media.StreamMessage;
import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;

/**
 * The activity that hosts a call's fragments: the setup screen reports start and close here, the
 * video fragment its selected media, and a hosted page gets the host's lifecycle through
 * hostActivityCallbacks.
 */
public abstract class HostCallbacks extends BaseActivity {

    /**
     * Only one page can be attached at a time, and every lifecycle hook checks this for null, so
     * leaving it unset is allowed.
     */
    public HostActivityCallbacks hostActivityCallbacks;

    public abstract void onMediaSelected(int mediaId);

    public abstract void onStartPressed();

    public abstract void onSetupClosed(boolean endServerContext);

    @Override
    protected void onStart() {
        super.onStart();
        if (hostActivityCallbacks != null) {
            hostActivityCallbacks.onHostStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hostActivityCallbacks != null) {
            hostActivityCallbacks.onHostResume();
        }
    }

    @Override
    protected void onPause() {
        // The page is told about the pause before the activity's own onPause runs, which mirrors
        // onResume, where it is told after.
        if (hostActivityCallbacks != null) {
            hostActivityCallbacks.onHostPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (hostActivityCallbacks != null) {
            hostActivityCallbacks.onHostStop();
        }
        super.onStop();
    }

    /**
     * What a media view and the controller call on the fragment that shows a call's media.
     */
    public interface ChannelFragmentCallbacks {
        void onTextureViewTouch(Long mediaId, MotionEvent event);

        void onTextureViewLongClick(Long mediaId);

        void onTextureViewMove(Long mediaId, int x, int y);

        void resumeCamera();

        void pauseCamera();

        void forwardStreamEvent(MediaEncoder.StreamEvent event);

        void onStreamUpdated(StreamMessage message);

        void onMediaStateChange(List<ChannelUser> liveMediaList);

        void recreateMediaView(Long mediaId, String username, boolean screenShare, boolean addSlave);

        /**
         * The three default methods do nothing, so an implementation needs to supply only the
         * abstract methods.
         */
        default void onCameraStopped() {
        }

        default void onCameraAction() {
        }

        default void refreshPipIfNeeded() {
        }

        void startTransmission();

        void stopTransmission();

        void registerStream(VideoChannelFragment.StreamListener listener, Long mediaId);

        void onMediaSizeChanged(Long mediaId, int width, int height);

        void hidePipAnimated(int durationMillis);

        void animatePipAndLock(int durationMillis);
    }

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
