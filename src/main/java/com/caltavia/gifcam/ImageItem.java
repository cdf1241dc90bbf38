package com.caltavia.gifcam;

/**
 * One frame in the thumbnail strip: its key (the frame's index as text), its file path, and whether
 * it is chosen for the loop and the export. Every frame starts chosen.
 */
public class ImageItem {
    private String key;
    private String path;
    private boolean selected = true;

    public ImageItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }
}
