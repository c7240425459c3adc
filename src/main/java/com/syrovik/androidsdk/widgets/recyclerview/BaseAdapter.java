/*
 * Keeps adapter items in a list that subclasses fill; getItemCount and getItem read it directly,
 * so getItem throws for an out-of-range position. Subclasses bind rows and can reach the click
 * listener, which stays null until set.
 */
package com.syrovik.androidsdk.widgets.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items, with a listener for clicked items.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    protected final List<T> data = new ArrayList<>();
    protected OnItemClickListener<T> onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
