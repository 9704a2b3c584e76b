/*
 * Builds a read-only screen for one verify test collection and lets the user attach, replace or
 * clear its photo, audio, video and note. Assigning a collection, or showing the fragment again,
 * goes through applyVerifyTestCollection, which marks the media buttons, calls populateCanvas once
 * per assignment and starts a background media load whose latest completion unlocks the buttons.
 * populateCanvas picks one layout branch from the header's data structure type and fills
 * DisplayFields, labels, a chart or a phasor compass with values found by measure-group prefix and
 * formatted from each group's outcome. When an editor confirms a change, updateCloudItemWithMedia
 * writes media flags and names into a copy of the header bytes, sends added and removed files to
 * the cloud item, and reassigns the collection so the screen is rebuilt. Fields hold shared state,
 * such as the current page and the rspike stepper index, that click handlers created during the
 * build read and change later.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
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

import android.graphics.Color;
import android.graphics.Rect;
import com.rentavan.charts.Annotation;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;
import com.rentavan.charts.Title;
import com.pelsavik.android.IntegerUtils;
import it.sellevan.app.core.Outcome;
import it.sellevan.app.core.VerifyTestItem;
import it.sellevan.app.core.VerifyUtils;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.SimpleDataAdapter;
import com.pelsavik.android.DateUtils;
import it.sellevan.app.core.Utils;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.ui.PhasorsCompassView;
import org.apache.commons.lang3.StringUtils;
import com.pelsavik.android.ByteUtils;
import it.sellevan.app.core.FileEntry;

/**
 * Detail view for one VerifyTestCollection: a canvas of measures plus four media buttons (photo,
 * audio, video, note) that open modal editors. The buttons stay inert until the collection's media
 * has finished loading in the background.
 * This fragment shows one verify test collection as a fixed 592 x 422 px display that is scaled to
 * fit its canvas.
 */
public class VerifyDetailFragment extends Fragment {

  public static final float ADJUST_IOS_PIXEL_VALUES = 1.2F;
  public static final float FIELD_HEIGHT_ADJUST_FOR_TOP_LABEL = 1.4F;
  private static final int PAGEWIDTH = 482;

    /**
     * Horizontal scroll step for one page in enablePrevNextPageButtons: page n is scrolled to x =
     * n * 482, so page 2 starts at 964 and page 6 at 2892. The multi-page branches of
     * populateCanvas place each page's first column at 20 + 482 * n, which lines up with this
     * step.
     */
    public static final int PAGE_WIDTH =	482;

  /**
   * The collection on screen. Every prefix lookup, layout branch and media editor reads it, and
   * the editors write new media bytes into it before updateCloudItemWithMedia stores them. While
   * it is null, applyVerifyTestCollection does nothing, so the fragment shows an empty canvas.
   */
  private VerifyTestCollection verifyTestCollection;

  /**
   * Set once applyVerifyTestCollection has built the canvas; while it is true, showing the
   * fragment again does not rebuild. Only setVerifyTestCollection clears it, so assigning a
   * collection, even the same object, forces a fresh build on the next apply.
   */
  private boolean wasLoaded = false;
  /**
   * Cleared when a media load starts and set from the background thread once loadMedia returns;
   * the button activation that follows is decided by the generation check, not by this flag.
   */
  private boolean mediaLoaded = false;
  /**
   * Starts false. It is passed to loadMedia and, when true, makes updateCloudItemWithMedia append
   * a formatted measurement date after a hyphen to the base name of every stored file.
   */
  private boolean isRealtimeMode = false;
  /**
   * Incremented by each startLoadMedia call and captured by that call's task. A finished task
   * re-activates the buttons only if its captured number still equals this field. Example: loads 1
   * and 2 both start; load 1 finishes after load 2 began, sees 1 != 2 and leaves the buttons
   * alone; load 2 then activates them.
   */
  private int loadMediaGeneration = 0;

  /**
   * The four media buttons use two separate view states: selected shows whether the collection
   * holds that medium, and activated is the gate the click listeners check before opening an
   * editor.
   */
  private View fotoButton;
  private View audioButton;
  private View videoButton;
  private View noteButton;

    // ============================================================================================================================================
    //region TYPES
    // ============================================================================================================================================

    /*
    ** Elenco dei diversi tipi di visualizzazione di misure
    */
    private enum DISPLAY_MEASURETYPE {
        /**
         * populateCanvas passes only MEASTYPE_HARMONICS and MEASTYPE_WAVEFORM to startGraph. With
         * the other two values both switches inside startGraph match no case, so no axes or series
         * are attached. The vector layout uses a PhasorsCompassView instead of a chart.
         */
        MEASTYPE_VALUES,
        MEASTYPE_WAVEFORM,
        MEASTYPE_HARMONICS,
        MEASTYPE_VECTORS
    }

    //endregion TYPES

    /**
     * These hold the number of horizontal pages and the one currently shown. Multi-page branches
     * set both; the defaults describe a single page at index 0.
     * Upper bound for currentPage is pagesNum - 1, so this must be at least 1 for currentPage to
     * stay non-negative.
     */
    private int pagesNum = 1;
    /**
     * Zero-based index of the page scrolled into view. The prev and next handlers keep it at or
     * above 0 and move the field container to currentPage * PAGE_WIDTH; the multi-page branches
     * reset it to 0 as they build.
     */
    private int currentPage = 0;

    /**
     * RelativeLayout inside the freshly inflated display that receives every DisplayField, chart,
     * progress bar and phasor compass. populateCanvas reassigns it on each rebuild before adding
     * anything, and addFieldWithFrame and startGraph add into whatever it holds at call time.
     */
    private RelativeLayout displayFieldContainer;
    /**
     * Field whose left label, value, unit and top label currentMeasure, prevMeasure and
     * nextMeasure rewrite in place to step through the rspikeN groups. It is assigned only in the
     * branches that also show the step buttons.
     */
    private DisplayField dynamicDisplayField;

    /**
     * Highest N in the rspike cycle, parsed from the numberoftestexecutedtogetrpparallel group.
     * prevMeasure wraps from 1 up to this value and nextMeasure wraps from this value back to 1.
     */
    private int maxDynamicMeasureIndex;
    /**
     * One-based index of the rspike group on display; for example 3 selects prefix rspike3 and
     * left label R3.
     */
    private int dynamicMeasureIndex;

    /**
     * Host for the inflated display. populateCanvas clears it before adding the new display, and
     * its width and height are the targets the layout listener scales the display to.
     */
    private LinearLayout canvas;

  /**
   * Replaces the collection and forces a rebuild. Clearing wasLoaded lets
   * applyVerifyTestCollection run again even when the same object is passed, which is how
   * updateCloudItemWithMedia refreshes the screen after a save. If no activity is attached yet,
   * the build waits for a later onShow.
   */
  public void setVerifyTestCollection(VerifyTestCollection verifyTestCollection) {
    this.wasLoaded = false;
    this.mediaLoaded = false;
    this.verifyTestCollection = verifyTestCollection;
    // Runs on the caller's thread; with no activity or a null collection it returns without
    // touching the views.
    applyVerifyTestCollection();
  }

  /**
   * Inflates the detail layout, keeps the canvas and the four media buttons, and wires each button
   * to its editor. Nothing is filled here; content appears only once applyVerifyTestCollection
   * runs with an attached activity and a collection.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_verifydetail, container, false);

    // The canvas id must resolve to a LinearLayout in fragment_verifydetail, or this cast throws
    // ClassCastException.
    this.canvas = (LinearLayout)root.findViewById(R.id.fragment_verifydetail_canvas);

    this.fotoButton = root.findViewById(R.id.fragment_verifydetail_foto_button);
    this.fotoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The gate is isActivated, not isEnabled: the button still receives the tap and the
        // listener discards it while activated is false.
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

    // Both states are reset on the newly inflated views: activated false makes taps no-ops, and
    // selected false drops any media marking until applyVerifyTestCollection sets it from the
    // collection.
    View[] buttons = new View[] {
            this.fotoButton,
            this.audioButton,
            this.videoButton,
            this.noteButton
    };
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

  /**
   * Runs when the fragment's hidden state changes, such as through a FragmentTransaction show or
   * hide. Becoming visible calls applyVerifyTestCollection, which rebuilds only when wasLoaded is
   * false; hiding calls onHide, which does nothing.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    if (!hidden) {
      onShow();
    } else {
      onHide();
    }
  }

  /**
   * Opens the photo editor preloaded with the stored image, if any. The bytes are written to the
   * fixed cache file verify_image.jpg so the editor gets a file path plus a decoded bitmap; each
   * opening overwrites that file. On OK, a null item clears the photo, a different item replaces
   * it with the bytes read from its path, and the very same item changes nothing. Cancel does
   * nothing. A failing write is logged and no editor is shown.
   */
  private void showFotoForm() {

    try {
      VerifyPhotoModalFragment modal = new VerifyPhotoModalFragment();
      // Named reference so the anonymous listener can reach the fragment; inside the listener,
      // this refers to the listener itself.
      final VerifyDetailFragment fragment = this;
      // Stays null when the collection has no photo, so the editor opens with no item.
      ThumbableItem fImageItemOfCurrent = null;
      if (this.verifyTestCollection.hasFoto()) {
        byte[] imgData = this.verifyTestCollection.getImgdata();
        File tempImageFile = new File(getActivity().getCacheDir(), "verify_image.jpg");
        FileUtils.write(tempImageFile, imgData);
        // decodeByteArray returns null for bytes it cannot decode, so the item can be built with a
        // null bitmap.
        fImageItemOfCurrent = new ThumbableItem(-1, tempImageFile.getAbsolutePath(), BitmapFactory.decodeByteArray(imgData, 0, imgData.length));
      }
      // Final copy captured by the listener; reference equality with this object is how onOk tells
      // that the user kept the existing photo.
      final ThumbableItem imageItemOfCurrent = fImageItemOfCurrent;
      modal.setItem(imageItemOfCurrent);
      modal.setButtonsListener(new VerifyPhotoModalFragment.ButtonsListener() {
        @Override
        public void onOk(VerifyPhotoModalFragment modal, ThumbableItem imageItem) {
          // A null item means the user removed the photo. An empty array rather than null is
          // stored, and updateCloudItemWithMedia's length check treats it as absent and queues the
          // file for removal when the collection was flagged as having a photo.
          if (imageItem == null) {
            fragment.verifyTestCollection.setImgdata(new byte[0]);
            fragment.updateCloudItemWithMedia();
          } else if (imageItem != imageItemOfCurrent) {
            // Only an item that is a different object is read back; reading the whole file into
            // memory happens on the main thread inside the OK callback.
            try {
              byte[] imageData = FileUtils.read(new File(imageItem.getFilePath()));
              fragment.verifyTestCollection.setImgdata(imageData);
              fragment.updateCloudItemWithMedia();
            } catch (IOException e) {
              // An IOException here leaves the old image in the collection and skips the save.
              // Inside the listener, this.getClass() names the anonymous listener class, so the
              // log tag is that class's simple name.
              Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
          }
        }

        @Override
        public void onCancel(VerifyPhotoModalFragment modal) {

        }
      });
      // Shown with the tag verify_photo. The listener reads fragment.verifyTestCollection when OK
      // is pressed, so the change lands on whichever collection is assigned at that moment.
      modal.show(this.getActivity().getFragmentManager(), "verify_photo");
    } catch (IOException e) {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }
  }

  /**
   * Audio variant of the photo flow: the clip is written to verify_audio.mp3 in the cache and the
   * thumbnail is a fixed play icon from resources rather than decoded media. The OK rule is the
   * same three-way choice of clear, replace or keep. It catches Exception, so any failure while
   * preparing the editor is logged and no editor appears.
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
          // Null clears the audio with an empty array, a different item replaces it with the
          // file's bytes, and the original item leaves the audio as it was.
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
   * Video variant: the clip goes to verify_video.m4v in the cache and its thumbnail is taken from
   * that file by ThumbnailUtils at MINI_KIND size, which can be null when no frame can be
   * extracted. OK follows the same clear, replace or keep rule, and any exception while preparing
   * is logged.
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
        // The thumbnail is read from the file just written, so the write above must come first.
        fItemOfCurrent = new ThumbableItem(-1, tempVideoFile.getAbsolutePath(), ThumbnailUtils.createVideoThumbnail(tempVideoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND));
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

  /**
   * Opens the note editor with the stored comment decoded as UTF-8, or an empty string when there
   * is none. Unlike the media editors, OK always saves: a null or empty comment stores an empty
   * array, anything else its UTF-8 bytes, and updateCloudItemWithMedia runs either way, even if
   * the text is unchanged.
   */
  private void showNoteForm() {
    VerifyNoteModalFragment modal = new VerifyNoteModalFragment();
    final VerifyDetailFragment fragment = this;
    String comment = "";
    if (this.verifyTestCollection.hasNote()) {
      try {
        // The Java platform must support UTF-8, so this catch is not expected to run; if it did,
        // the editor would open with an empty comment.
        comment = new String(this.verifyTestCollection.getCommentdata(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(getClass().getName(), Log.getStackTraceString(e));
      }
    }
    modal.setCommentData(comment);
    modal.setButtonsListener(new VerifyNoteModalFragment.ButtonsListener() {
      @Override
      public void onOk(VerifyNoteModalFragment modal, String comment) {
        // Null and the empty string both clear the note; text made only of spaces is kept as a
        // note.
        if (comment == null || comment.equals("")) {
          fragment.verifyTestCollection.setCommentdata(new byte[0]);
        } else {
          byte[] comment_data = new byte[0];
          try {
            comment_data = comment.getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
          }
          fragment.verifyTestCollection.setCommentdata(comment_data);
        }
        // Called for both branches, so pressing OK on an unchanged note still rewrites the header
        // and files.
        fragment.updateCloudItemWithMedia();
      }

      @Override
      public void onCancel(VerifyNoteModalFragment modal) {

      }
    });
    modal.show(this.getActivity().getFragmentManager(), "verify_note");
  }

  /**
   * Called when the fragment becomes visible again; the work is all in applyVerifyTestCollection,
   * which skips a collection that is already drawn.
   */
  private void onShow() {
    applyVerifyTestCollection();
  }

  private void onHide() {
  }

  /**
   * Builds the screen once per assigned collection. All three conditions are needed: an activity
   * for inflation and resources, a collection to read, and wasLoaded false so a repeat show does
   * not rebuild. It relies on onCreateView having set the buttons. wasLoaded is set last, so an
   * exception thrown by populateCanvas leaves it false and the next show tries again.
   */
  private void applyVerifyTestCollection() {
    if (this.getActivity() != null && this.verifyTestCollection != null && !this.wasLoaded) {

      // Setup the media buttons states according to the media availability.
      this.fotoButton.setSelected(this.verifyTestCollection.hasFoto());
      // Selected mirrors the collection's has flags, which updateCloudItemWithMedia keeps current
      // after each edit.
      this.audioButton.setSelected(this.verifyTestCollection.hasAudio());
      this.videoButton.setSelected(this.verifyTestCollection.hasVideo());
      this.noteButton.setSelected(this.verifyTestCollection.hasNote());

      // The canvas is filled before the media load starts, so measures appear while media loads;
      // the buttons only become usable when the load completes.
      populateCanvas();

      this.startLoadMedia();
      this.wasLoaded = true;
    }
  }

  /**
   * Starts a background media load for the current collection and re-activates the buttons when it
   * ends, unless a newer load started meanwhile. Loads run on the AsyncTask thread pool, so
   * several can overlap; the generation counter, not cancellation, makes only the newest one
   * count.
   */
  private void startLoadMedia() {
    this.mediaLoaded = false;
    // Pre-increment stores the new number in both the field and the captured local; the third
    // load, for example, captures 3.
    final int generation = ++this.loadMediaGeneration;
    // Deactivated before the task starts so no editor opens on media that is still loading.
    this.fotoButton.setActivated(false);
    this.audioButton.setActivated(false);
    this.videoButton.setActivated(false);
    this.noteButton.setActivated(false);
    final VerifyDetailFragment fragment = this;
    AsyncTask<Void, Void, Void> loadMediaTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        // Runs off the main thread and reads the collection, activity and realtime flag as they
        // are when the task actually runs, not when it was created.
        fragment.verifyTestCollection.loadMedia(fragment.getActivity(), isRealtimeMode);
        fragment.mediaLoaded = true;
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // onPostExecute runs on the main thread, so the buttons can be touched here; a mismatched
        // generation means a newer load owns the buttons and this result is dropped.
        if (generation != fragment.loadMediaGeneration) {
          return;
        }

        // Only activation changes here; the selected state set from the has flags is left as it
        // was.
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
    // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queueing it
    // behind them on the default serial executor.
    loadMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Linear, case-sensitive search for the first group whose prefix equals the argument. Returns
   * null when none matches, so callers that chain getVerifyValue() on the result need that prefix
   * to exist. With duplicate prefixes only the first is ever returned.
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

  /**
   * Raw value string of the group, or null when the group or its value item is missing. Nothing is
   * formatted, so numeric callers parse the result themselves and throw NumberFormatException on
   * non-numeric text.
   */
  private String valueAsStringForPrefix(String prefix) {
    VerifyTestMeasureGroup g = this.groupWithPrefix(prefix);
    return g != null && g.getVerifyValue() != null ? g.getVerifyValue().getValue() : null;
  }

  /**
   * True when a group with this prefix exists, whatever its value; the harmonic and sample loops
   * use it to find where a numbered run of keys ends.
   */
  private boolean prefixIsEnabled(String prefix) {
    return this.groupWithPrefix(prefix) != null;
  }

    /**
     * Formats a group's value as a fixed-decimal number with an optional < or > marker, both taken
     * from the outcome of getVerifyAdditional. A not-available outcome returns --- at once, and
     * callers compare against that string. A null group returns an empty string. Example: value
     * 12.3456 with 2 decimals and an under-range outcome gives <12.35; with no additional item the
     * precision stays 0 and it gives 12.
     */
    private String formattedFloatForPrefix(VerifyTestMeasureGroup group) {
        String value = "";
        if (group != null) {
            String prefix = "";
            int precision = 0;

            VerifyTestItem additionalInfo = group.getVerifyAdditional();
            if (additionalInfo != null) {
                Outcome outcome = additionalInfo.getOutcome();
                // The early return skips parsing, so a not-available group is shown as --- even
                // when its value text is not a number.
                if (outcome.isNotAvailable()) {
                    value = "---";
                    return value;
                }
                // Under-range wins over over-range when both report true; the marker is prepended
                // directly, with no space.
                if (outcome.isUnderRange()) {
                    prefix = "<";
                } else if (outcome.isOverRange()) {
                    prefix = ">";
                }
                precision = outcome.getNumDecimals();
            }
            value += prefix;
            // %% is a literal percent sign, so precision 3 builds the pattern %.3f at run time.
            String formattedValue = String.format("%%.%df", precision);
            // Locale.ENGLISH forces a dot as decimal separator whatever the device locale, e.g.
            // 1.50 rather than 1,50. Float.valueOf throws NumberFormatException on a non-numeric
            // value, and that exception propagates to populateCanvas.
            value += String.format(Locale.ENGLISH, formattedValue, Float.valueOf(group.getVerifyValue().getValue()));
        }
        return value;
    }

    /**
     * Lookup plus format; an absent prefix gives an empty string, not ---.
     */
    private String formattedFloatForPrefix(String prefix) {
        VerifyTestMeasureGroup group = groupWithPrefix(prefix);
        return formattedFloatForPrefix(group);
    }

    /**
     * Joins the formatted value and the unit text from VerifyUtils with nothing between them, so
     * 0.30 is followed directly by whatever unit string is returned. An absent prefix gives an
     * empty string, which the label builders embed as is, leaving only their fixed text.
     */
    private String valueAndMeasureUnitForPrefix(String prefix) {
        VerifyTestMeasureGroup group = groupWithPrefix(prefix);
        if (group != null) {
            return String.format("%s%s",formattedFloatForPrefix(group), VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()));
        }
        return "";
    }

    /**
     * Fills the centre and right parts of a field from a group: a value type of string, in any
     * case, is shown raw; any other non-empty type goes through formattedFloatForPrefix; a null or
     * empty type leaves the centre untouched. The unit is written to the right part in every case.
     * It returns the field it was given so callers can chain further populate calls, and it logs
     * the value type at ASSERT priority on each call.
     */
    private DisplayField populateDisplayFieldFromGroup(DisplayField field, VerifyTestMeasureGroup group){
        String valueType = group.getVerifyValue().getValueType();
        Log.println(Log.ASSERT,getClass().getSimpleName(),"populateDisplayFieldFromGroup - valueType: "+valueType);
        if(valueType != null && !valueType.isEmpty()) {
            // equalsIgnoreCase makes String and STRING count as text too.
            if (valueType.equalsIgnoreCase("string")){
                field.populateCenter(group.getVerifyValue().getValue());
            }else {
                String formattedValue = formattedFloatForPrefix(group);
                field.populateCenter(formattedValue);
            }
        }
        // Runs even when the centre was not set, so a field with no value type still shows its
        // unit.
        field.populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()));
        return field;
    }

    /**
     * Creates a DisplayField framed by a Rect built as left, top, right, bottom in the display's
     * unscaled coordinates, fills it from the group for the prefix, sets the left and top labels
     * and adds it to displayFieldContainer. Example: 40, 150, 180, 70 spans x 40 to 220 and y 150
     * to 220. A missing group still yields a field with only its labels, so the layout keeps its
     * shape. Callers often chain populateLeft or populateTop afterwards to replace the labels set
     * here.
     */
    private DisplayField addFieldWithFrame(int x, int y, int width, int height, String prefix, String leftLabel, String topLabel) {
        VerifyTestMeasureGroup group = null;
        if (prefix != null)
            group = groupWithPrefix(prefix);

        DisplayField df = new DisplayField(getActivity(), new Rect(x, y, x + width, y + height), group);
        // The left label is set before the group fills the centre and right parts; the top label
        // is set afterwards.
        df.populateLeft(leftLabel);

        // A null prefix asks for a blank frame and is not logged; a prefix that has no group is
        // logged as an error.
        if (prefix == null || group == null) {
            if (prefix != null) {
                Log.e(getClass().getSimpleName(), String.format("NO! Mi e' stato chiesto di aggiungere %s ma il campo non e' presente!", prefix));
            }
        } else {
            populateDisplayFieldFromGroup(df, group);
        }

        // Written after the group is applied, so the top label always comes from the argument.
        df.populateTop(topLabel);
        displayFieldContainer.addView(df.getView());
        return df;
    }

    /**
     * Shorthand with empty left and top labels.
     */
    private DisplayField addFieldWithFrame(int x, int y, int width, int height, String prefix) {
        return addFieldWithFrame(x, y, width, height, prefix, "", "");
    }

    /**
     * Blank frame with no group, filled by the caller: the --- placeholders and the rspike stepper
     * field use it.
     */
    private DisplayField addFieldWithFrame(int x, int y, int width, int height) {
        return addFieldWithFrame(x, y, width, height, null, "", "");
    }

    /**
     * Resets the stepper to rspike1 and fills dynamicDisplayField from that group with left label
     * R1. It goes through populateDisplayFieldFromGroup, so the value honours the group's value
     * type, whereas prevMeasure and nextMeasure always format it as a number.
     */
    private void currentMeasure() {
        String prefix;
        VerifyTestMeasureGroup group;

        dynamicMeasureIndex = 1;

        prefix = String.format("rspike%d", dynamicMeasureIndex);
        group = groupWithPrefix(prefix);

        // populateDisplayFieldFromGroup returns the field, so the left label can be chained after
        // the value is set.
        populateDisplayFieldFromGroup(dynamicDisplayField,group)
                .populateLeft(String.format("R%d", dynamicMeasureIndex));

    }


    /**
     * Moves the rspike index back by one, wrapping from 1 to maxDynamicMeasureIndex, then rewrites
     * the field's left label, value and unit and clears its top label. Example with 4 tests: 3
     * goes to 2, and 1 goes to 4.
     */
    private void prevMeasure() {
        String prefix;
        VerifyTestMeasureGroup group;

        // The index is one-based, so 1 is the lower end and there is no index 0.
        if (dynamicMeasureIndex == 1) {
            dynamicMeasureIndex = maxDynamicMeasureIndex;
        } else {
            dynamicMeasureIndex--;
        }
        prefix = String.format("rspike%d", dynamicMeasureIndex
        );
        group = groupWithPrefix(prefix);

        // The chain works because each populate call returns the field; the group must exist here,
        // since its unit is read directly.
        dynamicDisplayField.populateLeft(String.format("R%d", dynamicMeasureIndex))
                .populateCenter(formattedFloatForPrefix(group))
                .populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()))
                .populateTop("");
    }

    /**
     * Mirror of prevMeasure: at maxDynamicMeasureIndex it wraps to 1, otherwise it moves up by
     * one, so with 4 tests 4 goes to 1 and 2 goes to 3.
     */
    private void nextMeasure() {
        String prefix;
        VerifyTestMeasureGroup group;

        // Wraps at the maximum rather than stopping, so repeated taps cycle through every rspike
        // group.
        if (dynamicMeasureIndex == maxDynamicMeasureIndex) {
            dynamicMeasureIndex = 1;
        } else {
            dynamicMeasureIndex++;
        }
        prefix = String.format("rspike%d", dynamicMeasureIndex
        );
        group = groupWithPrefix(prefix);

        dynamicDisplayField.populateLeft(String.format("R%d", dynamicMeasureIndex))
                .populateCenter(formattedFloatForPrefix(group))
                .populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()))
                .populateTop("");
    }

    /**
     * Inflates a chart view of fixed size 500 by 320, gives it a uniform dark background and two
     * number axes over the given data ranges, attaches axes and series for the requested measure
     * type, and adds it to displayFieldContainer. Both axes pass through one styling loop; only
     * the x axis can be panned, and zooming is off on both. For harmonics it also sets tick label
     * rules and adds a value annotation per data point.
     */
    private void startGraph(double minX, double maxX, double minY, double maxY, ArrayList<Series> datiSerie, DISPLAY_MEASURETYPE measureType) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ChartView chartView = (ChartView) inflater.inflate(R.layout.shinobi_chart, null);
        // RelativeLayout params because the chart goes into displayFieldContainer; zero margins
        // pin it to the container's top-left corner.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(500, 320);

        lParams.leftMargin = 0;
        lParams.topMargin = 0;
        chartView.setLayoutParams(lParams);

        // Configuration below goes through the ShinobiChart object held by the view, not the view
        // itself.
        ShinobiChart shinobiChart = chartView.getShinobiChart();
        shinobiChart.setLicenseKey("YOUR-SHINOBI-LICENSE-KEY");

        // The plot area, canvas and overall background all get the same colour.
        ChartStyle style = shinobiChart.getStyle();
        style.setPlotAreaBackgroundColor(Color.parseColor("#191919"));
        style.setCanvasBackgroundColor(Color.parseColor("#191919"));
        style.setBackgroundColor(Color.parseColor("#191919"));

        // The ranges passed in become each axis's data range; for the x axis, setDefaultRange
        // below then chooses the part shown first.
        NumberAxis xAxis = new NumberAxis(new NumberRange(minX, maxX));
        NumberAxis yAxis = new NumberAxis(new NumberRange(minY, maxY));
        NumberAxis[] axisArray = new NumberAxis[] { xAxis, yAxis };

        for (NumberAxis axis : axisArray) {
            // axis != yAxis holds only for the x axis, so gesture and momentum panning are turned
            // on horizontally only.
            axis.enableGesturePanning(axis != yAxis);
            axis.enableMomentumPanning(axis != yAxis);
            axis.enableGestureZooming(false);
            axis.enableMomentumZooming(false);
            axis.allowPanningOutOfDefaultRange(true);
            axis.allowPanningOutOfMaxRange(false);
            // Range padding is 1.0 on each end of the y axis and 10.0 on each end of the x axis.
            axis.setRangePaddingHigh(axis == yAxis ? 1.0 : 10.0);
            axis.setRangePaddingLow(axis == yAxis ? 1.0 : 10.0);
            axis.enableBouncingAtLimits(false);

            AxisStyle axisStyle = axis.getStyle();
            axisStyle.getGridStripeStyle().setGridStripesShown(false);
            axisStyle.setLineColor(Color.parseColor("#A0A0A0"));

            // For harmonics the formatter puts H before positive x tick values, so 3 becomes H3
            // and 0 becomes H0; y labels get an empty prefix. Other measure types keep the default
            // label format.
            switch (measureType) {
                case MEASTYPE_HARMONICS:
                    DecimalFormat formatter = new DecimalFormat();
                    formatter.setPositivePrefix(axis == yAxis ? "" : "H");
                    axis.setLabelFormat(formatter);
                    break;
            }

            AxisTitleStyle titleStyle = axisStyle.getTitleStyle();
            titleStyle.setPosition(Title.Position.TOP_OR_RIGHT);
            titleStyle.setTextColor(Color.parseColor("#A0A0A0"));

            TickStyle tickStyle = axisStyle.getTickStyle();
            tickStyle.setLabelsShown(true);
            tickStyle.setMajorTicksShown(true);
            tickStyle.setMinorTicksShown(true);
            tickStyle.setLineColor(Color.parseColor("#C0C0C0"));
            tickStyle.setLabelColor(Color.parseColor("#A0A0A0"));
            tickStyle.setTickGap(0.0f);

            GridlineStyle gridlineStyle = axisStyle.getGridlineStyle();
            gridlineStyle.setGridlinesShown(true);
            gridlineStyle.setLineColor(Color.parseColor("#4F4F4F"));
        }

        // The axes are attached to the chart only inside these cases, after styling; the
        // annotations further down need them attached first.
        switch (measureType) {
            case MEASTYPE_HARMONICS:
                // The chart opens on x from -0.5 to 12, so harmonics 0 to 12 are visible and the
                // rest of the caller's range is reached by panning.
                xAxis.setDefaultRange(new NumberRange(-0.5, 12.0));
                shinobiChart.setXAxis(xAxis);
                shinobiChart.setYAxis(yAxis);
                // Y labels above 100 become "%", the harmonic H0 is shown as "DC"
                shinobiChart.setOnTickMarkUpdateListener(new ShinobiChart.OnTickMarkUpdateListener() {
                    @Override
                    public void onUpdateTickMark(TickMark tickMark, Axis<?, ?> axis) {
                        // tickMark and its text can be null, so both are checked. Labels that do
                        // not parse as integers, such as H3 or 12.5, come back null from tryParse
                        // and stay unchanged. The axis checks compare references, so they rely on
                        // these exact xAxis and yAxis objects being the ones set on the chart.
                        if (tickMark != null && tickMark.getLabelText() != null) {
                            String tickText = tickMark.getLabelText();
                            if (axis == yAxis) {
                                Integer v = IntegerUtils.tryParse(tickText);
                                if (v != null && v > 100) {
                                    tickMark.setLabelText("%");
                                }
                            }
                            if (axis == xAxis) {
                                if (tickText.equals("H0")) {
                                    tickMark.setLabelText("DC");
                                }
                            }
                        }
                    }
                });
                // Annotation rows sit at fixed heights: the first series' values at y 125, the
                // second series' at 110, each later series 15 lower, so the two rows do not
                // overlap.
                double annotY = 125.0;
                for (Series serie : datiSerie) {
                    // Every series passed for harmonics must be a ColumnSeries, or this cast
                    // throws ClassCastException.
                    ColumnSeries seriesColonnaArmoniche = (ColumnSeries) serie;
                    shinobiChart.addSeries(seriesColonnaArmoniche, xAxis, yAxis);
                    // One text annotation per data point, placed at the point's x and the row's y,
                    // showing the y value with one decimal in English format. Example: a point at
                    // (3, 4.27) gets the text 4.3 above x 3.
                    for (Object data : seriesColonnaArmoniche.getDataAdapter().getDataPointsForDisplay()) {
                        @SuppressWarnings("unchecked")
                        DataPoint<Double, Double> dP = (DataPoint<Double, Double>) data;
                        // The annotation is bound to the same axes as the series, so it moves with
                        // the columns when the x axis is panned.
                        Annotation annotation = shinobiChart.getAnnotationsManager().addTextAnnotation(String.format(Locale.ENGLISH, "%.1f", dP.getY().floatValue()), dP.getX(), annotY, xAxis, yAxis);
                        annotation.getStyle().setBackgroundColor(Color.parseColor("#00000000"));
                        annotation.getStyle().setTextColor(((ColumnSeriesStyle) seriesColonnaArmoniche.getStyle()).getAreaColor());
                        // The text takes its colour from the series' area colour, sits on a
                        // transparent background, and is drawn at 70% of its default size.
                        annotation.getStyle().setTextSize(annotation.getStyle().getTextSize() * 70.0f / 100.0f);
                    }
                    // Lowered after all points of one series, so every value of a series shares
                    // one row.
                    annotY -= 15.0;
                }
                break;
            case MEASTYPE_WAVEFORM:
                // Waveforms open on x from -0.5 to 128, covering the up to 128 samples per series
                // that populateCanvas collects.
                xAxis.setDefaultRange(new NumberRange(-0.5, 128.0));
                shinobiChart.setXAxis(xAxis);
                shinobiChart.setYAxis(yAxis);
                for (Series serie : datiSerie) {
                    LineSeries seriesV = (LineSeries) serie;
                    shinobiChart.addSeries(seriesV, xAxis, yAxis);
                }
                break;
        }

        // The chart is added only after axes, series and annotations are in place; redrawChart
        // then renders that final state.
        displayFieldContainer.addView(chartView);
        shinobiChart.redrawChart();
    }



    /**
     * Rebuilds the whole display: clears the canvas, inflates a fresh container, sets the outcome
     * badge, then takes one layout branch chosen by the header's data structure type. Each branch
     * places DisplayFields at fixed coordinates through addFieldWithFrame and writes texts or
     * background drawables into the four labels lbl1 to lbl4; many also build a header text. Many
     * branches chain getVerifyValue().getValue() on groups they expect, so for those types the
     * named prefixes must exist. Afterwards the title, header line and order number are set,
     * untouched labels are hidden and the container is scaled to the canvas.
     */
    private void populateCanvas() {

        VerifyHeader header= verifyTestCollection.getHeader();

        // Casts the activity to MainActivity, so this fragment must be hosted by it; the hex dump
        // of the type is logged only when the activity reports a debuggable build.
        if (((MainActivity)getActivity()).isDebuggable()) {
            Log.w(getClass().getSimpleName(), "DataStructureType: " + Utils.byteArrayToStringHex(Utils.shortToByteArray(header.getDataStructureType())));
        }

        // Removing the previous display first keeps a rebuild, such as the one after a media save,
        // from stacking a second display in the canvas.
        canvas.removeAllViews();
        final VerifyDetailFragment fragment= this;
        // Inflated without a parent, so it carries no layout params until the next line gives it
        // its fixed size; every frame below is in that unscaled space, and extra pages lie to the
        // right of it inside the field container.
        final LinearLayout container= (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.macrotest_display, null);
        container.setLayoutParams(new ViewGroup.LayoutParams(592, 422));

        // The step buttons are wired for every type but hidden two lines below; only the rspike
        // branches make them visible again.
        final View prevMeasureButton= container.findViewById(R.id.macrotest_display_back);
        prevMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.prevMeasure();
            }
        });
        final View forwardMeasureButton= container.findViewById(R.id.macrotest_display_forward);
        forwardMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.nextMeasure();
            }
        });
        // GONE rather than INVISIBLE, so the hidden buttons take no space in the layout.
        prevMeasureButton.setVisibility(View.GONE);
        forwardMeasureButton.setVisibility(View.GONE);

        // Must be assigned before any addFieldWithFrame or startGraph call below, since both add
        // into this field.
        displayFieldContainer= (RelativeLayout)container.findViewById(R.id.macrotest_display_fields);

        // Collects branch-specific header text. If it is non-empty at the end, a separator is
        // added before the date; if it stays empty, the header shows the date alone.
        String headerString= "";

        final TextView lbl1= (TextView)container.findViewById(R.id.macrotest_display_lbl1);
        final TextView lbl2= (TextView)container.findViewById(R.id.macrotest_display_lbl2);
        final TextView lbl3= (TextView)container.findViewById(R.id.macrotest_display_lbl3);
        final TextView lbl4= (TextView)container.findViewById(R.id.macrotest_display_lbl4);
        final TextView lblAccessorio= (TextView)container.findViewById(R.id.macrotest_display_accessorio);
        // Loaded once and set as the background of all four labels, so the final pass can
        // recognise by reference the labels still on this default background.
        Drawable bgLabelDrawable= getResources().getDrawable(R.drawable.radius_black);
        for (TextView lbl : new TextView[]{lbl1,lbl2,lbl3,lbl4}) {
            lbl.setText("");
            lbl.setBackground(bgLabelDrawable);
        }
        ImageView outcomeImg= (ImageView)container.findViewById(R.id.macrotest_display_outcome_img);
        // Picks the outcome badge from the collection's outcome status. DASHED only logs and
        // leaves the image view as inflated, and any status not listed shows the empty badge.
        switch (verifyTestCollection.getOutcomestatus()) {
            case OUTCOMESTATUS_OK:
                outcomeImg.setImageResource(R.drawable.ok_display);
                break;
            case OUTCOMESTATUS_NO:
                outcomeImg.setImageResource(R.drawable.ko_display);
                break;
            case OUTCOMESTATUS_OKSTAR:
                outcomeImg.setImageResource(R.drawable.okstar_display);
                break;
            case OUTCOMESTATUS_NOSTAR:
                outcomeImg.setImageResource(R.drawable.kostar_display);
                break;
            case OUTCOMESTATUS_DASHED:
                Log.e(getClass().getSimpleName(), "ERRORE: DEVO PREVEDERE IL DASHED");
                break;
            default:
                outcomeImg.setImageResource(R.drawable.empty_display);
                break;
        }

        // Each else-if reads the type again and only the first match runs. Type 0x0000 shows a
        // large rmeasured field, the r+ and r- results with their test currents in two columns,
        // the auto text in lbl1, the rlimit after R≤ in lbl2 and the →0← mark in lbl3.
        if (header.getDataStructureType() == 0x0000) {
            addFieldWithFrame(40, 40, 410, 90, "rmeasured").populateLeft("R");
            addFieldWithFrame(40, 150, 180, 70, "r+measured").populateLeft("").populateTop("R+");
            addFieldWithFrame(40, 230, 180, 50, "testcurrent+measured").populateLeft("");
            addFieldWithFrame(280, 150, 180, 70, "r-measured").populateLeft("").populateTop("R-");
            addFieldWithFrame(280, 230, 180, 50, "testcurrent-measured").populateLeft("");
            lbl1.setText(R.string.verify_customtext_auto);
            lbl2.setText(String.format("R≤ %s", valueAndMeasureUnitForPrefix("rlimit")));
            lbl3.setText("→0←");
            // lbl3 turns green when rcalmeasured exists and parses to a non-zero number and red
            // when it is missing or exactly zero; for example 0.02 gives green, while 0 or an
            // absent group gives red. Non-numeric text makes Float.valueOf throw.
            String rcalmeasured= valueAsStringForPrefix("rcalmeasured");
            if (rcalmeasured != null && Float.valueOf(rcalmeasured) != 0) {
                lbl3.setTextColor(Color.GREEN);
            } else {
                lbl3.setTextColor(Color.RED);
            }
        } else if (header.getDataStructureType() == 0x0001) {
            // Type 0x0001 keeps only the positive side: r+measured on top, its test current below
            // and a time field beside it; lbl1 shows a timer drawable and lbl2 and lbl3 follow
            // 0x0000.
            addFieldWithFrame(40,  40, 465, 90, "r+measured").populateLeft("");
            addFieldWithFrame(40, 170, 190, 60, "testcurrent+measured").populateLeft("");
            // Created from testtimemeasured+, then its centre and right parts are overwritten with
            // measured over set time and the unit s. Example: 2 and 5 with 0 decimals read 2/5
            // with s on the right.
            DisplayField f= addFieldWithFrame(260, 170, 190, 60, "testtimemeasured+");
            f.populateLeft("")
                    .populateCenter(String.format("%s/%s", formattedFloatForPrefix("testtimemeasured+"), formattedFloatForPrefix("testtimeset")))
                    .populateRight("s");
            // A single space makes the text non-empty and the new background replaces the shared
            // one, so the final pass keeps this label visible with its drawable.
            lbl1.setText(" ");
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            lbl2.setText(String.format("R≤ %s", valueAndMeasureUnitForPrefix("rlimit")));
            lbl3.setText("→0←");
            String rcalmeasured= valueAsStringForPrefix("rcalmeasured");
            if (rcalmeasured != null && Float.valueOf(rcalmeasured) != 0) {
                lbl3.setTextColor(Color.GREEN);
            } else {
                lbl3.setTextColor(Color.RED);
            }
        } else if (header.getDataStructureType() == 0x0015) {
            // Type 0x0015 shows insulationresistanceri, testvoltagevtest+ and
            // effectivetotaltesttime with its unit forced to s; lbl2 shows rlimit after R≥ and
            // lbl3 shows nominalvoltagev0 with its unit.
            addFieldWithFrame(40,  40, 440, 90, "insulationresistanceri").populateLeft("");
            addFieldWithFrame(40, 170, 190, 60, "testvoltagevtest+").populateLeft("");
            DisplayField f= addFieldWithFrame(260, 170, 190, 60, "effectivetotaltesttime");
            f.populateLeft("").populateCenter(formattedFloatForPrefix("effectivetotaltesttime")).populateRight("s");
            lbl1.setText(R.string.verify_customtext_auto);
            lbl2.setText(String.format("R≥ %s", valueAndMeasureUnitForPrefix("rlimit")));
            lbl3.setText(String.format("%s", valueAndMeasureUnitForPrefix("nominalvoltagev0")));
        } else if (header.getDataStructureType() == 0x001D) {
            // Type 0x001D uses the same three fields as 0x0015, but the time reads elapsed over
            // set time from testtimeset_t0, lbl1 carries the timer drawable, and the limit is
            // shown after R≤.
            addFieldWithFrame(40,  40, 440, 90, "insulationresistanceri").populateLeft("");
            addFieldWithFrame(40, 170, 190, 60, "testvoltagevtest+").populateLeft("");
            DisplayField f= addFieldWithFrame(260, 170, 190, 60, "effectivetotaltesttime");
            f.populateLeft("")
                    .populateCenter(String.format("%s/%s", formattedFloatForPrefix("effectivetotaltesttime"), formattedFloatForPrefix("testtimeset_t0")))
                    .populateRight("s");
            lbl1.setText(" ");
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            lbl2.setText(String.format("R≤ %s", valueAndMeasureUnitForPrefix("rlimit")));
            lbl3.setText(String.format("%s", valueAndMeasureUnitForPrefix("nominalvoltagev0")));
        } else if (header.getDataStructureType() == 0x001E) {
            // Type 0x001E has two rows, each a resistance with its test voltage, labelled LPE and
            // NPE; the second row reads vtest- for its voltage.
            addFieldWithFrame( 20,  70, 230, 60, "insulationresistanceri+").populateLeft("LPE");
            addFieldWithFrame(250,  70, 230, 60, "testvoltagevtest+").populateLeft("");
            addFieldWithFrame( 20, 190, 230, 60, "insulationresistanceri-").populateLeft("NPE");
            addFieldWithFrame(250, 190, 230, 60, "vtest-").populateLeft("");
            // %1$s is the localized auto text; L/N-PE goes on the second line.
            lbl1.setText(String.format("%1$s\nL/N-PE", getResources().getString(R.string.verify_customtext_auto)));
            lbl2.setText(String.format("R≥\n%1$s", valueAndMeasureUnitForPrefix("rlimit")));
            lbl3.setText(valueAndMeasureUnitForPrefix("nominalvoltagev0"));
        } else if (header.getDataStructureType() == 0x0028) {
            // Type 0x0028 opens the family 0x0028 to 0x002C by building the header from
            // distributionsystemtype and limitforcontactvoltage, e.g. values X and 50 give the
            // text X 50V. Both lookups chain getVerifyValue(), so both prefixes must exist for
            // these types.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // A tall trippingtime field fills the top; the contact voltage field or its
            // placeholder sits below at the same width.
            addFieldWithFrame( 40,  40, 410, 120, "trippingtime").populateLeft("");
            // formattedFloatForPrefix returns --- exactly for a not-available outcome, so this
            // compare is the availability test. Otherwise a blank frame shows --- with V, and lbl4
            // gets the no-safety drawable instead of the safety one.
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            // A delayed rcdtype puts the timer drawable on lbl1 with no text; any other value is
            // shown as lbl1's text on the shared background.
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            // Maps testcurrentwaveform, lower-cased, to a badge for lbl2: a, b and ac each have
            // one drawable, and any other value leaves 0.
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            // setBackgroundResource(0) removes lbl2's background, which also keeps it from
            // matching the shared drawable in the final hiding pass.
            lbl2.setBackgroundResource(backgroundRsource);
            // The leading newline leaves the first text line blank and puts idn with its unit on
            // the second.
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            // lbl3's first line is the only text that differs across 0x0028 to 0x002C: x 1/2 here,
            // then x 1, x 2, x 4 and x 5; the second line is testcurrentphase with its unit and a
            // degree sign.
            lbl3.setText(String.format("x 1/2\n%s°", valueAndMeasureUnitForPrefix("testcurrentphase")));
        } else if (header.getDataStructureType() == 0x0029) {
            // Type 0x0029: same layout and lookups as 0x0028, with x 1 in lbl3.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  40, 410, 120, "trippingtime").populateLeft("");
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setBackgroundResource(backgroundRsource);
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl3.setText(String.format("x 1\n%s°", valueAndMeasureUnitForPrefix("testcurrentphase")));
        } else if (header.getDataStructureType() == 0x002A) {
            // Type 0x002A: same as 0x0028, with x 2 in lbl3.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  40, 410, 120, "trippingtime").populateLeft("");
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setBackgroundResource(backgroundRsource);
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl3.setText(String.format("x 2\n%s°", valueAndMeasureUnitForPrefix("testcurrentphase")));
        } else if (header.getDataStructureType() == 0x002B) {
            // Type 0x002B: same as 0x0028, with x 4 in lbl3.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  40, 410, 120, "trippingtime").populateLeft("");
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setBackgroundResource(backgroundRsource);
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl3.setText(String.format("x 4\n%s°", valueAndMeasureUnitForPrefix("testcurrentphase")));
        } else if (header.getDataStructureType() == 0x002C) {
            // Type 0x002C: same as 0x0028, with x 5 in lbl3.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  40, 410, 120, "trippingtime").populateLeft("");
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setBackgroundResource(backgroundRsource);
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl3.setText(String.format("x 5\n%s°", valueAndMeasureUnitForPrefix("testcurrentphase")));
        } else if (header.getDataStructureType() == 0x002D) {
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x002D puts trippingcurrent on top, the contact voltage at the lower left and
            // trippingtime at the lower right, and adds a progress bar that places the tripping
            // current on a scale from 0.2 to 1.1 times idn.
            addFieldWithFrame( 40,  80, 410, 90, "trippingcurrent").populateLeft("");
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 10, 210, 260, 60, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 10, 210, 260, 60).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            // Here trippingtime is a small field beside the contact voltage rather than the main
            // field.
            addFieldWithFrame(270,  210, 180, 60, "trippingtime").populateLeft("");
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setBackgroundResource(backgroundRsource);
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            // lbl3 gets a drawable of its own, so it stays visible even if its text were empty.
            lbl3.setBackgroundResource(R.drawable.radius_verify_ico_ramp_lbl_top);
            // Unlike the sibling branches, the phase here is the raw testcurrentphase string
            // without its unit, followed by a degree sign.
            lbl3.setText(String.format("\n%s°", groupWithPrefix("testcurrentphase").getVerifyValue().getValue()));
            // Built in code with the platform's horizontal progress style, 410 wide like the
            // fields and offset 40 from the left and 20 from the top of the field container.
            ProgressBar p= new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(410, 20);
            params.setMargins(40,20,0,0);
            p.setLayoutParams(params);
            p.setIndeterminate(false);
            // idn and trippingcurrent must both hold numeric strings; Float.valueOf throws
            // otherwise.
            float idn= Float.valueOf(groupWithPrefix("idn").getVerifyValue().getValue());
            // Float.valueOf on these literals just yields 0.2 and 1.1 as floats, making the scale
            // ends 0.2·idn and 1.1·idn.
            float min= Float.valueOf("0.2") * idn;
            float max= idn * Float.valueOf("1.1");
            float itrip= Float.valueOf(groupWithPrefix("trippingcurrent").getVerifyValue().getValue());
            // Red when itrip is below idn/2 or above idn, green for idn/2 to idn inclusive.
            // Example: idn 30 is green for 15 to 30.
            if (itrip < idn/2 || itrip > idn) {
                p.setProgressDrawable(getResources().getDrawable(R.drawable.progress_red));
            } else {
                p.setProgressDrawable(getResources().getDrawable(R.drawable.progress_green));
            }
            p.setMax(100);
            // Position along min to max in percent, truncated toward zero by intValue. Example:
            // idn 30 gives min 6 and max 33; itrip 21 gives (21 − 6) / 27 · 100 ≈ 55.6, shown as
            // 55. Results below 0 or above 100 are clamped by setProgress to the bar's range.
            int progress= Float.valueOf((itrip - min) / (max - min) * 100).intValue();
            p.setProgress(progress);
            // Added after all the fields, so it is drawn above any frame it overlaps.
            displayFieldContainer.addView(p);
        } else if (header.getDataStructureType() == 0x002E) {
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x002E has two columns, 0° and 180°, each with x 1, x 5 and x 1/2 rows from the
            // x1_, xk_ and x1/2_ groups; only the top row of each column has a top label, and the
            // left labels are set only in the left column.
            addFieldWithFrame( 20,  20, 230, 70, "x1_0").populateLeft("x 1").populateTop("0°");
            // The x 5 text is fixed; it does not come from the xk_0 group.
            addFieldWithFrame( 20, 100, 230, 50, "xk_0").populateLeft("x 5");
            addFieldWithFrame( 20, 160, 230, 50, "x1/2_0").populateLeft("x 1/2 ");
            addFieldWithFrame(260,  20, 180, 70, "x1_180").populateLeft("").populateTop("180°");
            addFieldWithFrame(260, 100, 180, 50, "xk_180").populateLeft("");
            addFieldWithFrame(260, 160, 180, 50, "x1/2_180").populateLeft("");
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                DisplayField fc= addFieldWithFrame( 60, 240, 320, 50, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 60, 240, 320, 50).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundRsource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundRsource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl2.setBackgroundResource(backgroundRsource);
            // lbl3 carries the auto text and the 0°-180° span; lbl4 gets its safety drawable from
            // the contact voltage check above.
            lbl3.setText(String.format("%s\n0°-180°", getResources().getString(R.string.verify_customtext_auto)));
        } else if (header.getDataStructureType() == 0x002F) {
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x002F adds a ramp_0 and ramp_180 row above the three multiplier rows of each
            // column, and the 0° ramp field gets a left icon.
            DisplayField fc= addFieldWithFrame( 20,   0, 230, 70, "ramp_0").populateLeft("").populateTop("0°");
            fc.addLeftIcon(R.drawable.verify_ico_ramp);
            addFieldWithFrame( 20,  80, 230, 50, "x1_0").populateLeft("x 1");
            addFieldWithFrame( 20, 140, 230, 50, "xk_0").populateLeft("x 5");
            addFieldWithFrame( 20, 200, 230, 50, "x1/2_0").populateLeft("x 1/2 ");
            addFieldWithFrame(220,   0, 230, 70, "ramp_180").populateLeft("").populateTop("180°");
            addFieldWithFrame(220,  80, 230, 50, "x1_180").populateLeft("");
            addFieldWithFrame(220, 140, 230, 50, "xk_180").populateLeft("");
            addFieldWithFrame(220, 200, 230, 50, "x1/2_180").populateLeft("");
            // No contact voltage field exists in this type; the check only chooses lbl4's safety
            // or no-safety drawable.
            if (prefixIsEnabled("contactvoltage") && !formattedFloatForPrefix("contactvoltage").equals("---")) {
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("delayed") ) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_timer_lbl_center);
            } else {
                lbl1.setText(groupWithPrefix("rcdtype").getVerifyValue().getValue());
            }
            int backgroundResource= 0;
            String backgroundRsourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundRsourceTest.equals("a")) {
                backgroundResource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundRsourceTest.equals("b")) {
                backgroundResource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundRsourceTest.equals("ac")) {
                backgroundResource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl2.setBackgroundResource(backgroundResource);
            // The leading newline and the small ramp drawable put the auto text on lbl3's second
            // line.
            lbl3.setText(String.format("\n%s\n0°-180°", getResources().getString(R.string.verify_customtext_auto)));
            lbl3.setBackgroundResource(R.drawable.radius_verify_ico_ramp_lbl_top_small);
        } else if (header.getDataStructureType() == 0x003C) {
            // Branches 0x003C to 0x0048 and 0x004A to 0x004C share this pattern: testtype decides
            // between four fields with the IMP57 accessory text and two taller fields, and the
            // header is built from distributionsystemtype and limitforcontactvoltage.
            boolean usingIMP57= false;
            // equals is case-sensitive, so only the exact text imp57 switches to the four-field
            // layout.
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                // The left label comes from VerifyUtils.typeOfProspectiveForKey on
                // typeofprospectiveisc's raw value, so that group must exist as well.
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                // Without imp57 the first field is 120 high and the impedance field moves down to
                // y 190; resistance and reactance are not shown.
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            // In this family the branches differ mainly in labels: lbl1 holds a first line such as
            // STD, kA or I²t, or a drawable, and the L-L, L-N or L-PE pair on the second.
            lbl1.setText("STD\nL-L");
        } else if (header.getDataStructureType() == 0x003D) {
            // Type 0x003D: same fields, lbl1 reads kA over L-L, and lbl2 shows
            // nominalbreakingcapacity with its unit.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            // The first line of lbl1 changes per type while the second names the conductor pair.
            lbl1.setText("kA\nL-L");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalbreakingcapacity"));
        } else if (header.getDataStructureType() == 0x003E) {
            // Type 0x003E: same fields, with I²t in lbl1 and protective device and cable data in
            // lbl2 and lbl3.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("I²t\nL-L");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            // Four groups in two lines: the conductor count, x, and the area with its unit, then
            // conductortype and coatingmaterial joined by a hyphen. Example: 2 and a formatted
            // area 1.5 give 2x1.5 followed by the unit text.
            lbl3.setText(String.format("%sx%s\n%s-%s", groupWithPrefix("numberofconductorsinparallel").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("crosssectionalarea"), groupWithPrefix("conductortype").getVerifyValue().getValue(), groupWithPrefix("coatingmaterial").getVerifyValue().getValue()));
        } else if (header.getDataStructureType() == 0x003F) {
            // Type 0x003F: same fields; lbl1 shows a switch drawable over L-L and lbl3 the
            // maxtrippingtime with its unit.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            // lbl1's first line is left blank so the drawable has room; the pair goes on the
            // second line.
            lbl1.setText("\nL-L");
            lbl1.setBackgroundResource(R.drawable.radius_verify_switch_lbl_top);
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
        } else if (header.getDataStructureType() == 0x0040) {
            // Types 0x0040 to 0x0043 repeat 0x003C to 0x003F with L-N in lbl1, and 0x0044 to
            // 0x0047 repeat them with L-PE.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("STD\nL-N");
        } else if (header.getDataStructureType() == 0x0041) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("kA\nL-N");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalbreakingcapacity"));
        } else if (header.getDataStructureType() == 0x0042) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("I²t\nL-N");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(String.format("%sx%s\n%s-%s", groupWithPrefix("numberofconductorsinparallel").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("crosssectionalarea"), groupWithPrefix("conductortype").getVerifyValue().getValue(), groupWithPrefix("coatingmaterial").getVerifyValue().getValue()));
        } else if (header.getDataStructureType() == 0x0043) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setBackgroundResource(R.drawable.radius_verify_switch_lbl_top);
            lbl1.setText("\nL-N");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
        } else if (header.getDataStructureType() == 0x0044) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("STD\nL-PE");
        } else if (header.getDataStructureType() == 0x0045) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("kA\nL-PE");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalbreakingcapacity"));
        } else if (header.getDataStructureType() == 0x0046) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("I²t\nL-PE");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(String.format("%sx%s\n%s-%s", groupWithPrefix("numberofconductorsinparallel").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("crosssectionalarea"), groupWithPrefix("conductortype").getVerifyValue().getValue(), groupWithPrefix("coatingmaterial").getVerifyValue().getValue()));
        } else if (header.getDataStructureType() == 0x0047) {
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setBackgroundResource(R.drawable.radius_verify_switch_lbl_top);
            lbl1.setText("\nL-PE");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
        } else if (header.getDataStructureType() == 0x0048) {
            // Type 0x0048: like 0x0047 but lbl1 uses a safety drawable instead of the switch
            // drawable.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setText("\nL-PE");
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_top);
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
        } else if (header.getDataStructureType() == 0x0049) {
            // Type 0x0049 has no imp57 check: a fixed tall prospectiveshortcircuitcurrent field
            // with an empty left label, then the contact voltage.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft("");
            // Unlike the 0x0028 family, the field is shown whenever the contactvoltage group
            // exists, without the --- outcome check, so a not-available outcome shows --- inside a
            // real field.
            if (prefixIsEnabled("contactvoltage")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltage").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_center);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
                lbl4.setBackgroundResource(R.drawable.radius_verify_ico_nosafety_lbl_center);
            }
            lbl1.setText("\nL-PE");
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_top);
        } else if (header.getDataStructureType() == 0x004A) {
            // Types 0x004A, 0x004B and 0x004C follow the 0x003F layout for L-L, L-N and L-PE and
            // add an optional k factor in lbl4.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setBackgroundResource(R.drawable.radius_verify_switch_lbl_top);
            lbl1.setText("\nL-L");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
            // lbl4 shows the k factor only when its outcome marks the parameter available; kfactor
            // must exist and have an additional item for this check to run.
            if (groupWithPrefix("kfactor").getVerifyAdditional().getOutcome().isParameterAvailable()) {
                // The raw integer is divided by 100 and printed with two decimals, so 125 becomes
                // 1.25. String.format here has no locale, so the decimal separator follows the
                // device locale.
                lbl4.setText(String.format("k Isc\n%.2f",Float.valueOf(Integer.valueOf(groupWithPrefix("kfactor").getVerifyValue().getValue())/100f)));
            }
        } else if (header.getDataStructureType() == 0x004B) {
            // Type 0x004B: same as 0x004A with L-N in lbl1.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setBackgroundResource(R.drawable.radius_verify_switch_lbl_top);
            lbl1.setText("\nL-N");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
            if (groupWithPrefix("kfactor").getVerifyAdditional().getOutcome().isParameterAvailable()) {
                lbl4.setText(String.format("k Isc\n%.2f",Float.valueOf(Integer.valueOf(groupWithPrefix("kfactor").getVerifyValue().getValue())/100f)));
            }
        } else if (header.getDataStructureType() == 0x004C) {
            // Type 0x004C: same as 0x004A with L-PE in lbl1.
            boolean usingIMP57= false;
            if (groupWithPrefix("testtype").getVerifyValue().getValue().equals("imp57")) {
                usingIMP57= true;
            }
            if (usingIMP57) {
                lblAccessorio.setText("IMP57");
            }
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            if (usingIMP57) {
                addFieldWithFrame( 40,  40, 410, 80, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 140, 410, 80, "impedance").populateLeft("Z");
                addFieldWithFrame( 40, 240, 200, 50, "resistance").populateLeft("R");
                addFieldWithFrame(260, 240, 200, 50, "reactance").populateLeft("X");
            } else {
                addFieldWithFrame( 40,  40, 410, 120, "prospectiveshortcircuitcurrent").populateLeft(VerifyUtils.typeOfProspectiveForKey(groupWithPrefix("typeofprospectiveisc").getVerifyValue().getValue()));
                addFieldWithFrame( 40, 190, 410, 80, "impedance").populateLeft("Z");
            }
            lbl1.setBackgroundResource(R.drawable.radius_verify_switch_lbl_top);
            lbl1.setText("\nL-PE");
            lbl2.setText(String.format("%s\n%s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
            lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
            if (groupWithPrefix("kfactor").getVerifyAdditional().getOutcome().isParameterAvailable()) {
                lbl4.setText(String.format("k Isc\n%.2f",Float.valueOf(Integer.valueOf(groupWithPrefix("kfactor").getVerifyValue().getValue())/100f)));
            }
        } else if (header.getDataStructureType() == 0x0050) {
            // Type 0x0050 shows a tall rameasured field labelled Ra with a sub-icon, and below it
            // contactvoltagemeasured or a --- placeholder.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // The chained populateLeft replaces the empty left label set by addFieldWithFrame.
            DisplayField rafield= addFieldWithFrame( 40,  40, 410, 120, "rameasured").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            // Only the group's presence is checked here; its outcome is not.
            if (prefixIsEnabled("contactvoltagemeasured")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltagemeasured").populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80).populateLeft(" ").populateCenter("---").populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
            }
            lbl1.setText("Ra");
            // L-PE goes on the first line of lbl2 and nominalrcdcurrent with its unit on the
            // second.
            lbl2.setText(String.format("L-PE\n%s",valueAndMeasureUnitForPrefix("nominalrcdcurrent")));
        } else if (header.getDataStructureType() == 0x0051) {
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x0051 shows three fields from the groups named l-pe_impendace,
            // prospectiveshortcircuitcurrent and l-pn_impendace; prefixes are matched exactly as
            // written, and each left label spans two lines.
            addFieldWithFrame( 40, 40, 410, 120, "l-pe_impendace").populateLeft("Z\nL-PE");
            addFieldWithFrame(30, 200, 200, 60, "prospectiveshortcircuitcurrent").populateLeft("I\nFC");
            addFieldWithFrame(260, 200, 200, 60, "l-pn_impendace").populateLeft("Z\nL-N");
            lbl1.setText("Ra");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalrcdcurrent"));
        } else if (header.getDataStructureType() == 0x0052) {
            // Type 0x0052: same display as 0x0050 with L-N-PE in lbl2, but the header lookups are
            // null-checked. A missing group only shortens the header, e.g. with only the limit 50
            // present the text is a space then 50V.
            VerifyTestMeasureGroup measureGroup= groupWithPrefix("distributionsystemtype");
            // Unlike most branches, a missing distributionsystemtype does not throw here.
            if (measureGroup != null) {
                headerString= headerString.concat(measureGroup.getVerifyValue().getValue());
            }
            headerString= headerString.concat(" ");
            measureGroup= groupWithPrefix("limitforcontactvoltage");
            if (measureGroup != null) {
                headerString= headerString.concat(measureGroup.getVerifyValue().getValue());
                headerString= headerString.concat("V");
            }
            DisplayField rafield= addFieldWithFrame( 40,  40, 410, 120, "rameasured");
            rafield.populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            if (prefixIsEnabled("contactvoltagemeasured")) {
                DisplayField fc= addFieldWithFrame( 40, 190, 410, 80, "contactvoltagemeasured");
                fc.populateLeft(" ");
                fc.addLeftIcon(R.drawable.verify_ico_safety);
            } else {
                DisplayField f= addFieldWithFrame( 40, 190, 410, 80);
                f.populateLeft(" ");
                f.populateCenter("---");
                f.populateRight("V");
                f.addLeftIcon(R.drawable.verify_ico_safety);
            }
            lbl1.setText("Ra");
            lbl2.setText(String.format("L-N-PE\n%s",valueAndMeasureUnitForPrefix("nominalrcdcurrent")));
        } else if (header.getDataStructureType() == 0x0064) {
            // Type 0x0064: electricalsystemtype is optional and followed by a space when present;
            // limitforcontactvoltage is still required.
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  40, 410, 120, "resistivity").populateLeft("ρ");
            String prefixToChoose;
            // Shows the larger of voltage_vh-e and voltage_vs-es, labelled Vn; on a tie
            // voltage_vs-es wins. Example: 3.2 against 1.1 picks voltage_vh-e. Both groups must
            // exist with numeric values.
            if (Float.valueOf(groupWithPrefix("voltage_vh-e").getVerifyValue().getValue()) > Float.valueOf(groupWithPrefix("voltage_vs-es").getVerifyValue().getValue())) {
                prefixToChoose= "voltage_vh-e";
            } else {
                prefixToChoose= "voltage_vs-es";
            }
            // The chosen prefix drives both the value and the unit of this field.
            addFieldWithFrame( 40, 190, 410, 80, prefixToChoose).populateLeft("Vn");
            lbl1.setText("ρ");
            lbl2.setText(valueAndMeasureUnitForPrefix("distancebetweenspikes"));
        } else if (header.getDataStructureType() == 0x0065) {
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x0065: rameasured, contactvoltagemeasured, and rsmeasured beside rhmeasured;
            // lbl2 shows nominalrcdcurrent.
            DisplayField rafield= addFieldWithFrame( 40,  40, 410, 80, "rameasured").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            DisplayField fc= addFieldWithFrame( 40, 150, 410, 60, "contactvoltagemeasured").populateLeft(" ");
            fc.addLeftIcon(R.drawable.verify_ico_safety);
            addFieldWithFrame( 40, 240, 200, 50, "rsmeasured").populateLeft("Rs");
            addFieldWithFrame(260, 240, 200, 50, "rhmeasured").populateLeft("Rh");
            lbl1.setText("Ra");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalrcdcurrent"));
        } else if (header.getDataStructureType() == 0x0066) {
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x0066: same four fields as 0x0065; lbl2 shows faultcurrent.
            DisplayField rafield= addFieldWithFrame( 40,  40, 410, 80, "rameasured").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            DisplayField fc= addFieldWithFrame( 40, 150, 410, 60, "contactvoltagemeasured").populateLeft(" ");
            fc.addLeftIcon(R.drawable.verify_ico_safety);
            addFieldWithFrame( 40, 240, 200, 50, "rsmeasured").populateLeft("Rs");
            addFieldWithFrame(260, 240, 200, 50, "rhmeasured").populateLeft("Rh");
            lbl1.setText("Ra");
            lbl2.setText(valueAndMeasureUnitForPrefix("faultcurrent"));
            // The bare formatted trippingtime followed by s, e.g. 0.04s.
            lbl3.setText(String.format("%ss", formattedFloatForPrefix("trippingtime")));
        } else if (header.getDataStructureType() == 0x0067) {
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            // Type 0x0067: the limit is appended only when the group exists and its value is
            // non-null; lbl2 shows rlim.
            if (prefixIsEnabled("limitforcontactvoltage") && groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue() != null) {
                headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            }
            DisplayField rafield= addFieldWithFrame( 40,  40, 410, 80, "rameasured").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            DisplayField fc= addFieldWithFrame( 40, 150, 410, 60, "contactvoltagemeasured").populateLeft(" ");
            fc.addLeftIcon(R.drawable.verify_ico_safety);
            addFieldWithFrame( 40, 240, 200, 50, "rsmeasured").populateLeft("Rs");
            addFieldWithFrame(260, 240, 200, 50, "rhmeasured").populateLeft("Rh");
            lbl1.setText("Ra");
            lbl2.setText(valueAndMeasureUnitForPrefix("rlim"));
        } else if (header.getDataStructureType() == 0x006E) {
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Type 0x006E is a stepper layout: rpparallelcalculated on top, contactvoltage and the
            // test count side by side, and a bottom field that shows one rspikeN group at a time
            // through the step buttons made visible below.
            DisplayField rafield= addFieldWithFrame( 50,  40, 410, 70, "rpparallelcalculated").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            DisplayField fc= addFieldWithFrame( 30, 140, 260, 50, "contactvoltage").populateLeft(" ");
            fc.addLeftIcon(R.drawable.verify_ico_safety);
            addFieldWithFrame(280, 140, 230, 50, "numberoftestexecutedtogetrpparallel").populateLeft(R.string.verify_numspikes);
            // The test count also bounds the stepper; Integer.valueOf throws NumberFormatException
            // on anything but a plain integer string, so 3 works and 3.0 does not.
            maxDynamicMeasureIndex= Integer.valueOf(groupWithPrefix("numberoftestexecutedtogetrpparallel").getVerifyValue().getValue());
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_clamp_lbl_center);
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalrcdcurrent"));
            // Set here and again by currentMeasure.
            dynamicMeasureIndex= 1;
            // Created blank; currentMeasure fills it from rspike1, which must exist.
            dynamicDisplayField= addFieldWithFrame( 50, 210, 410, 80);
            currentMeasure();
            // The listeners were attached when the container was inflated; they become reachable
            // only here.
            prevMeasureButton.setVisibility(View.VISIBLE);
            forwardMeasureButton.setVisibility(View.VISIBLE);
        } else if (header.getDataStructureType() == 0x006F) {
            // Type 0x006F: same stepper as 0x006E, with faultcurrent in lbl2 and trippingtime in
            // lbl3.
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            DisplayField rafield= addFieldWithFrame( 50,  40, 410, 70, "rpparallelcalculated").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            DisplayField fc= addFieldWithFrame( 30, 140, 260, 50, "contactvoltage").populateLeft(" ");
            fc.addLeftIcon(R.drawable.verify_ico_safety);
            addFieldWithFrame(280, 140, 230, 50, "numberoftestexecutedtogetrpparallel").populateLeft(R.string.verify_numspikes);
            maxDynamicMeasureIndex= Integer.valueOf(groupWithPrefix("numberoftestexecutedtogetrpparallel").getVerifyValue().getValue());
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_clamp_lbl_center);
            lbl2.setText(valueAndMeasureUnitForPrefix("faultcurrent"));
            lbl3.setText(String.format("%ss", valueAndMeasureUnitForPrefix("trippingtime")));
            dynamicMeasureIndex= 1;
            dynamicDisplayField= addFieldWithFrame( 50, 210, 410, 80);
            currentMeasure();
            prevMeasureButton.setVisibility(View.VISIBLE);
            forwardMeasureButton.setVisibility(View.VISIBLE);
        } else if (header.getDataStructureType() == 0x0070) {
            if (groupWithPrefix("electricalsystemtype") != null) {
                headerString= headerString.concat(groupWithPrefix("electricalsystemtype").getVerifyValue().getValue());
                headerString= headerString.concat(" ");
            }
            if (prefixIsEnabled("limitforcontactvoltage") && groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue() != null) {
                headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            }
            DisplayField rafield= addFieldWithFrame( 50,  40, 410, 70, "rpparallelcalculated").populateLeft("Ra");
            rafield.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            // Type 0x0070 builds the contact voltage by hand: --- with no unit when contactvoltage
            // is absent, otherwise its formatted value and unit. The header limit is optional as
            // in 0x0067, and lbl2 shows rlim.
            VerifyTestMeasureGroup group= groupWithPrefix("contactvoltage");
            // When the group exists but its outcome is not available, formattedFloatForPrefix
            // itself returns ---.
            String s= group != null ? formattedFloatForPrefix("contactvoltage") : "---";
            DisplayField f= addFieldWithFrame( 30, 140, 260, 50);
            f.populateLeft(" ").populateCenter(s);
            if (group != null) {
                f.populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()));
            }
            f.addLeftIcon(R.drawable.verify_ico_safety);
            // The stepper set-up that follows matches 0x006E.
            addFieldWithFrame(280, 140, 230, 50, "numberoftestexecutedtogetrpparallel").populateLeft(R.string.verify_numspikes);
            maxDynamicMeasureIndex= Integer.valueOf(groupWithPrefix("numberoftestexecutedtogetrpparallel").getVerifyValue().getValue());
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_clamp_lbl_center);
            lbl2.setText(valueAndMeasureUnitForPrefix("rlim"));
            dynamicMeasureIndex= 1;
            dynamicDisplayField= addFieldWithFrame( 50, 210, 410, 80);
            currentMeasure();
            prevMeasureButton.setVisibility(View.VISIBLE);
            forwardMeasureButton.setVisibility(View.VISIBLE);
        } else if (header.getDataStructureType() == 0x0053 || header.getDataStructureType() == 0x0054) {
            // Types 0x0053 and 0x0054 share four fields from the ln and lpe groups, with left
            // labels built by VerifyUtils.formatMeasureUnitAndDescription.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 40,  70, 200, 60, "prospectiveshortcircuitcurrentln").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("I  ", "PSC"));
            addFieldWithFrame(260,  70, 200, 60, "impedanceln").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("Z ", "L-N"));
            addFieldWithFrame( 40, 190, 200, 60, "prospectiveshortcircuitcurrentlpe").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("I  ", "PFC"));
            addFieldWithFrame(260, 190, 200, 60, "impedancelpe").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("Z ", "L-PE"));
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_safety_lbl_top_and_ico_earth_lbl_top_right);
            lbl1.setText("\nRa");
            // 0x0053 shows protectiontype and nominalcurrent in lbl2 and maxtrippingtime in lbl3;
            // 0x0054 shows nominalcurrent alone and leaves lbl3 to be hidden.
            if (header.getDataStructureType() == 0x0053) {
                lbl2.setText(String.format("%1$s\n%2$s", groupWithPrefix("protectiontype").getVerifyValue().getValue(), valueAndMeasureUnitForPrefix("nominalcurrent")));
                lbl3.setText(valueAndMeasureUnitForPrefix("maxtrippingtime"));
            } else {
                lbl2.setText(valueAndMeasureUnitForPrefix("nominalcurrent"));
            }
        } else if (header.getDataStructureType() == 0x008E) {
            // Type 0x008E: a single snapshotvalueofrmsleakagecurrent field; lbl1 shows
            // clampfullscale's value and unit on its second line over the clamp drawable.
            addFieldWithFrame( 50,  80, 410, 90, "snapshotvalueofrmsleakagecurrent").populateLeft("");
            lbl1.setText(String.format("\n%s%s", formattedFloatForPrefix("clampfullscale"), VerifyUtils.measureUnitForNumericType(groupWithPrefix("clampfullscale").getVerifyMeasureUnit())));
            lbl1.setBackgroundResource(R.drawable.radius_verify_ico_clamp_lbl_top);
        } else if (header.getDataStructureType() == 0x00A0) {
            // Type 0x00A0: lbl1 shows only the unit text of snapshotvalueofrmschannel, not its
            // value, and the other labels are hidden.
            addFieldWithFrame( 50,  80, 410, 90, "snapshotvalueofrmschannel").populateLeft("");
            lbl1.setText(VerifyUtils.measureUnitForNumericType(groupWithPrefix("snapshotvalueofrmschannel").getVerifyMeasureUnit()));
        } else if (header.getDataStructureType() == 0x00CA || header.getDataStructureType() == 0x00CB) {
            // Types 0x00CA and 0x00CB show eight fields in two columns: prospective currents and
            // impedances on the left; contact voltage, the RCD row and the two insulation readings
            // on the right.
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            addFieldWithFrame( 20,  40, 230, 50, "prospectiveshortcircuitcurrent-ln").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("I  ", "PSC"));
            addFieldWithFrame( 20, 100, 230, 50, "prospectiveshortcircuitcurrent-lpe").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("I  ", "PFC"));
            addFieldWithFrame( 20, 160, 230, 50, "l-n_impendace").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("Z ", "L-N"));
            addFieldWithFrame( 20, 220, 230, 50, "l-pe_impendace").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("Z ", "L-PE"));
            DisplayField field4= addFieldWithFrame(240, 40, 230, 50, "contactvoltage").populateLeft("");
            field4.addLeftIcon(R.drawable.verify_ico_safety);
            // The RCD row reads trippingtime for 0x00CA and trippingcurrent for 0x00CB.
            if (header.getDataStructureType() == 0x00CA) {
                addFieldWithFrame( 240, 100, 230, 50, "trippingtime").populateLeft("RCD");
            } else if (header.getDataStructureType() == 0x00CB) {
                addFieldWithFrame( 240, 100, 230, 50, "trippingcurrent").populateLeft("RCD");
            }
            addFieldWithFrame( 240, 160, 230, 50, "insulationresistanceri-lpe").populateLeft("L-PE");
            addFieldWithFrame( 240, 220, 230, 50, "insulationresistanceri-npe").populateLeft("N-PE");
            // rcdtype G writes x1 into lbl1 and S swaps in the ramp drawable; any other value
            // leaves lbl1 empty on the shared background, so it is hidden at the end.
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("G")) {
                lbl1.setText("x1");
            } else if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("S")) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_ramp_lbl_center);
            }

            // Same waveform-to-badge mapping as the other families, again for lbl2.
            int backgroundResource= 0;
            String backgroundResourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundResourceTest.equals("a")) {
                backgroundResource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundResourceTest.equals("b")) {
                backgroundResource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundResourceTest.equals("ac")) {
                backgroundResource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl2.setBackgroundResource(backgroundResource);
            // Two lines: nominalvoltage over rlimit, each with its unit.
            lbl3.setText(String.format("%1$s\n%2$s", valueAndMeasureUnitForPrefix("nominalvoltage"), valueAndMeasureUnitForPrefix("rlimit")));
        } else if (header.getDataStructureType() == 0x00CC || header.getDataStructureType() == 0x00CD) {
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            // Types 0x00CC and 0x00CD replace the current and impedance column with rameasured and
            // the contact voltage, starting lower at y 80.
            DisplayField raField= addFieldWithFrame( 20, 80, 230, 50, "rameasured").populateLeft("R");
            raField.addLeftSubIcon(R.drawable.verify_ico_earth_sub_left);
            DisplayField contactVoltageField= addFieldWithFrame( 20, 140, 230, 50, "contactvoltage").populateLeft("");
            contactVoltageField.addLeftIcon(R.drawable.verify_ico_safety);
            // The RCD row switches between trippingtime and trippingcurrent by type, as in 0x00CA
            // and 0x00CB.
            if (header.getDataStructureType() == 0x00CC) {
                addFieldWithFrame( 240, 80, 230, 50, "trippingtime").populateLeft("RCD");
            } else if (header.getDataStructureType() == 0x00CD) {
                addFieldWithFrame( 240, 80, 230, 50, "trippingcurrent").populateLeft("RCD");
            }
            addFieldWithFrame( 240, 140, 230, 50, "insulationresistanceri-lpe").populateLeft("L-PE");
            addFieldWithFrame( 240, 200, 230, 50, "insulationresistanceri-npe").populateLeft("N-PE");
            if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("G")) {
                lbl1.setText("x1");
            } else if (groupWithPrefix("rcdtype").getVerifyValue().getValue().equals("S")) {
                lbl1.setBackgroundResource(R.drawable.radius_verify_ico_ramp_lbl_center);
            }

            int backgroundResource= 0;
            String backgroundResourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundResourceTest.equals("a")) {
                backgroundResource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundResourceTest.equals("b")) {
                backgroundResource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundResourceTest.equals("ac")) {
                backgroundResource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl2.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl2.setBackgroundResource(backgroundResource);
            lbl3.setText(String.format("%1$s\n%2$s", valueAndMeasureUnitForPrefix("nominalvoltage"), valueAndMeasureUnitForPrefix("rlimit")));
        } else if (header.getDataStructureType() == 0x00CE) {
            // Type 0x00CE spans two pages: page 0 holds currents, impedances and contact voltage,
            // and page 1, drawn from x 502, holds the ramp and multiplier rows for 0° and 180°.
            pagesNum= 2;
            currentPage= 0;
            headerString= headerString.concat(groupWithPrefix("distributionsystemtype").getVerifyValue().getValue());
            headerString= headerString.concat(" ");
            headerString= headerString.concat(String.format("%sV", groupWithPrefix("limitforcontactvoltage").getVerifyValue().getValue()));
            int pagina= 0;
            addFieldWithFrame( 20, 80, 230, 50, "prospectiveshortcircuitcurrent-ln").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("I  ", "PSC\nMin"));
            addFieldWithFrame( 20, 140, 230, 50, "prospectiveshortcircuitcurrent-lpe").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("I  ", "PFC\nMin"));
            addFieldWithFrame( 240, 80, 230, 50, "l-n_impendace").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("Z ", "L-N"));
            addFieldWithFrame( 240, 140, 230, 50, "l-pe_impendace").populateLeft(VerifyUtils.formatMeasureUnitAndDescription("Z ", "L-PE"));

            DisplayField field4= addFieldWithFrame(240, 200, 230, 50, "contactvoltage").populateLeft("");
            field4.addLeftIcon(R.drawable.verify_ico_safety);

            // Here the current type badge goes on lbl1 instead of lbl2.
            int backgroundResource= 0;
            String backgroundResourceTest= groupWithPrefix("testcurrentwaveform").getVerifyValue().getValue().toLowerCase();
            if (backgroundResourceTest.equals("a")) {
                backgroundResource= R.drawable.radius_verify_currenttype_a_lbl_top;
            } else if (backgroundResourceTest.equals("b")) {
                backgroundResource= R.drawable.radius_verify_currenttype_b_lbl_top;
            } else if (backgroundResourceTest.equals("ac")) {
                backgroundResource= R.drawable.radius_verify_currenttype_ac_lbl_top;
            }
            lbl1.setText(String.format("\n%s", valueAndMeasureUnitForPrefix("idn")));
            lbl1.setBackgroundResource(backgroundResource);
            pagina++;
            // Page 1 fields start at x 502, which is 20 + 482, so they line up when the next
            // button scrolls by PAGE_WIDTH.
            DisplayField fc= addFieldWithFrame( 502, 0, 230, 70, "ramp_0").populateLeft("").populateTop("0°");
            fc.addLeftIcon(R.drawable.verify_ico_ramp);
            addFieldWithFrame(502, 80, 230, 50, "x1_0").populateLeft("x 1");
            addFieldWithFrame(502, 140, 230, 50, "xk_0").populateLeft("x 5");
            addFieldWithFrame(502, 200, 230, 50, "x1/2_0").populateLeft("x 1/2 ");
            addFieldWithFrame(702,  0, 230, 70, "ramp_180").populateLeft("").populateTop("180°");
            addFieldWithFrame(702, 80, 230, 50, "x1_180").populateLeft("");
            addFieldWithFrame(702, 140, 230, 50, "xk_180").populateLeft("");
            addFieldWithFrame(702, 200, 230, 50, "x1/2_180").populateLeft("");
            // Turns lbl3 and lbl4 into prev and next controls over the field container; their text
            // is set there, so the final pass keeps them visible.
            enablePrevNextPageButtons(lbl3, lbl4, displayFieldContainer);
        } else if (header.getDataStructureType() == 0x0106) {
            // Types 0x0106 and 0x0107 show one phasesequence field with its right part cleared;
            // lbl1 reads 1T or 2T.
            addFieldWithFrame( 50,  80, 410, 90, "phasesequence").populateRight("");
            lbl1.setText("1T");
        } else if (header.getDataStructureType() == 0x0107) {
            addFieldWithFrame( 50,  80, 410, 90, "phasesequence").populateRight("");
            lbl1.setText("2T");
        } else if (header.getDataStructureType() == 0x012E) {
            // Type 0x012E: deltav and impedance2 fields; lbl3 shows maxdeltav and lbl4 shows
            // impedance1 under the →0← mark.
            addFieldWithFrame( 40,  40, 410, 120, "deltav").populateLeft("∆V");
            addFieldWithFrame( 40, 190, 410,  80, "impedance2").populateLeft("Z");
            lbl1.setText("L-L");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalcurrent"));
            lbl3.setText(String.format("∆V Max\n%s", valueAndMeasureUnitForPrefix("maxdeltav")));
            lbl4.setText(String.format("→0←\n%s", valueAndMeasureUnitForPrefix("impedance1")));
            // Red when zoffsettype is exactly notmeasured, green otherwise. zoffsettype must
            // exist, since equals is called on its value directly.
            if (valueAsStringForPrefix("zoffsettype").equals("notmeasured")) {
                lbl4.setTextColor(Color.RED);
            } else {
                lbl4.setTextColor(Color.GREEN);
            }
        } else if (header.getDataStructureType() == 0x012F) {
            // Type 0x012F: same as 0x012E with L-N in lbl1.
            addFieldWithFrame( 40,  40, 410, 120, "deltav").populateLeft("∆V");
            addFieldWithFrame( 40, 190, 410,  80, "impedance2").populateLeft("Z");
            lbl1.setText("L-N");
            lbl2.setText(valueAndMeasureUnitForPrefix("nominalcurrent"));
            lbl3.setText(String.format("∆V Max\n%s", valueAndMeasureUnitForPrefix("maxdeltav")));
            lbl4.setText(String.format("→0←\n%s", valueAndMeasureUnitForPrefix("impedance1")));
            if (valueAsStringForPrefix("zoffsettype").equals("notmeasured")) {
                lbl4.setTextColor(Color.RED);
            } else {
                lbl4.setTextColor(Color.GREEN);
            }
        } else if (header.getDataStructureType() == 0x2710) {
            // Type 0x2710: a single page of eight fields from v1n, i1, frequency, p1, q1, s1,
            // cosphi1 and pf1, with each unit moved to the top label and the right part cleared.
            pagesNum= 1;
            currentPage= 0;
            DisplayField v= addFieldWithFrame( 30, 20, 168, 70, "v1n");
            // Units come from groupWithPrefixWithNoNullValue, so a missing group gives a
            // placeholder for the unit lookup instead of a null.
            v.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v1n")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v1n").getVerifyMeasureUnit()));
            DisplayField i= addFieldWithFrame(170,  20, 168, 70, "i1");
            i.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i1").getVerifyMeasureUnit()));
            DisplayField f= addFieldWithFrame(310,  20, 168, 70, "frequency");
            f.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit()));
            DisplayField p= addFieldWithFrame( 30, 120, 168, 70, "p1");
            p.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p1")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p1").getVerifyMeasureUnit()));
            DisplayField q= addFieldWithFrame(170, 120, 168, 70, "q1");
            q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q1")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q1").getVerifyMeasureUnit()));
            DisplayField s= addFieldWithFrame(310, 120, 168, 70, "s1");
            s.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s1")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s1").getVerifyMeasureUnit()));
            DisplayField cosphi= addFieldWithFrame(100, 220, 168, 70, "cosphi1").populateRight("").populateTop("cosφ");
            cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi1")).populateRight("").populateTop("cosφ");
            DisplayField pf= addFieldWithFrame(240, 220, 168, 70, "pf1").populateRight("").populateTop("Pf");
            pf.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf1")).populateRight("").populateTop("Pf");
            // 1φ over phaseclampfs with its unit.
            lbl1.setText(String.format("1φ\n%s", valueAndMeasureUnitForPrefix("phaseclampfs")));
        } else if (header.getDataStructureType() == 0x2712 || header.getDataStructureType() == 0x2713 || header.getDataStructureType() == 0x2718) {
            // Types 0x2712 and 0x2713 get seven pages and 0x2718 gets two, since it stops after
            // the totals page. Page n starts near x = 20 + 482·n: 502, 984, 1466, 1948, 2430 and
            // 2912.
            if (header.getDataStructureType() == 0x2712 || header.getDataStructureType() == 0x2713) {
                pagesNum= 7;
            } else if (header.getDataStructureType() == 0x2718) {
                pagesNum= 2;
            }
            currentPage= 0;
            int pagina= 0;
            // Page 0 is a 3 by 3 grid of v1n to v3n, v12 to v31 and i1 to i3, with frequency,
            // phase sequence and, except for 0x2713, the in group in a fourth column.
            DisplayField v1= addFieldWithFrame( 20,  10, 144, 70, "v1n"); v1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v1n")).populateRight("").populateTop("V1N");
            DisplayField v2= addFieldWithFrame(130,  10, 144, 70, "v2n"); v2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v2n")).populateRight("").populateTop("V2N");
            DisplayField v3= addFieldWithFrame(240,  10, 144, 70, "v3n"); v3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v3n")).populateRight("").populateTop("V3N");
            DisplayField v12= addFieldWithFrame( 20, 100, 144, 70, "v12"); v12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v12")).populateRight("").populateTop("V12");
            DisplayField v23= addFieldWithFrame(130, 100, 144, 70, "v23"); v23.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v23")).populateRight("").populateTop("V23");
            DisplayField v31= addFieldWithFrame(240, 100, 144, 70, "v31"); v31.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v31")).populateRight("").populateTop("V31");
            DisplayField i1= addFieldWithFrame( 20, 190, 144, 70, "i1"); i1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop("I1");
            DisplayField i2= addFieldWithFrame(130, 190, 144, 70, "i2"); i2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i2")).populateRight("").populateTop("I2");
            DisplayField i3= addFieldWithFrame(240, 190, 144, 70, "i3"); i3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i3")).populateRight("").populateTop("I3");
            // Only frequency shows its unit, in the top label.
            DisplayField freq= addFieldWithFrame(350, 10, 144, 70, "frequency");
            freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit()));
            DisplayField seq= addFieldWithFrame(350, 100, 144, 70, "phaseseq");
            String sequenceValue;
            // phaseseq is turned into text by VerifyUtils.sequenceString when it parses as an
            // integer; any exception, including one from sequenceString, falls back to the raw
            // string.
            try {
                sequenceValue = VerifyUtils.sequenceString(Integer.valueOf(groupWithPrefix("phaseseq").getVerifyValue().getValue()));
            } catch (Exception e) {
                sequenceValue = groupWithPrefix("phaseseq").getVerifyValue().getValue();
            }
            seq.populateLeftOrHide("").populateCenter(sequenceValue).populateRight("").populateTop("Seq");
            // 0x2713 leaves the in cell empty.
            if (header.getDataStructureType() == 0x2712 || header.getDataStructureType() == 0x2718) {
                DisplayField iNeutral= addFieldWithFrame(350, 190, 144, 70, "in");
                iNeutral.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("in")).populateRight("").populateTop(String.format("In[%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("in").getVerifyMeasureUnit())));
            }
            pagina++;
            // Page 1 holds the totals pt, qt, st, pft and cosphit, each with its unit in the right
            // part.
            DisplayField pt= addFieldWithFrame(502,  10, 240, 70, "pt");
            pt.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pt")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pt").getVerifyMeasureUnit())).populateTop("Pt");
            DisplayField qt= addFieldWithFrame(502,  100, 240, 70, "qt");
            qt.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("qt")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("qt").getVerifyMeasureUnit())).populateTop("Qt");
            DisplayField st= addFieldWithFrame(502,  190, 240, 70, "st");
            st.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("st")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("st").getVerifyMeasureUnit())).populateTop("St");
            DisplayField pft= addFieldWithFrame(742,  60, 240, 70, "pft");
            pft.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pft")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pft").getVerifyMeasureUnit())).populateTop("PFT");
            DisplayField cosphit= addFieldWithFrame(742, 150, 240, 70, "cosphit");
            cosphit.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphit")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("cosphit").getVerifyMeasureUnit())).populateTop("cosφT");
            // Pages 2 to 6 are built only for 0x2712 and 0x2713, matching their seven pages.
            if (header.getDataStructureType() != 0x2718) {
                pagina++;
                // Page 2 shows per-phase p, q and s in three columns; only the third column shows
                // the unit, on its right part.
                DisplayField p1= addFieldWithFrame(984, 10, 180, 70, "p1");
                p1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p1")).populateRight("").populateTop("P1");
                DisplayField p2= addFieldWithFrame(1124, 10, 180, 70, "p2");
                p2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p2")).populateRight("").populateTop("P2");
                DisplayField p3= addFieldWithFrame(1264, 10, 180, 70, "p3");
                p3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p3")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p3").getVerifyMeasureUnit())).populateTop("P3");
                DisplayField q1= addFieldWithFrame(984, 100, 180, 70, "q1");
                q1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q1")).populateRight("").populateTop("Q1");
                DisplayField q2= addFieldWithFrame(1124, 100, 180, 70, "q2");
                q2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q2")).populateRight("").populateTop("Q2");
                DisplayField q3= addFieldWithFrame(1264, 100, 180, 70, "q3");
                q3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q3")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q3").getVerifyMeasureUnit())).populateTop("Q3");
                DisplayField s1= addFieldWithFrame(984, 190, 180, 70, "s1");
                s1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s1")).populateRight("").populateTop("S1");
                DisplayField s2= addFieldWithFrame(1124, 190, 180, 70, "s2");
                s2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s2")).populateRight("").populateTop("S2");
                DisplayField s3= addFieldWithFrame(1264, 190, 180, 70, "s3");
                s3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s3")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s3").getVerifyMeasureUnit())).populateTop("S3");
                pagina++;
                // Page 3 shows pf and cosφ per phase in two rows, with no units.
                DisplayField pf1= addFieldWithFrame(1466,  10, 180, 70, "pf1"); pf1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf1")).populateRight("").populateTop("PF1");
                DisplayField pf2= addFieldWithFrame(1606,  10, 180, 70, "pf2"); pf2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf2")).populateRight("").populateTop("PF2");
                DisplayField pf3= addFieldWithFrame(1746,  10, 180, 70, "pf3"); pf3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf3")).populateRight("").populateTop("PF3");
                DisplayField cosphi1= addFieldWithFrame(1466,  100, 180, 70, "cosphi1"); cosphi1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi1")).populateRight("").populateTop("cosφ1");
                DisplayField cosphi2= addFieldWithFrame(1606,  100, 180, 70, "cosphi2"); cosphi2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi2")).populateRight("").populateTop("cosφ2");
                DisplayField cosphi3= addFieldWithFrame(1746,  100, 180, 70, "cosphi3"); cosphi3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi3")).populateRight("").populateTop("cosφ3");
                pagina++;
                // Pages 4 to 6 cover one phase each: voltage, current, frequency, p, q, s, cosφ
                // and pf, with the unit inside the top label, e.g. V1 followed by the unit in
                // brackets.
                DisplayField ph1V= addFieldWithFrame(1948, 10, 180, 70, "v1n"); ph1V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v1n")).populateRight("").populateTop(String.format("V1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v1n").getVerifyMeasureUnit())));
                DisplayField ph1A= addFieldWithFrame(2088, 10, 180, 70, "i1"); ph1A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop(String.format("I1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i1").getVerifyMeasureUnit())));
                DisplayField ph1Freq= addFieldWithFrame(2228, 10, 180, 70, "frequency"); ph1Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
                DisplayField ph1P= addFieldWithFrame(1948, 100, 180, 70, "p1"); ph1P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p1")).populateRight("").populateTop(String.format("P1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p1").getVerifyMeasureUnit())));
                DisplayField ph1Q= addFieldWithFrame(2088, 100, 180, 70, "q1"); ph1Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q1")).populateRight("").populateTop(String.format("Q1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q1").getVerifyMeasureUnit())));
                DisplayField ph1S= addFieldWithFrame(2228, 100, 180, 70, "s1"); ph1S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s1")).populateRight("").populateTop(String.format("S1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s1").getVerifyMeasureUnit())));
                DisplayField ph1cosphi= addFieldWithFrame(2018, 190, 180, 70, "cosphi1"); ph1cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi1")).populateRight("").populateTop("cosφ1");
                DisplayField ph1pf1= addFieldWithFrame(2158, 190, 180, 70, "pf1"); ph1pf1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf1")).populateRight("").populateTop("PF1");
                pagina++;
                DisplayField ph2V= addFieldWithFrame(2430, 10, 180, 70, "v2n"); ph2V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v2n")).populateRight("").populateTop(String.format("V2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v2n").getVerifyMeasureUnit())));
                DisplayField ph2A= addFieldWithFrame(2570, 10, 180, 70, "i2"); ph2A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i2")).populateRight("").populateTop(String.format("I2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i2").getVerifyMeasureUnit())));
                DisplayField ph2Freq= addFieldWithFrame(2710, 10, 180, 70, "frequency"); ph2Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
                DisplayField ph2P= addFieldWithFrame(2430, 100, 180, 70, "p2"); ph2P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p2")).populateRight("").populateTop(String.format("P2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p2").getVerifyMeasureUnit())));
                DisplayField ph2Q= addFieldWithFrame(2570, 100, 180, 70, "q2"); ph2Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q2")).populateRight("").populateTop(String.format("Q2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q2").getVerifyMeasureUnit())));
                DisplayField ph2S= addFieldWithFrame(2710, 100, 180, 70, "s2"); ph2S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s2")).populateRight("").populateTop(String.format("S2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s2").getVerifyMeasureUnit())));
                DisplayField ph2cosphi= addFieldWithFrame(2500, 190, 180, 70, "cosphi2"); ph2cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi2")).populateRight("").populateTop("cosφ2");
                DisplayField ph2pf2= addFieldWithFrame(2640, 190, 180, 70, "pf2"); ph2pf2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf2")).populateRight("").populateTop("PF2");
                pagina++;
                DisplayField ph3V= addFieldWithFrame(2912, 10, 180, 70, "v3n"); ph3V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v3n")).populateRight("").populateTop(String.format("V3 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v3n").getVerifyMeasureUnit())));
                DisplayField ph3A= addFieldWithFrame(3052, 10, 180, 70, "i3"); ph3A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i3")).populateRight("").populateTop(String.format("I3 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i3").getVerifyMeasureUnit())));
                DisplayField ph3Freq= addFieldWithFrame(3192, 10, 180, 70, "frequency"); ph3Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
                DisplayField ph3P= addFieldWithFrame(2912, 100, 180, 70, "p3"); ph3P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p3")).populateRight("").populateTop(String.format("P3 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p3").getVerifyMeasureUnit())));
                DisplayField ph3Q= addFieldWithFrame(3052, 100, 180, 70, "q3"); ph3Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q3")).populateRight("").populateTop(String.format("Q3 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q3").getVerifyMeasureUnit())));
                DisplayField ph3S= addFieldWithFrame(3192, 100, 180, 70, "s3"); ph3S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s3")).populateRight("").populateTop(String.format("S3 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s3").getVerifyMeasureUnit())));
                DisplayField ph3cosphi= addFieldWithFrame(2982, 190, 180, 70, "cosphi3"); ph3cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi3")).populateRight("").populateTop("cosφ3");
                DisplayField ph3pf3= addFieldWithFrame(3122, 190, 180, 70, "pf3"); ph3pf3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf3")).populateRight("").populateTop("PF3");
            }
            // Called once for all three types; the page count set above bounds the next button.
            enablePrevNextPageButtons(lbl3, lbl4, displayFieldContainer);
        } else if (header.getDataStructureType() == 0x2714 || header.getDataStructureType() == 0x2716 || header.getDataStructureType() == 0x2717) {
            // Types 0x2714, 0x2716 and 0x2717 get six pages: a grid of v1n, v2n, v12, i1, i2 and
            // in plus frequency, the totals, p, q and s for two phases, pf and cosφ for two
            // phases, then one detail page each for phases 1 and 2.
            pagesNum= 6;
            currentPage= 0;
            int pagina= 0;
            DisplayField v1= addFieldWithFrame( 20, 10, 144, 70, "v1n"); v1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v1n")).populateRight("").populateTop("V1N");
            DisplayField v2= addFieldWithFrame(130, 10, 144, 70, "v2n"); v2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v2n")).populateRight("").populateTop("V2N");
            DisplayField v12= addFieldWithFrame(240, 10, 144, 70, "v12"); v12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v12")).populateRight("").populateTop("V12");
            DisplayField i1= addFieldWithFrame( 20, 190, 144, 70, "i1"); i1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop("I1");
            DisplayField i2= addFieldWithFrame(130, 190, 144, 70, "i2"); i2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i2")).populateRight("").populateTop("I2");
            // in shows its unit inside the top label, which the other page-0 cells do not.
            DisplayField iNeutral= addFieldWithFrame(240, 190, 144, 70, "in"); iNeutral.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("in")).populateRight("").populateTop(String.format("In[%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("in").getVerifyMeasureUnit())));
            DisplayField freq= addFieldWithFrame(350, 10, 144, 70, "frequency");
            freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit()));
            pagina++;
            // Totals page, same as in the three-phase types.
            DisplayField pt= addFieldWithFrame(502,  10, 240, 70, "pt");
            pt.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pt")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pt").getVerifyMeasureUnit())).populateTop("Pt");
            DisplayField qt= addFieldWithFrame(502, 100, 240, 70, "qt");
            qt.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("qt")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("qt").getVerifyMeasureUnit())).populateTop("Qt");
            DisplayField st= addFieldWithFrame(502, 190, 240, 70, "st");
            st.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("st")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("st").getVerifyMeasureUnit())).populateTop("St");
            DisplayField pft= addFieldWithFrame(742,  60, 240, 70, "pft");
            pft.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pft")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pft").getVerifyMeasureUnit())).populateTop("PFT");
            DisplayField cosphit= addFieldWithFrame(742, 150, 240, 70, "cosphit");
            cosphit.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphit")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("cosphit").getVerifyMeasureUnit())).populateTop("cosφT");
            pagina++;
            // Only the second column shows the unit on its right part.
            DisplayField p1= addFieldWithFrame(984, 10, 180, 70, "p1");
            p1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p1")).populateRight("").populateTop("P1");
            DisplayField p2= addFieldWithFrame(1124, 10, 180, 70, "p2");
            p2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p2")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p2").getVerifyMeasureUnit())).populateTop("P2");
            DisplayField q1= addFieldWithFrame(984, 100, 180, 70, "q1");
            q1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q1")).populateRight("").populateTop("Q1");
            DisplayField q2= addFieldWithFrame(1124, 100, 180, 70, "q2");
            q2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q2")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q2").getVerifyMeasureUnit())).populateTop("Q2");
            DisplayField s1= addFieldWithFrame(984, 190, 180, 70, "s1");
            s1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s1")).populateRight("").populateTop("S1");
            DisplayField s2= addFieldWithFrame(1124, 190, 180, 70, "s2");
            s2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s2")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s2").getVerifyMeasureUnit())).populateTop("S2");
            pagina++;
            // Page 3 for two phases: pf and cosφ without units.
            DisplayField pf1= addFieldWithFrame(1466,  10, 180, 70, "pf1"); pf1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf1")).populateRight("").populateTop("PF1");
            DisplayField pf2= addFieldWithFrame(1606,  10, 180, 70, "pf2"); pf2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf2")).populateRight("").populateTop("PF2");
            DisplayField cosphi1= addFieldWithFrame(1466,  100, 180, 70, "cosphi1"); cosphi1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi1")).populateRight("").populateTop("cosφ1");
            DisplayField cosphi2= addFieldWithFrame(1606,  100, 180, 70, "cosphi2"); cosphi2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi2")).populateRight("").populateTop("cosφ2");
            pagina++;
            // Page 4 is the phase 1 detail page; page 5 repeats it for phase 2.
            DisplayField ph1V= addFieldWithFrame(1948, 10, 180, 70, "v1n"); ph1V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v1n")).populateRight("").populateTop(String.format("V1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v1n").getVerifyMeasureUnit())));
            DisplayField ph1A= addFieldWithFrame(2088, 10, 180, 70, "i1"); ph1A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop(String.format("I1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i1").getVerifyMeasureUnit())));
            DisplayField ph1Freq= addFieldWithFrame(2228, 10, 180, 70, "frequency"); ph1Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
            DisplayField ph1P= addFieldWithFrame(1948, 100, 180, 70, "p1"); ph1P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p1")).populateRight("").populateTop(String.format("P1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p1").getVerifyMeasureUnit())));
            DisplayField ph1Q= addFieldWithFrame(2088, 100, 180, 70, "q1"); ph1Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q1")).populateRight("").populateTop(String.format("Q1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q1").getVerifyMeasureUnit())));
            DisplayField ph1S= addFieldWithFrame(2228, 100, 180, 70, "s1"); ph1S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s1")).populateRight("").populateTop(String.format("S1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s1").getVerifyMeasureUnit())));
            DisplayField ph1cosphi= addFieldWithFrame(2018, 190, 180, 70, "cosphi1"); ph1cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi1")).populateRight("").populateTop("cosφ1");
            DisplayField ph1pf1= addFieldWithFrame(2158, 190, 180, 70, "pf1"); ph1pf1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf1")).populateRight("").populateTop("PF1");
            pagina++;
            DisplayField ph2V= addFieldWithFrame(2430, 10, 180, 70, "v2n"); ph2V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v2n")).populateRight("").populateTop(String.format("V2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v2n").getVerifyMeasureUnit())));
            DisplayField ph2A= addFieldWithFrame(2570, 10, 180, 70, "i2"); ph2A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i2")).populateRight("").populateTop(String.format("I2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i2").getVerifyMeasureUnit())));
            DisplayField ph2Freq= addFieldWithFrame(2710, 10, 180, 70, "frequency"); ph2Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
            DisplayField ph2P= addFieldWithFrame(2430, 100, 180, 70, "p2"); ph2P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p2")).populateRight("").populateTop(String.format("P2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p2").getVerifyMeasureUnit())));
            DisplayField ph2Q= addFieldWithFrame(2570, 100, 180, 70, "q2"); ph2Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q2")).populateRight("").populateTop(String.format("Q2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q2").getVerifyMeasureUnit())));
            DisplayField ph2S= addFieldWithFrame(2710, 100, 180, 70, "s2"); ph2S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s2")).populateRight("").populateTop(String.format("S2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s2").getVerifyMeasureUnit())));
            DisplayField ph2cosphi= addFieldWithFrame(2500, 190, 180, 70, "cosphi2"); ph2cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi2")).populateRight("").populateTop("cosφ2");
            DisplayField ph2pf2= addFieldWithFrame(2640, 190, 180, 70, "pf2"); ph2pf2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf2")).populateRight("").populateTop("PF2");
            // Six pages at 482 each, so the last scroll position is 5 · 482 = 2410.
            enablePrevNextPageButtons(lbl3, lbl4, displayFieldContainer);
        } else if (header.getDataStructureType() == 0x2711 || header.getDataStructureType() == 0x2715) {
            // Types 0x2711 and 0x2715 get six pages built on the 12 and 32 groups: v12, v23, v31
            // and i1 to i3 first, then totals, then p, q and s, then pf and cosφ, then one detail
            // page per pair.
            pagesNum= 6;
            currentPage= 0;
            int pagina= 0;
            DisplayField v12= addFieldWithFrame( 20, 10, 144, 70, "v12"); v12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v12")).populateRight("").populateTop("V12");
            DisplayField v23= addFieldWithFrame(130, 10, 144, 70, "v23"); v23.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v23")).populateRight("").populateTop("V23");
            DisplayField v31= addFieldWithFrame(240, 10, 144, 70, "v31"); v31.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v31")).populateRight("").populateTop("V31");
            // The current row sits at y 230 here rather than 190, leaving the middle row empty.
            DisplayField i1= addFieldWithFrame( 20, 230, 144, 70, "i1"); i1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop("I1");
            DisplayField i2= addFieldWithFrame(130, 230, 144, 70, "i2"); i2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i2")).populateRight("").populateTop("I2");
            DisplayField i3= addFieldWithFrame(240, 230, 144, 70, "i3"); i3.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i3")).populateRight("").populateTop("I3");
            DisplayField freq= addFieldWithFrame(350, 10, 144, 70, "frequency");
            freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit()));
            // Phase sequence sits below frequency in the fourth column, at y 230.
            DisplayField seq= addFieldWithFrame(350, 230, 144, 70, "phaseseq");
            String sequenceValue;
            try {
                sequenceValue = VerifyUtils.sequenceString(Integer.valueOf(groupWithPrefix("phaseseq").getVerifyValue().getValue()));
            } catch (Exception e) {
                sequenceValue = groupWithPrefix("phaseseq").getVerifyValue().getValue();
            }
            seq.populateLeftOrHide("").populateCenter(sequenceValue).populateRight("").populateTop("Seq");
            pagina++;
            DisplayField pt= addFieldWithFrame(502,  10, 240, 70, "pt");
            pt.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pt")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pt").getVerifyMeasureUnit())).populateTop("Pt");
            DisplayField qt= addFieldWithFrame(502, 100, 240, 70, "qt");
            qt.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("qt")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("qt").getVerifyMeasureUnit())).populateTop("Qt");
            DisplayField st= addFieldWithFrame(502, 190, 240, 70, "st");
            st.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("st")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("st").getVerifyMeasureUnit())).populateTop("St");
            DisplayField pft= addFieldWithFrame(742,  60, 240, 70, "pft");
            pft.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pft")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pft").getVerifyMeasureUnit())).populateTop("PFT");
            DisplayField cosphit= addFieldWithFrame(742, 150, 240, 70, "cosphit");
            cosphit.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphit")).populateRight(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("cosphit").getVerifyMeasureUnit())).populateTop("cosφT");
            pagina++;
            // Page 2 uses the p12/p32, q12/q32 and s12/s32 groups, without units.
            DisplayField p12= addFieldWithFrame(984, 10, 180, 70, "p12"); p12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p12")).populateRight("").populateTop("P12");
            DisplayField p32= addFieldWithFrame(1124, 10, 180, 70, "p32"); p32.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p32")).populateRight("").populateTop("P32");
            DisplayField q12= addFieldWithFrame(984, 100, 180, 70, "q12"); q12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q12")).populateRight("").populateTop("Q12");
            DisplayField q32= addFieldWithFrame(1124, 100, 180, 70, "q32"); q32.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q32")).populateRight("").populateTop("Q32");
            DisplayField s12= addFieldWithFrame(984, 190, 180, 70, "s12"); s12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s12")).populateRight("").populateTop("S12");
            DisplayField s32= addFieldWithFrame(1124, 190, 180, 70, "s32"); s32.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s32")).populateRight("").populateTop("S32");
            pagina++;
            // Page 3 uses pf12, pf32, cosphi12 and cosphi32.
            DisplayField pf12= addFieldWithFrame(1466,  10, 180, 70, "pf12"); pf12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf12")).populateRight("").populateTop("PF12");
            DisplayField pf32= addFieldWithFrame(1606,  10, 180, 70, "pf32"); pf32.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf32")).populateRight("").populateTop("PF32");
            DisplayField cosphi12= addFieldWithFrame(1466,  100, 180, 70, "cosphi12"); cosphi12.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi12")).populateRight("").populateTop("cosφ12");
            DisplayField cosphi32= addFieldWithFrame(1606,  100, 180, 70, "cosphi32"); cosphi32.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi32")).populateRight("").populateTop("cosφ32");
            pagina++;
            // Page 4 pairs v12 with i1, and page 5 pairs v32 with i2.
            DisplayField ph1V= addFieldWithFrame(1948, 10, 180, 70, "v12"); ph1V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v12")).populateRight("").populateTop(String.format("V12 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v12").getVerifyMeasureUnit())));
            DisplayField ph1A= addFieldWithFrame(2088, 10, 180, 70, "i1"); ph1A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i1")).populateRight("").populateTop(String.format("I1 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i1").getVerifyMeasureUnit())));
            DisplayField ph1Freq= addFieldWithFrame(2228, 10, 180, 70, "frequency"); ph1Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
            DisplayField ph1P= addFieldWithFrame(1948, 100, 180, 70, "p12"); ph1P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p12")).populateRight("").populateTop(String.format("P12 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p12").getVerifyMeasureUnit())));
            DisplayField ph1Q= addFieldWithFrame(2088, 100, 180, 70, "q12"); ph1Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q12")).populateRight("").populateTop(String.format("Q12 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q12").getVerifyMeasureUnit())));
            DisplayField ph1S= addFieldWithFrame(2228, 100, 180, 70, "s12"); ph1S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s12")).populateRight("").populateTop(String.format("S12 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s12").getVerifyMeasureUnit())));
            DisplayField ph1cosphi= addFieldWithFrame(2018, 190, 180, 70, "cosphi12"); ph1cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi12")).populateRight("").populateTop("cosφ12");
            DisplayField ph1pf1= addFieldWithFrame(2158, 190, 180, 70, "pf12"); ph1pf1.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf12")).populateRight("").populateTop("PF12");
            pagina++;
            DisplayField ph2V= addFieldWithFrame(2430, 10, 180, 70, "v32"); ph2V.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v32")).populateRight("").populateTop(String.format("V32 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v32").getVerifyMeasureUnit())));
            DisplayField ph2A= addFieldWithFrame(2570, 10, 180, 70, "i2"); ph2A.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i2")).populateRight("").populateTop(String.format("I2 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i2").getVerifyMeasureUnit())));
            DisplayField ph2Freq= addFieldWithFrame(2710, 10, 180, 70, "frequency"); ph2Freq.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(String.format("Freq [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit())));
            DisplayField ph2P= addFieldWithFrame(2430, 100, 180, 70, "p32"); ph2P.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("p32")).populateRight("").populateTop(String.format("P32 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("p32").getVerifyMeasureUnit())));
            DisplayField ph2Q= addFieldWithFrame(2570, 100, 180, 70, "q32"); ph2Q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("q32")).populateRight("").populateTop(String.format("Q32 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("q32").getVerifyMeasureUnit())));
            DisplayField ph2S= addFieldWithFrame(2710, 100, 180, 70, "s32"); ph2S.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("s32")).populateRight("").populateTop(String.format("S32 [%1$s]", VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("s32").getVerifyMeasureUnit())));
            DisplayField ph2cosphi= addFieldWithFrame(2500, 190, 180, 70, "cosphi32"); ph2cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi32")).populateRight("").populateTop("cosφ32");
            DisplayField ph2pf2= addFieldWithFrame(2640, 190, 180, 70, "pf32"); ph2pf2.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf32")).populateRight("").populateTop("PF32");
            // The page count of 6 matches the pages built above.
            enablePrevNextPageButtons(lbl3, lbl4, displayFieldContainer);
        } else if (header.getDataStructureType() == 0x271B) {
            // Type 0x271B: one page like 0x2710 but reading v12, i3 and the totals pt, qt and st,
            // while the bottom row still reads cosphi1 and pf1.
            pagesNum= 1;
            currentPage= 0;
            DisplayField v= addFieldWithFrame( 30, 20, 168, 70, "v12");
            v.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("v12")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("v12").getVerifyMeasureUnit()));
            DisplayField i= addFieldWithFrame(170,  20, 168, 70, "i3");
            i.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("i3")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("i3").getVerifyMeasureUnit()));
            DisplayField f= addFieldWithFrame(310,  20, 168, 70, "frequency");
            f.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("frequency")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("frequency").getVerifyMeasureUnit()));
            DisplayField p= addFieldWithFrame( 30, 120, 168, 70, "pt");
            p.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pt")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("pt").getVerifyMeasureUnit()));
            DisplayField q= addFieldWithFrame(170, 120, 168, 70, "qt");
            q.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("qt")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("qt").getVerifyMeasureUnit()));
            DisplayField s= addFieldWithFrame(310, 120, 168, 70, "st");
            s.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("st")).populateRight("").populateTop(VerifyUtils.measureUnitForNumericType(groupWithPrefixWithNoNullValue("st").getVerifyMeasureUnit()));
            DisplayField cosphi= addFieldWithFrame(100, 220, 168, 70, "cosphi1").populateRight("").populateTop("cosφ");
            cosphi.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("cosphi1")).populateRight("").populateTop("cosφ");
            DisplayField pf= addFieldWithFrame(240, 220, 168, 70, "pf1").populateRight("").populateTop("Pf");
            pf.populateLeftOrHide("").populateCenter(formattedFloatForPrefix("pf1")).populateRight("").populateTop("Pf");
            // 3φ over phaseclampfs with its unit.
            lbl1.setText(String.format("3φ\n%s", valueAndMeasureUnitForPrefix("phaseclampfs")));
        } else if (header.getDataStructureType() == 0x2724 || header.getDataStructureType() == 0x2725 || header.getDataStructureType() == 0x2726 ||
                header.getDataStructureType() == 0x2727 || header.getDataStructureType() == 0x2728 || header.getDataStructureType() == 0x2729 ||
                header.getDataStructureType() == 0x272A || header.getDataStructureType() == 0x272B || header.getDataStructureType() == 0x272C ||
                header.getDataStructureType() == 0x272F) {
            // Grafico asse X armoniche
            String phase= "";
            // Harmonic chart: two column series with different colours, one from consecutive v1hNN
            // groups and one from i1hNN groups, both starting at 00.
            final ArrayList<Series> datiSerie= new ArrayList<Series>();
            // Selection is turned off so taps on columns change nothing.
            ColumnSeries vSeries= new ColumnSeries();
            vSeries.setSelectionMode(Series.SelectionMode.NONE);
            ((ColumnSeriesStyle)vSeries.getStyle()).setLineColor(Color.parseColor("#FF8800"));
            ((ColumnSeriesStyle)vSeries.getStyle()).setAreaColor(Color.parseColor("#FF8800"));
            // The adapter is filled after it is attached; the chart reads it when startGraph adds
            // the series.
            SimpleDataAdapter<Double, Double> vDataAdapter= new SimpleDataAdapter<Double, Double>();
            ((ColumnSeriesStyle)vSeries.getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            vSeries.setDataAdapter(vDataAdapter);
            int i;
            // Keys are zero-padded to two digits, so i = 3 reads v1h03 and i = 12 reads v1h12. The
            // loop stops at the first gap or after 50 keys; with v1h00 to v1h05 present and v1h06
            // missing it takes six points even if later keys exist.
            for (i= 0; i < 50; i++) {
                String suffix= StringUtils.leftPad(String.valueOf(i), 2, '0');
                String key= String.format("v1h%s", suffix);
                if (!prefixIsEnabled(key)) {
                    break;
                }
                // The value must be a numeric string; a missing or non-numeric value makes
                // Double.valueOf throw.
                vDataAdapter.add(new DataPoint((double)i, Double.valueOf(valueAsStringForPrefix(key))));
            }
            // The voltage series is added first, so its annotations take the upper row at y 125.
            datiSerie.add(vSeries);
            ColumnSeries iSeries= new ColumnSeries();
            iSeries.setSelectionMode(Series.SelectionMode.NONE);
            ((ColumnSeriesStyle)iSeries.getStyle()).setLineColor(Color.parseColor("#FFFFFF"));
            ((ColumnSeriesStyle)iSeries.getStyle()).setAreaColor(Color.parseColor("#FFFFFF"));
            ((ColumnSeriesStyle)iSeries.getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            SimpleDataAdapter<Double, Double> iDataAdapter= new SimpleDataAdapter<Double, Double>();
            iSeries.setDataAdapter(iDataAdapter);
            // Same zero-padded walk over i1hNN; the two series can have different lengths.
            for (i= 0; i < 50; i++) {
                String suffix= StringUtils.leftPad(String.valueOf(i), 2, '0');
                String key= String.format("i1h%s", suffix);
                if (!prefixIsEnabled(key)) {
                    break;
                }
                iDataAdapter.add(new DataPoint((double)i, Double.valueOf(valueAsStringForPrefix(key))));
            }
            // Second series, annotated on the row at y 110.
            datiSerie.add(iSeries);
            // x runs 0 to 51 for up to 50 harmonics; y runs -118 to 135, leaving room above the
            // columns for the annotation rows.
            startGraph(0.0, 51.0, -118.0, 135.0, datiSerie, DISPLAY_MEASURETYPE.MEASTYPE_HARMONICS);
            // The pass/fail badge gives way to the harmonics outcome view, and the accessory label
            // is hidden.
            ImageView img= (ImageView)container.findViewById(R.id.macrotest_display_outcome_img);
            img.setVisibility(View.GONE);
            container.findViewById(R.id.macrotest_display_harmonics_outcome).setVisibility(View.VISIBLE);
            lblAccessorio.setVisibility(View.GONE);
            // thdv and thdi each show with their unit in their own labels.
            TextView lblTHDV= (TextView)container.findViewById(R.id.macrotest_display_thdv);
            lblTHDV.setText(String.format("THDV %s", valueAndMeasureUnitForPrefix("thdv")));
            lblTHDV.setVisibility(View.VISIBLE);
            TextView lblTHDI= (TextView)container.findViewById(R.id.macrotest_display_thdi);
            lblTHDI.setText(String.format("THDI %s", valueAndMeasureUnitForPrefix("thdi")));
            lblTHDI.setVisibility(View.VISIBLE);

            TextView labelV= (TextView)container.findViewById(R.id.macrotest_display_lblV);
            TextView labelI= (TextView)container.findViewById(R.id.macrotest_display_lblI);
            // phasenumber picks lbl1's first line and the legend texts: PH1 to PH3 name a phase,
            // NEUTRAL_ONLY hides the V legend, PH123N shows Vt and It, and 3PHBALANCED uses VL1-L2
            // with I1. Any other value leaves phase empty. phasenumber must exist, since equals is
            // called on its value.
            if (valueAsStringForPrefix("phasenumber").equals("PH1")) {
                phase= "1φ";
                labelV.setText("V1");
                labelI.setText("I1");
            } else if (valueAsStringForPrefix("phasenumber").equals("PH2")) {
                phase= "2φ";
                labelV.setText("V2");
                labelI.setText("I2");
            } else if (valueAsStringForPrefix("phasenumber").equals("PH3")) {
                phase= "3φ";
                labelV.setText("V3");
                labelI.setText("I3");
            } else if (valueAsStringForPrefix("phasenumber").equals("NEUTRAL_ONLY")) {
                phase= "In";
                labelV.setText("");
                labelI.setText("In");
                View lblVC= container.findViewById(R.id.macrotest_display_lblV_container);
                lblVC.setVisibility(View.GONE);
            } else if (valueAsStringForPrefix("phasenumber").equals("PH123N")) {
                phase= "TOT";
                labelV.setText("Vt");
                labelI.setText("It");
            } else if (valueAsStringForPrefix("phasenumber").equals("3PHBALANCED")) {
                phase= "3φ";
                labelV.setText("VL1-L2");
                labelI.setText("I1");
            }
            // With no matching phase, lbl1 starts with a newline and shows only phaseclampfs.
            lbl1.setText(String.format("%s\n%s", phase, valueAndMeasureUnitForPrefix("phaseclampfs")));
        } else if (header.getDataStructureType() == 0x2738 || header.getDataStructureType() == 0x2739 || header.getDataStructureType() == 0x273A ||
                header.getDataStructureType() == 0x273B || header.getDataStructureType() == 0x273C || header.getDataStructureType() == 0x273D ||
                header.getDataStructureType() == 0x273E || header.getDataStructureType() == 0x273F || header.getDataStructureType() == 0x2740) {
            // Grafico asse X tempo
            String phase= "";
            // Waveform chart: up to 128 samples each from vsample1 onward and isample1 onward,
            // each converted with Utils.complementoDueWord, with minimum and maximum tracked
            // across both series for the shared y range.
            final ArrayList<Series> datiSerie= new ArrayList<Series>();
            // Start values outside the sample range, so the first sample replaces both.
            int minY= 1000000;
            int maxY= -1000000;
            LineSeries vSeries= new LineSeries();
            vSeries.setSelectionMode(Series.SelectionMode.NONE);
            ((LineSeriesStyle)vSeries.getStyle()).setLineColor(Color.parseColor("#FF8800"));
            SimpleDataAdapter<Double, Double> vDataAdapter= new SimpleDataAdapter<Double, Double>();
            ((LineSeriesStyle)vSeries.getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
            vSeries.setDataAdapter(vDataAdapter);
            int i;
            // Keys are one-based, vsample1 to vsample128, while the x value is the zero-based loop
            // index; the loop stops at the first missing key.
            for (i= 0; i < 128; i++) {
                String key= String.format("vsample%d", i+1);
                if (!prefixIsEnabled(key)) {
                    break;
                }
                // Integer.valueOf needs a plain integer string; the converted value is what is
                // plotted and compared.
                int val= Utils.complementoDueWord(Integer.valueOf(valueAsStringForPrefix(key)));
                if (val > maxY) {
                    maxY= val;
                }
                if (val < minY) {
                    minY= val;
                }
                // Both series use the sample index as x, so they line up point for point.
                vDataAdapter.add(new DataPoint((double)i, (double)val));
            }
            datiSerie.add(vSeries);
            LineSeries iSeries= new LineSeries();
            iSeries.setSelectionMode(Series.SelectionMode.NONE);
            ((LineSeriesStyle)iSeries.getStyle()).setLineColor(Color.parseColor("#FFFFFF"));
            ((LineSeriesStyle)iSeries.getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
            SimpleDataAdapter<Double, Double> iDataAdapter= new SimpleDataAdapter<Double, Double>();
            iSeries.setDataAdapter(iDataAdapter);
            // The current samples widen the same minY and maxY, so both curves share one y scale.
            for (i= 0; i < 128; i++) {
                String key= String.format("isample%d", i+1);
                if (!prefixIsEnabled(key)) {
                    break;
                }
                int val= Utils.complementoDueWord(Integer.valueOf(valueAsStringForPrefix(key)));
                if (val > maxY) {
                    maxY= val;
                }
                if (val < minY) {
                    minY= val;
                }
                iDataAdapter.add(new DataPoint((double)i, (double)val));
            }
            datiSerie.add(iSeries);
            // Both y bounds are moved out by a tenth of their size. For example, samples spanning
            // -2000 to 1800 give an axis from -2200 to 1980.
            startGraph(0.0, 1000.0, minY - Math.abs(minY)*0.1, maxY + Math.abs(maxY)*0.1, datiSerie, DISPLAY_MEASURETYPE.MEASTYPE_WAVEFORM);
            // As with harmonics, the outcome badge is replaced by the harmonics outcome view and
            // the accessory label is hidden.
            ImageView img= (ImageView)container.findViewById(R.id.macrotest_display_outcome_img);
            img.setVisibility(View.GONE);
            container.findViewById(R.id.macrotest_display_harmonics_outcome).setVisibility(View.VISIBLE);
            lblAccessorio.setVisibility(View.GONE);
            // voltagerms and currentrms appear with their units in their own labels.
            TextView lblVRMS= (TextView)container.findViewById(R.id.macrotest_display_voltage_rms);
            lblVRMS.setText(valueAndMeasureUnitForPrefix("voltagerms"));
            lblVRMS.setVisibility(View.VISIBLE);
            TextView lblIRMS= (TextView)container.findViewById(R.id.macrotest_display_current_rms);
            lblIRMS.setText(valueAndMeasureUnitForPrefix("currentrms"));
            lblIRMS.setVisibility(View.VISIBLE);

            TextView labelV= (TextView)container.findViewById(R.id.macrotest_display_lblV);
            TextView labelI= (TextView)container.findViewById(R.id.macrotest_display_lblI);
            // Same phasenumber mapping as the harmonic chart.
            if (valueAsStringForPrefix("phasenumber").equals("PH1")) {
                phase= "1φ";
                labelV.setText("V1");
                labelI.setText("I1");
            } else if (valueAsStringForPrefix("phasenumber").equals("PH2")) {
                phase= "2φ";
                labelV.setText("V2");
                labelI.setText("I2");
            } else if (valueAsStringForPrefix("phasenumber").equals("PH3")) {
                phase= "3φ";
                labelV.setText("V3");
                labelI.setText("I3");
            } else if (valueAsStringForPrefix("phasenumber").equals("NEUTRAL_ONLY")) {
                phase= "In";
                labelV.setText("");
                labelI.setText("In");
                View lblVC= container.findViewById(R.id.macrotest_display_lblV_container);
                lblVC.setVisibility(View.GONE);
            } else if (valueAsStringForPrefix("phasenumber").equals("PH123N")) {
                phase= "TOT";
                labelV.setText("Vt");
                labelI.setText("It");
            } else if (valueAsStringForPrefix("phasenumber").equals("3PHBALANCED")) {
                phase= "3φ";
                labelV.setText("VL1-L2");
                labelI.setText("I1");
            }
            // lbl1 shows the phase text over phaseclampfs.
            lbl1.setText(String.format("%s\n%s", phase, valueAndMeasureUnitForPrefix("phaseclampfs")));
        } else if (header.getDataStructureType() == 0x274C || header.getDataStructureType() == 0x274D || header.getDataStructureType() == 0x274E ||
                header.getDataStructureType() == 0x274F || header.getDataStructureType() == 0x2750 || header.getDataStructureType() == 0x2751 ||
                header.getDataStructureType() == 0x2752 || header.getDataStructureType() == 0x2753 || header.getDataStructureType() == 0x2754) {
            // Grafico vettoriale
            Double maxTensionAmplitude= 0d;
            // Vector display: finds the largest voltage amplitude over v1 to v3 and the largest
            // current amplitude over i1 to i3 and in, so each phasor is drawn as a fraction of its
            // own kind's maximum. Example: voltages 230, 231 and 229 are drawn at about 0.996, 1
            // and 0.991.
            Double maxCurrentAmplitude= 0d;
            // An amplitude counts only if its group exists, has a value and exceeds the current
            // maximum, so a zero or negative amplitude never raises it.
            if (prefixIsEnabled("amplitude_v1") && valueAsStringForPrefix("amplitude_v1") != null && Double.valueOf(valueAsStringForPrefix("amplitude_v1")) > maxTensionAmplitude) {
                maxTensionAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_v1"));
            }
            if (prefixIsEnabled("amplitude_i1") && valueAsStringForPrefix("amplitude_i1") != null && Double.valueOf(valueAsStringForPrefix("amplitude_i1")) > maxCurrentAmplitude) {
                maxCurrentAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_i1"));
            }
            if (prefixIsEnabled("amplitude_v2") && valueAsStringForPrefix("amplitude_v2") != null && Double.valueOf(valueAsStringForPrefix("amplitude_v2")) > maxTensionAmplitude) {
                maxTensionAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_v2"));
            }
            if (prefixIsEnabled("amplitude_i2") && valueAsStringForPrefix("amplitude_i2") != null && Double.valueOf(valueAsStringForPrefix("amplitude_i2")) > maxCurrentAmplitude) {
                maxCurrentAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_i2"));
            }
            if (prefixIsEnabled("amplitude_v3") && valueAsStringForPrefix("amplitude_v3") != null && Double.valueOf(valueAsStringForPrefix("amplitude_v3")) > maxTensionAmplitude) {
                maxTensionAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_v3"));
            }
            if (prefixIsEnabled("amplitude_i3") && valueAsStringForPrefix("amplitude_i3") != null && Double.valueOf(valueAsStringForPrefix("amplitude_i3")) > maxCurrentAmplitude) {
                maxCurrentAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_i3"));
            }
            if (prefixIsEnabled("amplitude_in") && valueAsStringForPrefix("amplitude_in") != null && Double.valueOf(valueAsStringForPrefix("amplitude_in")) > maxCurrentAmplitude) {
                maxCurrentAmplitude= Double.valueOf(valueAsStringForPrefix("amplitude_in"));
            }
            // A maximum of 0, from no usable amplitudes, becomes 1, so the divisions below never
            // divide by zero and amplitudes are drawn at their raw size.
            if (maxTensionAmplitude == 0d) maxTensionAmplitude= 1d;
            if (maxCurrentAmplitude == 0d) maxCurrentAmplitude= 1d;
            // Inflated without a parent; addView below gives it the RelativeLayout's default
            // params.
            View phasorsCompassLayout= getActivity().getLayoutInflater().inflate(R.layout.phasors_compass, null);
            PhasorsCompassView phasorsCompass= (PhasorsCompassView)phasorsCompassLayout.findViewById(R.id.phasors_compass_view);
            // A phasor is drawn only when both its amplitude and angle have values, and each drawn
            // phasor makes its legend entry visible.
            if (valueAsStringForPrefix("amplitude_v1") != null && valueAsStringForPrefix("angle_v1") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.V, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_v1"))) / maxTensionAmplitude, Double.valueOf(valueAsStringForPrefix("angle_v1")), "#FF00FF", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v1_legend).setVisibility(View.VISIBLE);
            }
            if (valueAsStringForPrefix("amplitude_i1") != null && valueAsStringForPrefix("angle_i1") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.I, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_i1"))) / maxCurrentAmplitude, Double.valueOf(valueAsStringForPrefix("angle_i1")), "#00FF00", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_i1_legend).setVisibility(View.VISIBLE);
            }
            if (valueAsStringForPrefix("amplitude_v2") != null && valueAsStringForPrefix("angle_v2") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.V, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_v2"))) / maxTensionAmplitude, Double.valueOf(valueAsStringForPrefix("angle_v2")), "#0856DB", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v2_legend).setVisibility(View.VISIBLE);
            }
            if (valueAsStringForPrefix("amplitude_i2") != null && valueAsStringForPrefix("angle_i2") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.I, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_i2"))) / maxCurrentAmplitude, Double.valueOf(valueAsStringForPrefix("angle_i2")), "#FFFF00", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_i2_legend).setVisibility(View.VISIBLE);
            }
            if (valueAsStringForPrefix("amplitude_v3") != null && valueAsStringForPrefix("angle_v3") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.V, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_v3"))) / maxTensionAmplitude, Double.valueOf(valueAsStringForPrefix("angle_v3")), "#FFA500", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v3_legend).setVisibility(View.VISIBLE);
            }
            if (valueAsStringForPrefix("amplitude_i3") != null && valueAsStringForPrefix("angle_i3") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.I, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_i3"))) / maxCurrentAmplitude, Double.valueOf(valueAsStringForPrefix("angle_i3")), "#00FFFF", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_i3_legend).setVisibility(View.VISIBLE);
            }
            if (valueAsStringForPrefix("amplitude_in") != null && valueAsStringForPrefix("angle_in") != null) {
                phasorsCompass.addPhasor(PhasorsCompassView.PhasorType.I, Double.valueOf(Double.valueOf(valueAsStringForPrefix("amplitude_in"))) / maxCurrentAmplitude, Double.valueOf(valueAsStringForPrefix("angle_in")), "#FF0000", true);
                phasorsCompassLayout.findViewById(R.id.phasors_compass_in_legend).setVisibility(View.VISIBLE);
            }
            // Each angle or sequence readout appears only when its group has a value; the text
            // comes from valueAndMeasureUnitForPrefix, so it uses the group's decimals and unit.
            if (valueAsStringForPrefix("angle_v1i1") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v1i1_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_v1i1)).setText(String.format("V1^I1 %1$s", valueAndMeasureUnitForPrefix("angle_v1i1")));
            }
            if (valueAsStringForPrefix("angle_v2i2") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v2i2_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_v2i2)).setText(String.format("V2^I2 %1$s", valueAndMeasureUnitForPrefix("angle_v2i2")));
            }
            if (valueAsStringForPrefix("angle_v3i3") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v3i3_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_v3i3)).setText(String.format("V3^I3 %1$s", valueAndMeasureUnitForPrefix("angle_v3i3")));
            }
            if (valueAsStringForPrefix("angle_v1v2") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v1v2_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_v1v2)).setText(String.format("V1^V2 %1$s", valueAndMeasureUnitForPrefix("angle_v1v2")));
            }
            if (valueAsStringForPrefix("angle_v2v3") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v2v3_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_v2v3)).setText(String.format("V2^V3 %1$s", valueAndMeasureUnitForPrefix("angle_v2v3")));
            }
            if (valueAsStringForPrefix("angle_v3v1") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_v3v1_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_v3v1)).setText(String.format("V3^V1 %1$s", valueAndMeasureUnitForPrefix("angle_v3v1")));
            }
            // REV and ZERO follow the same rule as the angle readouts.
            if (valueAsStringForPrefix("revsequence") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_rev_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_rev)).setText(String.format("REV %1$s", valueAndMeasureUnitForPrefix("revsequence")));
            }
            if (valueAsStringForPrefix("zerosequence") != null) {
                phasorsCompassLayout.findViewById(R.id.phasors_compass_zero_container).setVisibility(View.VISIBLE);
                ((TextView)phasorsCompassLayout.findViewById(R.id.phasors_compass_zero)).setText(String.format("ZERO %1$s", valueAndMeasureUnitForPrefix("zerosequence")));
            }
            // Added after all phasors and readouts are set, like the charts.
            displayFieldContainer.addView(phasorsCompassLayout);
        }

        ((TextView)container.findViewById(R.id.macrotest_display_title)).setText(header.getTableNameResource(getActivity()));
        // The separator goes in only when a branch wrote header text, so a branch with none shows
        // the date alone.
        if (!headerString.equals("")) {
            headerString= headerString.concat(" | ");
        }
        // The measurement date is appended for every type, so the header line is never empty.
        headerString= headerString.concat(DateUtils.formatDate(header.getMeasurementDate(), "dd/MM/yy HH:mm"));
        ((TextView)container.findViewById(R.id.macrotest_display_header)).setText(headerString);
        ((TextView)container.findViewById(R.id.macrotest_display_misura)).setText(String.valueOf(header.getOrder()));

        // Hides only labels that no branch touched: empty text and still the shared background. A
        // label given text, or a drawable through setBackgroundResource, which is a different
        // object, stays visible. Example: 0x00A0 sets only lbl1, so lbl2 to lbl4 are hidden, while
        // in the 0x0028 family lbl4 always gets a new background and stays.
        for (TextView lbl : new TextView[]{lbl1,lbl2,lbl3,lbl4}) {
            if (lbl.getText().equals("") && lbl.getBackground() == bgLabelDrawable) {
                lbl.setVisibility(View.GONE);
            }
        }
        // Final copy so the layout listener can read the canvas size.
        final LinearLayout fCanvas= canvas;
        // scale the display to fit the canvas, keeping its aspect ratio
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Uses the smaller of the width and height ratios for both axes. Example: a 1184
                // by 600 canvas over the unscaled display gives ratios 2.0 and about 1.42, so both
                // scales become 1.42.
                Float xScale= new Float(fCanvas.getWidth()) / new Float(container.getWidth());
                Float yScale= new Float(fCanvas.getHeight()) / new Float(container.getHeight());
                // Pivot at the top centre keeps the scaled display centred horizontally and pinned
                // to the top edge.
                container.setPivotX(container.getWidth() / 2);
                container.setPivotY(0);
                container.setScaleX(yScale < xScale ? yScale : xScale);
                container.setScaleY(yScale < xScale ? yScale : xScale);
            }
        });
        // Added last, after all content exists; the layout pass that follows fires the scaling
        // listener.
        canvas.addView(container);
    }

    // ============================================================================================================================================
    //region CLOUD ITEM
    // ============================================================================================================================================
    
    private void updateCloudItemWithMedia()
    {
        // Stores the collection's media after an editor changes it. For photo, note, video and
        // audio in turn, non-empty data queues a file to add and sets the has flag, while null or
        // empty data queues removal of a previously flagged file and clears the flag. It then
        // writes the flags and names into a copy of the header bytes, stores that copy, queues it
        // as a .hed file, sends additions and removals to the cloud item, and reassigns the
        // collection so the screen is rebuilt.
        ArrayList<FileEntry> arrFilesToAdd = new ArrayList<FileEntry>();
        ArrayList<FileEntry> arrFilesToRemove = new ArrayList<FileEntry>();
        // The base name is the header's order number, e.g. order 12 gives 12.jpg, 12.txt, 12.m4v,
        // 12.mp3 and 12.hed.
        String filename = String.valueOf(verifyTestCollection.getHeader().getOrder());
        // In realtime mode a formatted measurement date follows the order number after a hyphen,
        // for every file including the header file.
        if(isRealtimeMode)
            filename += String.format("-%s", DateUtils.formatDate(verifyTestCollection.getHeader().getMeasurementDate(), "ddMMYYHHmm"));
        String imgFilename = filename.concat(".jpg");

        // Only length matters: an empty array counts as no photo, which is what the editors store
        // when media is cleared.
        if(verifyTestCollection.getImgdata() != null && verifyTestCollection.getImgdata().length > 0)
        {
            arrFilesToAdd.add(new FileEntry(imgFilename, verifyTestCollection.getImgdata()));
            verifyTestCollection.setHasFoto(true);
        }
        else {
            // Removal is queued only if a photo was flagged before, so clearing an already empty
            // photo sends nothing.
            if (verifyTestCollection.hasFoto())
                arrFilesToRemove.add(new FileEntry(imgFilename, verifyTestCollection.getImgdata()));
            verifyTestCollection.setHasFoto(false);
        }
        String noteFilename = filename.concat(".txt");

        // The note follows the same add or remove rule as the photo.
        if(verifyTestCollection.getCommentdata() != null && verifyTestCollection.getCommentdata().length > 0)
        {
            arrFilesToAdd.add(new FileEntry(noteFilename, verifyTestCollection.getCommentdata()));
            verifyTestCollection.setHasNote(true);

            String note = "";
            try {
                note = new String(verifyTestCollection.getCommentdata(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }

            // Besides the .txt file, the decoded note text is also copied onto the cloud item
            // itself.
            verifyTestCollection.getCloudItem().setNote(note);
        }
        else {
            if (verifyTestCollection.hasNote())
                arrFilesToRemove.add(new FileEntry(noteFilename, verifyTestCollection.getCommentdata()));
            verifyTestCollection.setHasNote(false);
        }
        String videoFilename = filename.concat(".m4v");

        if(verifyTestCollection.getVideodata() != null && verifyTestCollection.getVideodata().length > 0)
        {
            arrFilesToAdd.add(new FileEntry(videoFilename, verifyTestCollection.getVideodata()));
            verifyTestCollection.setHasVideo(true);
        }
        else {
            if (verifyTestCollection.hasVideo())
                arrFilesToRemove.add(new FileEntry(videoFilename, verifyTestCollection.getVideodata()));
            verifyTestCollection.setHasVideo(false);
        }
        String audioFilename = filename.concat(".mp3");

        if(verifyTestCollection.getAudiodata() != null && verifyTestCollection.getAudiodata().length > 0)
        {
            arrFilesToAdd.add(new FileEntry(audioFilename, verifyTestCollection.getAudiodata()));
            verifyTestCollection.setHasAudio(true);
        }
        else {
            if (verifyTestCollection.hasAudio())
                arrFilesToRemove.add(new FileEntry(audioFilename, verifyTestCollection.getAudiodata()));
            verifyTestCollection.setHasAudio(false);
        }
        // The has flags must be settled before this point, since the bit mask and the name slots
        // below both read them.
        byte[] headerData = verifyTestCollection.getHeader().getRawDataCopy();

        // update header data bytes
        byte multimediaFilesByte = (byte)0x00;
        // Bits: note 0x01, photo 0x02, audio 0x04, video 0x08. Example: photo and note give 0x03;
        // all four give 0x0F.
        if(verifyTestCollection.hasNote())
            multimediaFilesByte |= (byte)0x01;
        if(verifyTestCollection.hasFoto())
            multimediaFilesByte |= (byte)0x02;
        if(verifyTestCollection.hasAudio())
            multimediaFilesByte |= (byte)0x04;
        if(verifyTestCollection.hasVideo())
            multimediaFilesByte |= (byte)0x08;

        // Offsets and lengths are looked up by key in the header's field dictionary; all five keys
        // must exist for this header.
        VerifyHeader.OffsetAndLength dictNote = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamecomments");
        VerifyHeader.OffsetAndLength dictImage = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamemedia1pres");
        VerifyHeader.OffsetAndLength dictAudio = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamemedia2pres");
        VerifyHeader.OffsetAndLength dictVideo = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamemedia3pres");
        VerifyHeader.OffsetAndLength dictMultimediaFlags = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("multimediafiles");

        // Each name is left-padded with spaces to its slot length, e.g. 12.txt in an 8-byte slot
        // becomes two spaces followed by 12.txt. These names are built from the order number
        // alone.
        String noteFileNameASCII = StringUtils.leftPad(String.format("%d.txt", verifyTestCollection.getHeader().getOrder()), dictNote.getLength(), (char)0x20);
        String imageFileNameASCII = StringUtils.leftPad(String.format("%d.jpg", verifyTestCollection.getHeader().getOrder()), dictImage.getLength(), (char)0x20);
        String audioFileNameASCII = StringUtils.leftPad(String.format("%d.mp3", verifyTestCollection.getHeader().getOrder()), dictAudio.getLength(), (char)0x20);
        String videoFileNameASCII = StringUtils.leftPad(String.format("%d.m4v", verifyTestCollection.getHeader().getOrder()), dictVideo.getLength(), (char)0x20);

        // Name slots are written only for media that are present; slots of cleared media keep the
        // bytes they already had.
        if(verifyTestCollection.hasNote())
            ByteUtils.replace(headerData, noteFileNameASCII.getBytes(), dictNote.getOffset());
        if(verifyTestCollection.hasAudio())
            ByteUtils.replace(headerData, audioFileNameASCII.getBytes(), dictAudio.getOffset());
        if(verifyTestCollection.hasFoto())
            ByteUtils.replace(headerData, imageFileNameASCII.getBytes(), dictImage.getOffset());
        if(verifyTestCollection.hasVideo())
            ByteUtils.replace(headerData, videoFileNameASCII.getBytes(), dictVideo.getOffset());
        // The flag byte is rewritten every time, so clearing all media stores 0x00.
        ByteUtils.replace(headerData, new byte[] { multimediaFilesByte }, dictMultimediaFlags.getOffset());

        // The edited copy replaces the header's raw data before being queued, so the in-memory
        // header and the stored file match.
        verifyTestCollection.getHeader().setRawData(headerData);
        // The header file is always in the add list, so addFiles runs on every save.
        arrFilesToAdd.add(new FileEntry(String.format("%s.hed", filename),headerData));
        
        // update files
        if(arrFilesToAdd.size() > 0)
            verifyTestCollection.getCloudItem().addFiles(getActivity(), arrFilesToAdd);
        // Removals are sent after additions.
        if(arrFilesToRemove.size() > 0)
            verifyTestCollection.getCloudItem().removeFiles(getActivity(), arrFilesToRemove);

        // Reassigning the same collection clears wasLoaded, rebuilds the screen and button states,
        // and starts a new media load that keeps the buttons inactive until it finishes.
        setVerifyTestCollection(verifyTestCollection);
    }

    //endregion CLOUD ITEM

    // ============================================================================================================================================
    //region ENABLE PREV NEXT PAGE BUTTONS
    // ============================================================================================================================================

    private void enablePrevNextPageButtons(final TextView prev, final TextView next, final ViewGroup container) {
        // Turns two labels into page controls for the multi-page layouts: each tap moves
        // currentPage by one within 0 to pagesNum − 1 and scrolls the given container so that page
        // sits at its left edge. scrollTo moves the container's content, not the container, which
        // brings fields placed at x 502 and beyond into view.
        final VerifyDetailFragment fragment = this;
        // Setting text here keeps both labels from being hidden by the final pass in
        // populateCanvas.
        prev.setText("← prev");
        next.setText("next →");

        // Made clickable explicitly; setOnClickListener below would mark them clickable as well.
        prev.setClickable(true);
        next.setClickable(true);

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At page 0 the decrement reaches −1 and is reset to 0 with no scroll; otherwise,
                // for example, page 2 goes to 1 and scrolls to x 482.
                fragment.currentPage--;
                if(fragment.currentPage < 0)
                    fragment.currentPage = 0;
                else {
                    // The container is null-checked; the callers pass displayFieldContainer.
                    if(container != null)
                        container.scrollTo(fragment.currentPage * PAGE_WIDTH, 0);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the increment is undone and no scroll happens. With 7 pages,
                // next from page 5 scrolls to 6 · 482 = 2892.
                fragment.currentPage++;
                if(fragment.currentPage > fragment.pagesNum - 1)
                    fragment.currentPage = fragment.pagesNum - 1;
                else {
                    if(container != null) {
                        container.scrollTo(fragment.currentPage * PAGE_WIDTH, 0);
                    }
                }
            }
        });
    }

    //endregion ENABLE PREV NEXT PAGE BUTTONS

    // ============================================================================================================================================
    //region ELEMENTS HELPERS
    // ============================================================================================================================================

    // Ritorna il primo gruppo di misure con il prefisso passato, altrimenti un gruppo vuoto
    private VerifyTestMeasureGroup groupWithPrefixWithNoNullValue(String prefix) {
        // Used where only getVerifyMeasureUnit() is read, so a missing prefix still yields a group
        // to ask for its unit instead of a null.
        for(VerifyTestMeasureGroup m : verifyTestCollection.getMeasureGroups())
            if(m.getPrefix().equals(prefix))
                return m;

        // A new placeholder is built on every miss with three null arguments and is never added to
        // the collection.
        return new VerifyTestMeasureGroup(null, null, null);
    }

    //endregion ELEMENTS HELPERS


}
