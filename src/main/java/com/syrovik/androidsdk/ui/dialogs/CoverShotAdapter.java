/*
 * Shows bitmaps as grid or list thumbnails. Items are added or cleared one at a time, and each
 * change refreshes the whole list. A tap on a thumbnail passes that bitmap and its position to the
 * item click listener held by the base adapter.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

public class CoverShotAdapter extends BaseAdapter<Bitmap, CoverShotAdapter.ViewHolder> {

    public void addItem(Bitmap bitmap) {
        data.add(bitmap);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_thumb, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.ivThumb.setImageBitmap(getItem(position));
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The listener exists only while the holder is attached and is removed on detach. It reads
        // the adapter position at tap time, so a move after binding still reports the right item.
        holder.ivThumb.setOnClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();
            onItemClickListener.onItemClick(getItem(adapterPosition), adapterPosition);
        });
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.ivThumb.setOnClickListener(null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivThumb;

        public ViewHolder(View itemView) {
            super(itemView);
            // The thumbnail view is looked up once per inflated item, not on each bind.
            ivThumb = itemView.findViewById(R.id.iv_thumb);
        }
    }
}
