/*
 * Holds a parsed collection: the IVHeader that subclasses fill in, optional photo, video, audio
 * and comment payloads with matching presence flags, and a natural ordering by the header's order
 * number.
 */
package it.sellevan.app.core;

import android.support.annotation.NonNull;

public class IVGenericCollection implements Comparable<IVGenericCollection>{

    protected IVHeader header;

    /**
     * Each presence flag and its byte payload are set through separate setters, and nothing here
     * keeps the two consistent.
     */
    private boolean hasPhoto = false;
    private boolean hasVideo = false;
    private boolean hasAudio = false;
    private boolean hasComment = false;

    private byte[] imgData;
    private byte[] videoData;
    private byte[] audioData;
    private byte[] commentData;

    public IVHeader getHeader() { return header; }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasComment() {
        return hasComment;
    }

    /**
     * Joins the three header markers with underscores, so markers 4, 0 and 12 give "4_0_12". The
     * header must be non-null.
     */
    public String getMarkersExpression() {
        return String.format("%1$s_%2$s_%3$s",
                header.getMarker1(),
                header.getMarker2(),
                header.getMarker3());
    }

    public byte[] getImgData() {
        return imgData;
    }

    public byte[] getVideoData() {
        return videoData;
    }

    public byte[] getAudioData() { return audioData; }

    public byte[] getCommentData() {
        return commentData;
    }

    public void setHasPhoto(boolean _hasPhoto) {
        hasPhoto = _hasPhoto;
    }

    public void setHasVideo(boolean _hasVideo) {
        hasVideo = _hasVideo;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setHasComment(boolean hasComment) {
        this.hasComment = hasComment;
    }

    public void setImgData(byte[] imgData) {
        this.imgData = imgData;
    }

    public void setVideoData(byte[] videoData) {
        this.videoData = videoData;
    }

    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    public void setCommentData(byte[] commentData) {
        this.commentData = commentData;
    }

    @Override
    public int compareTo(@NonNull IVGenericCollection ivCollection) {

        // Orders by the header order number through Integer.compareTo, so order 2 sorts before
        // order 5. When either side lacks a header or an order, the pair compares as equal.
        if (this.getHeader()!=null && ivCollection.getHeader()!=null &&
                this.getHeader().getOrder()!=null && ivCollection.getHeader().getOrder()!=null) {
            return this.getHeader().getOrder().compareTo(ivCollection.getHeader().getOrder());
        } else {
            return 0;
        }
    }
}
