/*
 * A modal dialog for choosing one photo, video or audio clip. The user can take it with the camera
 * or microphone, pick it from the device, preview it, delete it, and then hand it back through a
 * listener. onCreateView wires the buttons and views, and onViewCreated labels the buttons by
 * mediaType and then calls applyItem. applyItem is the central renderer: it hides everything, then
 * shows either a preview of the current item or the capture and gallery choices. showGallery and
 * showCamera switch to their own screens and mostly return by setting item and calling applyItem
 * again. The fields item, camera, mediaRecorder and mediaPlayer are shared across these screens.
 */
package it.sellevan.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelsavik.android.FileUtils;
import com.pelsavik.android.ThumbableItem;
import com.pelsavik.android.gridview.ImageAdapter;

import it.sellevan.app.ui.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VerifyPhotoModalFragment extends DialogFragment {

	/**
	 * Read by onViewCreated, applyItem, showGallery and showCamera, so it should be set through
	 * setMediaType before the view is created for the button labels to match.
	 */
	private MediaType	mediaType	= MediaType.PHOTO;

	public enum MediaType {
		PHOTO, VIDEO, AUDIO
	}

	/**
	 * May stay null; the OK and cancel buttons then only dismiss the dialog.
	 */
	private ButtonsListener	buttonsListener;
	private ProgressBar		loaderView;
	private GridView		gridView;
	private ImageAdapter	gridAdapter;
	/**
	 * The currently chosen media; null means nothing is chosen, which applyItem renders as the
	 * capture and gallery buttons.
	 */
	private ThumbableItem	item;
	private CameraPreview	cameraPreview;
	/**
	 * Obtained in showCamera from MainActivity.getCameraInstance and released by undo, by the
	 * picture callback, or by releaseMediaRecorder.
	 */
	private Camera			camera;

	/**
	 * Non-null only between the prepare call that creates it and releaseMediaRecorder.
	 */
	private MediaRecorder	mediaRecorder;

	private ImageView		imageView;

	private VideoView		videoView;

	private Chronometer		chronoView;

	/**
	 * Plays the current audio item; stopAudio releases it and sets it back to null.
	 */
	private MediaPlayer		mediaPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_verify_photo, container, false);
		// Captured so the anonymous listeners can call the fragment's methods and assign its item
		// field, since this inside them refers to the listener.
		final VerifyPhotoModalFragment fragment = this;

		// Listeners
		layout.findViewById(R.id.verify_photo_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Releases any audio player and resets the chronometer before the dialog closes.
				fragment.stopAudio();
				if (buttonsListener != null) {
					// Exceptions thrown by the listener are logged and swallowed so that dismiss
					// still runs.
					try {
						buttonsListener.onOk(fragment, item);
					} catch (final Exception e) {
						Log.e(getClass().getSimpleName(), e.getMessage(), e);
					}
				}
				dismiss();
			}
		});

		layout.findViewById(R.id.verify_photo_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				fragment.stopAudio();
				if (buttonsListener != null) {
					try {
						buttonsListener.onCancel(fragment);
					} catch (final Exception e) {
						Log.e(getClass().getSimpleName(), e.getMessage(), e);
					}
				}
				dismiss();
			}
		});

		layout.findViewById(R.id.verify_photo_btn_galley).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showGallery();
			}
		});

		layout.findViewById(R.id.verify_photo_btn_hide_galley).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				applyItem();
			}
		});

		layout.findViewById(R.id.verify_photo_btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				deleteMedia();
			}
		});

		layout.findViewById(R.id.verify_photo_btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showCamera();
			}
		});

		// Views
		loaderView = (ProgressBar) layout.findViewById(R.id.verify_photo_loader);
		cameraPreview = (CameraPreview) layout.findViewById(R.id.verify_photo_camera_preview);
		gridView = (GridView) layout.findViewById(R.id.verify_photo_grid);

		// Grid Adapter
		gridAdapter = new ImageAdapter(getActivity());
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // This local shadows the field; the next line stores the tapped entry into the
                // fragment's item before rendering it.
                final ThumbableItem item = (ThumbableItem) gridAdapter.getItem(position);
                fragment.item = item;
				applyItem();
			}
		});
		imageView = (ImageView) layout.findViewById(R.id.verify_photo_image);
		videoView = (VideoView) layout.findViewById(R.id.verify_photo_video);
		chronoView = (Chronometer) layout.findViewById(R.id.verify_photo_chrono);

		// return
		return layout;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// getView is non-null from here on, which the button lookups below and in applyItem rely
		// on.
		super.onViewCreated(view, savedInstanceState);

		if (mediaType == MediaType.PHOTO) {
			((Button) getView().findViewById(R.id.verify_photo_btn_camera)).setText(R.string.verify_media_foto_scatta);
			((Button) getView().findViewById(R.id.verify_photo_btn_galley)).setText(R.string.verify_media_foto_libreria);
			((Button) getView().findViewById(R.id.verify_photo_btn_delete)).setText(R.string.delete_image);
		} else if (mediaType == MediaType.VIDEO) {
			((Button) getView().findViewById(R.id.verify_photo_btn_camera)).setText(R.string.verify_media_video_scatta);
			((Button) getView().findViewById(R.id.verify_photo_btn_galley)).setText(R.string.verify_media_video_libreria);
			((Button) getView().findViewById(R.id.verify_photo_btn_delete)).setText(R.string.delete_video);
		} else if (mediaType == MediaType.AUDIO) {
			((Button) getView().findViewById(R.id.verify_photo_btn_camera)).setText(R.string.verify_media_audio_scatta);
			((Button) getView().findViewById(R.id.verify_photo_btn_galley)).setText(R.string.verify_media_audio_libreria);
			((Button) getView().findViewById(R.id.verify_photo_btn_delete)).setText(R.string.delete_audio);
		}

		// Apply item
		applyItem();
	}

	/**
	 * Clears every content view; each screen then makes visible only what it needs.
	 */
	private void hideAllViews() {
        for (final View view : new View[] { imageView, videoView, gridView, loaderView, cameraPreview, chronoView }) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides all ten action buttons so that each screen starts from a blank button bar.
	 */
	private void hideAllButtons() {
        for (final int btnResource : new int[] {R.id.verify_photo_btn_camera_save, R.id.verify_photo_btn_camera_start, R.id.verify_photo_btn_camera_stop,
                R.id.verify_photo_btn_camera_undo, R.id.verify_photo_btn_camera, R.id.verify_photo_btn_galley, R.id.verify_photo_btn_hide_galley,
                R.id.verify_photo_btn_delete, R.id.verify_photo_btn_ok, R.id.verify_photo_btn_cancel }) {
			getView().findViewById(btnResource).setVisibility(View.GONE);
		}
	}

	/**
	 * For example, with mediaType VIDEO and a non-null item, this shows the video view, starts
	 * playback and shows stop, delete, OK and cancel; with a null item it shows camera, gallery,
	 * OK and cancel.
	 */
	private void applyItem() {
		hideAllViews();
		hideAllButtons();

		if (item != null) {

			if (mediaType == MediaType.PHOTO) {
				// The drawable is decoded again from the file path on each call.
				imageView.setImageDrawable(Drawable.createFromPath(item.getFilePath()));
				imageView.setVisibility(View.VISIBLE);
			} else if (mediaType == MediaType.VIDEO) {
				videoView.setVisibility(View.VISIBLE);
				videoView.setVideoPath(item.getFilePath());
				// Places the video surface above the window's other content so it stays visible.
				videoView.setZOrderOnTop(true);
				videoView.start();
				// The stop and start listeners are reassigned on every call, replacing any set
				// earlier by showCamera for recording.
				getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_camera_stop).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						videoView.pause();
						getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.GONE);
						getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.VISIBLE);
					}
				});
				((Button) getView().findViewById(R.id.verify_photo_btn_camera_start)).setText(R.string.restart);
				// Restart seeks to the beginning rather than resuming from the paused position.
				getView().findViewById(R.id.verify_photo_btn_camera_start).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						videoView.seekTo(0);
						videoView.start();
						getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.GONE);
					}
				});
			} else if (mediaType == MediaType.AUDIO) {
				chronoView.setVisibility(View.VISIBLE);
				// item is non-null in this branch, which startAudio needs because it reads
				// item.getFilePath.
				startAudio();
				getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_camera_stop).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						stopAudio();
						getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.GONE);
						getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.VISIBLE);
					}
				});
				((Button) getView().findViewById(R.id.verify_photo_btn_camera_start)).setText(R.string.restart);
				getView().findViewById(R.id.verify_photo_btn_camera_start).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						startAudio();
						getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.GONE);
					}
				});
			}

			// Delete is offered only while an item exists.
			getView().findViewById(R.id.verify_photo_btn_delete).setVisibility(View.VISIBLE);

		} else {

			// With no item, any earlier image, video playback and audio playback are cleared.
			imageView.setImageDrawable(null);

			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
			stopAudio();

			getView().findViewById(R.id.verify_photo_btn_camera).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.verify_photo_btn_galley).setVisibility(View.VISIBLE);

		}

		// OK and cancel end up visible in both branches.
		getView().findViewById(R.id.verify_photo_btn_ok).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.verify_photo_btn_cancel).setVisibility(View.VISIBLE);

	}

	/**
	 * Only drops the reference and re-renders; the file on disk is left untouched.
	 */
	private void deleteMedia() {
		item = null;
		applyItem();
	}

	private void showGallery() {

		hideAllViews();
		hideAllButtons();
		// The loader stays visible until the media callback delivers the list.
		loaderView.setVisibility(View.VISIBLE);

		getView().findViewById(R.id.verify_photo_btn_cancel).setVisibility(View.VISIBLE);
		// Cleared before each load so that reopening the gallery does not duplicate entries.
		gridAdapter.clear();
		final MainActivity.DeviceMediaCallback mediaCallback = new MainActivity.DeviceMediaCallback() {
			@Override
			public void run(final ArrayList<ThumbableItem> items) {
				// Fills the grid, swaps the loader for the grid and offers the hide button, which
				// returns to applyItem.
				gridAdapter.addAll(items);
				gridAdapter.notifyDataSetChanged();
				loaderView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_hide_galley).setVisibility(View.VISIBLE);
			}
		};
		// The host activity must be a MainActivity for these casts; the loader method is chosen by
		// media type.
		if (mediaType == MediaType.PHOTO) {
			((MainActivity) getActivity()).startReadDeviceImages(mediaCallback);
		} else if (mediaType == MediaType.VIDEO) {
			((MainActivity) getActivity()).startReadDeviceVideo(mediaCallback);
		} else if (mediaType == MediaType.AUDIO) {
			((MainActivity) getActivity()).startReadDeviceAudio(mediaCallback);
		}

	}

	private void showCamera() {

		hideAllViews();
		hideAllButtons();

		if (mediaType == MediaType.PHOTO) {

			// Shown while the camera is acquired; a null camera falls back to applyItem and the
			// previous screen.
			loaderView.setVisibility(View.VISIBLE);

			camera = ((MainActivity) getActivity()).getCameraInstance();

			if (camera == null) {

				applyItem();

			} else {

				cameraPreview.setCamera(camera);
				cameraPreview.setVisibility(View.VISIBLE);
				loaderView.setVisibility(View.GONE);

				getView().findViewById(R.id.verify_photo_btn_camera_save).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_camera_save).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (camera != null) {
							camera.takePicture(null, null, new Camera.PictureCallback() {
								@Override
								public void onPictureTaken(final byte[] data, final Camera camera) {
									try {
										// Removing the listener stops a second tap from calling
										// takePicture on a camera that this callback is about to
										// release.
										getView().findViewById(R.id.verify_photo_btn_camera_save).setOnClickListener(null);
										// A fixed name in the cache directory, so each capture
										// overwrites the previous one.
										final File tempImageFile = new File(getActivity().getCacheDir(), "verify_image.jpg");
										FileUtils.write(tempImageFile, data);
										// The item gets id -1 and a thumbnail decoded from the
										// same JPEG bytes.
										setItem(new ThumbableItem(-1, tempImageFile.getAbsolutePath(), BitmapFactory.decodeByteArray(data, 0,
												data.length)));
									} catch (final IOException e) {
										Log.e(getClass().getSimpleName(), e.getMessage(), e);
									} finally {
										// The camera is stopped and released even if the write
										// fails; applyItem then shows the new item or, after a
										// failure, the previous one.
										camera.stopPreview();
										camera.release();
									}
									applyItem();
								}
							});
						}
					}
				});

				getView().findViewById(R.id.verify_photo_btn_camera_undo).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_camera_undo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The listener is cleared before the camera is released so that a repeated
						// tap cannot release it twice.
						getView().findViewById(R.id.verify_photo_btn_camera_undo).setOnClickListener(null);
						if (camera != null) {
							camera.stopPreview();
							camera.release();
						}
						applyItem();
					}
				});

			}

		} else if (mediaType == MediaType.VIDEO) {

			loaderView.setVisibility(View.VISIBLE);

			camera = ((MainActivity) getActivity()).getCameraInstance();

			if (camera == null) {

				applyItem();

			} else {

				cameraPreview.setCamera(camera);
				cameraPreview.setVisibility(View.VISIBLE);
				loaderView.setVisibility(View.GONE);

				// Each video recording overwrites this fixed cache file.
				final File recordedVideoFile = new File(getActivity().getCacheDir(), "verify_video.m4v");

				((Button) getView().findViewById(R.id.verify_photo_btn_camera_start)).setText(R.string.startrecording);

				getView().findViewById(R.id.verify_photo_btn_camera_undo).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_camera_undo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (camera != null) {
							camera.stopPreview();
							camera.release();
							// Unlike the photo path, the field is nulled here so that
							// releaseMediaRecorder will not touch this camera again.
							camera = null;
						}
						applyItem();
					}
				});
				getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.verify_photo_btn_camera_start).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						getView().findViewById(R.id.verify_photo_btn_camera_undo).setVisibility(View.GONE);
						// If prepare fails, the recorder and camera are released and the dialog
						// returns to the item screen.
						if (prepareVideoRecorder(recordedVideoFile)) {
							mediaRecorder.start();
							getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.GONE);
							getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.VISIBLE);
						} else {
							releaseMediaRecorder();
							applyItem();
						}
					}
				});

				// Stop becomes visible only after a successful start, so mediaRecorder is non-null
				// when this runs.
				getView().findViewById(R.id.verify_photo_btn_camera_stop).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						mediaRecorder.stop();
						releaseMediaRecorder();
						// A video item carries no thumbnail.
						setItem(new ThumbableItem(-1, recordedVideoFile.getAbsolutePath(), null));
						applyItem();
					}
				});

			}

		} else if (mediaType == MediaType.AUDIO) {

			// Resets the display to 0:00 before recording starts.
			stopChron();
			chronoView.setVisibility(View.VISIBLE);

			// Each audio recording overwrites this fixed cache file.
			final File recordedAudioFile = new File(getActivity().getCacheDir(), "verify_audio.mp3");

			((Button) getView().findViewById(R.id.verify_photo_btn_camera_start)).setText(R.string.startrecording);

			getView().findViewById(R.id.verify_photo_btn_camera_undo).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.verify_photo_btn_camera_undo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// No camera is involved here, so undo only re-renders.
					applyItem();
				}
			});
			getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.verify_photo_btn_camera_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					getView().findViewById(R.id.verify_photo_btn_camera_undo).setVisibility(View.GONE);
					if (prepareAudioRecorder(recordedAudioFile)) {
						mediaRecorder.start();
						// The chronometer counts from zero alongside the recorder.
						startChron();
						getView().findViewById(R.id.verify_photo_btn_camera_start).setVisibility(View.GONE);
						getView().findViewById(R.id.verify_photo_btn_camera_stop).setVisibility(View.VISIBLE);
					} else {
						releaseMediaRecorder();
					}
				}
			});

			getView().findViewById(R.id.verify_photo_btn_camera_stop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The chronometer and recorder are stopped, the recorder is released, and only
					// then does the file become the new item.
					stopChron();
					mediaRecorder.stop();
					releaseMediaRecorder();
					setItem(new ThumbableItem(-1, recordedAudioFile.getAbsolutePath(), null));
					applyItem();
				}
			});

		}

	}

	// Public Methods
	public void setButtonsListener(final ButtonsListener buttonsListener) {
		this.buttonsListener = buttonsListener;
	}

	public void setItem(final ThumbableItem item) {
		// Does not refresh the view; the change shows on the next applyItem call.
		this.item = item;
	}

	public void setMediaType(final MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * onOk receives the current item, which is null if the user deleted or never chose one.
	 */
	public static interface ButtonsListener {
		public void onOk(VerifyPhotoModalFragment self, ThumbableItem item);

		public void onCancel(VerifyPhotoModalFragment self);

	}

	/**
	 * Follows the order MediaRecorder requires: the camera is unlocked before setCamera, the
	 * sources are set before the profile, and the output file and preview are set before prepare.
	 */
	private boolean prepareVideoRecorder(final File recordedVideoFile) {
		mediaRecorder = new MediaRecorder();
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// The high-quality profile supplies the output format, encoders and frame size together.
		final CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		mediaRecorder.setProfile(profile);
		mediaRecorder.setOutputFile(recordedVideoFile.getAbsolutePath());
		mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
		try {
			mediaRecorder.prepare();
		} catch (final Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			// On failure this releases both recorder and camera, so the caller's second release
			// finds mediaRecorder null and does nothing.
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * The audio encoder is set after the output format, as MediaRecorder requires.
	 */
	private boolean prepareAudioRecorder(final File recordedVideoFile) {
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setOutputFile(recordedVideoFile.getAbsolutePath());
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mediaRecorder.prepare();
		} catch (final IOException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * The camera is locked back to the app and released only when a recorder existed, because the
	 * video path unlocked it for the recorder.
	 */
	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (camera != null) {
				camera.lock();
				camera.release();
				camera = null;
			}
		}
	}

	private void startChron() {
		// Setting the base to the current elapsed time makes the display count from 0:00.
		chronoView.setBase(SystemClock.elapsedRealtime());
		chronoView.start();
	}

	/**
	 * A new player is created per call. Any previous player is released first.
	 */
	private void startAudio() {

		stopAudio();
		mediaPlayer = new MediaPlayer();
		// At the end of playback the player is released and the chronometer reset, so Restart
		// builds a new player through startAudio.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				stopAudio();
			}
		});
		try {

			// prepare runs synchronously; on an IOException the failure is only logged and the
			// chronometer is not started.
			mediaPlayer.setDataSource(item.getFilePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
			startChron();

		} catch (final IOException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}

	}

	private void stopChron() {
		chronoView.stop();
		// stop leaves the last elapsed value on screen, so the text is reset explicitly.
		chronoView.setText("0:00");
	}

	private void stopAudio() {
		stopChron();
		// When no player exists, only the chronometer is reset.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A toast with the returned data URI is shown only when the result matches this request
		// code and is RESULT_OK.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), "Image saved to:\n" + data.getData(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
