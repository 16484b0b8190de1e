/*
 * RecyclerView holder base that records the bound position and makes subclasses reset their views
 * on every bind.
 */
package com.ralrefen.android.Helper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private int mCurrentPosition;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Stores the position first, so a subclass's clear() can already read the new value through
     * getCurrentPosition.
     */
    public void onBind(int position) {
        mCurrentPosition = position;
        clear();
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    protected abstract void clear();
}
