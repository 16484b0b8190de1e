/*
 * Binds a list of ChatGiftModel gifts to rows that show an image resource and a coin count. Each
 * row's click is reported to a GiftListener. Each holder registers itself as its own click
 * listener once, and looks up the model by adapter position only when it is clicked.
 */
package com.ralrefen.android.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Model.ChatGiftModel;
import com.ralrefen.android.R;

import java.util.List;

public class AppStikerAdapterNew extends RecyclerView.Adapter<AppStikerAdapterNew.ViewHolder> {

    /**
     * Held by reference, not copied. Changes made to the list by its owner show up only after the
     * owner calls a notify method on this adapter.
     */
    private List<ChatGiftModel> data;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stiker_chat_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getImageRes must return a drawable resource id, because it goes straight to
        // setImageResource.
        holder.img.setImageResource(data.get(position).getImageRes());
        holder.tvCoin.setText(String.valueOf(data.get(position).getCoins()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    private ChatGiftModel.GiftListener listener;

    public AppStikerAdapterNew(List<ChatGiftModel> data, ChatGiftModel.GiftListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView img;
        private TextView tvCoin;

        public ViewHolder(View itemView) {
            super(itemView);
            // The listener is attached once per holder, not per bind. The clicked item is found
            // from the holder's current position, so recycled holders report the gift they now
            // show.
            itemView.setOnClickListener(this);
            img = itemView.findViewById(R.id.img_gift_item);
            tvCoin = itemView.findViewById(R.id.tv_coin_item);
        }

        @Override
        public void onClick(View v) {
            if (listener!=null){
                // A null listener makes clicks do nothing.
                listener.onGiftClickListener(data.get(getAdapterPosition()));
            }
        }
    }
}
