/*
 * Replacement for the CardStackView library's view (see CardStackLayoutManager): a RecyclerView,
 * usable from layout XML, that passes swipe(), rewind() and drags of its top card to its
 * CardStackLayoutManager. A data change (notifyDataSetChanged) shows the first card again.
 */
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class CardStackView extends RecyclerView {

    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (manager() != null) manager().scrollToPosition(0);
        }
    };

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Any layout manager is accepted here, unlike the library's CardStackView, which throws
     * IllegalArgumentException for one that is not a CardStackLayoutManager; with another one,
     * swipe() and rewind() do nothing and touches go to RecyclerView.
     */
    private CardStackLayoutManager manager() {
        return getLayoutManager() instanceof CardStackLayoutManager ? (CardStackLayoutManager) getLayoutManager() : null;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
    }

    public void swipe() {
        if (manager() != null) manager().swipe();
    }

    public void rewind() {
        if (manager() != null) manager().rewind();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (manager() == null) return super.onInterceptTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && manager().canDrag()
                && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CardStackLayoutManager manager = manager();
        if (manager == null) return super.onTouchEvent(event);
        float dx = event.getX() - downX, dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = manager.canDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) manager.drag(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) manager.release(dx, dy);
                dragging = false;
                break;
        }
        return true;
    }
}
