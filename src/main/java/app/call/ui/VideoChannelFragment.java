/*
 * Renders a call's video area: one MediaVideoView and one LabelView per media id inside a
 * FrameLayout, torn down and rebuilt on each onMediaStateChange unless controller.pttCall is set.
 * Each rebuild is followed by layout passes that place the views as a grid, as a single selected
 * view, or as a picture-in-picture overlay. All layout goes through scheduleCalculateView, which
 * posts calculateViewRunnable on the main looper; that pass uses the container size that
 * layoutListener records in viewWidth and viewHeight. The local camera preview and the player use
 * the fixed ids -1 and -2, and their views are created once in onCreate and reused. Transactions
 * for the capture fragment and the player fragment are deferred through pending flags while the
 * fragment is not resumed, and onResume replays them. An avatar overlay appears when the media
 * list is empty or when no routed stream message arrives within noVideoTimeoutMs.
 */
package app.call.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.core.client.activity.HostCallbacks;
import app.core.client.common.LabelView;
import app.controller.AppController;
import app.controller.AppSettings;
import app.core.client.model.ChannelEntry;
import app.core.client.model.ChannelUser;
import app.core.client.player.MediaEventListener;
import app.core.client.player.StopPlayerTask;
import app.core.client.player.YoutubePlayer;
import app.core.client.player.YoutubePlayerFragment;
import app.core.client.video.MediaVideoView;
import app.core.media.MediaEncoder;
import app.core.media.StreamMessage;
import app.service.CallService;
import app.shared.core.ui.BaseActivity;
import app.util.Logger;

import tv.ip.my.util.AppImageView;

/**
 * Becomes the audio controller's mediaStateListener in onCreate and is passed as the first
 * constructor argument to every MediaVideoView it builds; as a View.OnClickListener it toggles the
 * host's call controls.
 */
public class VideoChannelFragment extends Fragment implements HostCallbacks.ChannelFragmentCallbacks, CameraFragment.CameraFragmentListener, View.OnClickListener, MediaEventListener {

    /**
     * Parent of every media view and label; its measured size, copied into viewWidth and
     * viewHeight by layoutListener, is the area the grid and the pip are fitted into.
     */
    public FrameLayout videoContainer;
    public RelativeLayout avatarContainer;
    /**
     * Resized by layoutListener whenever the container size changes, using wideAspect to choose
     * between a banner and a square.
     */
    public AppImageView avatarImage;
    /**
     * Looked up in onCreate by controller.channelId and may be null, which onCreateView checks
     * before reading its image fields.
     */
    public ChannelEntry channelInfo;

    /**
     * Live views keyed by media id. TreeMap keeps ids ascending, and the grid pass reverses that
     * order; the synchronized wrapper covers single calls, not iteration over keySet().
     */
    public Map<Long, MediaVideoView> videoViews;
    /**
     * One label per media id, created alongside each video view and laid out with the same block
     * geometry; pip and camera-pip labels are collapsed to zero size.
     */
    public Map<Long, LabelView> labelViews;
    /**
     * Filled by registerStream and read by onStreamUpdated; messages for an id without an entry
     * are dropped and do not re-arm the no-video timer.
     */
    public Map<Long, StreamListener> streamListeners;
    /**
     * Non-null from startTransmission until stopTransmission. Its presence decides whether
     * cameraMedia joins the media list and whether remote views may request slave streams.
     */
    public CameraFragment cameraFragment = null;

    /**
     * Created once in onCreate and reused by every rebuild in onMediaStateChange, so the capture
     * fragment keeps the same preview view it was given through setCameraView.
     */
    public MediaVideoView cameraView = null;
    public MediaVideoView youtubeView = null;
    /**
     * Fixed ids for the local camera and the player. onMediaStateChange compares each entry's mid
     * against them to pick the reused view instead of constructing a new one.
     */
    public Long cameraMediaId = -1L;
    public Long youtubeMediaId = -2L;

    /**
     * Synthetic list entries carrying those ids, appended to the live list by onMediaStateChange
     * while the matching fragment exists.
     */
    public ChannelUser cameraMedia;
    public ChannelUser youtubeMedia;

    /**
     * Recomputed at the start of each calculateViewRunnable pass; true means the camera view is
     * shrunk to a 2 dp square and kept out of the grid.
     */
    public boolean pipCameraActive = false;
    /**
     * Cleared at the start of each layout pass and set when a second view is placed as a pip; the
     * animation methods and onMediaSizeChanged act only while it is true.
     */
    public boolean pipActive = false;
    /**
     * Set by selectMedia as the inverse of its all argument; when true, the layout pass fills the
     * container with selectedMediaId alone.
     */
    public boolean singleMediaMode = false;

    /**
     * Set by selectMedia only when the id has a view at that moment, otherwise null; in single
     * mode a null value leaves the layout pass with nothing to place.
     */
    public Long selectedMediaId = null;
    /**
     * Last id passed to displayPip. It is kept after the pip goes away, so readers also check
     * pipActive or the view map.
     */
    public Long pipMediaId = null;

    /**
     * Pip geometry in pixels, written by displayPip from the pip video's aspect ratio; while the
     * video size is unknown, the previous values are reused.
     */
    public int pipTopMargin = 0;
    public int pipLeftMargin = 0;
    public int pipWidth = 0;
    public int pipHeight = 0;
    /**
     * Chosen by onTextureViewMove from where the pip is dragged; displayPip turns it into margins.
     */
    public PipPosition pipPosition = PipPosition.BOTTOM_RIGHT;

    /**
     * Assigned in onCreateView; supplies the density that converts the dp offsets in displayPip,
     * hidePipAnimated and the camera pip into pixels.
     */
    public DisplayMetrics displayMetrics;

    /**
     * Copy of the last list processed by onMediaStateChange, camera and player entries included;
     * noVideoRunnable shows the avatar only while it is empty.
     */
    public List<ChannelUser> currentMediaList = new ArrayList<>();

    public AppController controller;

    /**
     * Set by stopTransmission when the fragment is not resumed, so that onResume removes the saved
     * capture fragment later.
     */
    public boolean pendingStopTransmission = false;
    /** The capture fragment whose detach waits for onResume(). */
    public CameraFragment pendingStopFragment = null;
    /**
     * Set by startTransmission when the fragment is not resumed; onResume then commits
     * cameraFragment into the camera frame and clears the flag on success.
     */
    public boolean pendingStartTransmission = false;

    /**
     * Non-null from loadPlayer until removeYoutubeFragment succeeds. While set, the player entry
     * joins the media list and the fragment's container follows the player tile's layout and
     * visibility.
     */
    public YoutubePlayerFragment youtubeFragment = null;
    /**
     * Deferred add and remove of the player fragment, replayed by onResume; each flag is cleared
     * only when its transaction succeeds.
     */
    public boolean pendingLoadPlayer = false;
    public boolean pendingUnloadPlayer = false;

    /**
     * Mirrors the avatar container's visibility, so onStreamUpdated posts a hide only while the
     * avatar is showing.
     */
    public boolean avatarShown = false;

    /**
     * Set in onCreateView when the channel has a background image; layoutListener then sizes the
     * avatar as a wide banner instead of a square.
     */
    public boolean wideAspect = false;
    /**
     * True while animatePipAndLock runs; group-channel touches are ignored until onAnimationEnd
     * resets it.
     */
    public boolean pipAnimating = false;

    /**
     * Receiver for the stream messages of one media id, registered through registerStream.
     */
    public interface StreamListener {
        void onStreamMessage(StreamMessage message);
    }

    /**
     * displayPip switches on ordinal(), so the declaration order fixes which corner each constant
     * maps to; reordering the constants would move the pip.
     */
    public enum PipPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Last container size seen by layoutListener; it is compared on each global layout, so an
     * unchanged size causes no work.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Main-looper handler used to coalesce layout passes; calculateViewRunnable holds the whole
     * grid, single-view and pip layout.
     */
    public Handler mainHandler;
    public Runnable calculateViewRunnable;

    /**
     * Created in onCreate and attached to the container's observer in onCreateView.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The timer restarts on each routed stream message, so noVideoRunnable runs noVideoTimeoutMs
     * (7000 ms) after the last one and shows the avatar if no media remain.
     */
    public Handler noVideoHandler;
    public Runnable noVideoRunnable;
    public int noVideoTimeoutMs = 7000;

    /**
     * Adds this fragment to the host's channelFragments list and skips duplicates. If the host is
     * not a BaseActivity the cast throws, the exception is printed and the fragment stays
     * unregistered.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            if (!activity.channelFragments.contains(this)) {
                activity.channelFragments.add(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes onAttach. The remove runs only when the list holds this fragment, and any exception,
     * such as a host that is not a BaseActivity, is printed and ignored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity.channelFragments.contains(this)) {
                activity.channelFragments.remove(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared state before any view exists: the three maps, the listener registration,
     * the layout and timer runnables, and the two reused views. getActivity() returns the host
     * here because onAttach has already run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AppController.instance;
        videoViews = Collections.synchronizedMap(new TreeMap<>());
        labelViews = Collections.synchronizedMap(new TreeMap<>());
        streamListeners = Collections.synchronizedMap(new TreeMap<>());
        // From here until onDestroy, the controller delivers media-state changes to
        // onMediaStateChange.
        controller.audioController.mediaStateListener = this;

        // Keeps viewWidth and viewHeight in step with the container and resizes the avatar. The
        // early return keeps later global layouts with no size change, including the one caused by
        // the avatar's own requestLayout, from scheduling another layout pass.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (viewWidth == videoContainer.getWidth() && viewHeight == videoContainer.getHeight()) {
                    return;
                }
                Log.d("RESIZELOG", "onGlobalLayout");
                Log.d("RESIZELOG", "viewWidth: " + viewWidth + " - viewHeight: " + viewHeight);
                Log.d("RESIZELOG", "rootView.getWidth(): " + videoContainer.getWidth() + " - rootView.getHeight(): " + videoContainer.getHeight());
                viewHeight = videoContainer.getHeight();
                viewWidth = videoContainer.getWidth();
                float width;
                float height;
                // Example: with wideAspect, a 1080 px wide container gives a 1080 by 1080 / 3.2143
                // avatar, about 335 px tall after truncation; otherwise a 1080 by 1920 container
                // gives a 540 by 540 square, half of the shorter side.
                if (wideAspect) {
                    width = viewWidth;
                    height = width / 3.2143f;
                } else {
                    width = viewWidth > viewHeight ? viewHeight : viewWidth;
                    height = width / 2;
                    width = width / 2;
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatarImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                avatarImage.requestLayout();
                // Grid and pip geometry depend on the new size, so a full layout pass follows.
                scheduleCalculateView();
            }
        };

        // cameraMedia and youtubeMedia carry mids -1 and -2 narrowed to int, so onMediaStateChange
        // maps these entries back to the reused views.
        cameraMedia = new ChannelUser("#camera#");
        cameraMedia.mlive = true;
        cameraMedia.mid = (int) cameraMediaId.longValue();
        // The arguments after the id are the username (the local channel), the screen-share flag
        // and the slave flag, both false.
        cameraView = new MediaVideoView(this, getActivity(), cameraMediaId, controller.getLocalChannel(), false,
                false);
        youtubeMedia = new ChannelUser("#youtube#");
        youtubeMedia.mlive = true;
        youtubeMedia.mid = (int) youtubeMediaId.longValue();
        youtubeView = new MediaVideoView(this, getActivity(), youtubeMediaId, controller.getLocalChannel(), false,
                false);
        // Synchronous DAO lookup; a null result makes onCreateView fall through to the URL-based
        // avatars.
        channelInfo = controller.channelSync.channelDao().findById(controller.channelId);
        // Bound to the looper of the thread running onCreate, so noVideoRunnable runs on that
        // thread and can touch the avatar view.
        noVideoHandler = new Handler();
        noVideoRunnable = new Runnable() {
            public void run() {
                Log.d("VideoFragment", "noVideoTimerRunnable");
                // currentMediaList includes the camera and player entries, so an active local
                // preview or player keeps the avatar hidden here.
                if (currentMediaList.size() <= 0) {
                    showChannelAvatar();
                }
            }
        };
        mainHandler = new Handler(Looper.getMainLooper());
        // One layout pass in three shapes. A single selected view can fill the container, with the
        // other media as pip in a two-media group call. Otherwise the views form a grid, with an
        // optional main-member pip and an optional tiny camera view. Nothing happens while
        // videoViews is empty.
        calculateViewRunnable = new Runnable() {
            public void run() {
                // Drops any copy queued while this one waited, so a burst of scheduleCalculateView
                // calls still yields one pass.
                mainHandler.removeCallbacks(calculateViewRunnable);
                Log.d("RESIZELOG", "onCalculateView");

                int mediaCount = videoViews.size();
                if (mediaCount > 0) {
                    // The tiny camera view needs all of these: the hideCameraPreview setting, more
                    // than one view, an enabled and ready camera, and the local channel not
                    // joined.
                    boolean canShowPipCamera = controller.settings.hideCameraPreview && videoViews.size() > 1
                            && controller.camera.enabled && isCameraReady()
                            && !controller.isChannelJoined(controller.getLocalChannel());
                    pipCameraActive = canShowPipCamera;
                    pipActive = false;
                    if (singleMediaMode) {
                        if (selectedMediaId != null) {
                            // Width and height -1 are MATCH_PARENT in FrameLayout.LayoutParams, so
                            // the selected view and its label fill the container at zero margins.
                            layoutVideoView(selectedMediaId, videoViews.get(selectedMediaId),
                                    -1, -1, 0, 0, 51, false);
                            layoutLabelView(labelViews.get(selectedMediaId),
                                    -1,
                                    -1,
                                    0, 0, 51);
                            // With exactly two views in a group channel, the non-selected one
                            // becomes the pip.
                            if (mediaCount == 2 && controller.isGroupChannel()) {
                                pipActive = true;
                                // display the other media as pip
                                for (Long mediaId : new TreeSet<>(videoViews.keySet())) {
                                    // Walks a sorted copy of the ids; the first id in ascending
                                    // order that differs from the selected one becomes the pip.
                                    if (!selectedMediaId.equals(mediaId)) {
                                        displayPip(mediaId);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (canShowPipCamera) {
                            // The camera is drawn as the tiny pip, so it takes no grid cell.
                            mediaCount--;
                        }
                        // Highest ids first: ids {-1, 5, 12} give the order 12, 5, -1, so the
                        // camera (-1) and player (-2) fall at the end of the grid unless moved.
                        Set<Long> mediaIds = new TreeSet<>(videoViews.keySet()).descendingSet();
                        if (pipCameraActive) {
                            mediaIds.remove(cameraMediaId);
                        }

                        // A positive mid for the member named by pipState.mainNick is pulled out
                        // of the grid and shown as pip. pipActive is set even if that id has no
                        // view, and mediaCount drops only when the id was in the grid set.
                        Long mainMediaId = 0L;
                        String mainNick = controller.pipState.mainNick;
                        if (!mainNick.isEmpty()) {
                            ChannelUser mainUser = controller.findMember(mainNick);
                            if (mainUser != null) {
                                if (mainUser.mid > 0) {
                                    mainMediaId = Long.valueOf(mainUser.mid);
                                    if (mediaIds.remove(mainMediaId)) {
                                        mediaCount--;
                                    }
                                    pipActive = true;
                                }
                            }
                        }
                        if (mediaCount > 0) {
                            // Column limit by count: up to 2 media use 1, 3 to 10 use 2, 11 to 24
                            // use 3, more than 24 use 4. Rows are the ceiling of count over that
                            // limit, so 5 media give a limit of 2 and 3 rows.
                            int maxColumns = 2;

                            int width = viewWidth;
                            int height = viewHeight;
                            int gridColumns = 0, gridRows = 0;
                            if (mediaCount > 24) {
                                maxColumns = 4;
                            } else if (mediaCount > 10) {
                                maxColumns = 3;
                            } else if (mediaCount <= 2) {
                                maxColumns = 1;
                            }

                            gridRows = (int) Math.ceil((float) mediaCount / (float) maxColumns);
                            List<Long> mediaList = new ArrayList<>(mediaIds);

                            // The member named by pipState.primaryNick, if present in the grid,
                            // moves to index 0 and so takes the top-left cell.
                            String primMediaNick = controller.pipState.primaryNick;
                            if (!primMediaNick.isEmpty()) {
                                ChannelUser primMediaUser = controller.findMember(primMediaNick);
                                if (primMediaUser != null) {
                                    if (primMediaUser.mid > 0) {
                                        if (mediaList.remove(Long.valueOf(primMediaUser.mid))) {
                                            mediaList.add(0, Long.valueOf(primMediaUser.mid));
                                        }
                                    }
                                }
                            }

                            // in landscape the grid is transposed
                            if (height > width) {
                                // Portrait keeps the limit as columns; otherwise rows and columns
                                // swap. Five media on 1080x1920 give 2 columns by 3 rows of
                                // 540x640 blocks, and on 1920x1080 3 columns by 2 rows of 640x540.
                                // A square container takes the landscape branch.
                                gridColumns = maxColumns;
                            } else {
                                gridColumns = gridRows;
                                gridRows = maxColumns;
                            }

                            // Integer division, so leftover pixels stay empty at the right and
                            // bottom; both divisors are at least 1 because mediaCount is positive
                            // here.
                            int blockWidth = width / gridColumns;
                            int blockHeight = height / gridRows;

                            int mediaIndex = 0;
                            for (Long mediaId : mediaList) {
                                MediaVideoView mediaView = videoViews.get(mediaId);
                                // Row-major placement: with 3 columns, index 4 lands at column 1,
                                // row 1, so left is blockWidth and top is blockHeight.
                                int left = (mediaIndex % gridColumns) * blockWidth;
                                int top = (mediaIndex / gridColumns) * blockHeight;
                                layoutVideoView(mediaId, mediaView,
                                        blockWidth, blockHeight, left, top, 51, false);
                                layoutLabelView(labelViews.get(mediaId),
                                        blockWidth, blockHeight,
                                        left, top, 51);
                                mediaIndex++;
                            }
                        }
                        // displayPip brings the main member's view to the front, over the grid
                        // tiles.
                        if (pipActive && mainMediaId > 0) {
                            displayPip(mainMediaId);
                        }
                        if (pipCameraActive) {
                            // A 2 dp square at the container's top-left, 6 px at density 3.0; the
                            // view stays visible and in front, and its label is collapsed to zero
                            // size.
                            int size2dp = (int) (2 * displayMetrics.density);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size2dp, size2dp);
                            layoutParams.gravity = 51;
                            try {
                                videoViews.get(cameraMediaId).setLayoutParams(layoutParams);
                                videoViews.get(cameraMediaId).setVisibility(View.VISIBLE);
                                videoViews.get(cameraMediaId).bringToFront();
                                videoViews.get(cameraMediaId).setInPipMode(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            layoutLabelView(labelViews.get(cameraMediaId),
                                    0,
                                    0,
                                    0, 0, 51);
                        }
                    }
                }
            }
        };
    }

    /**
     * Removing before posting leaves at most one pass queued; because the handler is on the main
     * looper, callers on other threads still get the layout run on the main thread.
     */
    public final void scheduleCalculateView() {
        mainHandler.removeCallbacks(calculateViewRunnable);
        mainHandler.post(calculateViewRunnable);
    }

    /**
     * Only the "#camera#" nick is rewritten: to the session key when that is non-empty and differs
     * from the local channel, otherwise to the local channel passed through
     * AppSettings.stripNickSuffix. Both comparisons ignore case.
     */
    public final LabelView createLabelView(String nick) {
        if (nick.equalsIgnoreCase("#camera#")) {
            String peerNick = controller.getSessionKey();
            if (peerNick.isEmpty() || peerNick.equalsIgnoreCase(controller.getLocalChannel())) {
                nick = AppSettings.stripNickSuffix(getContext(), controller.getLocalChannel());
            } else {
                nick = peerNick;
            }
        }
        LabelView labelView = new LabelView(getContext());
        labelView.setLabel(nick);
        return labelView;
    }

    /**
     * Sizes the pip to the video's aspect within half of the container's shorter side, places it
     * at pipPosition's corner, and shifts it clear of visible controls in group channels. Example:
     * a 1080x1920 container gives maxSize 540; a 640x480 video (ratio 1.333) yields 540x405, and
     * BOTTOM_RIGHT gives top 1920 - 405 = 1515 and left 1080 - 540 = 540.
     */
    public final void displayPip(Long p_mediaId) {
        Log.d("RESIZELOG", "displayPip");
        pipMediaId = p_mediaId;
        MediaVideoView mediaView = videoViews.get(p_mediaId);
        if (mediaView != null) {
            int videoWidth = mediaView.getVideoWidth();
            int videoHeight = mediaView.getVideoHeight();
            Log.d("RESIZELOG", "displayPip: w=" + videoWidth + ", h=" + videoHeight);
            // Until the view reports a positive size, the previous pipWidth, pipHeight and margins
            // are used unchanged.
            if (videoWidth > 0 && videoHeight > 0) {

                Log.d("RESIZELOG", "updatePipSize: w=" + videoWidth + ", h=" + videoHeight);

                int maxSize;
                if (viewWidth >= viewHeight) {
                    maxSize = viewHeight / 2; // Usar altura como base se a largura for maior ou igual
                } else {
                    maxSize = viewWidth / 2; // Usar largura como base se a altura for maior
                }

                float videoAspectRatio = (float) videoWidth / videoHeight;

                int pipWidth, pipHeight;
                // The longer video side gets maxSize: a 480x640 video gives height 540 and width
                // (int)(540 * 0.75) = 405.
                if (videoWidth >= videoHeight) {
                    pipWidth = maxSize;
                    pipHeight = (int) (maxSize / videoAspectRatio);
                } else {
                    pipHeight = maxSize;
                    pipWidth = (int) (maxSize * videoAspectRatio);
                }
                this.pipWidth = pipWidth;
                this.pipHeight = pipHeight;

                Log.d("RESIZELOG", "updatePipSize: pipWidth=" + pipWidth + ", pipHeight=" + pipHeight);
                switch (this.pipPosition.ordinal()) {
                    case 0:
                        this.pipTopMargin = 0;
                        this.pipLeftMargin = 0;
                        break;
                    case 1:
                        this.pipTopMargin = 0;
                        this.pipLeftMargin = this.viewWidth - this.pipWidth;
                        break;
                    case 2:
                        this.pipTopMargin = this.viewHeight - this.pipHeight;
                        this.pipLeftMargin = 0;
                        break;
                    case 3:
                        this.pipTopMargin = this.viewHeight - this.pipHeight;
                        this.pipLeftMargin = this.viewWidth - this.pipWidth;
                        break;
                }

                Log.d("RESIZELOG", "updatePipMargins: pipTopMargin=" + this.pipTopMargin + ", pipLeftMargin=" + this.pipLeftMargin);

            }
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pipWidth, pipHeight);
        layoutParams.gravity = 51;
        layoutParams.topMargin = pipTopMargin;
        // With controls visible in a group channel, the pip moves 56 dp down when it sits in the
        // upper half, otherwise 72 dp up. At density 3.0 the bottom example above becomes 1515 -
        // 216 = 1299. The host is cast to CallService here.
        if (getActivity() != null && ((CallService) getActivity()).isControlsVisible() && controller.isGroupChannel()) {
            layoutParams.topMargin = (int) (pipTopMargin + ((float) (pipTopMargin < (viewHeight / 2) ? 56 : -72)) * displayMetrics.density);
        }
        layoutParams.leftMargin = pipLeftMargin;
        try {
            videoViews.get(p_mediaId).setLayoutParams(layoutParams);
            // The pip is laid out even when pipState.enabled is false, but is then GONE.
            if (controller.pipState.enabled) {
                videoViews.get(p_mediaId).setVisibility(View.VISIBLE);
            } else {
                videoViews.get(p_mediaId).setVisibility(View.GONE);
            }
            videoViews.get(p_mediaId).bringToFront();
            videoViews.get(p_mediaId).setInPipMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The pip carries no visible label.
        layoutLabelView(labelViews.get(p_mediaId),
                0,
                0,
                0, 0, 51);
    }

    /**
     * False while no capture fragment exists; otherwise the fragment's own readiness.
     */
    public boolean isCameraReady() {
        if (cameraFragment != null) {
            return cameraFragment.isReady();
        }
        return false;
    }

    /**
     * Always creates a new player fragment. If it cannot be attached now, pendingLoadPlayer is set
     * and onResume() attaches it later.
     */
    public void loadPlayer() {
        if (AppController.debugLogging) {
            Log.d("WYTPLAYERLOG", "loadPlayer()");
        }
        // A fresh instance on each call; addYoutubeFragment puts it in place of whatever occupies
        // the player frame.
        this.youtubeFragment = new YoutubePlayerFragment();
        if (isResumed()) {
            if (!addYoutubeFragment()) {
                this.pendingLoadPlayer = true;
            }
        } else {
            this.pendingLoadPlayer = true;
        }
    }

    @Override
    public void onCameraAction() {
        if (cameraFragment != null) {
            cameraFragment.handleCameraAction();
        }
    }

    /**
     * Inflates the layout and picks the avatar by priority. The order is: a group channel with
     * pttCall, then class mode, then the channel background image (wide and non-circular), then
     * the channel picture, then a peer avatar for channel ids ending in "-c" or "-p", and finally
     * the channel avatar URL.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(tv.ip.conectaai.R.layout.fragment_video_channel, viewGroup, false);
        videoContainer = view.findViewById(tv.ip.conectaai.R.id.fragment_video);
        avatarContainer = view.findViewById(tv.ip.conectaai.R.id.avatar_container);
        avatarImage = view.findViewById(tv.ip.conectaai.R.id.img_avatar);
        if (controller.isGroupChannel() && controller.pttCall) {
            avatarImage.setImageId(tv.ip.conectaai.R.drawable.ic_screen_avatar_call_big);
        } else if (controller.isClassMode()) {
            avatarImage.setImageId(tv.ip.conectaai.R.drawable.classes_avatar);
        } else if (channelInfo != null && !channelInfo.backgroundImage.isEmpty()) {
            wideAspect = true;
            avatarImage.setCircle(false);
            avatarImage.setImageStringUri(channelInfo.backgroundImage);
        } else if (channelInfo != null && !channelInfo.picture.isEmpty()) {
            avatarImage.setImageStringUri(channelInfo.picture);
        } else if (controller.channelId != null && (controller.channelId.endsWith("-c") || controller.channelId.endsWith("-p"))) {
            avatarImage.setImageStringUri(AppController.instance.settings.getUserAvatarUrl(controller.getPeerId()));
        } else {
            avatarImage.setImageStringUri(AppController.instance.settings.getChannelAvatarUrl(controller.channelId));
        }
        // The listener drives all sizing; it is attached only if this observer is still alive.
        ViewTreeObserver viewTreeObserver = videoContainer.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            Log.d("RESIZELOG", "calculateView - viewTreeObserver.isAlive()");
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        }
        // Taps on the avatar toggle the controls both ways; any failure, such as a host that is
        // not a CallService, is printed.
        avatarContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    ((CallService) getActivity()).toggleControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The avatar starts visible; onMediaStateChange or onStreamUpdated hides it once media
        // arrive.
        showChannelAvatar();
        // Set before hidePipAnimated and any layout pass, which multiply by its density.
        displayMetrics = getResources().getDisplayMetrics();
        hidePipAnimated(0);

        // Unlike the avatar tap, a tap on the video area only shows hidden controls and never
        // hides them.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((CallService) getActivity()).isControlsVisible()) {
                    ((CallService) getActivity()).toggleControls();
                }
            }
        });
        return view;
    }

    /**
     * Reuses the current player fragment if there is one; otherwise loadPlayer creates one, and
     * the video is loaded when addYoutubeFragment attaches it.
     */
    public void loadVideo() {
        if (AppController.debugLogging) {
            Log.d("WYTPLAYERLOG", "loadVideo()");
        }
        YoutubePlayerFragment youtubePlayerFragment = this.youtubeFragment;
        if (youtubePlayerFragment != null) {
            youtubePlayerFragment.loadVideo();
        } else {
            loadPlayer();
        }
    }

    /**
     * Detaches the listener set in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.audioController.mediaStateListener = null;
    }

    /**
     * Returns true once the replace is committed and the player is wired to this fragment. Any
     * exception, such as a null host or a commit after state is saved (which FragmentTransaction
     * rejects), returns false so the callers set pendingLoadPlayer.
     */
    public final boolean addYoutubeFragment() {
        if (AppController.debugLogging) {
            Log.d("VideoFragment", "addYtFragmentToView");
        }
        try {
            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(tv.ip.conectaai.R.id.yt_content_frame, this.youtubeFragment);
            transaction.commit();
            this.youtubeFragment.contextRef = new WeakReference<>(getContext());
            this.youtubeFragment.listener = this;
            this.youtubeFragment.loadVideo();
            if (AppController.debugLogging) {
                Log.d("VideoFragment", "addYtFragmentToView success");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Releases and detaches every media view and empties all three maps, so the next view
     * hierarchy starts with no stale entries; the camera and player view objects remain held by
     * their fields.
     */
    @Override
    public void onDestroyView() {
        for (Long mediaId : this.videoViews.keySet()) {
            MediaVideoView videoView = this.videoViews.get(mediaId);
            videoView.release();
            this.videoContainer.removeView(videoView);
            LabelView labelView = this.labelViews.get(mediaId);
            this.videoContainer.removeView(labelView);
        }
        this.videoContainer.removeAllViews();
        this.streamListeners.clear();
        this.videoViews.clear();
        this.labelViews.clear();
        super.onDestroyView();
    }

    /**
     * Switches between single-media mode (all false) and showing everything, sets visibility,
     * schedules layout, then asks controller.network for the matching streams. Example:
     * selectMedia(12, false) with views {5, 12} hides both, re-shows 12, and requests stream 12
     * alone.
     */
    public void selectMedia(Long selectedId, boolean all) {
        Log.d("WINDOWFOCUSLOG", "VideoFragment: selectMedia - mediaId: " + selectedId + " - displayAllMedia: "
                + all);
        singleMediaMode = !all;
        selectedMediaId = null;

        if (selectedId != null && videoViews.containsKey(selectedId)) {
            // confirmar se o media do mediaId existe, se existir exibir, senão ignorar
            selectedMediaId = selectedId;
        }

        // With a single view in single mode, the visibility changes, the layout and the stream
        // request are skipped; singleMediaMode and selectedMediaId are already updated.
        if (singleMediaMode && videoViews.size() == 1) {
            return;
        }

        for (Long mediaId : videoViews.keySet()) {
            // The player fragment's container is hidden and shown together with the player tile.
            videoViews.get(mediaId).setVisibility(singleMediaMode ? View.GONE : View.VISIBLE);
            if (youtubeFragment != null && mediaId.equals(youtubeMediaId)) {
                ViewGroup container = youtubeFragment.container;
                if (container != null) {
                    container.setVisibility(singleMediaMode ? View.GONE : View.VISIBLE);
                }
            }
            try {
                // A missing label throws on the null reference, and the catch lets the loop go on
                // with the remaining ids.
                LabelView labelView = labelViews.get(mediaId);
                labelView.setVisibility(singleMediaMode ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Re-shows the selected view and its label after the loop has hidden everything in single
        // mode.
        if (selectedId != null && videoViews.containsKey(selectedId)) {
            videoViews.get(selectedId).setVisibility(View.VISIBLE);
            if (youtubeFragment != null && selectedId.equals(youtubeMediaId)) {
                ViewGroup container = youtubeFragment.container;
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
            }
            try {
                LabelView labelView = labelViews.get(selectedId);
                labelView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The layout runs on a later main-loop turn, after these visibility changes.
        scheduleCalculateView();
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // if single mediaId stream
                    if (singleMediaMode && selectedMediaId != null) {
                        // Single mode requests the one stream. Otherwise a non-empty nick filter
                        // requests exactly the ids now shown, camera -1 and player -2 included
                        // when present, and without a filter all streams are requested.
                        int mediaId = selectedMediaId.intValue();
                        Logger.log("WINDOWFOCUSLOG", "requestMediaIdStream: " + mediaId);
                        controller.network.client.api.requestSelectMediaIdRx(mediaId);
                    } else {
                        if (!controller.pipState.nickFilter.isEmpty()) {
                            Set<Long> mediaIds = videoViews.keySet();
                            int[] idArray = new int[mediaIds.size()];
                            int index = 0;
                            for (Long id : mediaIds) {
                                // The bounds check keeps writes inside the array if the key set
                                // grew after the array was sized.
                                if (index < idArray.length) {
                                    idArray[index] = id.intValue();
                                }
                                index++;
                            }
                            controller.network.client.api.requestSelectMediaIdRxSet(idArray, true, false);
                        } else {
                            Logger.log("WINDOWFOCUSLOG", "requestSelectMediaIdRxAll");
                            controller.network.client.api.requestSelectMediaIdRxAll();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStreamUpdated(StreamMessage message) {
        // Only messages for a registered id are passed on, restart the no-video timer and hide the
        // avatar; the rest are dropped.
        StreamListener listener = streamListeners.get(message.mediaId);
        if (listener != null) {
            listener.onStreamMessage(message);

            noVideoHandler.removeCallbacks(noVideoRunnable);
            noVideoHandler.postDelayed(noVideoRunnable, noVideoTimeoutMs);

            // The first routed message while the avatar is showing hides it at once and cancels
            // any delayed hide still queued.
            if (avatarShown) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        hideAvatarHandler.removeCallbacks(hideAvatarRunnable);
                        avatarContainer.setVisibility(View.GONE);
                        avatarShown = false;
                    }
                });
            }
        }
    }

    /**
     * Rebuilds every media view from the live list in order: optional nick filter, avatar
     * decision, camera and player entries appended, full tear-down, then one view per live camera
     * id and per live sharing id. The caller's list is appended to and cleared at the end, unless
     * the filter replaced it with a copy.
     */
    @Override
    public void onMediaStateChange(List<ChannelUser> liveMediaList) {
        Log.d("VideoFragment", "onMediaStateChange: " + liveMediaList.size());
        // Calls made while pttCall is set change nothing, not even the avatar.
        if (controller.pttCall) {
            return;
        }
        List<String> nickFilter = controller.pipState.nickFilter;
        // Keeps the filter's order and the first case-insensitive username match for each nick; if
        // nothing matches, the unfiltered list is used.
        if (!nickFilter.isEmpty()) {
            List<ChannelUser> filteredMediaList = new ArrayList<>();
            for (String nick : nickFilter) {
                for (ChannelUser channelUser : liveMediaList) {
                    if (channelUser.username.equalsIgnoreCase(nick)) {
                        filteredMediaList.add(channelUser);
                        break;
                    }
                }
            }
            if (!filteredMediaList.isEmpty()) {
                liveMediaList = new ArrayList<>(filteredMediaList);
            }
        }

        // Decided before the camera and player entries are appended, so only entries from the list
        // passed in count; a non-empty list hides the avatar after 1500 ms.
        if (liveMediaList.size() <= 0) {
            showChannelAvatar();
        } else {
            Log.d("VideoFragment", "hideChannelAvatar");
            hideAvatarHandler.postDelayed(hideAvatarRunnable, 1500);
        }

        // With a player loaded, the avatar hide is posted right away instead of after the delay,
        // even when the list was empty.
        if (youtubeFragment != null) {
            hideAvatarHandler.removeCallbacks(hideAvatarRunnable);
            hideAvatarHandler.post(hideAvatarRunnable);
        }

        // Appended after the avatar decision, so the local preview and the player get views but do
        // not affect the avatar above.
        if (cameraFragment != null) {
            liveMediaList.add(cameraMedia);
        }
        if (youtubeFragment != null) {
            liveMediaList.add(youtubeMedia);
        }

        // limpar tudo
        for (Long mediaId : videoViews.keySet()) {
            // Full tear-down: every view is released and removed, and all maps, stream listeners
            // included, are emptied before rebuilding.
            MediaVideoView videoView = videoViews.get(mediaId);
            videoView.release();
            videoContainer.removeView(videoView);
            LabelView labelView = labelViews.get(mediaId);
            videoContainer.removeView(labelView);
        }
        videoContainer.removeAllViews();
        streamListeners.clear();
        videoViews.clear();
        labelViews.clear();

        // criar os videoviews e labelviews novamente
        if (liveMediaList.size() > 0) {
            for (ChannelUser channelUser : liveMediaList) {
                // The local user's own entry gets no view; local video comes through cameraMedia
                // instead.
                if (channelUser.username.equalsIgnoreCase(controller.getLocalChannel())) {
                    continue;
                }

                Log.d("CAMERALOG", "onMediaStateChange: nick: " + channelUser.username);
                Log.d("CAMERALOG", "onMediaStateChange: mediaId: " + channelUser.mid);
                Log.d("CAMERALOG", "onMediaStateChange: sharingId: " + channelUser.sid);

                Long mediaId;
                Long sharingId;
                // One entry can yield two views, its camera media when mlive is set and its screen
                // share when slive is set, each keyed by its own id.
                if (channelUser.mlive) {
                    mediaId = (long) channelUser.mid;
                } else {
                    mediaId = null;
                }
                if (channelUser.slive) {
                    sharingId = (long) channelUser.sid;
                } else {
                    sharingId = null;
                }

                // The camera and YouTube reuse their single views created in onCreate. An exception
                // while adding either one skips only that media.
                if (mediaId != null && mediaId.equals(cameraMediaId)) {
                    try {
                        videoContainer.addView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        cameraView.start();
                        videoViews.put(mediaId, cameraView);
                        // Resumes only while videoOff is set; otherwise the camera view stays
                        // started but not resumed.
                        if (controller.videoOff) {
                            cameraView.resume();
                        }
                        LabelView labelView = createLabelView(channelUser.getDisplayName(getContext()));
                        videoContainer.addView(labelView);
                        labelViews.put(mediaId, labelView);
                        ((CallService) getActivity()).setSelectedMediaId(singleMediaMode && selectedMediaId != null && videoViews.containsKey(selectedMediaId) ?
                                selectedMediaId.intValue() : 0);
                    } catch (Exception e) {
                        // failures for this media are ignored
                    }
                } else if (mediaId != null && mediaId.equals(youtubeMediaId)) {
                    try {
                        videoContainer.addView(youtubeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        youtubeView.start();
                        videoViews.put(mediaId, youtubeView);
                        LabelView labelView = createLabelView(channelUser.getDisplayName(getContext()));
                        videoContainer.addView(labelView);
                        labelViews.put(mediaId, labelView);
                        ((CallService) getActivity()).setSelectedMediaId(singleMediaMode && selectedMediaId != null && videoViews.containsKey(selectedMediaId) ?
                                selectedMediaId.intValue() : 0);
                    } catch (Exception e) {
                        // failures for this media are ignored
                    }
                } else {
                    if (mediaId != null) {
                        // Slave streams are requested only while this device is not transmitting
                        // its own camera.
                        boolean addSlave = channelUser.slaveStream && cameraFragment == null;
                        MediaVideoView videoView = new MediaVideoView(this, getActivity(), mediaId,
                                channelUser.username, false, addSlave);
                        videoView.start();
                        videoContainer.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        videoViews.put(mediaId, videoView);

                        LabelView labelView = createLabelView(channelUser.getDisplayName(getContext()));
                        videoContainer.addView(labelView);
                        labelViews.put(mediaId, labelView);
                    }
                    if (sharingId != null) {
                        // Screen shares are built here with the screen-share flag true and the
                        // slave flag false.
                        MediaVideoView videoView = new MediaVideoView(this, getActivity(), sharingId,
                                channelUser.username, true, false);
                        videoView.start();
                        videoContainer.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        videoViews.put(sharingId, videoView);

                        LabelView labelView = createLabelView(channelUser.getDisplayName(getContext()));
                        videoContainer.addView(labelView);
                        labelViews.put(sharingId, labelView);
                    }
                }
            }
        }

        // atualizar a lista atual de medias
        currentMediaList.clear();
        // currentMediaList keeps its own copy, so clearing the incoming list below leaves it
        // intact.
        currentMediaList.addAll(liveMediaList);
        liveMediaList.clear();

        ((CallService) getActivity()).setSelectedMediaId(singleMediaMode && selectedMediaId != null && videoViews.containsKey(selectedMediaId) ?
                selectedMediaId.intValue() : 0);
    }

    /**
     * Replays transactions that were deferred while isResumed() was false. Each pending flag is cleared
     * only after its transaction ran without an exception.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Commits whatever cameraFragment holds now, which can differ from the instance present
        // when the flag was set.
        if (pendingStartTransmission) {
            try {
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(tv.ip.conectaai.R.id.cameraview, cameraFragment);
                transaction.commit();
                this.pendingStartTransmission = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pendingStopTransmission) {
            try {
                // Removes the instance saved by stopTransmission, because cameraFragment itself
                // was nulled there.
                if (pendingStopFragment != null) {
                    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.remove(pendingStopFragment);
                    transaction.commit();
                }
                pendingStopTransmission = false;
                pendingStopFragment = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Player add is replayed before player remove; the add retry reuses the youtubeFragment
        // created by loadPlayer.
        if (pendingLoadPlayer) {
            if (addYoutubeFragment()) {
                pendingLoadPlayer = false;
            }
        }
        if (pendingUnloadPlayer) {
            if (removeYoutubeFragment()) {
                pendingUnloadPlayer = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            ((CallService) getActivity()).toggleControls();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A long press toggles single-media mode for the pressed view, but only outside group
     * channels, without the camera pip, with no nick filter and while the audio controller is not
     * busy. selectMedia sets singleMediaMode to the negation of its all argument, which is the
     * flipped value again; the host then gets the selected id, or 0 when back to all media.
     */
    @Override
    public void onTextureViewLongClick(Long mediaId) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewLongClick - mediaId: " + mediaId);
        try {
            if (!videoViews.containsKey(mediaId)) {
                return;
            }
            if (!controller.isGroupChannel()) {
                if (!pipCameraActive) {
                    if (controller.pipState.nickFilter.isEmpty()) {
                        if (!controller.audioController.isBusy()) {
                            singleMediaMode = !singleMediaMode;
                            selectMedia(mediaId, !singleMediaMode);
                            if (getActivity() instanceof HostCallbacks) {
                                ((HostCallbacks) getActivity()).onMediaSelected(singleMediaMode ? selectedMediaId != null ?
                                        selectedMediaId.intValue() : 0 : 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In group channels, when no pip animation is running, touching the pip with exactly two views
     * passes !singleMediaMode as all. That keeps the current mode and makes the touched view the
     * selected one; any other touch toggles controls. Other channels only show hidden controls,
     * and not while the camera pip is active.
     */
    @Override
    public void onTextureViewTouch(Long mediaId, MotionEvent event) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewTouch - mediaId: " + mediaId);

        try {
            if (controller.isGroupChannel()) {
                if (!pipAnimating) {
                    if (mediaId.equals(pipMediaId) && videoViews.size() == 2) {
                        selectMedia(mediaId, !singleMediaMode);
                    } else {
                        ((CallService) getActivity()).toggleControls();
                    }
                }
            } else {
                if (!pipCameraActive) {
                    if (!((CallService) getActivity()).isControlsVisible()) {
                        ((CallService) getActivity()).toggleControls();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTextureViewMove(Long mediaId, int x, int y) {
        // Picks the pip corner by testing the point against the container centre shifted back by
        // half the pip size. Example: viewWidth 1080 and pipWidth 540 give a threshold of 540 -
        // 270 = 270, so x = 300 counts as the right side; a value equal to a threshold counts as
        // right or down.
        Log.d("CAMERALOG", "VideoFragment: onTextureViewMove - mediaId: " + mediaId + ", x : " + x + ", y: " + y);

        boolean leftSide = x < viewWidth / 2 - pipWidth / 2;
        boolean rightSide = !leftSide;
        boolean upSide = y < viewHeight / 2 - pipHeight / 2;
        boolean downSide = !upSide;

        if (leftSide && upSide) {
            pipPosition = PipPosition.TOP_LEFT;
        } else if (leftSide && downSide) {
            pipPosition = PipPosition.BOTTOM_LEFT;
        } else if (rightSide && upSide) {
            pipPosition = PipPosition.TOP_RIGHT;
        } else {
            pipPosition = PipPosition.BOTTOM_RIGHT;
        }

        // The layout pass moves the pip to the newly chosen corner through displayPip.
        scheduleCalculateView();
    }

    /**
     * Only a size change of the current pip view triggers a relayout, because displayPip derives
     * the pip size from that view's video dimensions.
     */
    @Override
    public void onMediaSizeChanged(Long mediaId, int w, int h) {
        if (pipActive && pipMediaId != null) {
            if (pipMediaId.equals(mediaId)) {
                Log.d("RESIZELOG", "onSizeChanged: w=" + w + ", h=" + h);
                scheduleCalculateView();
            }
        }
    }

    /**
     * On the UI thread, replaces the view for mediaId with a new MediaVideoView and a fresh label,
     * and drops its stream listener. Positive ids take the label text from the member's display
     * name; other ids use the username as given. Any exception, such as no existing view for the
     * id, stops the swap at that point and is printed.
     */
    @Override
    public void recreateMediaView(Long mediaId, String username, boolean screenShare, boolean addSlave) {
        if (mediaId != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MediaVideoView videoView = videoViews.get(mediaId);
                        videoView.release();
                        videoContainer.removeView(videoView);
                        streamListeners.remove(mediaId);
                        videoViews.remove(mediaId);
                        // Same rule as in onMediaStateChange: no slave stream while transmitting.
                        boolean slave = addSlave && cameraFragment == null;
                        MediaVideoView newVideoView = new MediaVideoView(VideoChannelFragment.this, getActivity(), mediaId,
                                username, screenShare, slave);
                        newVideoView.start();
                        videoContainer.addView(newVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        videoViews.put(mediaId, newVideoView);
                        // The old label is taken off the container before the new one replaces it
                        // in the map.
                        LabelView labelView = labelViews.get(mediaId);
                        videoContainer.removeView(labelView);
                        labelViews.put(mediaId, labelView);
                        String displayName;
                        if (mediaId > 0) {
                            ChannelUser channelUser = controller.findMember(username);
                            displayName = channelUser.getDisplayName(getContext());
                        } else {
                            displayName = username;
                        }
                        labelView = createLabelView(displayName);
                        videoContainer.addView(labelView);
                        labelViews.put(mediaId, labelView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Applies one set of FrameLayout params to the view and, for the player id, to the player
     * fragment's container too, so the player's container gets the same size and position.
     */
    public final void layoutVideoView(Long mediaId, MediaVideoView view, int width, int height, int leftMargin, int topMargin, int gravity, boolean pipMode) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = gravity;
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = leftMargin;
        try {
            view.setInPipMode(pipMode);
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (youtubeFragment != null && mediaId.equals(youtubeMediaId)) {
            ViewGroup container = youtubeFragment.container;
            if (container != null) {
                container.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * A null label, for an id with no label entry, is ignored; callers pass 0 by 0 to collapse the
     * label and -1 to fill the container.
     */
    public final void layoutLabelView(LabelView labelView, int width, int height,
                     int leftMargin, int topMargin,
                     int gravity) {
        if (labelView == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,
                height);
        layoutParams.gravity = gravity;
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = leftMargin;
        try {
            labelView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the player UNSTARTED at once and, when a player exists, posts a StopPlayerTask to the
     * main looper; unlike unloadPlayer, the fragment stays attached.
     */
    public void stopVideo() {
        if (AppController.debugLogging) {
            Log.d("WYTPLAYERLOG", "stopVideo()");
        }
        YoutubePlayerFragment youtubePlayerFragment = this.youtubeFragment;
        if (youtubePlayerFragment != null) {
            youtubePlayerFragment.state = YoutubePlayer.PlayerState.UNSTARTED;
            if (youtubePlayerFragment.player != null) {
                new Handler(Looper.getMainLooper()).post(new StopPlayerTask(youtubePlayerFragment));
            }
        }
    }

    /**
     * Pauses capture and the preview view together; without a capture fragment nothing happens.
     */
    @Override
    public void pauseCamera() {
        if (cameraFragment != null) {
            cameraFragment.pauseCapture();
            cameraView.pause();
        }
    }

    /**
     * Counterpart of pauseCamera, resuming capture and preview together.
     */
    @Override
    public void resumeCamera() {
        if (cameraFragment != null) {
            cameraFragment.resumeCapture();
            cameraView.resume();
        }
    }

    @Override
    public void refreshPipIfNeeded() {
        // Relayout happens only with the camera enabled and a pip media reported by the
        // controller.
        if (controller.camera.enabled && controller.getPipMedia() != null) {
            // the pip is active, redraw the view
            scheduleCalculateView();
        }
    }

    /**
     * Picks the capture fragment from settings and gives it the shared cameraView. If it cannot be
     * attached now, onResume() attaches it later.
     */
    @Override
    public void startTransmission() {
        Log.d("CAMERALOG", "VideoFragment: startTx");
        // The capture implementation follows the camera2 setting; each call makes a new instance
        // and hands it the shared cameraView.
        if (controller.settings.camera2) {
            cameraFragment = new Camera2Fragment();
        } else {
            cameraFragment = new Camera1Fragment();
        }
        cameraFragment.listener = this;
        cameraFragment.setCameraView(cameraView);
        try {
            // While isResumed() is false the transaction is deferred through pendingStartTransmission.
            if (isResumed()) {
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(tv.ip.conectaai.R.id.cameraview, cameraFragment);
                transaction.commit();
            } else {
                this.pendingStartTransmission = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the capture fragment now, or saves the instance in pendingStopFragment for onResume.
     * cameraFragment is cleared in either case, so cameraMedia drops out of the next media list
     * rebuild.
     */
    @Override
    public void stopTransmission() {
        Log.d("CAMERALOG", "VideoFragment: stopTx");
        try {
            if (isResumed()) {
                if (cameraFragment != null) {
                    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.remove(cameraFragment);
                    transaction.commit();
                }
            } else {
                this.pendingStopTransmission = true;
                this.pendingStopFragment = cameraFragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cameraFragment = null;
    }

    /**
     * Returns false only when the transaction throws. In that case youtubeFragment is kept so the
     * retry in onResume() can remove it.
     */
    public final boolean removeYoutubeFragment() {
        if (AppController.debugLogging) {
            Log.d("VideoFragment", "removeYtFragmentFromView");
        }
        try {
            // With no player fragment, this still returns true and leaves the field null.
            if (this.youtubeFragment != null) {
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.remove(this.youtubeFragment);
                transaction.commit();
            }
            this.youtubeFragment = null;
            if (AppController.debugLogging) {
                Log.d("VideoFragment", "removeYtFragmentFromView success");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors loadPlayer: the removal is deferred to onResume() when it cannot run now or fails.
     */
    public void unloadPlayer() {
        if (AppController.debugLogging) {
            Log.d("WYTPLAYERLOG", "unloadPlayer()");
        }
        if (isResumed()) {
            if (!removeYoutubeFragment()) {
                this.pendingUnloadPlayer = true;
            }
        } else {
            this.pendingUnloadPlayer = true;
        }
    }

    /**
     * Stores the listener under any id except 0, notifies the capture fragment when the camera id
     * registers, and schedules a layout pass.
     */
    @Override
    public void registerStream(StreamListener streamListener, Long mediaId) {
        if (mediaId != 0) {
            streamListeners.put(mediaId, streamListener);
        }
        if (mediaId.equals(cameraMediaId)) {
            if (cameraFragment != null) {
                cameraFragment.onCameraStreamRegistered();
            }
        }
        scheduleCalculateView();
    }

    public void showChannelAvatar() {
        Log.d("VideoFragment", "showChannelAvatar");
        // Cancels a queued delayed hide so it cannot undo this show.
        hideAvatarHandler.removeCallbacks(hideAvatarRunnable);
        avatarContainer.setVisibility(View.VISIBLE);
        avatarShown = true;
    }

    /**
     * Used both for the 1500 ms delayed hide and for the immediate hide in onMediaStateChange.
     */
    public Runnable hideAvatarRunnable = new Runnable() {
        public void run() {
            avatarContainer.setVisibility(View.GONE);
            avatarShown = false;
        }
    };
    /**
     * Created during construction, so it uses the looper of the constructing thread.
     */
    public Handler hideAvatarHandler = new Handler();

    @Override
    public void forwardStreamEvent(MediaEncoder.StreamEvent streamEvent) {
        // Encoder stream events go to the capture fragment, and are dropped when none exists.
        if (cameraFragment != null) {
            cameraFragment.onStreamEvent(streamEvent);
        }
    }


    /**
     * Slides the pip's top margin from its current value back to pipTopMargin, the position
     * displayPip computed without the controls offset, and holds pipAnimating until the end.
     * Example at density 3.0: from 1299 to 1515, halfway is 1299 + 216 * 0.5 = 1407.
     */
    @Override
    public void animatePipAndLock(int durationMillis) {
        if (pipActive && pipMediaId != null) {
            final View pipContainer = videoViews.get(pipMediaId);
            if (pipContainer == null) {
                return;
            }

            pipAnimating = true;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pipContainer.getLayoutParams();

            final int targetTopMargin = pipTopMargin;
            final int initialTopMargin = layoutParams.topMargin;

            Animation anim = new Animation() {
                @Override
                public void applyTransformation(float interpolatedTime, Transformation t) {
                    // Linear in the interpolated time; on each frame the margin is written through
                    // the view's live layout params.
                    int newMargin = (int) (initialTopMargin +
                            (targetTopMargin - initialTopMargin) * interpolatedTime);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pipContainer.getLayoutParams();
                    lp.topMargin = newMargin;
                    pipContainer.setLayoutParams(lp);
                }
            };

            anim.setDuration(durationMillis);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pipAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            pipContainer.startAnimation(anim);
        }
    }

    /**
     * Moves the pip to its controls-offset position: 56 dp below pipTopMargin when the current
     * margin is in the upper half, otherwise 72 dp above it. Example: margin 0, viewHeight 1920
     * and density 3.0 give a target of 168. Unlike animatePipAndLock, this leaves pipAnimating
     * untouched.
     */
    @Override
    public void hidePipAnimated(int durationMillis) {
        if (pipActive && pipMediaId != null) {
            final View pipContainer = videoViews.get(pipMediaId);
            if (pipContainer == null) {
                return;
            }

            final int initialTopMargin = ((FrameLayout.LayoutParams) pipContainer.getLayoutParams()).topMargin;
            final int targetTopMargin = (int) (((float) (initialTopMargin < (viewHeight / 2) ? 56 : -72)) * displayMetrics.density + pipTopMargin);

            Animation anim = new Animation() {
                @Override
                public void applyTransformation(float interpolatedTime, Transformation t) {
                    int newMargin = (int) (initialTopMargin +
                            (targetTopMargin - initialTopMargin) * interpolatedTime);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pipContainer.getLayoutParams();
                    lp.topMargin = newMargin;
                    pipContainer.setLayoutParams(lp);
                }
            };

            anim.setDuration(durationMillis);
            pipContainer.startAnimation(anim);
        }
    }
}
