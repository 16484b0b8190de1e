/*
 * Lists membership plans from a list of MemModel, showing each plan's title and its price followed
 * by USD, and tracks one tapped plan as the selection. A tap marks the row's view as selected and
 * records its adapter position in checkedPosition, or resets that to -1 when the same position is
 * tapped again. It then clears the selected state of the previously tapped view. Callers read the
 * chosen index through getSelectedItemIndex.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Model.MemModel;
import com.ralrefen.android.R;

import java.util.List;

public class SubsVipAdapter extends RecyclerView.Adapter<SubsVipAdapter.ViewHolder> {

    private List<MemModel> items;
    /**
     * View tapped most recently, kept so the next tap can unset its selected state. It is null
     * until the first tap.
     */
    private View lasView;
    private Context context;
    /**
     * Adapter position of the chosen plan, or -1 when no plan is chosen; it starts at -1.
     */
    private int checkedPosition;

    public SubsVipAdapter(Context ctx,List<MemModel> items) {
        this.items = items;
        lasView = null;
        checkedPosition = -1;
        context = ctx;
    }

    @Override
    public SubsVipAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.subs_vip_item, parent, false);
        return new SubsVipAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubsVipAdapter.ViewHolder holder, final int position) {
        holder.setData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedItemIndex(){
        return checkedPosition;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView item_price,item_title;

        public ViewHolder(View itemView) {
            super(itemView);
            item_price = itemView.findViewById(R.id.item_price);
            item_title = itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemView.setSelected(true);
            if(checkedPosition != getAdapterPosition()){
                // Requests a rebind of the previously chosen row before checkedPosition moves to
                // the tapped one.
                notifyItemChanged(checkedPosition);
                checkedPosition = getAdapterPosition();
            }else{
                // A second tap on the already chosen row resets the index to -1.
                checkedPosition = -1;
            }

            if(lasView != null)
                lasView.setSelected(false);
            lasView = itemView;
        }

        void setData(MemModel data) {
            item_title.setText(data.getTitle());
            // The price is joined with a space and USD, so a price of 9.99 reads "9.99 USD".
            item_price.setText(data.getPrice()+" USD");
        }
    }
}
