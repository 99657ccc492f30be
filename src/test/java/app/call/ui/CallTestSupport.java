package app.call.ui;

import android.content.Intent;

import org.robolectric.Robolectric;

import java.util.List;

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
        AppController controller = StubServer.controller();
        Session.instance.setProfile(new UserProfile("eu@dev", "pw", "eu", "Eu", null, true, true));
        controller.reset();
        return controller;
    }

    /**
     * Another member of the channel, transmitting its camera.
     */
    public static MediaServer.Client transmitting(AppController controller, String channel, String nick) {
        MediaServer.Client client = controller.network.connect(channel, nick, new MediaServer.Listener() {
            public void onMembersChanged(List<MediaServer.Member> members) {
            }

            public void onFrame(int mediaId, int width, int height, int[] pixels, boolean keyFrame) {
            }

            public void onKeyFrameRequest() {
            }

            public void onSharedVideo(String url) {
            }
        });
        client.api.requestTransmission(true);
        return client;
    }

    public static VideoActivity2 open(Intent intent) {
        VideoActivity2 activity = Robolectric.buildActivity(VideoActivity2.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    public static VideoChannelFragment videoFragment(VideoActivity2 activity) {
        return activity.videoFragments().get(0);
    }
}
