/*
 * Runs the setup screen shown before a call, where the user chooses camera and microphone state
 * and sees a local preview or an avatar. onCreate builds a MediaVideoView and, after a short
 * delay, asks for camera and audio permissions. A grant leads to showCameraFragment, which puts
 * the renderer into the camera container and attaches a Camera1 or Camera2 fragment. The video and
 * audio buttons flip the shared AppController flags videoOff and isMuted and swap their icons.
 * Fragment transactions that can't run while the fragment is not resumed are recorded in pending
 * fields and replayed by onResume. The close and start buttons both finish through endCall, and
 * onDestroy calls endCall too if neither did.
 */
package app.call.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.client.activity.HostCallbacks;
import app.controller.AppController;
import app.core.client.model.ChannelUser;
import app.core.client.video.MediaVideoView;
import app.core.media.MediaEncoder;
import app.core.media.StreamMessage;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public class SetupAvFragment extends Fragment implements CameraFragment.CameraFragmentListener {
    /**
     * Set by showCameraFragment and reset to null by hideCameraFragment, so null means no preview
     * fragment is attached or pending.
     */
    public CameraFragment cameraFragment = null;
    /**
     * Passed unchanged as the media id when the renderer is built in onCreate.
     */
    public Long cameraMediaId = -1L;

    public ImageButton videoButton;
    public ImageButton audioButton;
    public RelativeLayout cameraContainer;
    public RelativeLayout avatarContainer;
    public AppImageView avatarView;

    /**
     * Created once in onCreate and reused: each show removes it from cameraContainer and adds it
     * back, and each hide removes it.
     */
    public MediaVideoView videoRenderer = null;
    /**
     * pendingAttach and pendingDetach hold fragment transactions that could not run while isResumed() was
     * false; onResume() replays them. pendingDetachFragment is the camera fragment whose detach waits.
     */
    public boolean pendingDetach = false;
    public CameraFragment pendingDetachFragment = null;
    public boolean pendingAttach = false;
    /**
     * Set by endCall() so onDestroy() does not end the call a second time.
     */
    public boolean callEnded = false;

    /**
     * Every callback is empty, so renderer events such as touches, moves or stream updates have no
     * effect on this screen.
     */
    public HostCallbacks.ChannelFragmentCallbacks videoCallbacks = new HostCallbacks.ChannelFragmentCallbacks() {
        @Override
        public void onTextureViewTouch(Long mediaId, MotionEvent event) {
        }

        @Override
        public void onTextureViewLongClick(Long mediaId) {
        }

        @Override
        public void resumeCamera() {
        }

        @Override
        public void forwardStreamEvent(MediaEncoder.StreamEvent event) {
        }

        @Override
        public void onTextureViewMove(Long mediaId, int x, int y) {
        }

        @Override
        public void onStreamUpdated(StreamMessage message) {
        }

        @Override
        public void pauseCamera() {
        }

        @Override
        public void onMediaStateChange(List<ChannelUser> liveMediaList) {
        }

        @Override
        public void recreateMediaView(Long mediaId, String username, boolean screenShare, boolean addSlave) {
        }

        @Override
        public void onCameraStopped() {
        }

        @Override
        public void stopTransmission() {
        }

        @Override
        public void registerStream(VideoChannelFragment.StreamListener listener, Long mediaId) {
        }

        @Override
        public void startTransmission() {
        }

        @Override
        public void onMediaSizeChanged(Long mediaId, int width, int height) {
        }

        @Override
        public void hidePipAnimated(int durationMillis) {
        }

        @Override
        public void animatePipAndLock(int durationMillis) {
        }
    };

    /**
     * Used by the combined camera and audio request made from onCreate. A grant shows the preview,
     * and a refusal sets the icon of each refused permission to off.
     */
    public PermissionListener audioVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Posted to the main looper because showCameraFragment() changes views and runs fragment
            // transactions, which Android allows only on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SetupAvFragment.showCameraFragment(SetupAvFragment.this);
                }
            });
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Refused permissions are matched by substring, so "android.permission.RECORD_AUDIO"
            // matches "RECORD_AUDIO". Only the icons change; videoOff and isMuted stay as they
            // were.
            Iterator<String> iterator = deniedPermissions.iterator();
            while (iterator.hasNext()) {
                String permission = iterator.next();
                if (permission.contains("RECORD_AUDIO")) {
                    try {
                        // A failure while setting the icon is printed, and the loop goes on to the
                        // next refused permission.
                        SetupAvFragment.this.audioButton.setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_mic_off_36dp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (permission.contains("CAMERA")) {
                    try {
                        SetupAvFragment.this.videoButton.setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_video_off_36dp));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * A grant needs no work here because the audio click handler has already unmuted and set the
     * mic-on icon before asking.
     */
    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Iterator<String> iterator = deniedPermissions.iterator();
            while (iterator.hasNext()) {
                String permission = iterator.next();
                if (permission.contains("RECORD_AUDIO")) {
                    try {
                        SetupAvFragment.this.audioButton.setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_mic_off_36dp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Used when the video button asks for the camera alone; a grant shows the preview the same way
     * as the combined request.
     */
    public PermissionListener videoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SetupAvFragment.showCameraFragment(SetupAvFragment.this);
                }
            });
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Iterator<String> iterator = deniedPermissions.iterator();
            while (iterator.hasNext()) {
                String permission = iterator.next();
                if (permission.contains("CAMERA")) {
                    try {
                        SetupAvFragment.this.videoButton.setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_video_off_36dp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The renderer exists before any view does, so showCameraFragment can add it once
        // cameraContainer is set in onCreateView.
        this.videoRenderer = new MediaVideoView(this.videoCallbacks, getActivity(), this.cameraMediaId, AppController.instance.getLocalChannel(), false, false);
        // The permission request is posted 500 ms later on the main looper rather than issued
        // inside onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SetupAvFragment.requestPermissions(SetupAvFragment.this, SetupAvFragment.this.audioVideoPermissionListener, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(tv.ip.conectaai.R.layout.fragment_setup_av, container, false);
        ((ImageButton) view.findViewById(tv.ip.conectaai.R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController controller = AppController.instance;
                // The third argument is true only when AppController reports no active session.
                controller.requestTransmission(controller.getLocalChannel(), false, !AppController.instance.hasActiveSession());
                // Closing passes true to endCall, while the start button passes false; the flag is
                // forwarded to the host's onSetupClosed.
                SetupAvFragment.this.endCall(true);
            }
        });
        this.videoButton = view.findViewById(tv.ip.conectaai.R.id.btn_toggle_video_tx);
        this.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // videoOff true means video is off on this screen. Turning video on clears the
                // flag before asking for the camera, because showCameraFragment() only acts while
                // videoOff is false.
                if (AppController.instance.videoOff || !Permission.hasPermission(SetupAvFragment.this.getContext(), "android.permission.CAMERA")) {
                    // videoOff true means video is off on this screen. Video counts as off while
                    // the camera permission is missing, so a tap in that state turns it on and
                    // asks again.
                    AppController.instance.videoOff = false;
                    ((ImageButton) v).setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_video_on_36dp));
                    SetupAvFragment.requestPermissions(SetupAvFragment.this, SetupAvFragment.this.videoPermissionListener, new String[]{"android.permission.CAMERA"});
                    return;
                }
                AppController.instance.videoOff = true;
                ((ImageButton) v).setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_video_off_36dp));
                SetupAvFragment.this.hideCameraFragment();
            }
        });
        this.cameraContainer = view.findViewById(tv.ip.conectaai.R.id.cameraview);
        this.avatarContainer = view.findViewById(tv.ip.conectaai.R.id.avatarview);
        this.avatarView = view.findViewById(tv.ip.conectaai.R.id.avatar);
        if (AppController.instance.settings.isDefaultAvatar()) {
            this.avatarView.setImageBitmap(AppImageView.createAvatarBitmap(AppController.instance.getLocalChannel(), 120));
        } else {
            this.avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(AppController.instance.getLocalChannel())));
        }
        this.audioButton = view.findViewById(tv.ip.conectaai.R.id.btn_toggle_audio_tx);
        this.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the video button: a missing microphone permission counts as
                // muted, so the tap unmutes, sets the mic-on icon and asks for RECORD_AUDIO.
                if (AppController.instance.isMuted || !Permission.hasPermission(SetupAvFragment.this.getContext(), "android.permission.RECORD_AUDIO")) {
                    AppController.instance.unmuteAudio();
                    ((ImageButton) v).setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_mic_on_36dp));
                    SetupAvFragment.requestPermissions(SetupAvFragment.this, SetupAvFragment.this.audioPermissionListener, new String[]{"android.permission.RECORD_AUDIO"});
                    return;
                }
                AppController.instance.muteAudio();
                ((ImageButton) v).setImageDrawable(ContextCompat.getDrawable(SetupAvFragment.this.getContext(), tv.ip.conectaai.R.drawable.ic_mic_off_36dp));
            }
        });
        ((Button) view.findViewById(tv.ip.conectaai.R.id.btn_start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = SetupAvFragment.this.getContext();
                // The host is told about the start before endCall runs; any exception it throws is
                // ignored, and endCall still runs.
                if (context instanceof HostCallbacks) {
                    try {
                        ((HostCallbacks) context).onStartPressed();
                    } catch (Exception exc) {
                    }
                }
                SetupAvFragment.this.endCall(false);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // callEnded is true after either button ran endCall, so this branch covers leaving the
        // screen by other means.
        if (!this.callEnded) {
            endCall(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Run the fragment transactions that were postponed while the fragment was not resumed.
        if (this.pendingAttach) {
            try {
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction  = supportFragmentManager.beginTransaction();

                transaction.replace(tv.ip.conectaai.R.id.cameraview, this.cameraFragment);
                transaction.commit();
                this.pendingAttach = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (this.pendingDetach) {
            try {
                if (this.pendingDetachFragment != null) {
                    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction  = supportFragmentManager.beginTransaction();

                    transaction.remove(this.pendingDetachFragment);
                    transaction.commit();
                }

                // Cleared even when pendingDetachFragment is null, so a stale detach is not retried.
                this.pendingDetach = false;
                this.pendingDetachFragment = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The icons are rebuilt from the flags and the current permissions, so a permission
        // granted or revoked while the fragment was paused shows up on return.
        if (AppController.instance.videoOff || !Permission.hasPermission(getContext(), "android.permission.CAMERA")) {
            this.videoButton.setImageDrawable(ContextCompat.getDrawable(getContext(), tv.ip.conectaai.R.drawable.ic_video_off_36dp));
        } else {
            this.videoButton.setImageDrawable(ContextCompat.getDrawable(getContext(), tv.ip.conectaai.R.drawable.ic_video_on_36dp));
        }

        if (AppController.instance.isMuted || !Permission.hasPermission(getContext(), "android.permission.RECORD_AUDIO")) {
            this.audioButton.setImageDrawable(ContextCompat.getDrawable(getContext(), tv.ip.conectaai.R.drawable.ic_mic_off_36dp));
        } else {
            this.audioButton.setImageDrawable(ContextCompat.getDrawable(getContext(), tv.ip.conectaai.R.drawable.ic_mic_on_36dp));
        }
    }

    /**
     * Builds the Permission request with the denied, confirm, close and settings texts and the
     * PermissionActivity class. check() starts it, and the result arrives through the given
     * listener. Any exception, such as from a missing context, is printed and no request is made.
     */
    public static void requestPermissions(SetupAvFragment fragment, PermissionListener listener, String[] permissions) {
        try {
            new Permission(fragment.getContext()).setPermissionListener(listener).setPermissions(permissions).setGotoSettingButton(true).setDeniedMessage(fragment.getResources().getString(tv.ip.conectaai.R.string.permission_denied)).setRationaleConfirmText(fragment.getResources().getString(tv.ip.conectaai.R.string.permission_confirm_button_text)).setDeniedCloseButtonText(fragment.getResources().getString(tv.ip.conectaai.R.string.permission_close_button_text)).setSettingMsgButton(fragment.getResources().getString(tv.ip.conectaai.R.string.permission_setting_button_text)).setActivityClass(PermissionActivity.class).check();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showCameraFragment(SetupAvFragment fragment) {
        // Does nothing while video is off (videoOff true), so a late grant cannot bring the
        // preview back.
        if (!AppController.instance.videoOff) {
            try{
                // The renderer is taken out of its container first, because Android rejects
                // addView for a view that already has a parent; a failure here is only printed.
                fragment.cameraContainer.removeView(fragment.videoRenderer);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            fragment.cameraContainer.addView(fragment.videoRenderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fragment.videoRenderer.start();

            // The settings flag camera2 chooses Camera2Fragment; otherwise Camera1Fragment is
            // used.
            if (AppController.instance.settings.camera2) {
                fragment.cameraFragment = new Camera2Fragment();
            } else {
                fragment.cameraFragment = new Camera1Fragment();
            }

            // The listener and the target view are set before the transaction, so the camera
            // fragment has both when it starts.
            fragment.cameraFragment.listener = fragment;
            fragment.cameraFragment.setCameraView(fragment.videoRenderer);

            try {
                if (fragment.isResumed()) {
                    FragmentManager supportFragmentManager = fragment.getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction  = supportFragmentManager.beginTransaction();

                    transaction.replace(tv.ip.conectaai.R.id.cameraview, fragment.cameraFragment);
                    transaction.commit();
                } else {
                    // Deferred while isResumed() is false; onResume() runs the transaction later.
                    fragment.pendingAttach = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The preview becomes visible and the avatar hidden at once, even when the attach is
            // deferred until onResume.
            fragment.cameraContainer.setVisibility(View.VISIBLE);
            fragment.avatarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors showCameraFragment. When resumed it removes the camera fragment at once, and
     * otherwise it records the fragment for onResume to remove. The view changes below run in both
     * cases.
     */
    public void hideCameraFragment() {
        try {
            if (isResumed()) {
                if (this.cameraFragment != null) {
                    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction  = supportFragmentManager.beginTransaction();

                    transaction.remove(this.cameraFragment);
                    transaction.commit();
                }
            } else {
                // When cameraFragment is already null, a null detach is recorded; onResume then
                // just clears the flags.
                this.pendingDetach = true;
                this.pendingDetachFragment = this.cameraFragment;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cleared after the removal or deferral has taken the reference, so the next show builds a
        // new camera fragment.
        this.cameraFragment = null;
        this.cameraContainer.removeView(this.videoRenderer);
        this.cameraContainer.setVisibility(View.GONE);
        this.avatarContainer.setVisibility(View.VISIBLE);
    }

    public void endCall(boolean endServerContext) {
        // Set before anything else so onDestroy() will not call back in if the steps below tear this
        // fragment down.
        this.callEnded = true;
        // Hiding the camera first detaches the camera fragment or queues its detach before the
        // host is told the setup closed.
        hideCameraFragment();

        Context context = getActivity();
        // instanceof is false for null, so the host is skipped when getActivity() returns null.
        if (context instanceof HostCallbacks) {
            try {
                ((HostCallbacks) context).onSetupClosed(endServerContext);
            } catch (Exception exc) {
            }
        }

        if (getActivity() != null) {
            try {
                // Pops the top entry of the activity's back stack; any exception is ignored.
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * The camera fragment's event is accepted but nothing is done with it here.
     */
    @Override
    public void onCameraFragmentEvent() {
    }
}
