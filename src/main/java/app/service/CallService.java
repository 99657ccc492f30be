/*
 * The contract the call host activity implements, so call fragments can query and drive its
 * controls, video, microphone and capture source through getActivity().
 */
package app.service;

import app.service.capture.CaptureSource;

/**
 * The call controls of the call host activity, as the call fragments reach them through
 * getActivity().
 */
public interface CallService {
    boolean isControlsVisible();

    void toggleControls();

    void setSelectedMediaId(int mediaId);

    void refreshVideoLayout();

    void updateMicState();

    CaptureSource getCaptureSource();

    boolean isVideoEnabled();

    void enableVideo();

    void disableVideo();

    /**
     * active false leaves a screen source paused.
     */
    void switchCapture(CaptureSource source, boolean active);

    boolean isScreenSharePaused();

    boolean isTxActive();
}
