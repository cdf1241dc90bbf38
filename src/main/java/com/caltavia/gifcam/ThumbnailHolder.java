/*
 * Looks up the thumbnail and badge views of an image_item row once per inflated view, so binding
 * reuses them.
 */
package com.caltavia.gifcam;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class ThumbnailHolder extends RecyclerView.ViewHolder {

    public ImageView image;
    public ImageView badge;

    public ThumbnailHolder(View view) {
        super(view);
        image = view.findViewById(R.id.image);
        badge = view.findViewById(R.id.image_id);
    }
}
