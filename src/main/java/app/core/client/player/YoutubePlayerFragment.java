/*
 * Holds the shared-video web view. A loadVideo call can arrive before onCreateView has built the
 * player; in that case it sets pendingLoad, and onCreateView replays the call. onDestroyView frees
 * the web view and clears player, so any later load waits again for a new view. StopPlayerTask
 * also writes state from outside the fragment.
 */
package app.core.client.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import app.controller.AppController;

/**
 * The shared-video tile's player. Its container is laid out by the video fragment like a tile;
 * loadVideo plays the channel's shared video, waiting for the view when it is not made yet.
 */
public class YoutubePlayerFragment extends Fragment {
    public YoutubePlayer.PlayerState state = YoutubePlayer.PlayerState.UNSTARTED;
    public YoutubePlayer player;
    public ViewGroup container;
    public WeakReference<Context> contextRef;
    public MediaEventListener listener;
    public boolean pendingLoad = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        WebView webView = new WebView(inflater.getContext());
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player = new YoutubePlayer(webView);
        // This replays a loadVideo that arrived while there was no view, using the URL that is
        // current at this moment.
        if (pendingLoad) {
            loadVideo();
        }
        return container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            // The WebView is destroyed here because the fragment builds a new one each time its
            // view is created.
            player.webView.destroy();
        }
        player = null;
        container = null;
    }

    public void loadVideo() {
        // The URL is read from AudioController at call time and never stored, so a deferred load
        // plays whatever is being shared when the view appears.
        String url = AppController.instance.audioController.sharedVideoUrl;
        if (player == null) {
            pendingLoad = true;
            return;
        }
        pendingLoad = false;
        // When no URL is shared, the player and state stay as they are, and the pending flag is
        // already cleared.
        if (url == null || url.isEmpty()) {
            return;
        }
        player.load(url);
        state = YoutubePlayer.PlayerState.PLAYING;
    }
}
