/*
 * Binds a list of ItemModel entries to cards inflated from match_prof_card, one card per list
 * position. The adapter holds the caller's list by reference, and setItems swaps it without
 * notifying the RecyclerView, so the caller must request a redraw afterwards. Each bind fills in
 * the name, a flag and country name, a Live or Online badge, and an image that Glide loads with
 * caching turned off. A tap on the image opens AppUsrProfileActivity with that entry's fields as
 * extras.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Model.ItemModel;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Locale;

public class CardStackAdapter extends RecyclerView.Adapter<CardStackAdapter.ViewHolder> {

    /**
     * The list is shared with the caller: getItems hands back this same object, so edits made
     * through it appear at the next bind.
     */
    private List<ItemModel> items;
    /**
     * Used for Glide, for resources and for starting the profile activity from a click.
     */
    private Context context;

    public CardStackAdapter(Context context, List<ItemModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_prof_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<ItemModel> getItems() {
        return items;
    }

    /**
     * Only replaces the reference. Positions already on screen keep their old data until the
     * RecyclerView is told the data changed.
     */
    public void setItems(List<ItemModel> items) {
        this.items = items;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView callRate;
        TextView location;
        TextView is_lv;
        ImageView image;
        TextView online_match_info;

        // Regional indicator symbol for 'A'; maps a two-letter country code to a flag emoji
        int flagOffset = 0x1F1E6;
        /**
         * Code point of 'A'. Subtracting it turns each letter into an index from 0 to 25, which is
         * then added to flagOffset.
         */
        int asciiOffset = 0x41;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
            name = itemView.findViewById(R.id.item_name);
            callRate = itemView.findViewById(R.id.item_age);
            location = itemView.findViewById(R.id.item_city);
            is_lv = itemView.findViewById(R.id.item_lv);
            online_match_info = itemView.findViewById(R.id.online_match_info);
        }

        void setData(final ItemModel data) {
            // The first two characters of getLocation() must be uppercase ASCII letters; each is
            // shifted into the regional indicator block, so "DE" gives 0x1F1E6+3 and 0x1F1E6+4,
            // which render together as one flag. A string shorter than two characters gets no flag.
            String locationText = "";
            if (data.getLocation().length() >= 2) {
                final int first = (data.getLocation().codePointAt(0) - asciiOffset) + flagOffset;
                final int second = (data.getLocation().codePointAt(1) - asciiOffset) + flagOffset;
                locationText = new String(Character.toChars(first)) + new String(Character.toChars(second));
            }
            // Both the disk and memory caches are skipped, so every bind fetches the image again.
            // The exo_gray colour fills the view while the image loads, and the image is fitted
            // centred and decoded as ARGB_8888.
            Glide.with(context)
                    .load(data.getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().fitCenter().format(DecodeFormat.PREFER_ARGB_8888))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.color.exo_gray)
                    .into(image);

            // getLocation() is used as a region code with an empty language, so the country name comes
            // out in the device's default locale.
            locationText = locationText + " " + new Locale("", data.getLocation()).getDisplayCountry();

            name.setText(data.getName());
            location.setText(locationText);
            // The leading space is a placeholder character. The ImageSpan set below covers index 0
            // to 1 and draws the icon in its place, ahead of the rate text.
            SpannableString spannableString = new SpannableString(" " + data.getCallRate());
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_money_small_gift);
            // The icon is drawn at 35 by 35 pixels, whatever its intrinsic size.
            drawable.setBounds(0, 0, 35, 35);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_CENTER);
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            callRate.setText(spannableString);
            // The rate text is built but the view stays hidden, while the Live/Online badge is
            // always shown.
            callRate.setVisibility(View.GONE);
            is_lv.setVisibility(View.VISIBLE);
            // Only a value of 1 counts as live and hides the charge line. Any other value shows
            // Online, together with the GlobalAppFunc.F_CHARGE value turned into text.
            if (data.getLv() == 1) {
                is_lv.setText("Live");
                is_lv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow_live, 0, 0, 0);
                online_match_info.setVisibility(View.GONE);
            } else {
                is_lv.setText("Online");
                is_lv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_online, 0, 0, 0);
                online_match_info.setText(GlobalAppFunc.F_CHARGE +"");
                online_match_info.setVisibility(View.VISIBLE);
            }

            // The listener keeps this bind's data object. Gender and is_verified are sent as the
            // fixed value 1 rather than read from the entry.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent apps_usr_profile = new Intent(context, AppUsrProfileActivity.class);
                    apps_usr_profile.putExtra("user_id", data.getUserId());
                    apps_usr_profile.putExtra("name", data.getName());
                    apps_usr_profile.putExtra("age",data.getUsr_age());
                    apps_usr_profile.putExtra("gender",1);
                    apps_usr_profile.putExtra("location", data.getLocation());
                    apps_usr_profile.putExtra("image", data.getImage());
                    apps_usr_profile.putExtra("is_verified", 1);
                    context.startActivity(apps_usr_profile);

                }
            });

        }
    }
}
