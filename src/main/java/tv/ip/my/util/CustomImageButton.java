/*
 * Overrides setEnabled so every enable change also sets the image alpha: 255 when enabled, 80 when
 * disabled.
 */
package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that fades its image while disabled, so the web navigation bar shows which moves
 * are possible.
 */
public class CustomImageButton extends AppCompatImageButton {
    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha runs from 0 to 255, so 80 leaves the image at about a third of full opacity.
        setImageAlpha(enabled ? 255 : 80);
    }
}
