/*
 * Draws a white name on a half-transparent black strip, placed at the bottom-start corner of this
 * frame. The padding scales with screen density so it looks the same across devices.
 */
package app.core.client.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The name shown over a video tile. It is laid out with the tile's size and writes the name at
 * the tile's bottom-left corner; touches pass through to the tile.
 */
public class LabelView extends FrameLayout {
    public final TextView textView;

    public LabelView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // The alpha byte 0x80 makes the black strip about half transparent.
        textView.setBackgroundColor(0x80000000);
        // Four dp converted to pixels: at density 2.0 this gives 8 px on the sides and 4 px above
        // and below.
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
    }

    public void setLabel(String label) {
        textView.setText(label);
    }
}
