// Stand-in for com.yuyakaido.android:card-stack-view (not served here): what CardStackLayoutManager
// reports about the top card.
package com.yuyakaido.android.cardstackview;

import android.view.View;

public interface CardStackListener {
    /** The top card is being dragged; ratio 0..1 of the stack's width. */
    void onCardDragging(Direction direction, float ratio);

    /** The top card left the stack; getTopPosition() is already the next card. */
    void onCardSwiped(Direction direction);

    /** Part of the interface the project implements; this stand-in has no rewind, so never called. */
    void onCardRewound();

    /** A drag ended under the swipe threshold and the card went back. */
    void onCardCanceled();

    /** The card at position became the top card. */
    void onCardAppeared(View view, int position);

    /** The top card at position is leaving (called just before onCardSwiped). */
    void onCardDisappeared(View view, int position);
}
