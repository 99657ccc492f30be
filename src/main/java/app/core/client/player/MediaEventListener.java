package app.core.client.player;

/**
 * Told when the channel's shared video starts, changes or stops.
 */
public interface MediaEventListener {
    void loadPlayer2();

    void loadVideo2();

    void stopVideo2();

    void unloadPlayer2();
}
