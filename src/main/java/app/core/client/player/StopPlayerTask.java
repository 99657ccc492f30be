/*
 * A Runnable that blanks a player fragment's web view and marks the fragment STOPPED.
 */
package app.core.client.player;

/**
 * Stops a player fragment's video; posted to the main looper.
 */
public class StopPlayerTask implements Runnable {
    public final YoutubePlayerFragment fragment;

    public StopPlayerTask(YoutubePlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // player is null once the fragment's view is destroyed; state is set either way.
        if (fragment.player != null) {
            fragment.player.stop();
        }
        fragment.state = YoutubePlayer.PlayerState.STOPPED;
    }
}
