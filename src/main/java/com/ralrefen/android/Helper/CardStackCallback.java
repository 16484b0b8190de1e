package com.ralrefen.android.Helper;

import androidx.recyclerview.widget.DiffUtil;

import com.ralrefen.android.Model.ItemModel;

import java.util.List;

/**
 * Diff of two card lists for the match stack: a card is the same item when it shows the same
 * user, and unchanged when everything the card displays is equal.
 */
public class CardStackCallback extends DiffUtil.Callback {
    private final List<ItemModel> old;
    private final List<ItemModel> baru;

    public CardStackCallback(List<ItemModel> old, List<ItemModel> baru) {
        this.old = old;
        this.baru = baru;
    }

    @Override
    public int getOldListSize() {
        return old.size();
    }

    @Override
    public int getNewListSize() {
        return baru.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return old.get(oldItemPosition).getUserId().equals(baru.get(newItemPosition).getUserId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ItemModel o = old.get(oldItemPosition);
        ItemModel n = baru.get(newItemPosition);
        return o.getImage().equals(n.getImage()) && o.getNama().equals(n.getNama())
                && o.getUsia().equals(n.getUsia()) && o.getKota().equals(n.getKota())
                && o.getLv() == n.getLv() && o.getUsr_age() == n.getUsr_age();
    }
}
