/*
 * Feeds a grid of GalleryItem thumbnails from the list passed in, keeping that list rather than a
 * copy. clear and removeItem therefore change the caller's list too, and the caller must notify
 * the adapter afterwards.
 */
package com.caltavia.gifcam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private Context context;
    List<GalleryItem> items;

    public GalleryAdapter(Context context, List<GalleryItem> items) {
        this.context = context;
        this.items = items;
    }

    public String getPath(int position) {
        return items.get(position).path;
    }

    public void clear() {
        items.clear();
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GalleryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids do not tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItem item = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused, but the image is set on every call, so it never keeps a
        // previous item's thumbnail. An item without a thumbnail shows no image.
        if (convertView == null) {
            // inflate the GridView item layout
            convertView = mInflater.inflate(R.layout.grid_item, null);
        }

        ImageView imageView = convertView.findViewById(R.id.gridItemImg);

        imageView.setImageBitmap(item.thumbnail);

        return convertView;
    }
}
