/*
 * Turns raw frames of one media into StreamMessages with a running sequence number. A key frame is
 * flagged on the first frame and on the next frame after each KEY_FRAME_REQUEST.
 */
package app.core.media;

/**
 * Packs captured frames of one media into numbered stream messages, marking a key frame at the
 * start and whenever the media server asks for one.
 */
public class MediaEncoder {

    /**
     * What the media server tells a sender about its stream.
     */
    public enum StreamEvent {
        KEY_FRAME_REQUEST
    }

    public Long mediaId;
    public long seq = 0;
    /**
     * It starts as true so that the first encoded frame is a key frame.
     */
    public boolean keyFrameRequested = true;

    public MediaEncoder(Long mediaId) {
        this.mediaId = mediaId;
    }

    public StreamMessage encode(int width, int height, int[] pixels) {
        StreamMessage message = new StreamMessage(mediaId, width, height, pixels);
        // Post-increment numbers frames from 0, so the first three are 0, 1 and 2.
        message.seq = seq++;
        message.keyFrame = keyFrameRequested;
        // A request covers only one frame; the following frames are plain until another request
        // arrives.
        keyFrameRequested = false;
        return message;
    }

    public void onStreamEvent(StreamEvent event) {
        if (event == StreamEvent.KEY_FRAME_REQUEST) {
            keyFrameRequested = true;
        }
    }
}
