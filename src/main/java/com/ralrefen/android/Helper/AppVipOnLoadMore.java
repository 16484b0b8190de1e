/*
 * Single no-argument callback; implementers supply the load-more action that a caller triggers.
 */
package com.ralrefen.android.Helper;

public interface AppVipOnLoadMore {
    void onLoadMore();
}
