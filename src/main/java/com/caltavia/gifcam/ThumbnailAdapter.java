/*
 * Shows a list of ImageItem as thumbnails decoded from each item's file. Clicks and long clicks go
 * to the two listeners, the border reflects each item's selected flag, and the badge appears only
 * on the item whose key equals selectedKey. toggleItem and setSelectedKey change that state and
 * redraw every row, and getSelection reads the flags back by position.
 */
package com.caltavia.gifcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {

    /**
     * The callback interface used by the ThumbnailAdapter when views are clicked.
     */
    public interface OnItemClickListener {

        /**
         * Called when the view is clicked.
         *
         * @param item ImageItem identifying the view.
         */
        void onItemClick(ImageItem item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ImageItem item);
    }

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * The caller's list is used as given, so changes to it show on the next rebind.
     */
    private ArrayList<ImageItem> items;
    String selectedKey;
    BitmapFactory.Options decodeOptions;

    public ThumbnailAdapter(Context context, ArrayList<ImageItem> items,
                            OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        // The badge starts on the item whose key is "0".
        this.selectedKey = "0";
        decodeOptions = new BitmapFactory.Options();
        // BitmapFactory rounds this down to a power of two, so decoding uses 1/4 of width and
        // height; a 720x1280 frame becomes 180x320.
        decodeOptions.inSampleSize = 5;
    }

    @Override
    public int getItemCount() {
          return items != null ? items.size() : 0;
    }

    public void toggleItem(ImageItem item) {
        item.toggleSelected();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, final int position) {
        bindItem(holder, items.get(position), clickListener, longClickListener);
    }

    public void bindItem(ThumbnailHolder holder, final ImageItem item
            , final OnItemClickListener listener, final OnItemLongClickListener longClickListener) {

        File file = new File(item.getPath());
        // A missing file leaves the recycled view showing its previous bitmap.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
            holder.image.setImageBitmap(bitmap);
        }

        // Listeners are set on every bind so a reused holder reports its current item.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item);
            }
        });

        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onItemLongClick(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        if (item.isSelected())
            holder.image.setBackgroundResource(R.drawable.white_bg_stroke);
        else
            holder.image.setBackgroundResource(R.drawable.disable_bg_stroke);

        holder.badge.setVisibility(item.getKey().equals(selectedKey) ? View.VISIBLE : View.GONE);
    }

    public void setSelectedKey(String key) {
        selectedKey = key;
        notifyDataSetChanged();
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_item, parent, false);
        return new ThumbnailHolder(convertView);
    }

    public boolean isItemUnselected(int position) {
        return !items.get(position).isSelected();
    }

    public SparseBooleanArray getSelection() {
        SparseBooleanArray selection = new SparseBooleanArray();
        int index = 0;
        // Every position gets an explicit entry, false included.
        for (ImageItem item : items) {
            if (item.isSelected())
                selection.put(index, true);
            else
                selection.put(index, false);
            index++;
        }
        return selection;
    }
}
