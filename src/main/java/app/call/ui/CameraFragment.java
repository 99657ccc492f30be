package app.call.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.controller.AppController;
import app.core.client.video.MediaVideoView;
import app.core.media.MediaEncoder;
import app.core.media.StreamMessage;
import callstub.Camera;
import callstub.MediaServer;
import callstub.Microphone;

/**
 * Captures the local camera and microphone while resumed: each frame is shown in the camera view
 * and, once the call has a connection, sent to the media server.
 */
public class CameraFragment extends Fragment {

    public interface CameraFragmentListener {
        /**
         * The camera opened.
         */
        default void onCameraFragmentEvent() {
        }
    }

    public CameraFragmentListener listener;
    public MediaVideoView cameraView;
    public Camera camera;
    public Microphone microphone;
    public int facing = Camera.FACING_FRONT;
    public final MediaEncoder encoder = new MediaEncoder(-1L);
    public boolean paused = false;
    public int frameIntervalMs = 100;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            captureFrame();
            handler.postDelayed(this, frameIntervalMs);
        }
    };

    public void setCameraView(MediaVideoView view) {
        cameraView = view;
    }

    public Camera openCamera(int facing) {
        return Camera.open(facing);
    }

    @Override
    public void onResume() {
        super.onResume();
        camera = openCamera(facing);
        microphone = Microphone.open();
        updateMicState();
        handler.post(frameTask);
        if (listener != null) {
            listener.onCameraFragmentEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(frameTask);
        camera.close();
        microphone.close();
        camera = null;
        microphone = null;
    }

    public boolean isReady() {
        return camera != null && camera.open;
    }

    public void pauseCapture() {
        paused = true;
    }

    public void resumeCapture() {
        paused = false;
    }

    public void updateMicState() {
        if (microphone != null) {
            microphone.setMuted(AppController.instance.isMuted);
        }
    }

    /**
     * Switches between the front and back cameras.
     */
    public void handleCameraAction() {
        facing = facing == Camera.FACING_FRONT ? Camera.FACING_BACK : Camera.FACING_FRONT;
        if (camera != null) {
            camera.close();
            camera = openCamera(facing);
            encoder.onStreamEvent(MediaEncoder.StreamEvent.KEY_FRAME_REQUEST);
        }
    }

    /**
     * The preview has just registered for the camera's frames: the next one is a key frame.
     */
    public void onCameraStreamRegistered() {
        encoder.onStreamEvent(MediaEncoder.StreamEvent.KEY_FRAME_REQUEST);
    }

    public void onStreamEvent(MediaEncoder.StreamEvent event) {
        encoder.onStreamEvent(event);
    }

    public void captureFrame() {
        if (paused || camera == null) {
            return;
        }
        int[] pixels = camera.nextFrame();
        if (pixels == null) {
            return;
        }
        StreamMessage message = encoder.encode(camera.width, camera.height, pixels);
        if (cameraView != null) {
            cameraView.onStreamMessage(message);
        }
        MediaServer.Client client = AppController.instance.network.client;
        if (client != null) {
            client.api.sendFrame(false, camera.width, camera.height, pixels, message.keyFrame);
        }
    }
}
