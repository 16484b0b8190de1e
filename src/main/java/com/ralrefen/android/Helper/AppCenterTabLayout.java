package com.ralrefen.android.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout whose first and last tabs can be scrolled into the horizontal center, not just to the
 * edges.
 */
public class AppCenterTabLayout extends TabLayout {

    public AppCenterTabLayout(Context context) {
        super(context);
    }

    public AppCenterTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCenterTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Pad the tab strip so the first and last tabs can be scrolled to the center
        View firstTab = ((ViewGroup) getChildAt(0)).getChildAt(0);
        // Runs after every layout pass, since tab widths are only known once super.onLayout has
        // measured them. Assumes child 0 is the tab strip; an empty strip has no tabs to center,
        // so the pass leaves the padding as it is.
        View lastTab = ((ViewGroup) getChildAt(0)).getChildAt(((ViewGroup) getChildAt(0)).getChildCount() - 1);
        if (firstTab == null || lastTab == null) {
            return;
        }
        // Half the bar width minus half the first tab's width, e.g. bar 1080 and tab 200 gives 440
        // of start padding, so a scroll of 0 centers that tab.
        int start = (getWidth() / 2) - (firstTab.getWidth() / 2);
        int end = (getWidth() / 2) - (lastTab.getWidth() / 2);
        ViewCompat.setPaddingRelative(getChildAt(0), start, 0, end, 0);
    }
}
