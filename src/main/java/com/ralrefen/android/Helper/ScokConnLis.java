/*
 * Callbacks for connection state changes; getConnXmEst defaults to doing nothing, so implementers
 * may leave it out.
 */
package com.ralrefen.android.Helper;

public interface ScokConnLis {
    public void getConnEst(boolean conn);
    public void getConnClose(boolean conn);
    public void getConnSoc(boolean conn);
    default public void getConnXmEst(boolean conn){}
}
