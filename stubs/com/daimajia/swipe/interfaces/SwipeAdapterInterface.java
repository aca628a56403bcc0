package com.daimajia.swipe.interfaces;

/**
 * Stand-in for the daimajia swipe layout 1.1.x SwipeAdapterInterface: an adapter names the id of
 * the SwipeLayout inside each row.
 */
public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
