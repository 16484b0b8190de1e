/*
 * Lists the strings of a JSONArray as text rows, drawing a flag and country name for two-letter
 * codes, and hands the tapped string back to AppVipActivity.closeWindow. Each row's root view is
 * cast straight to TextView, so tool_item_flag must have a TextView at its root.
 */
package com.ralrefen.android.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppVipActivity;
import com.ralrefen.android.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AppVipCountryAdapter extends RecyclerView.Adapter<AppVipCountryAdapter.ViewHolder> {

    AppVipActivity popupActivity;
    JSONArray filCountry;
    /**
     * These offsets map 'A'..'Z' to regional indicator symbols; "US" gives 85 - 65 + 127462 =
     * 127482 and 83 - 65 + 127462 = 127480.
     */
    int flagOffset = 127462;
    int asciiOffset = 65;

    public AppVipCountryAdapter(AppVipActivity activity, JSONArray items) {
        this.popupActivity = activity;
        this.filCountry = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tool_item_flag, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // Entry 0 and any code shorter than two chars are shown as raw text without a flag;
            // only the others are read as two-letter country codes.
            if (position > 0 && filCountry.getString(position).length() >= 2) {
                // Flag emoji from the two-letter country code (regional indicator symbols)
                int firstChar = (Character.codePointAt(filCountry.getString(position), 0)) - asciiOffset + flagOffset;
                int secondChar = (Character.codePointAt(filCountry.getString(position), 1)) - asciiOffset + flagOffset;
                String emoji = new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
                // The region-only Locale turns the code into a country name in the device's
                // default language, shown after the flag.
                String emoji_country_text = emoji + " " + new Locale("", filCountry.getString(position)).getDisplayCountry();
                ((TextView) holder.itemView).setText(emoji_country_text);
            } else {
                ((TextView) holder.itemView).setText(filCountry.getString(position));
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int getItemCount() {
        return filCountry.length();
    }

    /**
     * The holder is its own click listener and registers once when created, so binding never has
     * to reset it.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String country = "";
            try {
                // getAdapterPosition reads the row's current place at click time; if it is
                // NO_POSITION (-1), getString throws and closeWindow receives the empty string.
                // trim strips surrounding whitespace, so raw entries such as entry 0 are passed
                // back without padding.
                country = filCountry.getString(getAdapterPosition()).trim();
            } catch (JSONException e) {
            }
            popupActivity.closeWindow(country);
        }
    }
}
