/*
 * Callback that hands an updated integer coin count to its implementer.
 */
package com.ralrefen.android.Helper;

public interface CoinUpInter {
    public void setCurCoin(int newCoin);
}
