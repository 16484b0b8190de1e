/*
 * Shows a daily reward ladder with one row per entry in the JSONArray, numbered from 1 and
 * labelled with its "points". Rows up to the given 1-based day are marked claimed with a check.
 * The row after them is the one to claim and is highlighted once 24 hours have passed since
 * last_reward_time, and later rows are inert. With no reward yet (time 0) only the first row is
 * active. Taps go to AppRewActivity.updateReward, so the context must be that activity.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppRewActivity;
import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AppRwAdapter extends RecyclerView.Adapter<AppRwAdapter.ViewHolder> {

    Context context;
    /**
     * Zero-based index of the last claimed row: a day of 3 is stored as 2.
     */
    int day;
    JSONArray reward_values;
    /**
     * Time of the last claim in milliseconds, compared against System.currentTimeMillis(); 0 means
     * nothing claimed yet.
     */
    long last_reward_time;

    public AppRwAdapter(Context ctx, int mday, long reward_time, JSONArray arr) {
        context = ctx;
        day = mday-1;
        reward_values = arr;
        last_reward_time = reward_time;
    }

    /**
     * Takes a new 1-based day and claim time and rebinds every row.
     */
    public void refreshView(int mDay, long s_time) {
        day  = mDay-1;
        last_reward_time = s_time;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.app_dl_rw_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.tvIndex.setText(String.valueOf(position + 1));
        // Reset to the layout's own drawables first, because a recycled holder may still carry the
        // highlight or check from another row.
        holder.reward_item.setBackground(holder.defaultBackground);
        holder.reward_taken_status.setImageDrawable(holder.defaultStatus);
        int dDay = day;
        try {
            // A missing points key is ignored and leaves the text from the holder's previous use.
            holder.rewad_viw.setText(reward_values.getJSONObject(position).getString("points"));
        } catch (JSONException e) {
        }
        // Nothing claimed yet: only row 0 is highlighted and clickable.
        if (last_reward_time == 0) {
            if (position == 0) {
                holder.reward_item.setBackground(ContextCompat.getDrawable(context, R.drawable.border_flat_active));
                holder.reward_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AppRewActivity) context).updateReward(view);
                    }
                });
            } else {
                holder.reward_item.setOnClickListener(null);
            }
        } else if (position <= dDay && last_reward_time > 0 ||
                position > dDay + 1 && last_reward_time > 0) {
            holder.reward_item.setOnClickListener(null);
            if (position <= dDay) {
                holder.reward_taken_status.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dcheck));
            }
        } else {
            // next reward is highlighted once a full day has passed since the last one
            if (System.currentTimeMillis() > last_reward_time + 86400000) {
                holder.reward_item.setBackground(ContextCompat.getDrawable(context, R.drawable.border_flat_active));
            }
            // The next row is clickable even before the day has passed; only the highlight depends
            // on the time.
            holder.reward_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AppRewActivity) context).updateReward(view);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row for each reward value in the array.
        return reward_values.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView rewad_viw;
        LinearLayout reward_item;
        ImageView reward_taken_status;
        Drawable defaultBackground;
        Drawable defaultStatus;

        public ViewHolder(@NonNull View view) {
            super(view);
            tvIndex = view.findViewById(R.id.reward_day);
            reward_item = view.findViewById(R.id.reward_item);
            rewad_viw = view.findViewById(R.id.btn_item_rew);
            reward_taken_status = view.findViewById(R.id.reward_taken_status);
            // Captured once from the inflated layout, before any bind alters them, so each bind
            // can restore them.
            defaultBackground = reward_item.getBackground();
            defaultStatus = reward_taken_status.getDrawable();
        }
    }
}
