package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

/**
 * Stand-in for the daimajia swipe layout 1.1.x RecyclerSwipeAdapter, written from this app's
 * callers: a RecyclerView adapter whose subclasses name the SwipeLayout id of their rows and call
 * mItemManger.bindView for each bound row, so a row keeps its position's open or closed state.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements SwipeAdapterInterface {
    protected SwipeItemAdapterMangerImpl mItemManger = new SwipeItemAdapterMangerImpl(this);

    public void closeAllItems() {
        mItemManger.closeAllItems();
    }
}
