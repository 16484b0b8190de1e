// Stand-in for com.yuyakaido.android:card-stack-view (not served here): where the cards behind
// the top card peek out. None: hidden behind it; Bottom: below it.
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None, Bottom
}
