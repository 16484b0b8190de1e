// Stand-in for com.yuyakaido.android:card-stack-view (not served here): whether the top card may
// be swiped, by CardStackView.swipe() and by dragging (AutomaticAndManual) or not at all (None).
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual, None
}
