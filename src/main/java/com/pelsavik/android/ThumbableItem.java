package com.pelsavik.android;

import android.graphics.Bitmap;

/**
 * A media file and its thumbnail (which may be null).
 */
public class ThumbableItem {
    private final int id;
    private final String filePath;
    private final Bitmap thumb;

    public ThumbableItem(final int id, final String filePath, final Bitmap thumb) {
        this.id = id;
        this.filePath = filePath;
        this.thumb = thumb;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap getThumb() {
        return thumb;
    }
}
