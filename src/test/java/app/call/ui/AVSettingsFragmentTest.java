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
import app.testing.PicassoReset;
import tv.ip.conectaai.R;
import tv.ip.my.activities.VideoActivity2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AVSettingsFragmentTest {
    @Rule
    public PicassoReset picassoReset = new PicassoReset();

    static boolean shows(Button button, int drawableId) {
        Drawable top = button.getCompoundDrawables()[1];
        return top.getConstantState().equals(ContextCompat.getDrawable(button.getContext(), drawableId).getConstantState());
    }

    @Test
    public void buttonsChangeTheirStateAndRepaint() {
        AppController controller = CallTestSupport.signIn();
        controller.joinCall("sala");
        VideoActivity2 activity = CallTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), VideoActivity2.class));
        activity.findViewById(R.id.btn_av_settings).performClick();
        shadowOf(getMainLooper()).idle();
        AVSettingsFragment panel = (AVSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.call_overlay);

        panel.pipButton.performClick();
        assertFalse(controller.overlayController.enabled);
        assertEquals(true, shows(panel.pipButton, R.drawable.ic_picture_in_picture_off_36));

        // the speaker waits for the next repaint, at most a second later
        panel.speakerButton.performClick();
        assertFalse(controller.micEnabled);
        assertEquals(true, shows(panel.speakerButton, R.drawable.ic_speaker_on_36dp));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(true, shows(panel.speakerButton, R.drawable.ic_speaker_off_36dp));

        // a controller event repaints at once
        controller.micEnabled = true;
        for (app.controller.AuthBase listener : controller.getListeners()) {
            listener.onStatusText("");
        }
        assertEquals(true, shows(panel.speakerButton, R.drawable.ic_speaker_on_36dp));
    }
}
