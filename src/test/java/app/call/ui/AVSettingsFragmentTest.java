/*
 * Robolectric tests of the in-call audio/video settings panel. Each test signs in, joins channel
 * "sala", opens the call screen and opens the panel into the call_overlay container. The tests
 * check that each toggle changes controller or activity state and repaints its button icon. They
 * also check that the camera and screen-share toggles switch the capture source, and that frames
 * reaching another member follow that switch.
 */
package app.call.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.controller.AppController;
import app.service.capture.CaptureSource;
import app.testing.PicassoReset;
import callstub.MediaServer;
import callstub.ScreenCapture;
import tv.ip.conectaai.R;
import tv.ip.my.activities.VideoActivity2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AVSettingsFragmentTest {
    @Rule
    public PicassoReset picassoReset = new PicassoReset();

    /**
     * Reads the top drawable (index 1 of left, top, right, bottom) and compares its constant state
     * with a fresh drawable from the resource. Drawables loaded from the same resource share their
     * constant state.
     */
    static boolean shows(Button button, int drawableId) {
        Drawable top = button.getCompoundDrawables()[1];
        return top.getConstantState().equals(ContextCompat.getDrawable(button.getContext(), drawableId).getConstantState());
    }

    AppController controller;
    VideoActivity2 activity;

    /**
     * Idling the main looper after the click lets the panel's fragment transaction commit before
     * the overlay container is read.
     */
    AVSettingsFragment openPanel() {
        controller = CallTestSupport.signIn();
        controller.joinCall("sala");
        activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        activity.findViewById(R.id.btn_av_settings).performClick();
        shadowOf(getMainLooper()).idle();
        return (AVSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.call_overlay);
    }

    @Test
    public void buttonsChangeTheirStateAndRepaint() {
        AVSettingsFragment panel = openPanel();

        panel.pipButton.performClick();
        // The first click turns picture-in-picture off in the controller's state.
        assertFalse(controller.pipState.enabled);
        assertTrue(shows(panel.pipButton, R.drawable.ic_picture_in_picture_off_36));

        // the speaker goes through the controller, whose event repaints at once
        panel.speakerButton.performClick();
        assertFalse(controller.audioRxEnabled);
        assertTrue(shows(panel.speakerButton, R.drawable.ic_speaker_off_36dp));

        // a change no event tells of shows at the next repaint, within a second
        controller.audioRxEnabled = true;
        // Setting the field directly fires no event, so the icon stays "off" until the periodic
        // repaint.
        assertTrue(shows(panel.speakerButton, R.drawable.ic_speaker_off_36dp));
        // One second of looper time is enough for the next repaint to pick up the new value.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(panel.speakerButton, R.drawable.ic_speaker_on_36dp));
    }

    @Test
    public void cameraAndScreenShareButtonsActThroughTheCallHost() {
        AVSettingsFragment panel = openPanel();
        // Another member transmitting in "sala" gives the call a peer whose received frames can be
        // inspected.
        MediaServer.Client ana = CallTestSupport.transmitting(controller, "sala", "ana");
        // Starting transmission first gives the video and screen-share toggles a live call to act
        // on.
        activity.onStartPressed();
        shadowOf(getMainLooper()).idle();

        panel.videoTxButton.performClick();
        assertFalse(activity.isVideoEnabled());
        // Turning video off pauses the camera fragment on the call screen instead of removing it.
        assertTrue(CallTestSupport.videoFragment(activity).cameraFragment.paused);

        panel.screenShareButton.performClick();
        assertEquals(CaptureSource.SCREEN, activity.getCaptureSource());
        // slive on the local member marks screen sharing as live on the server side.
        assertTrue(controller.network.client.member.slive);
        assertTrue(shows(panel.screenShareButton, R.drawable.ic_screen_share_on_36dp));
        // a member receives the screen's frames under the sharing media id
        shadowOf(getMainLooper()).idle();
        // The peer's listener keeps the first pixel of each frame by media id. ScreenCapture.COLOR
        // under the member's sid shows the screen, not the camera, was sent.
        assertEquals(Integer.valueOf(ScreenCapture.COLOR), CallTestSupport.frames(ana).get(controller.network.client.member.sid));

        // Turning video back on switches capture from screen back to camera and ends screen-live.
        panel.videoTxButton.performClick();
        assertEquals(CaptureSource.CAMERA, activity.getCaptureSource());
        assertTrue(activity.isVideoEnabled());
        assertFalse(controller.network.client.member.slive);
    }
}
