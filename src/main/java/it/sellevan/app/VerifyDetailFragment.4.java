package it.sellevan.app;

import android.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.pelsavik.android.ByteUtils;
import com.pelsavik.android.DateUtils;

import it.sellevan.app.core.FileEntry;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.core.VerifyTestMeasureGroup;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class VerifyDetailFragment extends Fragment {
    /**
     * Horizontal scroll step for one page, in pixels. Page 2 scrolls to x = 964.
     */
    public static final int PAGE_WIDTH =	482;

    private int currentPage = 0;
    /**
     * Upper bound for currentPage is pagesNum - 1, so this must be at least 1 for currentPage to
     * stay non-negative.
     */
    private int pagesNum = 1;
    private boolean isRealtimeMode = false;

    private VerifyTestCollection verifyTestCollection;

    // ============================================================================================================================================
    //region TYPES
    // ============================================================================================================================================

    /*
    ** Elenco dei diversi tipi di visualizzazione di misure
    */
    private static enum DISPLAY_MEASURETYPE {
        MEASTYPE_VALUES,
        MEASTYPE_WAVEFORM,
        MEASTYPE_HARMONICS,
        MEASTYPE_VECTORS
    }

    //endregion TYPES

    // ============================================================================================================================================
    //region CLOUD ITEM
    // ============================================================================================================================================
    
    private void updateCloudItemWithMedia()
    {
        ArrayList<FileEntry> arrFilesToAdd = new ArrayList<FileEntry>();
        ArrayList<FileEntry> arrFilesToRemove = new ArrayList<FileEntry>();
        String filename = String.valueOf(verifyTestCollection.getHeader().getOrder());
        if(isRealtimeMode)
            filename += String.format("-%s", DateUtils.formatDate(verifyTestCollection.getHeader().getMeasurementDate(), "ddMMYYHHmm"));
        String imgFilename = filename.concat(".jpg");

        // A null array and an empty array are both treated as no photo.
        if(verifyTestCollection.getImgdata() != null && verifyTestCollection.getImgdata().length > 0)
        {
            arrFilesToAdd.add(new FileEntry(imgFilename, verifyTestCollection.getImgdata()));
            verifyTestCollection.setHasFoto(true);
        }
        else {
            // The previous flag must be read before it is reset below, or an existing file would
            // never be queued for removal.
            if (verifyTestCollection.hasFoto())
                arrFilesToRemove.add(new FileEntry(imgFilename, verifyTestCollection.getImgdata()));
            verifyTestCollection.setHasFoto(false);
        }
        String noteFilename = filename.concat(".txt");

        if(verifyTestCollection.getCommentdata() != null && verifyTestCollection.getCommentdata().length > 0)
        {
            arrFilesToAdd.add(new FileEntry(noteFilename, verifyTestCollection.getCommentdata()));
            verifyTestCollection.setHasNote(true);

            String note = "";
            // If decoding fails, the note set on the cloud item stays an empty string.
            try {
                note = new String(verifyTestCollection.getCommentdata(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }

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
        // All edits go into this array and are stored back through setRawData before the .hed
        // entry is built from it.
        byte[] headerData = verifyTestCollection.getHeader().getRawDataCopy();

        // update header data bytes
        byte multimediaFilesByte = (byte)0x00;
        if(verifyTestCollection.hasNote())
            multimediaFilesByte |= (byte)0x01;
        if(verifyTestCollection.hasFoto())
            multimediaFilesByte |= (byte)0x02;
        if(verifyTestCollection.hasAudio())
            multimediaFilesByte |= (byte)0x04;
        if(verifyTestCollection.hasVideo())
            multimediaFilesByte |= (byte)0x08;

        VerifyHeader.OffsetAndLength dictNote = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamecomments");
        VerifyHeader.OffsetAndLength dictImage = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamemedia1pres");
        VerifyHeader.OffsetAndLength dictAudio = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamemedia2pres");
        VerifyHeader.OffsetAndLength dictVideo = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("filenamemedia3pres");
        VerifyHeader.OffsetAndLength dictMultimediaFlags = verifyTestCollection.getHeader().getOffsetAndLengthDictionaryForKey("multimediafiles");

        // Each name is left-padded with spaces to its field length: order 42 with a field length
        // of 10 gives "    42.txt". These names never carry the realtime date suffix used for the
        // uploaded files.
        String noteFileNameASCII = StringUtils.leftPad(String.format("%d.txt", verifyTestCollection.getHeader().getOrder()), dictNote.getLength(), (char)0x20);
        String imageFileNameASCII = StringUtils.leftPad(String.format("%d.jpg", verifyTestCollection.getHeader().getOrder()), dictImage.getLength(), (char)0x20);
        String audioFileNameASCII = StringUtils.leftPad(String.format("%d.mp3", verifyTestCollection.getHeader().getOrder()), dictAudio.getLength(), (char)0x20);
        String videoFileNameASCII = StringUtils.leftPad(String.format("%d.m4v", verifyTestCollection.getHeader().getOrder()), dictVideo.getLength(), (char)0x20);

        // Filename fields are overwritten only for media that are present; for absent media the
        // bytes already in the header stay as they were.
        if(verifyTestCollection.hasNote())
            ByteUtils.replace(headerData, noteFileNameASCII.getBytes(), dictNote.getOffset());
        if(verifyTestCollection.hasAudio())
            ByteUtils.replace(headerData, audioFileNameASCII.getBytes(), dictAudio.getOffset());
        if(verifyTestCollection.hasFoto())
            ByteUtils.replace(headerData, imageFileNameASCII.getBytes(), dictImage.getOffset());
        if(verifyTestCollection.hasVideo())
            ByteUtils.replace(headerData, videoFileNameASCII.getBytes(), dictVideo.getOffset());
        // Flag bits: note 0x01, photo 0x02, audio 0x04, video 0x08. With a note and a video only,
        // the byte is 0x09. It is always written, so cleared media also clear their bits.
        ByteUtils.replace(headerData, new byte[] { multimediaFilesByte }, dictMultimediaFlags.getOffset());

        verifyTestCollection.getHeader().setRawData(headerData);
        // The header is always added, so the add list is never empty at this point.
        arrFilesToAdd.add(new FileEntry(String.format("%s.hed", filename),headerData));
        
        // update files
        if(arrFilesToAdd.size() > 0)
            verifyTestCollection.getCloudItem().addFiles(getActivity(), arrFilesToAdd);
        // Additions are sent before removals.
        if(arrFilesToRemove.size() > 0)
            verifyTestCollection.getCloudItem().removeFiles(getActivity(), arrFilesToRemove);

        setVerifyTestCollection(verifyTestCollection);
    }

    //endregion CLOUD ITEM

    // ============================================================================================================================================
    //region ENABLE PREV NEXT PAGE BUTTONS
    // ============================================================================================================================================

    private void enablePrevNextPageButtons(final TextView prev, final TextView next, final ViewGroup container) {
        final VerifyDetailFragment fragment = this;
        prev.setText("← prev");
        next.setText("next →");

        prev.setClickable(true);
        next.setClickable(true);

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is kept in [0, pagesNum - 1]. The container scrolls only when the page
                // actually changed, so clicking at either end does nothing visible.
                fragment.currentPage--;
                if(fragment.currentPage < 0)
                    fragment.currentPage = 0;
                else {
                    // A null container still updates currentPage but does not scroll.
                    if(container != null)
                        container.scrollTo(fragment.currentPage * PAGE_WIDTH, 0);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        for(VerifyTestMeasureGroup m : verifyTestCollection.getMeasureGroups())
            if(m.getPrefix().equals(prefix))
                return m;

        // Callers always get a non-null group, even when no prefix matches. The fallback group is
        // built with all three arguments null.
        return new VerifyTestMeasureGroup(null, null, null);
    }

    //endregion ELEMENTS HELPERS


}
