package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the daimajia swipe layout 1.1.x item manager (the package and class spellings are
 * the library's), written from this app's callers. It ties the SwipeLayout of each row to the
 * row's position (initialize for a new list row, updateConvertView for a reused one, bindView for
 * every recycler bind), keeps which positions are open, puts a rebound row in its position's state
 * and, in Mode.Single (the default), closes the other rows when one opens.
 */
public class SwipeItemAdapterMangerImpl implements SwipeItemMangerInterface {
    private final SwipeAdapterInterface adapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new LinkedHashSet<>();
    /** Every row layout this manager has seen, with its tracker. */
    private final Map<SwipeLayout, Tracker> shownLayouts = new HashMap<>();

    public SwipeItemAdapterMangerImpl(SwipeAdapterInterface adapter) {
        this.adapter = adapter;
    }

    public void initialize(View row, int position) {
        bindView(row, position);
    }

    public void updateConvertView(View row, int position) {
        bindView(row, position);
    }

    public void bindView(View row, int position) {
        SwipeLayout layout = row.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (layout == null)
            return;
        Tracker tracker = shownLayouts.get(layout);
        if (tracker == null) {
            tracker = new Tracker();
            shownLayouts.put(layout, tracker);
            layout.addSwipeListener(tracker);
        }
        tracker.position = position;
        if (openPositions.contains(position))
            layout.open(false);
        else
            layout.close(false);
    }

    /** Follows one row: its current position and whether it is open. */
    private class Tracker extends SimpleSwipeListener {
        int position;
        boolean open;

        @Override
        public void onOpen(SwipeLayout layout) {
            if (shownLayouts.get(layout) != this)
                return;
            open = true;
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
                closeOthers(layout);
            }
            openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (shownLayouts.get(layout) != this)
                return;
            open = false;
            openPositions.remove(position);
        }
    }

    private void closeOthers(SwipeLayout keep) {
        for (SwipeLayout layout : new ArrayList<>(shownLayouts.keySet())) {
            if (layout != keep)
                layout.close();
        }
    }

    @Override
    public void openItem(int position) {
        if (mode == Attributes.Mode.Single)
            openPositions.clear();
        openPositions.add(position);
        for (Map.Entry<SwipeLayout, Tracker> entry : new ArrayList<>(shownLayouts.entrySet())) {
            if (entry.getValue().position == position)
                entry.getKey().open();
            else if (mode == Attributes.Mode.Single)
                entry.getKey().close();
        }
    }

    @Override
    public void closeItem(int position) {
        openPositions.remove(position);
        for (Map.Entry<SwipeLayout, Tracker> entry : new ArrayList<>(shownLayouts.entrySet())) {
            if (entry.getValue().position == position)
                entry.getKey().close();
        }
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        Tracker kept = shownLayouts.get(layout);
        openPositions.clear();
        if (kept != null && kept.open)
            openPositions.add(kept.position);
        closeOthers(layout);
    }

    @Override
    public void closeAllItems() {
        openPositions.clear();
        closeOthers(null);
    }

    @Override
    public List<Integer> getOpenItems() {
        return new ArrayList<>(openPositions);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        List<SwipeLayout> open = new ArrayList<>();
        for (Map.Entry<SwipeLayout, Tracker> entry : shownLayouts.entrySet()) {
            if (entry.getValue().open)
                open.add(entry.getKey());
        }
        return open;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        closeAllItems();
    }
}
