/*
 * Shows a fixed strip of three profile-photo slots filled from a JSONArray whose entries carry a
 * "url" and an optional "img_stat". Each bind labels slot 0 as "Main", overlays a Rejected or
 * Pending label from the status, loads the photo with Glide and installs a click handler. Clicks
 * go back to the context cast to AppEditUsrProActivity, so the adapter must be built with that
 * activity. A tap on an empty or missing slot asks it to pick an image, a filled slot with a
 * settled status asks it to show change or remove options, and a pending one only shows a toast.
 * updateItems swaps the array and refreshes every slot.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppEditUsrProActivity;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

public class AppProPicAdapter extends RecyclerView.Adapter<AppProPicAdapter.ViewHolder> {
    JSONArray items;
    Context mContext;
    /**
     * Index of the last entry in items, that is length minus one; an empty array gives -1, so
     * every slot is then treated as beyond the data.
     */
    int item_length = 0;

    public AppProPicAdapter(Context mContext, JSONArray list) {
        this.items = list;
        // Calling length() here means a null list throws at construction.
        this.item_length = list.length() - 1;
        this.mContext = mContext;
    }

    /**
     * Replaces the data and recomputes the last index before notifying, so the rebinds use bounds
     * that match the new array.
     */
    public void updateItems(JSONArray list) {
        this.items = list;
        this.item_length = items.length() - 1;
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout_file = R.layout.pic_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Any exception during the bind is caught and ignored, so a malformed entry leaves the row
        // with whatever was set before the failure.
        try {
            // Holders are recycled, so the label's text and visibility are reset on every bind
            // before status handling may change them.
            if (position == 0) {
                holder.profile_pic_item.setText("Main");
                holder.profile_pic_item.setBackgroundResource(R.drawable.online_stat_back);
                holder.profile_pic_item.setVisibility(View.VISIBLE);
            } else {
                holder.profile_pic_item.setVisibility(View.GONE);
            }
            // Slots past the end of the array go to the else branch and become empty pick slots;
            // with a one-entry array, slots 1 and 2 do.
            if (position <= item_length) {
                final String image_url = items.getJSONObject(position).getString("url");
                // An empty url marks a slot without a photo; clearing the Glide target removes an
                // image a recycled holder may still show.
                if (!image_url.equals("")) {
                    Glide.with(mContext).load(image_url)
                            .placeholder(R.drawable.ic_baseline_image_24).centerCrop()
                            .into(holder.image);
                } else {
                    Glide.with(mContext).clear(holder.image);
                }
                // Only statuses 2 and 0 change the label; any other value keeps what was set
                // above, so slot 1 with img_stat 1 stays hidden and slot 0 keeps "Main".
                if (items.getJSONObject(position).has("img_stat")) {
                    int img_stat = items.getJSONObject(position).getInt("img_stat");
                     if (img_stat == 2) {
                        holder.profile_pic_item.setText("Rejected");
                        holder.profile_pic_item.setBackgroundResource(R.drawable.rej_back_dewa);
                         holder.profile_pic_item.setVisibility(View.VISIBLE);
                    } else  if (img_stat == 0) {
                        holder.profile_pic_item.setText("Pending");
                        holder.profile_pic_item.setBackgroundResource(R.drawable.pen_back_drwa);
                         holder.profile_pic_item.setVisibility(View.VISIBLE);
                    }
                } else if (position == 0) {
                    holder.profile_pic_item.setBackgroundResource(R.drawable.online_stat_back);
                     holder.profile_pic_item.setVisibility(View.VISIBLE);
                }
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // image_url and position are the values captured when this row was bound.
                        if (!image_url.equals("")) {
                            try {
                                if (position == 0) {
                                    // A missing img_stat defaults to 0, so a photo with no status
                                    // is treated as pending and gets the toast instead of options.
                                    int img_stat = 0;//pending status
                                    if (items.getJSONObject(position).has("img_stat")) {
                                        img_stat = items.getJSONObject(position).getInt("img_stat");
                                    }
                                    if (img_stat != 0) {
                                        // The main slot is offered no removal; this local array
                                        // shadows the items field inside this block.
                                        CharSequence[] items = {"Change Photo", "Cancel"};
                                        ((AppEditUsrProActivity) mContext).selectOption(items, position, holder.uploadProgress, holder.image);

                                    } else {
                                        Toast.makeText(mContext, "Image approval pending", Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    int img_stat = 0;
                                    if (items.getJSONObject(position).has("img_stat")) {
                                        img_stat = items.getJSONObject(position).getInt("img_stat");
                                    }
                                    if (img_stat != 0) {
                                        // Non-main slots also offer "Remove Photo" alongside
                                        // changing it.
                                        CharSequence[] items = {"Change Photo", "Remove Photo", "Cancel"};
                                        ((AppEditUsrProActivity) mContext).selectOption(items, position, holder.uploadProgress, holder.image);

                                    } else {
                                        Toast.makeText(mContext, "Image approval pending", Toast.LENGTH_SHORT).show();
                                    }
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ((AppEditUsrProActivity) mContext).pickImageSingle(position, holder.uploadProgress);
                        }
                    }
                });

            } else {
                // No entry for this slot: drop any recycled image and let a tap pick a new one for
                // this position.
                Glide.with(mContext).clear(holder.image);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AppEditUsrProActivity) mContext).pickImageSingle(position, holder.uploadProgress);
                    }
                });
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public int getItemCount() {
        // The slot count is fixed at three whatever the array length; parsing the stored gender
        // throws NumberFormatException if it is not numeric.
        int count_items = 3;
        String gender = UtilSh.getString("gender", "0");
        Integer.parseInt(gender);
        return count_items;
    }

    /**
     * Caches the slot's views; uploadProgress and image are handed to the activity together with
     * the position on click.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ContentLoadingProgressBar uploadProgress;
        TextView  profile_pic_item;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.profile_image_item);
            uploadProgress = itemView.findViewById(R.id.upload_progressBar);
            profile_pic_item = itemView.findViewById(R.id.profile_pic_item);
        }
    }

}
