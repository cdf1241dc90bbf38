/*
 * Holds one gallery entry's file path and thumbnail; the thumbnail stays null when the file did
 * not exist.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;

public class GalleryItem {
    Bitmap thumbnail;
    String path;

    public String getPath() {
        return path;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPath(String p) {
        path = p;
    }
}
