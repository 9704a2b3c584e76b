package it.sellevan.app;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.pelsavik.android.FileUtils;
import com.pelsavik.android.ThumbableItem;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.core.VerifyTestMeasureGroup;
import it.sellevan.app.ui.DisplayField;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Detail view for one VerifyTestCollection: a canvas of measures plus four media buttons (photo,
 * audio, video, note) that open modal editors. The buttons stay inert until the collection's media
 * has finished loading in the background.
 */
public class VerifyDetailFragment extends Fragment {

  public static final float ADJUST_IOS_PIXEL_VALUES = 1.2F;
  public static final float FIELD_HEIGHT_ADJUST_FOR_TOP_LABEL = 1.4F;
  private static final int PAGEWIDTH = 482;

  private VerifyTestCollection verifyTestCollection;
  private LinearLayout canvas;
  private RelativeLayout displayFieldContainer;
  private DisplayField dynamicDisplayField;
  private int dynamicMeasureIndex;
  private int maxDynamicMeasureIndex;

  private boolean wasLoaded = false;
  private boolean mediaLoaded = false;
  private boolean isRealtimeMode = false;
  private int pagesNum = 1;
  private int currentPage = 0;

  private View fotoButton;
  private View audioButton;
  private View videoButton;
  private View noteButton;

  /**
   * Clearing wasLoaded lets applyVerifyTestCollection run again for the new collection. If the
   * fragment has no activity yet, the work waits until the fragment is next shown.
   */
  public void setVerifyTestCollection(VerifyTestCollection verifyTestCollection) {
    this.wasLoaded = false;
    this.mediaLoaded = false;
    this.verifyTestCollection = verifyTestCollection;
    applyVerifyTestCollection();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_verifydetail, container, false);

    this.canvas = (LinearLayout)root.findViewById(R.id.fragment_verifydetail_canvas);

    this.fotoButton = root.findViewById(R.id.fragment_verifydetail_foto_button);
    this.fotoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isActivated()) {
          showFotoForm();
        }
      }
    });
    this.audioButton = root.findViewById(R.id.fragment_verifydetail_audio_button);
    this.audioButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isActivated()) {
          showAudioForm();
        }
      }
    });
    this.videoButton = root.findViewById(R.id.fragment_verifydetail_video_button);
    this.videoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isActivated()) {
          showVideoForm();
        }
      }
    });
    this.noteButton = root.findViewById(R.id.fragment_verifydetail_note_button);
    this.noteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isActivated()) {
          showNoteForm();
        }
      }
    });

    View[] buttons = new View[] {
            this.fotoButton,
            this.audioButton,
            this.videoButton,
            this.noteButton
    };
    // The buttons start out not activated, and each click handler ignores clicks until
    // startLoadMedia activates them. This keeps the editors from opening on media that is not
    // loaded yet.
    for (View button : buttons) {
      button.setActivated(false);
      button.setSelected(false);
    }

    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // Each time the fragment is shown, it tries to apply the collection. This does nothing once
    // wasLoaded is set.
    if (!hidden) {
      onShow();
    } else {
      onHide();
    }
  }

  /**
   * The stored image is written to a cache file because ThumbableItem is built from a file path.
   * The fixed file name means each opening overwrites the previous copy.
   */
  private void showFotoForm() {

    try {
      VerifyPhotoModalFragment modal = new VerifyPhotoModalFragment();
      // Inside the anonymous listener, "this" is the listener itself, so the fragment is captured
      // here.
      final VerifyDetailFragment fragment = this;
      ThumbableItem fImageItemOfCurrent = null;
      if (this.verifyTestCollection.hasFoto()) {
        byte[] imgData = this.verifyTestCollection.getImgdata();
        File tempImageFile = new File(getActivity().getCacheDir(), "verify_image.jpg");
        FileUtils.write(tempImageFile, imgData);
        fImageItemOfCurrent = new ThumbableItem(-1, tempImageFile.getAbsolutePath(), BitmapFactory.decodeByteArray(imgData, 0, imgData.length));
      }
      final ThumbableItem imageItemOfCurrent = fImageItemOfCurrent;
      modal.setItem(imageItemOfCurrent);
      modal.setButtonsListener(new VerifyPhotoModalFragment.ButtonsListener() {
        @Override
        public void onOk(VerifyPhotoModalFragment modal, ThumbableItem imageItem) {
          // A null item means the user removed the media, so an empty array is stored. An item
          // identical to the one passed in means nothing changed, so nothing is written. Any other
          // item is read back from its file.
          if (imageItem == null) {
            fragment.verifyTestCollection.setImgdata(new byte[0]);
            fragment.updateCloudItemWithMedia();
          } else if (imageItem != imageItemOfCurrent) {
            try {
              byte[] imageData = FileUtils.read(new File(imageItem.getFilePath()));
              fragment.verifyTestCollection.setImgdata(imageData);
              fragment.updateCloudItemWithMedia();
            } catch (IOException e) {
              Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
          }
        }

        @Override
        public void onCancel(VerifyPhotoModalFragment modal) {

        }
      });
      modal.show(this.getActivity().getFragmentManager(), "verify_photo");
    } catch (IOException e) {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }
  }

  /**
   * Same flow as showFotoForm. The thumbnail is a fixed play icon instead of decoded data, and any
   * Exception is caught, not only IOException.
   */
  private void showAudioForm() {
    try {
      VerifyPhotoModalFragment modal = new VerifyPhotoModalFragment();
      modal.setMediaType(VerifyPhotoModalFragment.MediaType.AUDIO);
      final VerifyDetailFragment fragment = this;
      ThumbableItem fItemOfCurrent = null;
      if (this.verifyTestCollection.hasAudio()) {
        byte[] data = this.verifyTestCollection.getAudiodata();
        File tempAudioFile = new File(getActivity().getCacheDir(), "verify_audio.mp3");
        FileUtils.write(tempAudioFile, data);
        fItemOfCurrent = new ThumbableItem(-1, tempAudioFile.getAbsolutePath(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play_over_video));
      }
      final ThumbableItem itemOfCurrent = fItemOfCurrent;
      modal.setItem(itemOfCurrent);
      modal.setButtonsListener(new VerifyPhotoModalFragment.ButtonsListener() {
        @Override
        public void onOk(VerifyPhotoModalFragment modal, ThumbableItem item) {
          if (item == null) {
            fragment.verifyTestCollection.setAudiodata(new byte[0]);
            fragment.updateCloudItemWithMedia();
          } else if (item != itemOfCurrent) {
            try {
              byte[] audioData = FileUtils.read(new File(item.getFilePath()));
              fragment.verifyTestCollection.setAudiodata(audioData);
              fragment.updateCloudItemWithMedia();
            } catch (IOException e) {
              Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
          }
        }

        @Override
        public void onCancel(VerifyPhotoModalFragment modal) {

        }
      });
      modal.show(this.getActivity().getFragmentManager(), "verify_audio");
    } catch (Exception e) {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }
  }

  /**
   * Same flow as showAudioForm, with the thumbnail decoded from the stored video bytes.
   */
  private void showVideoForm() {
    try {
      VerifyPhotoModalFragment modal = new VerifyPhotoModalFragment();
      modal.setMediaType(VerifyPhotoModalFragment.MediaType.VIDEO);
      final VerifyDetailFragment fragment = this;
      ThumbableItem fItemOfCurrent = null;
      if (this.verifyTestCollection.hasVideo()) {
        byte[] data = this.verifyTestCollection.getVideodata();
        File tempVideoFile = new File(getActivity().getCacheDir(), "verify_video.m4v");
        FileUtils.write(tempVideoFile, data);
        fItemOfCurrent = new ThumbableItem(-1, tempVideoFile.getAbsolutePath(), BitmapFactory.decodeByteArray(data, 0, data.length));
      }
      final ThumbableItem itemOfCurrent = fItemOfCurrent;
      modal.setItem(itemOfCurrent);
      modal.setButtonsListener(new VerifyPhotoModalFragment.ButtonsListener() {
        @Override
        public void onOk(VerifyPhotoModalFragment modal, ThumbableItem item) {
          if (item == null) {
            fragment.verifyTestCollection.setVideoData(new byte[0]);
            fragment.updateCloudItemWithMedia();
          } else if (item != itemOfCurrent) {
            try {
              byte[] videoData = FileUtils.read(new File(item.getFilePath()));
              fragment.verifyTestCollection.setVideoData(videoData);
              fragment.updateCloudItemWithMedia();
            } catch (IOException e) {
              Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
          }
        }

        @Override
        public void onCancel(VerifyPhotoModalFragment modal) {

        }
      });
      modal.show(this.getActivity().getFragmentManager(), "verify_video");
    } catch (Exception e) {
      Log.e(getClass().getSimpleName(), e.getMessage(), e);
    }
  }

  private void showNoteForm() {
    VerifyNoteModalFragment modal = new VerifyNoteModalFragment();
    final VerifyDetailFragment fragment = this;
    String comment = "";
    if (this.verifyTestCollection.hasNote()) {
      try {
        comment = new String(this.verifyTestCollection.getCommentdata(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(getClass().getName(), Log.getStackTraceString(e));
      }
    }
    modal.setCommentData(comment);
    modal.setButtonsListener(new VerifyNoteModalFragment.ButtonsListener() {
      @Override
      public void onOk(VerifyNoteModalFragment modal, String comment) {
        // Null and empty text are both stored as an empty array.
        if (comment == null || comment.equals("")) {
          fragment.verifyTestCollection.setCommentdata(new byte[0]);
        } else {
          // If encoding fails, the empty array is stored, which clears the note.
          byte[] comment_data = new byte[0];
          try {
            comment_data = comment.getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
          }
          fragment.verifyTestCollection.setCommentdata(comment_data);
        }
        // Unlike the media editors, OK always triggers an update, even when the text is unchanged.
        fragment.updateCloudItemWithMedia();
      }

      @Override
      public void onCancel(VerifyNoteModalFragment modal) {

      }
    });
    modal.show(this.getActivity().getFragmentManager(), "verify_note");
  }

  private void onShow() {
    applyVerifyTestCollection();
  }

  private void onHide() {
  }

  private void applyVerifyTestCollection() {
    // All three conditions are needed: an attached activity for the cache and media loading, a
    // collection to show, and no earlier load of this same collection.
    if (this.getActivity() != null && this.verifyTestCollection != null && !this.wasLoaded) {

      // Setup the media buttons states according to the media availability.
      this.fotoButton.setSelected(this.verifyTestCollection.hasFoto());
      this.audioButton.setSelected(this.verifyTestCollection.hasAudio());
      this.videoButton.setSelected(this.verifyTestCollection.hasVideo());
      this.noteButton.setSelected(this.verifyTestCollection.hasNote());

      populateCanvas();

      // wasLoaded is set right after starting the load, not when it finishes. Showing the fragment
      // again therefore does not start a second load.
      this.startLoadMedia();
      this.wasLoaded = true;
    }
  }

  private void startLoadMedia() {
    this.mediaLoaded = false;
    final VerifyDetailFragment fragment = this;
    // loadMedia runs off the main thread. The buttons are activated in onPostExecute, which runs
    // on the main thread only after loadMedia has returned.
    AsyncTask<Void, Void, Void> loadMediaTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        fragment.verifyTestCollection.loadMedia(fragment.getActivity(), isRealtimeMode);
        fragment.mediaLoaded = true;
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        View[] buttons = new View[] {
                fotoButton,
                audioButton,
                videoButton,
                noteButton
        };
        for (View button : buttons) {
          button.setActivated(true);
        }
      }
    };
    // The thread pool executor lets this load run in parallel rather than queuing behind other
    // AsyncTasks on the default serial executor.
    loadMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Linear search that returns the first group whose prefix matches, or null if none does. Every
   * group must have a non-null prefix.
   */
  private VerifyTestMeasureGroup groupWithPrefix(String prefix) {
    VerifyTestMeasureGroup result = null;
    Iterator<VerifyTestMeasureGroup> iterator = this.verifyTestCollection.getMeasureGroups().iterator();
    while (iterator.hasNext()) {
      VerifyTestMeasureGroup entry = iterator.next();
      if (entry.getPrefix().equals(prefix)) {
        result = entry;
        break;
      }
    }
    return result;
  }

  private String valueAsStringForPrefix(String prefix) {
    VerifyTestMeasureGroup g = this.groupWithPrefix(prefix);
    // Returns null both when there is no group for the prefix and when the group has no verify
    // value.
    return g != null && g.getVerifyValue() != null ? g.getVerifyValue().getValue() : null;
  }

  /**
   * A prefix counts as enabled whenever a group with that prefix exists, whatever its value.
   */
  private boolean prefixIsEnabled(String prefix) {
    return this.groupWithPrefix(prefix) != null;
  }
}
