/*
 * Robolectric tests of the call options panel, which lists the other members with a tick, a main
 * choice and a picture-in-picture choice per row. The first test checks that the choices exclude
 * each other and that applying narrows the tiles and sets the main and pip state. toggleAndApply
 * opens the panel, flips one row's tick and applies. The second test uses it to check that a
 * member ticked back in receives frames again after a tile long-press.
 */
package app.call.ui;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.controller.AppController;
import app.testing.PicassoReset;
import callstub.MediaServer;
import tv.ip.conectaai.R;
import tv.ip.my.activities.VideoActivity2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {
    @Rule
    public PicassoReset picassoReset = new PicassoReset();

    @Test
    public void oneMainAndOnePipChoiceAndTheFilterReachTheTiles() {
        AppController controller = CallTestSupport.signIn();
        controller.joinCall("sala");
        CallTestSupport.transmitting(controller, "sala", "ana");
        // bia's media id is kept to check which tiles remain after applying.
        int biaId = CallTestSupport.transmitting(controller, "sala", "bia").member.mid;
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        activity.findViewById(R.id.btn_options).performClick();
        shadowOf(getMainLooper()).idle();
        OptionsFragment options = (OptionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.call_overlay);
        // One row per other transmitting member: ana and bia.
        assertEquals(2, options.items.size());

        options.mainButtons.get(0).performClick();
        options.pipButtons.get(0).performClick();
        // one row is not both main and pip
        assertEquals(-1, options.mainSelected);
        assertEquals(0, options.pipSelected);
        assertFalse(options.mainButtons.get(0).isChecked());
        // Clicking the chosen pip button again clears the choice.
        options.pipButtons.get(0).performClick();
        assertEquals(-1, options.pipSelected);

        // unticking a row clears its choices
        options.mainButtons.get(0).performClick();
        options.rowButtons.get(0).performClick();
        assertEquals(-1, options.mainSelected);
        // Unticking the row clears its main choice as well as the tick.
        assertFalse(options.items.get(0).checked);

        // Picking pip on bia's row, with nothing else chosen, is what gets applied.
        options.pipButtons.get(1).performClick();
        activity.findViewById(R.id.btn_apply).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("bia"), controller.pipState.nickFilter);
        assertEquals("bia", controller.pipState.mainNick);
        // Only bia's tile remains after applying the filter.
        assertEquals(Collections.singleton((long) biaId), CallTestSupport.videoFragment(activity).videoViews.keySet());
        assertTrue(controller.getPipMedia() != null);
    }

    /** Opens the options, toggles the row's tick and applies. */
    static void toggleAndApply(VideoActivity2 activity, int row) {
        activity.findViewById(R.id.btn_options).performClick();
        // Idling after each click lets the panel open and close before the next step.
        shadowOf(getMainLooper()).idle();
        ((OptionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.call_overlay)).rowButtons.get(row).performClick();
        activity.findViewById(R.id.btn_apply).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aMemberTickedBackInAfterATileTapGetsFramesAgain() {
        AppController controller = CallTestSupport.signIn();
        controller.joinCall("ana-p");
        MediaServer.Client ana = CallTestSupport.transmitting(controller, "ana-p", "ana");
        long biaId = CallTestSupport.transmitting(controller, "ana-p", "bia").member.mid;
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        VideoChannelFragment video = CallTestSupport.videoFragment(activity);
        // A long-press on bia's tile changes the view before ana is ticked out and back in.
        video.onTextureViewLongClick(biaId);

        // ana ticked out, then back in
        toggleAndApply(activity, 0);
        toggleAndApply(activity, 0);
        // ana sends a 2x2 key frame; after idling, her tile must hold a frame again.
        ana.api.sendFrame(false, 2, 2, new int[4], true);
        shadowOf(getMainLooper()).idle();
        assertNotNull(video.videoViews.get((long) ana.member.mid).frame);
    }
}
