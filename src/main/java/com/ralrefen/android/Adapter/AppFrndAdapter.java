/*
 * Shows a list of friends from a JSONArray of user objects, one frnd_item row each, with name,
 * flag and country name, and a round avatar. onBindViewHolder reads every key of the row first,
 * then fills the ViewHolder's four views and sets a tap listener that opens AppUsrProfileActivity
 * with the same values as extras. refresh swaps in a new array and redraws all rows, and
 * getItemCount always follows whichever array is current.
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

public class AppFrndAdapter extends RecyclerView.Adapter<AppFrndAdapter.ViewHolder> {

    /**
     * Holds the rows. The constructor and refresh both replace it outright, so a null array passed
     * to either makes getItemCount throw.
     */
    private JSONArray items=new JSONArray();
    private Context mContext;

    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;

    public AppFrndAdapter(Context context, JSONArray items) {
        this.mContext = context;
        this.items = items;
    }

    /**
     * Replaces the whole list rather than merging, and notifyDataSetChanged rebinds every visible
     * row, so callers pass the full array each time.
     */
    public void refresh(JSONArray items){
        this.items=items;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppFrndAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppFrndAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frnd_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AppFrndAdapter.ViewHolder holder, int position) {
        // A missing key aborts the bind, and the row is then cleared so a recycled holder does
        // not keep the previous row's text, image or tap target.
        try {
            // Each getter throws if its key is missing or cannot be converted, so one bad field
            // sends the whole row to the catch block below.
            String user_id=items.getJSONObject(position).getString("user_id");
            int age=items.getJSONObject(position).getInt("age");
            int is_verified=items.getJSONObject(position).getInt("is_verified");
            String image=items.getJSONObject(position).getString("profile_image");
            String name=items.getJSONObject(position).getString("name");
            String country=items.getJSONObject(position).getString("location");
            int gender=items.getJSONObject(position).getInt("gender");

            // Turns a two-letter ISO country code into a flag emoji: each letter is shifted from
            // 'A' (0x41) to the regional indicator range starting at 0x1F1E6, so "IN" gives
            // U+1F1EE U+1F1F3. A location shorter than two chars gets no flag.
            String flag = "";
            if (country.length() >= 2) {
                // Only uppercase ASCII letters land inside the regional indicator block; "US"
                // gives 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA, and 0x53 gives 0x1F1F8.
                int firstChar = Character.codePointAt(country, 0) - asciiOffset + flagOffset;
                int secondChar = Character.codePointAt(country, 1) - asciiOffset + flagOffset;
                flag = (new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar)));
            }
            // The Locale shows the country name in the device's default language, e.g. "US"
            // becomes "United States" under English. The flag and a space always come first, so a
            // location with no flag still starts with a space.
            String content = flag +" "+ (new Locale("", country).getDisplayCountry());

            holder.friend_location.setText(content);
            holder.friend_name.setText(name);

            // An empty image string shows the bundled drawable directly; otherwise the drawable is
            // only the placeholder while Glide loads the URL. Gender 1 picks ic_girl and any other
            // value ic_boy.
            if (image.equals("")) {
                if (gender == 1) {
                    Glide.with(mContext).load(R.drawable.ic_girl).circleCrop()
                            .into(holder.friend_profile_image);
                } else {
                    Glide.with(mContext).load(R.drawable.ic_boy).circleCrop()
                            .into(holder.friend_profile_image);
                }

            } else {
                if (gender == 1) {
                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_girl).circleCrop()
                            .into(holder.friend_profile_image);
                } else {

                    Glide.with(mContext).load(image).placeholder(R.drawable.ic_boy).circleCrop()
                            .into(holder.friend_profile_image);
                }
            }

            // The listener captures this row's values rather than its position, so it opens the
            // profile that was bound here even if the list changes later.
            holder.friend_list_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent myIntent = new Intent(mContext, AppUsrProfileActivity.class);
                    myIntent.putExtra("user_id", user_id);
                    myIntent.putExtra("name", name);
                    myIntent.putExtra("age", age);
                    myIntent.putExtra("gender", gender);
                    myIntent.putExtra("location", country);
                    myIntent.putExtra("image", image);
                    myIntent.putExtra("is_verified",is_verified);
                    mContext.startActivity(myIntent);
                }
            });
        }catch (Exception e){
            holder.friend_location.setText("");
            holder.friend_name.setText("");
            Glide.with(mContext).clear(holder.friend_profile_image);
            holder.friend_list_parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Looks up the row's four views once per inflated row, so each later bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout friend_list_parent;
        ImageView friend_profile_image;
        TextView friend_name;
        TextView friend_location;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            friend_list_parent=itemView.findViewById(R.id.friend_list_parent);
            friend_profile_image=itemView.findViewById(R.id.friend_profile_image);
            friend_name=itemView.findViewById(R.id.friend_name);
            friend_location=itemView.findViewById(R.id.friend_location);
        }
    }
}
