/*
 * Hosts a call. onCreate adds the channel's VideoChannelFragment once, may stack the setup panel
 * on top, and wires the control buttons. The CallService callbacks from the panels and fragments
 * then act on appController and fan out to every VideoChannelFragment found in channelFragments.
 * Camera on/off lives in appController.camera.enabled, while the capture source and the pause flag
 * live here and drive screen sharing. While sharing, screenTask loops on the main-thread handler.
 * The call is left from the end button, from a setup close that asks for it, or from onDestroy
 * when the activity is really finishing.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.call.ui.AVSettingsFragment;
import app.call.ui.OptionsFragment;
import app.call.ui.SetupAvFragment;
import app.call.ui.VideoChannelFragment;
import app.core.client.activity.HostCallbacks;
import app.service.CallService;
import app.service.capture.CaptureSource;
import callstub.MediaServer;
import callstub.ScreenCapture;
import tv.ip.conectaai.R;

/**
 * The call screen: the joined channel's video tiles, the call controls and, over them, the setup,
 * settings and options panels. Started with EXTRA_SETUP it first shows the setup screen, whose
 * start button begins transmitting.
 */
public class VideoActivity2 extends HostCallbacks implements CallService {
    public static final String EXTRA_SETUP = "setup";

    public View controls;
    public int selectedMediaId = 0;
    /**
     * Stays NONE until onStartPressed or switchCapture sets a source.
     */
    public CaptureSource captureSource = CaptureSource.NONE;
    /**
     * True only while a screen source is chosen but inactive. During that time screenTask keeps
     * rescheduling itself but sends nothing.
     */
    public boolean screenSharePaused = false;
    public ScreenCapture screenCapture;
    /**
     * Uses the main looper, so screenTask runs on the UI thread, the same thread as the code that
     * replaces or clears screenCapture.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While sharing, sends a frame of the screen under the sharing media id every 100 ms, none while
     * paused.
     */
    public final Runnable screenTask = new Runnable() {
        @Override
        public void run() {
            // The client is read on every tick because it may be null at any moment. A tick
            // without a client just skips its frame.
            MediaServer.Client client = appController.network.client;
            if (client != null && !screenSharePaused) {
                client.api.sendFrame(true, screenCapture.width, screenCapture.height, screenCapture.nextFrame(), true);
            }
            // Reposts itself every time, so the loop ends only through removeCallbacks in
            // switchCapture or onDestroy.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        controls = findViewById(R.id.call_controls);
        // On recreation the fragment manager restores the channel fragment and any open panel
        // itself, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.video_content, new VideoChannelFragment()).commitNow();
            if (getIntent().getBooleanExtra(EXTRA_SETUP, false)) {
                showPanel(new SetupAvFragment());
            }
        }
        // The listeners are set on every create because the views are new each time, whether or
        // not the state was restored.
        findViewById(R.id.btn_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(new OptionsFragment());
            }
        });
        findViewById(R.id.btn_av_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(new AVSettingsFragment());
            }
        });
        findViewById(R.id.btn_switch_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (VideoChannelFragment f : videoFragments()) {
                    f.onCameraAction();
                }
            }
        });
        findViewById(R.id.btn_end_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appController.leaveCall();
                finish();
            }
        });
    }

    /**
     * Each panel is added over the video in the overlay container and put on the back stack, so
     * Back removes the top panel. Every click adds a fresh instance.
     */
    public void showPanel(Fragment panel) {
        getSupportFragmentManager().beginTransaction().add(R.id.call_overlay, panel)
                .addToBackStack(null).commit();
    }

    /**
     * Every fan-out in this class goes through this method. Other kinds of entries in
     * channelFragments are skipped, and an empty result makes those fan-outs do nothing.
     */
    public List<VideoChannelFragment> videoFragments() {
        List<VideoChannelFragment> list = new ArrayList<>();
        for (Object f : channelFragments) {
            if (f instanceof VideoChannelFragment) {
                list.add((VideoChannelFragment) f);
            }
        }
        return list;
    }

    /**
     * The video fragment has its views from here on: it gets the media already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        appController.audioController.refresh();
    }

    @Override
    protected void onDestroy() {
        // Stops the screen loop on any destroy. isFinishing then tells a real exit, which leaves
        // the call, from a configuration recreate, which keeps the call up.
        handler.removeCallbacks(screenTask);
        if (isFinishing()) {
            appController.leaveCall();
        }
        super.onDestroy();
    }

    /**
     * Transmission starts with the camera as the setup screen left it (videoOff means video
     * off).
     */
    @Override
    public void onStartPressed() {
        appController.requestTransmission(appController.getLocalChannel(), true, false);
        captureSource = CaptureSource.CAMERA;
        // When videoOff is true, enabled becomes false: each fragment starts transmitting and then
        // pauses its camera straight away.
        appController.camera.enabled = !appController.videoOff;
        for (VideoChannelFragment f : videoFragments()) {
            f.startTransmission();
            if (!appController.camera.enabled) {
                f.pauseCamera();
            }
        }
    }

    @Override
    public void onSetupClosed(boolean endServerContext) {
        // With false nothing happens here and the call stays up.
        if (endServerContext) {
            appController.leaveCall();
            finish();
        }
    }

    @Override
    public void onMediaSelected(int mediaId) {
        selectedMediaId = mediaId;
    }

    @Override
    public boolean isControlsVisible() {
        return controls.getVisibility() == View.VISIBLE;
    }

    /**
     * The pip moves clear of the controls while they show.
     */
    @Override
    public void toggleControls() {
        // The current visibility decides the direction, so each call flips between VISIBLE and
        // GONE.
        boolean show = !isControlsVisible();
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
        for (VideoChannelFragment f : videoFragments()) {
            // Showing the controls hides the pip. Hiding them animates the pip back over 200 ms
            // and locks it there.
            if (show) {
                f.hidePipAnimated(200);
            } else {
                f.animatePipAndLock(200);
            }
        }
    }

    @Override
    public void setSelectedMediaId(int mediaId) {
        selectedMediaId = mediaId;
    }

    @Override
    public void refreshVideoLayout() {
        appController.audioController.refresh();
        for (VideoChannelFragment f : videoFragments()) {
            f.scheduleCalculateView();
        }
    }

    @Override
    public void updateMicState() {
        for (VideoChannelFragment f : videoFragments()) {
            // A fragment without a camera fragment has no mic state to update.
            if (f.cameraFragment != null) {
                f.cameraFragment.updateMicState();
            }
        }
    }

    @Override
    public CaptureSource getCaptureSource() {
        return captureSource;
    }

    @Override
    public boolean isVideoEnabled() {
        return appController.camera.enabled;
    }

    @Override
    public void enableVideo() {
        appController.camera.enabled = true;
        for (VideoChannelFragment f : videoFragments()) {
            f.resumeCamera();
        }
    }

    @Override
    public void disableVideo() {
        appController.camera.enabled = false;
        for (VideoChannelFragment f : videoFragments()) {
            f.pauseCamera();
        }
    }

    /**
     * The sharing media is announced to the server and the screen's frames are sent under it; the
     * camera pauses while only the screen is sent.
     */
    @Override
    public void switchCapture(CaptureSource source, boolean active) {
        captureSource = source;
        // SCREEN_CAMERA counts as sharing too; only plain SCREEN also turns the camera off further
        // down.
        boolean screen = source == CaptureSource.SCREEN || source == CaptureSource.SCREEN_CAMERA;
        // For example, SCREEN with active false keeps the capture and the loop running but sends
        // no frames. Any non-screen source clears the flag.
        screenSharePaused = screen && !active;
        MediaServer.Client client = appController.network.client;
        // The server is asked only when its slive flag differs from the wanted state, so repeated
        // calls with the same kind of source send no request.
        if (client != null && client.member.slive != screen) {
            client.api.requestScreenShare(screen);
        }
        // Capture and loop start once on entering sharing and stop once on leaving it. Switching
        // between SCREEN and SCREEN_CAMERA keeps both running.
        if (screen && screenCapture == null) {
            screenCapture = ScreenCapture.start();
            handler.post(screenTask);
        } else if (!screen && screenCapture != null) {
            handler.removeCallbacks(screenTask);
            screenCapture.stop();
            screenCapture = null;
        }
        // An inactive CAMERA, SCREEN_CAMERA and NONE all leave the camera as it is.
        if (source == CaptureSource.SCREEN) {
            disableVideo();
        } else if (source == CaptureSource.CAMERA && active) {
            enableVideo();
        }
    }

    @Override
    public boolean isScreenSharePaused() {
        return screenSharePaused;
    }

    @Override
    public boolean isTxActive() {
        return appController.isTxActive();
    }
}
