/*
 * Draws the latest frame of one media id on a black background. After start() registers the view
 * with the callbacks, frames arrive through onStreamMessage, which builds a bitmap on the caller's
 * thread and swaps it in on the UI thread. When the frame size changes, onMediaSizeChanged tells
 * the callbacks, which can then lay out the tile again. Touches go either to the pip drag logic or
 * to a GestureDetector that reports taps and long presses; every callback names the tile by
 * mediaId.
 */
package app.core.client.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.call.ui.VideoChannelFragment;
import app.core.client.activity.HostCallbacks;
import app.core.media.StreamMessage;

/**
 * Shows the frames of one media id. start() registers it for the id's stream messages, release()
 * drops its frame; it can be started again after release. Taps, long presses and (in pip mode)
 * drags go back to the callbacks.
 */
public class MediaVideoView extends View implements VideoChannelFragment.StreamListener {
    public final HostCallbacks.ChannelFragmentCallbacks callbacks;
    public final Activity activity;
    /**
     * Every callback receives this id, which is how the host tells tiles apart.
     */
    public final Long mediaId;
    public final String nick;
    public final boolean screenShare;
    public final boolean addSlave;

    public boolean started = false;
    public boolean paused = false;
    public boolean inPipMode = false;
    /**
     * The last bitmap received. It is null before the first frame and again after release, and
     * onDraw then paints only the background.
     */
    public Bitmap frame;
    /**
     * The size of the last frame, 0 until a frame arrives. A change in either value triggers
     * onMediaSizeChanged.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    public final GestureDetector gestureDetector;
    public float downX;
    public float downY;
    public boolean dragging = false;
    public final Rect drawRect = new Rect();

    public MediaVideoView(HostCallbacks.ChannelFragmentCallbacks callbacks, Activity activity, Long mediaId,
                          String nick, boolean screenShare, boolean addSlave) {
        super(activity);
        this.callbacks = callbacks;
        this.activity = activity;
        this.mediaId = mediaId;
        this.nick = nick;
        this.screenShare = screenShare;
        this.addSlave = addSlave;
        setBackgroundColor(Color.BLACK);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is needed for the detector to go on and report taps
                // and long presses.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                MediaVideoView.this.callbacks.onTextureViewTouch(MediaVideoView.this.mediaId, e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                MediaVideoView.this.callbacks.onTextureViewLongClick(MediaVideoView.this.mediaId);
            }
        });
    }

    public void start() {
        started = true;
        // After registration the host delivers this id's frames through onStreamMessage.
        callbacks.registerStream(this, mediaId);
    }

    public void release() {
        started = false;
        // Clearing the frame and invalidating blanks the tile. With started false, later messages
        // are dropped until start is called again.
        frame = null;
        invalidate();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setInPipMode(boolean inPipMode) {
        this.inPipMode = inPipMode;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Frames arrive on any thread; they are shown on the UI thread while started and not paused.
     */
    @Override
    public void onStreamMessage(final StreamMessage message) {
        if (!started || paused || message.pixels == null) {
            return;
        }
        // The bitmap is built off the UI thread. createBitmap needs pixels to hold at least
        // width*height values.
        final Bitmap bitmap = Bitmap.createBitmap(message.pixels, message.width, message.height, Bitmap.Config.ARGB_8888);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size is compared before the fields are overwritten, so the callback fires on
                // the first frame (from 0x0) and on every later change of resolution.
                boolean sizeChanged = message.width != videoWidth || message.height != videoHeight;
                frame = bitmap;
                videoWidth = message.width;
                videoHeight = message.height;
                invalidate();
                if (sizeChanged) {
                    callbacks.onMediaSizeChanged(mediaId, videoWidth, videoHeight);
                }
            }
        });
    }

    /**
     * The frame keeps its aspect ratio, centred in the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // The smaller ratio lets the frame fit without cropping. For example, a 640x480 frame in a
        // 1080x600 view gives min(1.6875, 1.25) = 1.25, so the frame is drawn at 800x600 with left
        // 140 and top 0.
        float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        int w = (int) (videoWidth * scale);
        int h = (int) (videoHeight * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        drawRect.set(left, top, left + w, top + h);
        canvas.drawBitmap(frame, null, drawRect, null);
    }

    /**
     * In pip mode a drag moves the tile; on release the callbacks get its new top-left corner.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inPipMode) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // The drag starts once the Manhattan distance passes 16dp; at density 2 that
                    // is 32 px. After that, every move follows the finger until release.
                    if (dragging || Math.abs(dx) + Math.abs(dy) > 16 * getResources().getDisplayMetrics().density) {
                        dragging = true;
                        setTranslationX(dx);
                        setTranslationY(dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        // The reported corner is the layout position plus the offset, for example
                        // left 100 with translationX 50 gives x 150. The translation is then
                        // reset, and the host is expected to move the view.
                        int x = (int) (getLeft() + getTranslationX());
                        int y = (int) (getTop() + getTranslationY());
                        setTranslationX(0);
                        setTranslationY(0);
                        dragging = false;
                        callbacks.onTextureViewMove(mediaId, x, y);
                        return true;
                    }
                    break;
            }
            // While a drag is on, events are consumed here and never reach the gesture detector.
            if (dragging) {
                return true;
            }
        }
        // Outside pip mode, and for pip touches that are not a drag, the detector turns events
        // into taps and long presses.
        return gestureDetector.onTouchEvent(event);
    }
}
