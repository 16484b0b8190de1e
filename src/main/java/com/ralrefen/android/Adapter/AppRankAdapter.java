/*
 * Shows a leaderboard from a JSONArray of user entries, ranked by list order so the first entry is
 * rank 1. Binding fills name, points and rank, loads the avatar with a gender-based fallback
 * drawable, and turns the two-letter location into a flag emoji plus the country's display name.
 * When an entry's user_id equals the stored "username", its rank is reported through
 * rankPosInterface. Tapping a row opens AppUsrProfileActivity with the user's details as extras.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.rankPosInterface;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRankAdapter extends RecyclerView.Adapter<AppRankAdapter.ViewHolder>  {
    // regional indicator symbol A; two of them shifted by letter form a flag emoji
    int flagOffset = 0x1F1E6;
    /**
     * Code point of 'A', subtracted so that 'A' maps to offset 0 from the regional indicator base.
     */
    int asciiOffset = 0x41;
    JSONArray items;
    Context mContext;
    /**
     * Receives the signed-in user's 1-based rank when that user's row is bound.
     */
    private rankPosInterface mCallBack;

    public AppRankAdapter(Context mContext, JSONArray list,rankPosInterface mCallBack) {
        this.items = list;
        this.mContext = mContext;
        this.mCallBack = mCallBack;
    }

    /**
     * Replaces the whole array and rebinds every row, so ranks follow the new order.
     */
    public void updateItems(JSONArray list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppRankAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item, parent, false);
        return new AppRankAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        try {
            // Every key, call_rate included, is read before any view changes, so a missing or
            // mistyped one sends the row straight to the catch block.
            JSONObject referal = items.getJSONObject(position);
            final String user_id = referal.getString("user_id");
            final String points = referal.getString("points");
            final String name = referal.getString("name");
            referal.getInt("call_rate");
            final String image = referal.getString("profile_image");
            final String age = referal.getString("age");
            final String country = referal.getString("location");
            final String gender = referal.getString("gender");
            holder.rank_user_name.setText(name);

            holder.rank_user_ponts.setText(points);
            holder.user_rank_pos.setText((position + 1) + "");
            // Fires on every bind of the user's own row, so the callback may run again each time
            // that row scrolls back into view.
            if (user_id.equals(UtilSh.getString("username", ""))) {
                mCallBack.updatePosRank(position + 1);
            }
            // Gender "1" selects the girl drawable and any other value the boy one; with no image
            // URL the drawable itself is loaded, otherwise it is the placeholder while the URL
            // loads.
            if (image.equals("")) {
                if (gender.equals("1")) {
                    Glide.with(mContext).load(R.drawable.ic_girl).circleCrop()
                            .into(holder.rank_user_image);
                } else {
                    Glide.with(mContext).load(R.drawable.ic_boy).circleCrop()
                            .into(holder.rank_user_image);
                }
            } else {
                if (gender.equals("1")) {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl).circleCrop()
                            .into(holder.rank_user_image);
                } else {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy).circleCrop()
                            .into(holder.rank_user_image);
                }

            }
            holder.user_rank_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AppUsrProfileActivity.class);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("name", name);
                    // age and gender are parsed only at tap time, so a non-numeric value throws
                    // NumberFormatException here rather than during bind.
                    intent.putExtra("age", Integer.parseInt(age));
                    intent.putExtra("gender", Integer.parseInt(gender));
                    intent.putExtra("location", country);
                    intent.putExtra("image", image);
                    intent.putExtra("is_verified", 1);
                    mContext.startActivity(intent);
                }
            });
            // Expects a two-letter upper-case country code; "IN" gives 0x1F1E6+8 and 0x1F1E6+13,
            // the flag pair. A shorter string gets no flag.
            String flag = "";
            if (country.length() >= 2) {
                int firstLetter = Character.codePointAt(country, 0) - asciiOffset + flagOffset;
                int secondLetter = Character.codePointAt(country, 1) - asciiOffset + flagOffset;
                flag = new String(Character.toChars(firstLetter)) +
                        new String(Character.toChars(secondLetter));
            }
            // For a location shorter than two characters the flag is empty, so the text starts
            // with a space before the display name.
            String con_country = flag + " " + new Locale("", country).getDisplayCountry();
            holder.rank_usr_country_flag.setText(con_country);

        } catch (
                JSONException e) {
            // Blanks every field and drops the listener so a recycled holder neither shows the
            // previous user's data nor opens their profile.
            holder.rank_user_name.setText("");
            holder.rank_user_ponts.setText("");
            holder.user_rank_pos.setText("");
            holder.rank_usr_country_flag.setText("");
            Glide.with(mContext).clear(holder.rank_user_image);
            holder.user_rank_ll.setOnClickListener(null);
        }

    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView user_rank_lavel;
        /**
         * These initializers run after super(itemView) has set itemView, so the lookups find the
         * views of the inflated row.
         */
        TextView rank_user_name = itemView.findViewById(R.id.rank_user_name);  ;
        TextView rank_user_ponts  = itemView.findViewById(R.id.rank_user_ponts); ;
        LinearLayout user_rank_ll  = itemView.findViewById(R.id.user_rank_ll);
        TextView user_rank_pos = itemView.findViewById(R.id.user_rank_pos);
        ImageView rank_user_image = itemView.findViewById(R.id.rank_user_image);
        TextView rank_usr_country_flag = itemView.findViewById(R.id.rank_usr_country_flag);
        public ViewHolder(View itemView) {
            super(itemView);
        }

    }
}
