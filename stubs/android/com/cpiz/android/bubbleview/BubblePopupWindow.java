// Stand-in for com.cpiz.android:bubbleview (not served here): a PopupWindow showing a bubble
// layout under an anchor view with the bubble's arrow pointing at it.
package com.cpiz.android.bubbleview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BubblePopupWindow extends PopupWindow {
    private final BubbleStyle bubble;
    private View anchor;

    public BubblePopupWindow(View contentView, BubbleStyle bubble) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.bubble = bubble;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Whether a tap on the bubble that no child handles closes it. */
    public void setCancelOnTouch(boolean cancel) {
        getContentView().setOnClickListener(cancel ? v -> dismiss() : null);
    }

    /** Whether a touch outside the bubble (or Back) closes it. */
    public void setCancelOnTouchOutside(boolean cancel) {
        setOutsideTouchable(cancel);
        setFocusable(cancel);
    }

    /** Shows the bubble below the anchor (ArrowDirection.Up), its arrow at the anchor's centre. */
    public void showArrowTo(View anchor, BubbleStyle.ArrowDirection direction) {
        this.anchor = anchor;
        bubble.setArrowDirection(direction);
        bubble.setArrowTo(anchor);
        showAsDropDown(anchor);
    }

    /** Also resizes a popup already showing; MATCH_PARENT is the anchor window's width. */
    @Override
    public void setWidth(int width) {
        boolean changed = width != getWidth(); // update() sets the width it applies, once more
        super.setWidth(width);
        if (changed && isShowing() && anchor != null) {
            update(anchor, width == ViewGroup.LayoutParams.MATCH_PARENT ? anchor.getRootView().getWidth() : width, -1);
        }
    }
}
