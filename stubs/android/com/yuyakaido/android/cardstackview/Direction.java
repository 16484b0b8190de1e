// Stand-in for com.yuyakaido.android:card-stack-view (not served here): the directions a card
// leaves the stack in. Only horizontal swiping is used by the project.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Direction {
    Left, Right;

    public static final List<Direction> HORIZONTAL = Collections.unmodifiableList(Arrays.asList(Left, Right));
}
