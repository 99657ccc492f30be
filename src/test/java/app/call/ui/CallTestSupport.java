/*
 * Shared Robolectric helpers for call-screen tests. signIn gives a controller reset under user
 * "eu". transmitting connects another member to a channel through the controller's network and has
 * it request transmission, with a Member listener that records the frames it receives. open builds
 * the call activity through setup and drains the main looper, and videoFragment returns the first
 * video fragment of that activity.
 */
package app.call.ui;

import android.content.Intent;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.controller.AppController;
import app.controller.UserProfile;
import app.data.Session;
import app.testing.StubServer;
import callstub.MediaServer;
import tv.ip.my.activities.VideoActivity2;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * A signed-in controller ("eu"), other members of a call channel, and the call screen.
 */
public class CallTestSupport {

    public static AppController signIn() {
        // The profile is installed before reset, so the reset controller starts as this user.
        AppController controller = StubServer.controller();
        Session.instance.setProfile(new UserProfile("eu@dev", "pw", "eu", "Eu", null, true, true));
        controller.reset();
        return controller;
    }

    /**
     * Another member's side of the call: the first pixel of the last frame it received, by media id.
     */
    public static class Member implements MediaServer.Listener {
        /**
         * Concurrent map, so frames recorded from any thread can be read by the test thread.
         */
        public final Map<Integer, Integer> frames = new ConcurrentHashMap<>();

        public void onMembersChanged(List<MediaServer.Member> members) {
        }

        public void onFrame(int mediaId, int width, int height, int[] pixels, boolean keyFrame) {
            // Only the first pixel is kept, which is enough to tell capture sources apart by
            // colour.
            frames.put(mediaId, pixels[0]);
        }

        public void onKeyFrameRequest() {
        }

        public void onSharedVideo(String url) {
        }
    }

    /**
     * Another member of the channel, transmitting its camera.
     */
    public static MediaServer.Client transmitting(AppController controller, String channel, String nick) {
        MediaServer.Client client = controller.network.connect(channel, nick, new Member());
        // requestTransmission(true) makes this member a sender, so it gets a tile on the call
        // screen.
        client.api.requestTransmission(true);
        return client;
    }

    public static Map<Integer, Integer> frames(MediaServer.Client member) {
        // The cast holds because transmitting always connects with a Member listener.
        return ((Member) member.listener).frames;
    }

    public static VideoActivity2 open(Intent intent) {
        VideoActivity2 activity = Robolectric.buildActivity(VideoActivity2.class, intent).setup().get();
        // Idling after setup runs the fragment transactions and posted work the activity queued
        // while starting.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    public static VideoChannelFragment videoFragment(VideoActivity2 activity) {
        // Tests assume the call shows one video fragment and take the first.
        return activity.videoFragments().get(0);
    }
}
