/*
 * Binds a JSONArray of user objects to rows that show a name, a flag with the country's display
 * name, and a round profile picture. Tapping a row opens AppUsrProfileActivity with that row's
 * fields. The RecyclerView calls getItemCount and onBindViewHolder against the same items array,
 * which the constructor or refresh supplies; it must not be null, since its length is read
 * directly. Each bind re-reads the JSON object at its position, so no other per-row state is kept
 * between refreshes.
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
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import java.util.Locale;

import org.json.JSONArray;

public class AppUserLikesAdapter extends RecyclerView.Adapter<AppUserLikesAdapter.ViewHolder> {


    private Context mContext;
    /**
     * Holds the caller's array itself, not a copy; the constructor replaces this initial empty
     * array with the one it receives.
     */
    private JSONArray items = new JSONArray();
    /**
     * Added to a letter's code point after subtracting asciiOffset, this maps 'A'..'Z' onto the regional
     * indicator symbols; for "IN", 'I' (73) gives 73 - 65 + 127462 = 127470.
     */
    int flagOffset = 127462;
    /**
     * 65 is the code point of 'A', so only upper-case codes land in the 26 regional indicators; a
     * lower-case 'i' (105) would give 127502, past the last indicator at 127487.
     */
    int asciiOffset = 65;


    /**
     * Swaps in the new array and rebinds every visible row through notifyDataSetChanged, with no
     * per-item diff.
     */
    public void refresh(JSONArray add) {
        items = add;
        notifyDataSetChanged();
    }

    public AppUserLikesAdapter(Context context, JSONArray items) {
        this.mContext = context;
        this.items = items;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.frnd_item, parent, false);
        return new ViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Any missing key or bad index ends the bind early, and the row is then
        // cleared so a recycled holder shows nothing it last held.
        try {
            final String user_id = items.getJSONObject(position).getString("user_id");
            // getInt throws JSONException if the key is missing or its value can't be read as a
            // number, which sends the bind to the catch below.
            final int age = items.getJSONObject(position).getInt("age");
            final int is_verified = items.getJSONObject(position).getInt("is_verified");
            final String image = items.getJSONObject(position).getString("profile_image");
            final String name = items.getJSONObject(position).getString("name");
            final String country = items.getJSONObject(position).getString("location");
            final int gender = items.getJSONObject(position).getInt("gender");

            // Flag emoji from the two-letter country code (regional indicator symbols)
            // Regional indicators lie above U+FFFF, so toChars returns a surrogate pair for each
            // letter; a location shorter than two chars gets no flag.
            String emoji = "";
            if (country.length() >= 2) {
                int firstChar = (Character.codePointAt(country, 0)) - asciiOffset + flagOffset;
                int secondChar = (Character.codePointAt(country, 1)) - asciiOffset + flagOffset;
                emoji = new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
            }
            // Locale("", code) carries only a region, so getDisplayCountry names that country in
            // the device's default language; for example "IN" becomes "India" on an English
            // device.
            String emoji_country_text = emoji + " " + new Locale("", country).getDisplayCountry();
            holder.friend_location.setText(emoji_country_text);

            holder.friend_name.setText(name);

            // An empty image string gets the gendered drawable directly; otherwise the URL loads,
            // with that drawable as a placeholder until it arrives. gender 1 picks the girl
            // drawable and any other value the boy drawable.
            if (image.equals("")) {
                if (gender == 1) {
                    Glide.with(mContext).load(R.drawable.ic_girl).circleCrop().into(holder.friend_profile_image);
                } else {
                    Glide.with(mContext).load(R.drawable.ic_boy).circleCrop().into(holder.friend_profile_image);
                }
            } else {
                if (gender == 1) {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl).circleCrop().into(holder.friend_profile_image);
                } else {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy).circleCrop().into(holder.friend_profile_image);
                }
            }


            // The listener captures this bind's final values, so rebinding a recycled holder
            // replaces it with one for the new row.
            holder.friend_list_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AppUsrProfileActivity.class);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("name", name);
                    intent.putExtra("age", age);
                    intent.putExtra("gender", gender);
                    intent.putExtra("location", country);
                    intent.putExtra("image", image);
                    intent.putExtra("is_verified", is_verified);

                    mContext.startActivity(intent);
                }
            });
        } catch (Exception e) {
            holder.friend_name.setText("");
            holder.friend_location.setText("");
            Glide.with(mContext).clear(holder.friend_profile_image);
            holder.friend_list_parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Looks up the four views once per inflated row, so binds don't search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout friend_list_parent;
        ImageView friend_profile_image;
        TextView friend_name;
        TextView friend_location;

        public ViewHolder(View itemView) {
            super(itemView);
            friend_list_parent = itemView.findViewById(R.id.friend_list_parent);
            friend_profile_image = itemView.findViewById(R.id.friend_profile_image);
            friend_name = itemView.findViewById(R.id.friend_name);
            friend_location = itemView.findViewById(R.id.friend_location);
        }
    }
}
