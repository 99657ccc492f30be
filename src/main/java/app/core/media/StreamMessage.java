/*
 * A value object that carries one frame between the server, the encoder and the views; seq and
 * keyFrame are set after construction.
 */
package app.core.media;

/**
 * One frame of one media: ARGB pixels of width x height, numbered by seq.
 */
public class StreamMessage {
    public Long mediaId;
    public int width;
    public int height;
    public int[] pixels;
    public long seq;
    public boolean keyFrame;

    public StreamMessage(Long mediaId, int width, int height, int[] pixels) {
        this.mediaId = mediaId;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
