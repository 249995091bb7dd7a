/*
 * Replacement for the CardStackView library (yuyakaido), which no registry serves. This layout
 * manager fills its CardStackView with the card at the top position of the adapter. The card
 * leaves by CardStackView.swipe() (in the SwipeAnimationSetting's direction) or by a drag past the
 * swipe threshold in an allowed direction, and CardStackView.rewind() brings the last one back;
 * both take effect at once, without animation. The CardStackListener hears each step.
 */
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private final CardStackListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int topPosition;
    private int appearedPosition = RecyclerView.NO_POSITION;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
    // Only the top card is shown and cards move at once, so these shape nothing.
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8f;
    private float scaleInterval = 0.95f;
    private RewindAnimationSetting rewindAnimationSetting = new RewindAnimationSetting.Builder().build();

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (topPosition >= state.getItemCount()) return;
        View top = recycler.getViewForPosition(topPosition);
        addView(top);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        top.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layoutDecorated(top, getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        settle(top);
        if (appearedPosition != topPosition) {
            int position = appearedPosition = topPosition;
            main.post(() -> listener.onCardAppeared(top, position));
        }
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position > getItemCount()) return;
        topPosition = position;
        requestLayout();
    }

    boolean canDrag() {
        return swipeableMethod.manual() && topPosition < getItemCount();
    }

    void swipe() {
        if (swipeableMethod.automatic()) swipe(swipeAnimationSetting.direction);
    }

    private void swipe(Direction direction) {
        if (topPosition >= getItemCount()) return;
        listener.onCardDisappeared(findViewByPosition(topPosition), topPosition);
        topPosition++;
        listener.onCardSwiped(direction);
        requestLayout();
    }

    void rewind() {
        if (topPosition == 0) return;
        topPosition--;
        listener.onCardRewound();
        requestLayout();
    }

    /** The top card follows a drag by (dx, dy) on the axes it may move along. */
    void drag(float dx, float dy) {
        View top = findViewByPosition(topPosition);
        if (top == null) return;
        dx = canScrollHorizontal ? dx : 0;
        dy = canScrollVertical ? dy : 0;
        top.setTranslationX(dx);
        top.setTranslationY(dy);
        top.setRotation(getWidth() == 0 ? 0 : maxDegree * dx / getWidth());
        listener.onCardDragging(direction(dx, dy), ratio(dx, dy));
    }

    /** A drag ends: past the threshold in an allowed direction the card is swiped, else it goes back. */
    void release(float dx, float dy) {
        View top = findViewByPosition(topPosition);
        if (top == null) return;
        dx = canScrollHorizontal ? dx : 0;
        dy = canScrollVertical ? dy : 0;
        settle(top);
        Direction direction = direction(dx, dy);
        if (ratio(dx, dy) >= swipeThreshold && directions.contains(direction)) {
            swipe(direction);
        } else {
            listener.onCardCanceled();
        }
    }

    private static void settle(View card) {
        card.setTranslationX(0);
        card.setTranslationY(0);
        card.setRotation(0);
    }

    private static Direction direction(float dx, float dy) {
        if (Math.abs(dx) >= Math.abs(dy)) return dx < 0 ? Direction.Left : Direction.Right;
        return dy < 0 ? Direction.Top : Direction.Bottom;
    }

    /** How far the card has moved, as a share of the view's size along its direction (up to 1). */
    private float ratio(float dx, float dy) {
        boolean horizontal = Math.abs(dx) >= Math.abs(dy);
        float size = horizontal ? getWidth() : getHeight();
        return size == 0 ? 0 : Math.min(1f, Math.abs(horizontal ? dx : dy) / size);
    }

    public int getTopPosition() {
        return topPosition;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public void setTranslationInterval(float translationInterval) {
        this.translationInterval = translationInterval;
    }

    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
    }

    public void setSwipeThreshold(float swipeThreshold) {
        this.swipeThreshold = swipeThreshold;
    }

    public void setMaxDegree(float maxDegree) {
        this.maxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    public void setRewindAnimationSetting(RewindAnimationSetting rewindAnimationSetting) {
        this.rewindAnimationSetting = rewindAnimationSetting;
    }
}
