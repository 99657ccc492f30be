/*
 * Robolectric tests of the audio/video setup overlay shown when a call starts. setUp signs in,
 * grants camera and microphone, starts a call from a plain activity and opens the call screen from
 * the intent that start produced. The tests check that start begins transmission and removes the
 * overlay, and that close ends the call. They also check that the camera preview appears and that
 * a video-off toggle made during setup carries into the call, even if made while the overlay was
 * paused.
 */
package app.call.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.controller.AppController;
import app.testing.PicassoReset;
import tv.ip.conectaai.R;
import tv.ip.my.activities.VideoActivity2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupAvFragmentTest {
    @Rule
    public PicassoReset picassoReset = new PicassoReset();
    AppController controller;
    VideoActivity2 activity;
    SetupAvFragment setup;

    @Before
    public void setUp() {
        controller = CallTestSupport.signIn();
        // With both permissions granted, the setup can start the preview without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // The call is started from a plain activity, and its next started intent must open the
        // call screen.
        controller.startCall(chat, new ArrayList<>(Collections.singletonList((String) null)));
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoActivity2.class.getName(), started.getComponent().getClassName());
        activity = CallTestSupport.open(started);
        // The setup overlay is the first thing the call screen shows.
        setup = (SetupAvFragment) activity.getSupportFragmentManager().findFragmentById(R.id.call_overlay);
    }

    @Test
    public void startReachesTheHostAndTransmits() {
        setup.getView().findViewById(R.id.btn_start).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(controller.isTxActive());
        // mlive marks the member's media as live on the server.
        assertTrue(controller.network.client.member.mlive);
        VideoChannelFragment video = CallTestSupport.videoFragment(activity);
        assertTrue(video.cameraFragment.isResumed());
        // The local camera gets its own tile under cameraMediaId.
        assertTrue(video.videoViews.containsKey(video.cameraMediaId));
        // Starting removes the setup overlay while the activity stays open.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.call_overlay));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeEndsTheCall() {
        setup.getView().findViewById(R.id.btn_close).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Closing drops the network client and stops transmission.
        assertNull(controller.network.client);
        assertFalse(controller.isTxActive());
    }

    @Test
    public void thePreviewComesWithThePermissionAndTheCameraToggleCarriesIntoTheCall() {
        // 600 ms of looper time passes before the preview is expected to be attached.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, setup.cameraContainer.getVisibility());
        assertTrue(setup.cameraFragment.isResumed());

        setup.videoButton.performClick();
        assertTrue(controller.videoOff);
        assertEquals(View.VISIBLE, setup.avatarContainer.getVisibility());
        // Turning video off shows the avatar and drops the camera fragment reference.
        assertNull(setup.cameraFragment);

        setup.getView().findViewById(R.id.btn_start).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isVideoEnabled());
        assertFalse(controller.camera.enabled);
        // Inside the call, the camera fragment is paused rather than removed, matching the off
        // toggle.
        assertTrue(CallTestSupport.videoFragment(activity).cameraFragment.paused);
    }

    @Test
    public void videoTurnedOffWhilePausedDetachesTheCameraOnResume() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        CameraFragment camera = setup.cameraFragment;
        assertTrue(camera.isResumed());
        FragmentManager manager = activity.getSupportFragmentManager();
        // Capping the lifecycle at STARTED pauses the setup without leaving the call.
        manager.beginTransaction().setMaxLifecycle(setup, Lifecycle.State.STARTED).commitNow();
        setup.videoButton.performClick();
        // Raising the cap back to RESUMED resumes the setup, which must then detach the camera
        // turned off while paused.
        manager.beginTransaction().setMaxLifecycle(setup, Lifecycle.State.RESUMED).commitNow();
        shadowOf(getMainLooper()).idle();
        assertFalse(camera.isAdded());
    }
}
