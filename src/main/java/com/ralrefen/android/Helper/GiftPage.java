/*
 * Builds one page of the gift picker. It inflates a layout, fills that layout's grid RecyclerView
 * from the given gift list through AppStikerAdapterNew, and exposes the root through getView for
 * the host to attach.
 */
package com.ralrefen.android.Helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppStikerAdapterNew;
import com.ralrefen.android.Model.ChatGiftModel;
import com.ralrefen.android.R;

import java.util.List;

public class GiftPage {

    private View view;

    public GiftPage(List<ChatGiftModel> originalGiftsList, Context context, ChatGiftModel.GiftListener listener) {
        view = LayoutInflater.from(context).inflate(R.layout.gift_page_frag, null);
        RecyclerView stickerPageview = view.findViewById(R.id.rv_list_gift);
        // Four columns, so 10 gifts lay out as rows of 4, 4 and 2.
        stickerPageview.setLayoutManager(new GridLayoutManager(context, 4));
        AppStikerAdapterNew btmAdapter = new AppStikerAdapterNew(originalGiftsList, listener);
        stickerPageview.setAdapter(btmAdapter);

    }

    public View getView() {
        return view;
    }

}
