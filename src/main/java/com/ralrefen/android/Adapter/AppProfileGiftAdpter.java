/*
 * Lists received gifts from a JSONArray of entries with "gift_id" and "quantity", one row per
 * entry. Each gift's picture is found at run time as a drawable named "gft_" plus the id, and the
 * quantity is shown as "x" followed by the number.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AppProfileGiftAdpter extends RecyclerView.Adapter<AppProfileGiftAdpter.ViewHolder> {
    /**
     * The empty default is replaced by the constructor's array.
     */
    private JSONArray items = new JSONArray();
    private Context mContext;

    public AppProfileGiftAdpter(Context mContext, JSONArray items) {
        this.mContext = mContext;
        this.items = items;
    }


    @NonNull
    @Override
    public AppProfileGiftAdpter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_gift_rec, parent, false);
        return new AppProfileGiftAdpter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppProfileGiftAdpter.ViewHolder holder, int position) {
        try {
            String gift_id = items.getJSONObject(position).getString("gift_id");
             // getInt throws JSONException when quantity is missing or not a number, which goes to
             // the catch below.
             int total_cnt = items.getJSONObject(position).getInt("quantity");
            // Example: gift_id "7" gives the name "<package>:drawable/gft_7"; getIdentifier
            // returns 0 when no drawable has that name.
            String mDrawableName = "gft_" + gift_id;
            String packageName = mContext.getPackageName();
            String resName = packageName + ":drawable/" + mDrawableName;
            int resID = mContext.getResources().getIdentifier(resName, null, null);
            holder.gift_img.setImageResource(resID);
            // A malformed entry clears the row.
            holder.gift_cnt.setText("x" + total_cnt);
        } catch (JSONException e) {
            holder.gift_img.setImageDrawable(null);
            holder.gift_cnt.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // One row for each entry in the array.
        return items.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView gift_img;
        TextView gift_cnt;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            gift_img = itemView.findViewById(R.id.gift_img);
            gift_cnt = itemView.findViewById(R.id.gift_cnt);
        }
    }
}
