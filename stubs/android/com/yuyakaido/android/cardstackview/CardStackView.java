// Stand-in for com.yuyakaido.android:card-stack-view (not served here): a RecyclerView showing its
// items as a CardStackLayoutManager stack; a horizontal drag on it moves the top card, swipe()
// throws the top card out to the right.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class CardStackView extends RecyclerView {

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            private float downX, downY;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                CardStackLayoutManager m = manager();
                if (m == null || !m.canDrag()) return false;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                    downY = e.getY();
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = e.getX() - downX;
                    // Only a mostly sideways move takes the drag here, unlike the library, whose
                    // cards can also be dragged up and down.
                    if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                CardStackLayoutManager m = manager();
                if (m == null) return;
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    m.drag(e.getX() - downX);
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    m.release();
                }
            }
        });
    }

    /** Swipes the top card out to the right, if the manager's SwipeableMethod allows it. */
    public void swipe() {
        CardStackLayoutManager m = manager();
        // This stub always swipes Right, unlike the library, whose swipe() takes its direction
        // from the manager's swipe animation setting.
        if (m != null) m.swipe(Direction.Right);
    }

    private CardStackLayoutManager manager() {
        return getLayoutManager() instanceof CardStackLayoutManager
                ? (CardStackLayoutManager) getLayoutManager() : null;
    }
}
