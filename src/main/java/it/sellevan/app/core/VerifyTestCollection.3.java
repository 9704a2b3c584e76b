package it.sellevan.app.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.chilkatsoft.CkString;
import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.DateUtils;

import it.sellevan.app.database.models.CachedVerifyCloudItem;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.utils.ZipUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class VerifyTestCollection implements OutcomeStatusRetainer, Comparable<VerifyTestCollection> {

    private VerifyHeader header = null;
    private HashMap<Integer, VerifyTestMeasureGroup> collection;

    private ModuleData.VerifyMediaData media;

    /**
     * The media accessors below require media to be non-null.
     */
    public boolean hasVideo() {
        return media.isVideoAvailable();
    }

    public boolean hasAudio() {
        return media.isAudioAvailable();
    }

    public void setHasAudio(boolean isAvailable) {
        media.setAudioAvailable(isAvailable);
    }

    public boolean hasNote() {
        return media.isNoteAvailable();
    }

    public void setHasNote(boolean isAvailable) {
        media.setNoteAvailable(isAvailable);
    }

    public boolean hasFoto() {
        return media.isImageAvailable();
    }

    public void setHasFoto(boolean hasFoto) {
        media.setImageAvailable(hasFoto);
    }

    public void setHasVideo(boolean hasVideo) {
        media.setVideoAvailable(hasVideo);
    }

    private int[] normalizedMarkers;

    public int[] getNormalizedMarkers() {
        return normalizedMarkers;
    }

    public void setNormalizedMarkers(int[] normalizedMarkers) {
        this.normalizedMarkers = normalizedMarkers;
    }

    private byte[] imgdata;

    private byte[] commentdata;

    private byte[] audiodata;

    private byte[] videodata;

    /**
     * Reads from the cloud item's archive only the media files whose availability flag is set; a
     * field whose file is not found keeps its previous value.
     */
    public void loadMedia(final Context context, final boolean realTimeContext) {
        String suffix = "";
        // Only real-time contexts append "-" plus the formatted measurement date to the file
        // names; otherwise the suffix stays empty.
        if ( realTimeContext ) {
            suffix = String.format("-%s", DateUtils.formatDate(header.getMeasurementDate(), "ddMMYYHHmm"));
        }
        final ArrayList<String> arrFilesToExtract = new ArrayList<>();
        final String imageFilename = CachedVerifyCloudItem.getImageFilename(header, suffix);
        final String noteFilename = CachedVerifyCloudItem.getNoteFilename(header, suffix);
        final String audioFilename = CachedVerifyCloudItem.getAudioFilename(header, suffix);
        final String movieFilename = CachedVerifyCloudItem.getMovieFilename(header, suffix);
        // Inside the callback `this` is the runnable, so the outer instance is captured here.
        final VerifyTestCollection collection = this;
        if ( media.isImageAvailable() ) {
            arrFilesToExtract.add(imageFilename);
        }
        if ( media.isNoteAvailable() ) {
            arrFilesToExtract.add(noteFilename);
        }
        if ( media.isAudioAvailable() ) {
            arrFilesToExtract.add(audioFilename);
        }
        if ( media.isVideoAvailable() ) {
            arrFilesToExtract.add(movieFilename);
        }

        media.getCloudItem().iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
            @Override
            public void run(CkZipEntry fileEntry) {
                CkString fName = new CkString();
                fileEntry.get_FileName(fName);
                String filename = fName.getString();
                // Entries not requested above are skipped without reading their data.
                if ( arrFilesToExtract.contains(filename) ) {
                    byte[] data = ZipUtils.readEntryData(fileEntry);
                    // If two media names coincide, the first matching branch takes the data.
                    if ( filename.equals(imageFilename) ) {
                        collection.imgdata = data;
                    } else if ( filename.equals(noteFilename) ) {
                        collection.commentdata = data;
                    } else if ( filename.equals(audioFilename) ) {
                        collection.audiodata = data;
                    } else if ( filename.equals(movieFilename) ) {
                        collection.videodata = data;
                    }
                }
            }
        });
    }

    public byte[] getImgdata() {
        return imgdata;
    }

    public void setImgdata(byte[] imgdata) {
        this.imgdata = imgdata;
    }

    public byte[] getCommentdata() {
        return commentdata;
    }

    public void setCommentdata(byte[] comment) {
        this.commentdata = comment;
    }

    public byte[] getAudiodata() {
        return audiodata;
    }

    public void setAudiodata(byte[] audiodata) {
        this.audiodata = audiodata;
    }

    public byte[] getVideodata() {
        return videodata;
    }

    public void setVideoData(byte[] videoData) {
        this.videodata = videoData;
    }

    public CloudItem getCloudItem() {
        return media.getCloudItem();
    }

    /**
     * Stays null until a status is set.
     */
    private Outcome.OUTCOMESTATUS outcomestatus = null;

    @Override
    public Outcome.OUTCOMESTATUS getOutcomeStatus() {
        return outcomestatus;
    }

    @Override
    public void setOutcomeStatus(Outcome.OUTCOMESTATUS outcomestatus) {
        this.outcomestatus = outcomestatus;
    }

    /**
     * Returns a fresh list, so changes to it leave the map untouched; its order follows HashMap
     * iteration, not the integer keys.
     */
    public ArrayList<VerifyTestMeasureGroup> getMeasureGroups() {
        return new ArrayList<VerifyTestMeasureGroup>(collection.values());
    }

    /**
     * Orders by the headers' order values.
     */
    @Override
    public int compareTo(@NonNull VerifyTestCollection collection) {
        if ( getHeader() != null && collection.getHeader() != null ) {
         if ( getHeader().getOrder() != null && collection.getHeader().getOrder() != null ) {
             return getHeader().getOrder().compareTo(collection.getHeader().getOrder());
         }
        }
        // A missing header or order on either side counts as equal to any other collection, so
        // such items keep no defined position when sorted.
        return 0;
    }

}
