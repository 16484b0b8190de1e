/*
 * Callback that receives an updated rank position as an int.
 */
package com.ralrefen.android.Helper;

public interface rankPosInterface {
    public void updatePosRank(int rank_pos);
}
