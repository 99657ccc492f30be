/*
 * Acts as the media server's listener for the joined channel. Every server callback is reposted
 * through mainHandler, so the state fields are updated and the listener is called on the main
 * thread. onMembersChanged replaces the member list, clears connecting, updates the pip streams
 * and pushes the live media through refresh. Frames and key-frame requests are forwarded as they
 * come, while a shared-video change updates sharedVideoUrl, drives the player through
 * MediaEventListener when the listener implements it, and then refreshes.
 */
package app.core.media;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.controller.AppController;
import app.core.client.activity.HostCallbacks;
import app.core.client.model.ChannelUser;
import app.core.client.player.MediaEventListener;
import callstub.MediaServer;

/**
 * Receives the media server's news for the joined channel and hands it, on the main thread, to
 * the fragment showing the call: members with live media, frames, key frame requests and the
 * shared video, whose player tile comes and goes with it.
 */
public class AudioController implements MediaServer.Listener {
    /**
     * This is the fragment showing the call. It can be null when none is attached, so every posted
     * task checks it before use.
     */
    public HostCallbacks.ChannelFragmentCallbacks mediaStateListener;
    /**
     * Every member of the channel, as last reported.
     */
    public List<ChannelUser> members = new ArrayList<>();
    public String sharedVideoUrl;
    /**
     * Set while joining, until the server reports the channel's members.
     */
    public boolean connecting = false;
    /**
     * All of the server callbacks below post their work here, so the fields they change are
     * written on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isBusy() {
        return connecting;
    }

    /**
     * This returns the members with camera/mic or sharing media live; a member with both appears
     * once. It builds a new list on every call.
     */
    public List<ChannelUser> getLiveMedia() {
        List<ChannelUser> live = new ArrayList<>();
        for (ChannelUser user : members) {
            if (user.mlive || user.slive) {
                live.add(user);
            }
        }
        return live;
    }

    /**
     * Hands the live media to the listener again, as after a change of the view options.
     */
    public void refresh() {
        if (mediaStateListener != null) {
            mediaStateListener.onMediaStateChange(getLiveMedia());
        }
    }

    @Override
    public void onMembersChanged(List<MediaServer.Member> serverMembers) {
        // The list is built on the server's thread and swapped in whole on the main thread, so a
        // reader never sees it half filled.
        final List<ChannelUser> users = new ArrayList<>();
        for (MediaServer.Member m : serverMembers) {
            ChannelUser user = new ChannelUser(m.nick);
            user.mid = m.mid;
            user.sid = m.sid;
            user.mlive = m.mlive;
            user.slive = m.slive;
            users.add(user);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                members = users;
                // pipState gets its own list, built before the listener is told about the change.
                AppController.instance.pipState.streams = getLiveMedia();
                refresh();
                AppController.instance.notifyCallState();
            }
        });
    }

    @Override
    public void onFrame(int mediaId, int width, int height, int[] pixels, boolean keyFrame) {
        // The server's int id is widened to the Long that StreamMessage and the views use as a
        // key.
        final StreamMessage message = new StreamMessage((long) mediaId, width, height, pixels);
        message.keyFrame = keyFrame;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaStateListener != null) {
                    mediaStateListener.onStreamUpdated(message);
                }
            }
        });
    }

    @Override
    public void onKeyFrameRequest() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaStateListener != null) {
                    mediaStateListener.forwardStreamEvent(MediaEncoder.StreamEvent.KEY_FRAME_REQUEST);
                }
            }
        });
    }

    @Override
    public void onSharedVideo(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sharedVideoUrl = url;
                // Only a listener that also implements MediaEventListener hears about the video. A
                // null URL means sharing ended, so the video is stopped before the player is
                // unloaded.
                if (mediaStateListener instanceof MediaEventListener) {
                    MediaEventListener listener = (MediaEventListener) mediaStateListener;
                    if (url == null) {
                        listener.stopVideo();
                        listener.unloadPlayer();
                    } else {
                        listener.loadVideo();
                    }
                }
                // refresh runs after sharedVideoUrl is set, so anything that reads the URL during
                // the refresh sees the new value.
                refresh();
            }
        });
    }
}
