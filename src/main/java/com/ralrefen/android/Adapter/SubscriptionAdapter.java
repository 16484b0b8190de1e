/*
 * Shows three subscription plan rows from the sub_plan_item layout and records which row was
 * tapped last. Each tap stores the row's adapter position in lastIndex, marks that view as
 * selected and unmarks the previously tapped view. getSelectedItemIndex returns -1 until the first
 * tap.
 */
package com.ralrefen.android.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.R;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    private View lasView;
    private int lastIndex;

    public SubscriptionAdapter() {
        lasView = null;
        lastIndex = -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.sub_plan_item, parent, false);
        return new ViewHolder(view);
    }

    public int getSelectedItemIndex(){
        return lastIndex;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at three and onBindViewHolder sets nothing, so each row's content
        // comes entirely from the layout.
        return 3;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {}

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            lastIndex = getAdapterPosition();
            itemView.setSelected(true);
            // lasView is null before the first tap, so the guard skips the unselect step on that
            // tap.
            if(lasView != null)
                lasView.setSelected(false);
            lasView = itemView;
        }
    }
}
