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
    private final List<ItemModel> newItems;

    public CardStackCallback(List<ItemModel> old, List<ItemModel> newItems) {
        this.old = old;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return old.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return old.get(oldItemPosition).getUserId().equals(newItems.get(newItemPosition).getUserId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ItemModel o = old.get(oldItemPosition);
        ItemModel n = newItems.get(newItemPosition);
        return o.getImage().equals(n.getImage()) && o.getName().equals(n.getName())
                && o.getCallRate().equals(n.getCallRate()) && o.getLocation().equals(n.getLocation())
                && o.getLv() == n.getLv() && o.getUsr_age() == n.getUsr_age();
    }
}
