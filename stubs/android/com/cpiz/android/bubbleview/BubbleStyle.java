// Stand-in for com.cpiz.android:bubbleview (not served here): what a bubble view lets its popup
// set, the arrow's direction and the view it points at.
package com.cpiz.android.bubbleview;

import android.view.View;

public interface BubbleStyle {
    enum ArrowDirection {
        /** No arrow. */
        None,
        /** Arrow on the top edge, pointing up at a view above the bubble. */
        Up
    }

    void setArrowDirection(ArrowDirection direction);

    /** Points the arrow at the view with this id in the same window. */
    void setArrowTo(int viewId);

    void setArrowTo(View view);
}
