package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the daimajia swipe layout 1.1.x SwipeLayout (not served by any registry), written
 * from this app's callers. A row with two children: the first is the view behind (laid against the
 * right edge), the last is the surface. A horizontal drag to the left, or open(), slides the
 * surface left by the width of the view behind; a drag back, or close(), slides it home. Listeners
 * hear onStartOpen when the surface leaves home, onOpen when it is fully open, onStartClose when
 * it leaves the open place, onClose when it is home again, onUpdate while it moves and
 * onHandRelease when the finger lifts.
 */
public class SwipeLayout extends FrameLayout {

    /** LayDown: the view behind stays in place while the surface slides off it. */
    public enum ShowMode { LayDown }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private ShowMode showMode = ShowMode.LayDown;
    /** Surface offset last reported to the listeners (0 = closed, -range = open). */
    private float reportedOffset;
    /** Set by open(false) before the row has a size; applied at the next layout. */
    private boolean openOnLayout;
    private boolean dragging;
    private float downX, downY, dragStartOffset;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        if (range() == 0) {
            openOnLayout = true;
            return;
        }
        slideTo(-range(), smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        openOnLayout = false;
        slideTo(0, smooth);
    }

    //region Layout
    private View surface() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /** How far the surface slides: the width of the view behind it. */
    private int range() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2)
            return;
        View behind = getChildAt(0);
        int end = right - left - getPaddingRight();
        behind.layout(end - behind.getMeasuredWidth(), behind.getTop(), end, behind.getBottom());
        if (openOnLayout && range() > 0) {
            openOnLayout = false;
            slideTo(-range(), false);
        }
    }
    //endregion

    //region Moving
    private void slideTo(float offset, boolean smooth) {
        View surface = surface();
        if (surface == null)
            return;
        surface.animate().cancel();
        if (!smooth || !isAttachedToWindow()) {
            surface.setTranslationX(offset);
            report();
            return;
        }
        surface.animate().translationX(offset).setDuration(200)
                .setUpdateListener(animation -> report())
                .withEndAction(this::report)
                .start();
    }

    /** Tells the listeners how the surface moved since the last report. */
    private void report() {
        View surface = surface();
        if (surface == null)
            return;
        float previous = reportedOffset;
        float offset = surface.getTranslationX();
        float open = -range();
        if (offset == previous)
            return;
        reportedOffset = offset;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (previous == 0)
                listener.onStartOpen(this);
            else if (previous == open)
                listener.onStartClose(this);
            listener.onUpdate(this, (int) offset, 0);
            if (offset == 0)
                listener.onClose(this);
            else if (offset == open)
                listener.onOpen(this);
        }
    }
    //endregion

    //region Touch
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();
            velocityTracker.clear();
        }
        if (velocityTracker != null)
            velocityTracker.addMovement(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(event);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(event);
                if (dragging) {
                    float offset = dragStartOffset + event.getX() - downX;
                    surface().setTranslationX(Math.max(-range(), Math.min(0, offset)));
                    report();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startDragIfHorizontal(MotionEvent event) {
        if (dragging || surface() == null || range() == 0)
            return;
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            downX = event.getX();
            surface().animate().cancel();
            dragStartOffset = surface().getTranslationX();
            ViewParent parent = getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /** After a drag: a fling decides, otherwise the nearer end. */
    private void release() {
        float xvel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
        }
        for (SwipeListener listener : new ArrayList<>(listeners))
            listener.onHandRelease(this, xvel, 0);
        boolean open;
        if (xvel <= -minFlingVelocity)
            open = true;
        else if (xvel >= minFlingVelocity)
            open = false;
        else
            open = surface().getTranslationX() < -range() / 2f;
        if (open)
            open(true);
        else
            close(true);
    }
    //endregion
}
