/*
 * Callbacks that AudioController calls on the main thread when the shared video URL changes.
 */
package app.core.client.player;

/**
 * Told when the channel's shared video starts, changes or stops.
 */
public interface MediaEventListener {
    void loadPlayer();

    void loadVideo();

    void stopVideo();

    void unloadPlayer();
}
