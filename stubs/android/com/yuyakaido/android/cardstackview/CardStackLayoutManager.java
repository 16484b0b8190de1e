// Stand-in for com.yuyakaido.android:card-stack-view (not served here): lays the adapter's items
// out as a stack, the top card (getTopPosition()) in front and up to visibleCount-1 cards behind
// it, each smaller and, with StackFrom.Bottom, peeking out below. The top card follows a
// horizontal drag (tilting up to maxDegree) and on release leaves the stack if it travelled
// swipeThreshold of the width in an allowed direction, else goes back; CardStackView.swipe()
// throws it out. The move is a ValueAnimator whose end does the bookkeeping and reports to the
// CardStackListener: onCardDisappeared, onCardSwiped, then onCardAppeared for the new top card.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private static final long SWIPE_MS = 200, CANCEL_MS = 150;

    private final float density;
    private final CardStackListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private Interpolator overlayInterpolator = new LinearInterpolator();

    private int topPosition;
    private int announced = RecyclerView.NO_POSITION;
    private float dragX;
    private ValueAnimator running;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.listener = listener;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = Math.max(1, visibleCount);
        requestLayout();
    }

    /** Vertical step, in dp, between the bottom edges of stacked cards (StackFrom.Bottom). */
    public void setTranslationInterval(float dp) {
        this.translationInterval = dp;
        requestLayout();
    }

    /** Each card behind is this much of the size of the card in front (0.9 = 10% smaller). */
    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
        requestLayout();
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

    /** Whether the top card can be dragged sideways by touch. */
    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    /** Shapes how the cards behind move up to the next place as the top card travels out. */
    public void setOverlayInterpolator(Interpolator overlayInterpolator) {
        this.overlayInterpolator = overlayInterpolator;
    }

    public int getTopPosition() {
        return topPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        topPosition = Math.min(topPosition, count);
        View top = null;
        // Back to front, so the top card is drawn last, over the others.
        for (int pos = Math.min(topPosition + visibleCount, count) - 1; pos >= topPosition; pos--) {
            View v = recycler.getViewForPosition(pos);
            addView(v);
            measureChildWithMargins(v, 0, 0);
            layoutDecoratedWithMargins(v, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            place(v, pos - topPosition);
            top = v;
        }
        if (top != null && announced != topPosition) {
            announced = topPosition;
            final View view = top;
            final int pos = topPosition;
            // Reported after the layout pass, so the listener may touch views and the adapter.
            main.post(() -> listener.onCardAppeared(view, pos));
        }
    }

    boolean canDrag() {
        return swipeableMethod != SwipeableMethod.None && canScrollHorizontal && running == null
                && findViewByPosition(topPosition) != null;
    }

    void drag(float dx) {
        if (running != null) return;
        dragX = dx;
        placeAll();
        listener.onCardDragging(dx < 0 ? Direction.Left : Direction.Right, ratio());
    }

    void release() {
        if (running != null) return;
        Direction d = dragX < 0 ? Direction.Left : Direction.Right;
        if (dragX != 0 && ratio() >= swipeThreshold && directions.contains(d)) {
            animateTo(d, SWIPE_MS);
        } else {
            animateTo(null, CANCEL_MS);
        }
    }

    void swipe(Direction d) {
        if (running != null) running.end();
        if (swipeableMethod == SwipeableMethod.None || topPosition >= getItemCount()) return;
        animateTo(d, SWIPE_MS);
    }

    /** Moves the top card out towards d, or back to its place when d is null. */
    private void animateTo(final Direction d, long ms) {
        float target = d == null ? 0 : (d == Direction.Left ? -1.5f : 1.5f) * getWidth();
        running = ValueAnimator.ofFloat(dragX, target);
        running.setDuration(ms);
        running.addUpdateListener(a -> {
            dragX = (float) a.getAnimatedValue();
            placeAll();
        });
        running.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running = null;
                if (d == null) {
                    dragX = 0;
                    placeAll();
                    listener.onCardCanceled();
                    return;
                }
                View old = findViewByPosition(topPosition);
                if (old != null) listener.onCardDisappeared(old, topPosition);
                topPosition++;
                dragX = 0;
                listener.onCardSwiped(d);
                requestLayout();
            }
        });
        running.start();
    }

    private float ratio() {
        return getWidth() == 0 ? 0 : Math.min(1f, Math.abs(dragX) / getWidth());
    }

    private void placeAll() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            place(v, getPosition(v) - topPosition);
        }
    }

    /** Sets the drag offset and tilt of the top card (index 0) or the stacked look of the others. */
    private void place(View v, int index) {
        if (index <= 0) {
            v.setTranslationX(dragX);
            v.setTranslationY(0);
            v.setRotation(Math.signum(dragX) * ratio() * maxDegree);
            v.setScaleX(1);
            v.setScaleY(1);
            return;
        }
        // Cards behind move towards the next place as the top card travels out.
        float step = index - overlayInterpolator.getInterpolation(ratio());
        float scale = 1 - step * (1 - scaleInterval);
        v.setTranslationX(0);
        v.setRotation(0);
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setTranslationY(stackFrom == StackFrom.Bottom
                ? step * translationInterval * density + v.getHeight() * (1 - scale) / 2 : 0);
    }
}
