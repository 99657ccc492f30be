/*
 * Shows the in-call audio and video controls and keeps their icons in step with the shared
 * AppController singleton and the hosting activity, which is cast to CallService. Click handlers
 * change controller flags or ask CallService to switch capture. Some handlers set their own icon
 * at once; others wait for updateButtons, which rebuilds every icon from current state.
 * updateButtons runs when the view is built, every second while the fragment is resumed, and on
 * each callback of the AVSettingsListener registered in onCreate. onDestroy removes that listener
 * and cancels any pending refresh.
 */
package app.call.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Objects;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import app.controller.AppController;
import app.controller.AppSettings;
import app.controller.AuthBase;
import app.controller.PipState;
import app.service.CallService;
import app.service.capture.CaptureSource;
import tv.ip.conectaai.R;

public class AVSettingsFragment extends Fragment {

	public Button speakerButton;
	public Button micButton;
	public Button videoRxButton;
	public Button pipButton;
	public Button nickLabelButton;
	public Button videoTxButton;
	public Button screenShareButton;
	public View txView;

	/**
	 * Shared controller singleton, read on every refresh; click handlers write its flags directly.
	 */
	public AppController callController;

	/**
	 * Kept so onDestroy can unregister the same listener instance that onCreate added.
	 */
	public AuthBase callListener;

	public Handler handler;
	/**
	 * Reposts itself 1000 ms after each run, but only while the fragment is resumed; onResume
	 * starts the loop and onPause cancels it.
	 */
	public Runnable refreshTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callController = AppController.instance;
		// Registered once per fragment instance and removed in onDestroy; the listener calls
		// updateButtons on controller callbacks.
		callController.addListener(callListener = new AVSettingsListener(this));
		handler = new Handler();
		refreshTask = new Runnable() {
			@Override
			public void run() {
				updateButtons();
				if (isResumed()) {
					handler.postDelayed(refreshTask, 1000);
				}
			}
		};
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_audio_video_settings, container, false);

		speakerButton = v.findViewById(R.id.btn_toggle_audio_rx);
		micButton = v.findViewById(R.id.btn_toggle_audio_tx);
		videoRxButton = v.findViewById(R.id.btn_toggle_video_rx);
		pipButton = v.findViewById(R.id.btn_toggle_video_pip);
		nickLabelButton = v.findViewById(R.id.btn_toggle_nick_label);
		videoTxButton = v.findViewById(R.id.btn_toggle_video_tx);
		screenShareButton = v.findViewById(R.id.btn_toggle_screen_share);
		ImageButton closeButton = v.findViewById(R.id.btn_close);
		final View frameView = v.findViewById(R.id.frame_view);
		// updateButtons hides txView whenever isTxActive is false.
		txView = v.findViewById(R.id.tx_view);

		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The speaker state is read from audioRxEnabled, the same flag updateButtons uses for
				// the speaker icon. The icon is not changed here; it follows on the next refresh
				// or callback.
				if (callController.audioRxEnabled) {
					// audioRxOffByUser is set true only by this click when it turns received audio
					// off, and cleared when the click turns audio back on.
					callController.audioRxOffByUser = true;
					callController.requestAudioRx(false);
				} else {
					callController.audioRxOffByUser = false;
					callController.requestAudioRx(true);
				}
			}
		});

		videoRxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// videoRxEnabled drives both this toggle and the receive-video icon, which likewise waits
				// for updateButtons.
				if (callController.videoRxEnabled) {
					// Same pattern as the speaker: videoRxOffByUser is set when this click turns
					// received video off and cleared when it turns it back on.
					callController.videoRxOffByUser = true;
					callController.setVideoRx(false);
				} else {
					callController.videoRxOffByUser = false;
					callController.setVideoRx(true);
				}
			}
		});

		pipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The PiP flag and its icon change together here, then CallService re-lays out the
				// video views; updateButtons later draws the same icon from pipState.enabled.
				PipState pipState = callController.pipState;
				if (pipState.enabled) {
					pipState.enabled = false;
					pipButton.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_picture_in_picture_off_36), null, null);
				} else {
					pipState.enabled = true;
					pipButton.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_picture_in_picture_36), null, null);
				}

				((CallService) getActivity()).refreshVideoLayout();

			}
		});

		nickLabelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the shared showNickLabels setting and its icon, then asks CallService to
				// redraw the video layout.
				AppSettings settings = callController.settings;
				if (settings.showNickLabels) {
					settings.showNickLabels = false;
					nickLabelButton.
							setCompoundDrawablesWithIntrinsicBounds(null,
									ContextCompat.getDrawable(getActivity(),
											R.drawable.ic_video_nick_label_off_36dp), null, null);
				} else {
					settings.showNickLabels = true;
					nickLabelButton.
							setCompoundDrawablesWithIntrinsicBounds(null,
									ContextCompat.getDrawable(getActivity(),
											R.drawable.ic_video_nick_label_36dp), null, null);
				}

				((CallService) getActivity()).refreshVideoLayout();
			}
		});

		micButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mute only toggles while transmitting, and the icon set here matches what
				// updateButtons later derives from isMuted.
				if (callController.isTxActive()) {
					if (callController.isMuted) {
						callController.unmuteAudio();
						micButton.
								setCompoundDrawablesWithIntrinsicBounds(null,
										ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_on_36dp), null, null);
					} else {
						callController.muteAudio();
						micButton.
								setCompoundDrawablesWithIntrinsicBounds(null,
										ContextCompat.getDrawable(getActivity(),
												R.drawable.ic_mic_off_36dp), null, null);
					}
				}
				// updateMicState runs on every click, even when not transmitting; a null activity
				// is skipped and any exception is swallowed so the click cannot crash.
				try {
					if (getActivity() != null) {
						((CallService) getActivity()).updateMicState();
					}
				} catch (Exception e) {
					//ignore.
				}
			}
		});

		videoTxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while not transmitting or while captureSwitching is set, so a new switch
				// is not started on top of one still running.
				if (callController.isTxActive() && !callController.captureSwitching) {
					// If the source cannot be read, NONE is kept and none of the branches below
					// runs, so the click does nothing.
					CaptureSource mCaptureSource = CaptureSource.NONE;
					try {
						mCaptureSource = ((CallService)
								getActivity()).
								getCaptureSource();
					} catch (Exception e) {
						//ignore.
					}
					if (mCaptureSource == CaptureSource.CAMERA) {
						boolean video;
						// A failure reading the video state counts as video off, so the click then
						// tries to enable video.
						try {
							video = ((CallService) getActivity()).isVideoEnabled();
						} catch (Exception e) {
							//ignore.
							video = false;
							e.printStackTrace();
						}

						if (video) {
							try {
								// videoOff is set true when camera video is turned off and false
								// when it is turned on.
								callController.videoOff = true;
								((CallService) getActivity()).disableVideo();
								videoTxButton.
										setCompoundDrawablesWithIntrinsicBounds(null,
												ContextCompat.getDrawable(getActivity(),
														R.drawable.ic_video_off_36dp), null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								callController.videoOff = false;
								((CallService) getActivity()).enableVideo();
								videoTxButton.
										setCompoundDrawablesWithIntrinsicBounds(null,
												ContextCompat.getDrawable(getActivity(),
														R.drawable.ic_video_on_36dp), null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					//capturing the screen, change to camera
					else if (mCaptureSource == CaptureSource.SCREEN) {
						// From screen capture the click switches to the camera passing true; from
						// SCREEN_CAMERA it passes false. In both cases updateButtons redraws the
						// capture icons, and exceptions are dropped.
						try {
							((CallService) getActivity()).switchCapture(
									CaptureSource.CAMERA, true);
							updateButtons();
						} catch (Exception e) {
						}
					}
					else if (mCaptureSource == CaptureSource.SCREEN_CAMERA) {
						try {
							((CallService) getActivity()).switchCapture(
									CaptureSource.CAMERA, false);
							updateButtons();
						} catch (Exception e) {
						}
					}

				}
			}
		});

		// Throws a NullPointerException while the view is built if settings is missing, because
		// the nick label handler and updateButtons read it.
		Objects.requireNonNull(callController.settings);
		screenShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureSource requestedSource = CaptureSource.SCREEN;
				// With the camera active, the click switches to screen capture passing true. While
				// already on screen capture it switches again, passing isScreenSharePaused(): a
				// paused share switches with true and a running one with false. From SCREEN_CAMERA
				// it switches with false and sets the stop-share icon directly instead of calling
				// updateButtons. A NONE source changes nothing.
				if (callController.isTxActive() && !callController.captureSwitching) {

					CaptureSource currentSource = CaptureSource.NONE;
					try {
						currentSource = ((CallService) getActivity()).getCaptureSource();
					} catch (Exception e) {
						//ignore.
					}

					// a camera is being used, switch to screen capture.
					if (currentSource == CaptureSource.CAMERA) {
						((CallService) getActivity()).switchCapture(requestedSource, true);
						updateButtons();
					}
					else if (currentSource == requestedSource) {
						boolean keepVideoActive = ((CallService) getActivity()).isScreenSharePaused();
						if (keepVideoActive) {
							((CallService) getActivity()).switchCapture(requestedSource, true);
						} else {
							((CallService) getActivity()).switchCapture(requestedSource, false);
						}
						updateButtons();

					}
					else if (currentSource == CaptureSource.SCREEN_CAMERA) {
						((CallService) getActivity()).switchCapture(requestedSource, false);
						screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null,
								ContextCompat.getDrawable(getActivity(),
										R.drawable.ic_stop_screen_share_off_36dp), null, null);
					}
				}
			}
		});

		// The close button and frame_view both dismiss this fragment by popping the activity's
		// back stack.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		frameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// Draws the initial icons before the view is returned instead of waiting for the first
		// refresh.
		updateButtons();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first refresh comes one second after resuming, since onCreateView has already drawn
		// the initial state.
		handler.postDelayed(refreshTask, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the loop so no refresh runs while the fragment is not resumed.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any pending refresh and detaches the listener, so neither calls updateButtons
		// after destruction.
		handler.removeCallbacks(refreshTask);
		callController.removeListener(callListener);
	}

	/**
	 * Redraws every control from controller and CallService state: the visibility of the transmit
	 * view, then the speaker, received-video, PiP, nick label, mic, video-send and screen-share
	 * icons. It only reads state, so repeated calls from onCreateView, the refresh loop, listener
	 * callbacks and capture switches are harmless.
	 */
	public final void updateButtons() {
		Log.d("AVSettingsFragment", "setupButtons()");

		if (callController.isTxActive()) {
			txView.setVisibility(View.VISIBLE);
		} else {
			txView.setVisibility(View.GONE);
		}
		// +rx audio
		if (callController.audioRxEnabled) {
			speakerButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_speaker_on_36dp), null, null);
		} else {
			speakerButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_speaker_off_36dp), null, null);
		}
		// +rx video
		if (callController.videoRxEnabled) {
			videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(), R.drawable.ic_rx_enabled), null, null);
		} else {
			videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_rx_disabled), null, null);
		}
		//+ pip
		if (callController.pipState.streams.isEmpty()) {
			pipButton.setVisibility(View.GONE);
		} else {
			pipButton.setVisibility(View.VISIBLE);
		}
		if (callController.pipState.enabled) {
			pipButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_picture_in_picture_36), null, null);
		} else {
			pipButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_picture_in_picture_off_36), null, null);
		}
		//+nick label
		nickLabelButton.setVisibility(View.GONE);
		// The button is hidden unconditionally above; its icon still tracks settings.showNickLabels.
		if (callController.settings.showNickLabels) {
			nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_video_nick_label_36dp), null, null);
		} else {
			nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null,
					ContextCompat.getDrawable(getActivity(),
							R.drawable.ic_video_nick_label_off_36dp), null, null);
		}

		//+ micbutton state.
		if (callController.isMuted) {
			micButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(),
					R.drawable.ic_mic_off_36dp), null, null);
		} else {
			micButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(),
					R.drawable.ic_mic_on_36dp), null, null);
		}

		//my video configuration
		//+call service dependent
		CaptureSource mCaptureSource = CaptureSource.NONE;
		// If the capture source cannot be read, the switch falls back to NONE's ordinal.
		try {
			mCaptureSource = ((CallService) getActivity()).getCaptureSource();
		} catch (Exception e) {
			//ignore.
		}
		// cases are the declaration order of CaptureSource
		switch (mCaptureSource.ordinal()) {
			// The video-send icon shows off. The screen-share icon follows isScreenSharePaused: a
			// paused share shows the stop-share-off icon and a running one the share-on icon.
			case 2: {
				videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null,
						ContextCompat.getDrawable(getActivity(),
								R.drawable.ic_video_off_36dp), null, null);
				boolean keepVideoActive = ((CallService) getActivity()).isScreenSharePaused();
				if (keepVideoActive) {
					screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_stop_screen_share_off_36dp), null, null);
				} else {
					screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_screen_share_on_36dp), null, null);
				}
				break;
			}
			// The video-send icon follows isVideoEnabled, with a failed read counted as off;
			// screen share shows off.
			case 1: {
				boolean isVideo = false;
				try {
					isVideo = ((CallService) getActivity()).isVideoEnabled();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (isVideo) {
					videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_video_on_36dp), null, null);
				} else {
					videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(getActivity(),
									R.drawable.ic_video_off_36dp), null, null);
				}
				screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null,
						ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_screen_share_off_36dp), null, null);
				break;
			}
			// Both capture icons show off.
			case 0: {
				videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null,
						ContextCompat.getDrawable(getActivity(),
								R.drawable.ic_video_off_36dp), null, null);

				screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null,
						ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_screen_share_off_36dp), null, null);

				break;
			}
			// Both capture icons show on.
			case 3: {
				videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null,
						ContextCompat.getDrawable(getActivity(),
								R.drawable.ic_video_on_36dp), null, null);

				screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null,
						ContextCompat.getDrawable(getActivity(), R.drawable.ic_screen_share_on_36dp), null, null);
				break;
			}
			// Any other ordinal leaves both capture icons unchanged.
			default: {
				break;
			}
		}

	}

}
