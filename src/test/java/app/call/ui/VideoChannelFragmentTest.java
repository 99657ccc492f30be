/*
 * Checks the call screen's video fragment under Robolectric against an in-process media stub.
 * setUp signs in through CallTestSupport, joins call "ana-p" and makes two stub clients transmit
 * on it, so every test opens VideoActivity2 with two live media ids already known. Tests drive the
 * fragment directly with long presses, the nick filter, a shared video, tile recreation and
 * lifecycle caps. They then check both the fragment's view maps and what the app's own
 * MediaServer.Client has asked the server for. Several steps idle the main looper so that posted
 * work has run before the asserts.
 */
package app.call.ui;

import android.Manifest;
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
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import app.controller.AppController;
import app.testing.PicassoReset;
import app.testing.StubServer;
import callstub.MediaServer;
import stubs.server.ApiServer;
import tv.ip.conectaai.R;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.activities.VideoActivity2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelFragmentTest {
    @Rule
    public PicassoReset picassoReset = new PicassoReset();
    /**
     * Set anew in setUp before each test, so no state carries over between tests.
     */
    AppController controller;
    MediaServer.Client ana;
    MediaServer.Client bia;

    @Before
    public void setUp() {
        controller = CallTestSupport.signIn();
        // The call is joined before the two clients start transmitting, so their media belong to
        // the call the activity will show.
        controller.joinCall("ana-p");
        ana = CallTestSupport.transmitting(controller, "ana-p", "ana");
        bia = CallTestSupport.transmitting(controller, "ana-p", "bia");
    }

    @Test
    public void twoLiveUsersGiveTwoTilesAndSelectingOneSendsItsId() {
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        VideoChannelFragment fragment = CallTestSupport.videoFragment(activity);
        // The member mids are the keys of videoViews, so they identify each tile in the asserts
        // below.
        long anaId = ana.member.mid;
        long biaId = bia.member.mid;

        // Set equality ignores order, so the check passes whatever order the map keeps its keys
        // in.
        assertEquals(new TreeSet<>(Arrays.asList(anaId, biaId)), fragment.videoViews.keySet());
        // Two tiles give four children, which matches each tile having its label view in the same
        // container, as the label test below also expects.
        assertEquals(4, fragment.videoContainer.getChildCount());
        // the channel avatar goes 1.5 s after media is live
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, fragment.avatarContainer.getVisibility());

        // a long press on a tile of a private call shows only that tile
        fragment.onTextureViewLongClick(biaId);

        // The app's own client; its receiveAll and selected fields record what it last asked the
        // server to send.
        MediaServer.Client own = controller.network.client;
        assertFalse(own.receiveAll);
        // The mid was widened to long for the view-map key, so it is narrowed back here to compare
        // with the int set in selected.
        assertEquals(Collections.singleton((int) biaId), own.selected);
        assertEquals(View.GONE, fragment.videoViews.get(anaId).getVisibility());
        assertEquals((int) biaId, activity.selectedMediaId);

        // a second long press goes back to every tile
        fragment.onTextureViewLongClick(biaId);
        assertTrue(own.receiveAll);
        assertEquals(View.VISIBLE, fragment.videoViews.get(anaId).getVisibility());
    }

    @Test
    public void aNickFilterKeepsItsTilesAndAsksForThoseOnly() {
        // The filter is set before the activity opens so the first layout already uses it; "BIA"
        // still matches bia's nick, so the match ignores case.
        controller.pipState.nickFilter = Arrays.asList("BIA");
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        VideoChannelFragment fragment = CallTestSupport.videoFragment(activity);

        assertEquals(Collections.singleton((long) bia.member.mid), fragment.videoViews.keySet());
        // Called with a null id and true, the client ends up selecting only the members kept by
        // the filter.
        fragment.selectMedia(null, true);
        assertEquals(Collections.singleton(bia.member.mid), controller.network.client.selected);

        // no member matching the filter shows everyone
        controller.pipState.nickFilter = Arrays.asList("caio");
        // Changing the field alone is not enough; the layout is rebuilt here so the new filter is
        // read.
        activity.refreshVideoLayout();
        assertEquals(2, fragment.videoViews.size());
    }

    @Test
    public void aSharedVideoGetsThePlayerTileUntilItStops() {
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        VideoChannelFragment fragment = CallTestSupport.videoFragment(activity);

        // Another member shares a video; idling lets the update reach the fragment before the
        // checks.
        ana.api.shareVideo("https://video.example/v/1");
        shadowOf(getMainLooper()).idle();
        // The player gets its tile in the same videoViews map, under the fragment's own
        // youtubeMediaId key.
        assertTrue(fragment.videoViews.containsKey(fragment.youtubeMediaId));
        assertEquals("https://video.example/v/1", shadowOf(fragment.youtubeFragment.player.webView).getLastLoadedUrl());

        // Sharing null stops the video, and the fragment drops both the player fragment and its
        // tile.
        ana.api.shareVideo(null);
        shadowOf(getMainLooper()).idle();
        assertNull(fragment.youtubeFragment);
        assertFalse(fragment.videoViews.containsKey(fragment.youtubeMediaId));
    }

    @Test
    public void joiningAChannelAsksThePermissionsShowsTheSetupAndStartTransmits() throws Exception {
        // This test alone needs the HTTP stub server; it is stopped in finally so a failed assert
        // still shuts it down.
        ApiServer server = StubServer.start();
        try {
            StubServer.signIn(server, "eu", "Eu");
            controller.joinChannelInternal("", "aulas");
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // The join starts the permission screen asynchronously, so the test polls until an
            // activity has been started.
            StubServer.waitFor(() -> app.peekNextStartedActivity() != null);
            String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            app.grantPermissions(asked);
            // The permission activity is built from the intent that was really started, and its
            // result callback is called by hand with request code 10 and both grants.
            Robolectric.buildActivity(PermissionActivity.class, app.getNextStartedActivity()).setup().get()
                    .onRequestPermissionsResult(10, asked, new int[]{0, 0});
            Intent started = app.getNextStartedActivity();
            // After the grant, the call screen is started with EXTRA_SETUP set.
            assertTrue(started.getBooleanExtra(VideoActivity2.EXTRA_SETUP, false));
            VideoActivity2 activity = CallTestSupport.open(started);
            // caio transmits on the same channel and so receives the frames sent from this device.
            MediaServer.Client caio = CallTestSupport.transmitting(controller, "aulas", "caio");

            activity.findViewById(R.id.btn_start).performClick();
            shadowOf(getMainLooper()).idle();
            // frames(caio) is keyed by sender mid; our own mid shows up only once the start button
            // has begun transmission.
            assertTrue(CallTestSupport.frames(caio).containsKey(controller.network.client.member.mid));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRecreatedTileGetsANewLabel() {
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        VideoChannelFragment fragment = CallTestSupport.videoFragment(activity);
        long anaId = ana.member.mid;
        // The old label is kept so the test can check that it was detached.
        View oldLabel = fragment.labelViews.get(anaId);
        fragment.recreateMediaView(anaId, "ana", false, false);
        shadowOf(getMainLooper()).idle();
        assertNull(oldLabel.getParent());
        assertEquals(fragment.videoContainer, fragment.labelViews.get(anaId).getParent());
        // The count stays at four, so the old label was removed rather than left beside the new
        // one.
        assertEquals(4, fragment.videoContainer.getChildCount());
    }

    @Test
    public void transmissionStoppedWhilePausedDetachesTheCameraOnResume() {
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        VideoChannelFragment fragment = CallTestSupport.videoFragment(activity);
        // Idling after the start lets the camera fragment reach the resumed state.
        fragment.startTransmission();
        shadowOf(getMainLooper()).idle();
        CameraFragment camera = fragment.cameraFragment;
        assertTrue(camera.isResumed());
        FragmentManager manager = activity.getSupportFragmentManager();
        // Capping the fragment at STARTED pauses it; commitNow applies each cap at once, so
        // stopTransmission runs while paused.
        manager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        fragment.stopTransmission();
        manager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        shadowOf(getMainLooper()).idle();
        // The camera fragment is removed only once the fragment is resumed again.
        assertFalse(camera.isAdded());
    }

    @Test
    public void aDestroyedCallScreenGetsNoMoreMediaChanges() {
        // A separate call screen is built and destroyed; destroying it must clear the audio
        // controller's listener.
        Robolectric.buildActivity(VideoActivity2.class).setup().destroy();
        assertNull(controller.audioController.mediaStateListener);
        // A refresh after the destroy must finish without reaching the destroyed screen.
        controller.audioController.refresh();
    }
}
