/*
 * Lists the gifts in the shared GlobalAppFunc.GIFT_LIST inside a bottom sheet, each shown as a
 * drawable picked by the gift id and its coin cost. A tap checks the stored coin balance against
 * the cost. If the balance is enough, the gift id goes to the ItemListener; if not, the sheet is
 * closed and a toast is shown.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;

public class AppStikerAdapter extends RecyclerView.Adapter<AppStikerAdapter.ViewHolder> {
    /**
     * Takes the array reference when the adapter is built. If GIFT_LIST is later assigned a new
     * array, this adapter keeps showing the old one.
     */
    private JSONArray mItems = GlobalAppFunc.GIFT_LIST;
    private ItemListener mListener;
    private Context mContext;
    private BottomSheetDialog stikerDg;


    public AppStikerAdapter(Context mContext, ItemListener listener, BottomSheetDialog stikerDg) {
        mListener = listener;
        this.mContext = mContext;
        this.stikerDg = stikerDg;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.stiker_item, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {
            final String gId = mItems.getJSONObject(position).getString("id");
            final int price = mItems.getJSONObject(position).getInt("c");
            // The drawable is found by name: id "12" becomes "<package>:drawable/gft_12".
            // getIdentifier returns 0 when no drawable has that name.
            String mDrawableName = "gft_" + gId;
            String imageArray = mContext.getPackageName() + ":drawable/" + mDrawableName;
            int imageResource = mContext.getResources().getIdentifier(imageArray, null, null);

            holder.img_gift_item.setImageResource(imageResource);

            holder.textView.setText(String.valueOf(price));

            holder.gift_item_holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {

                        // The balance must be strictly greater than the price, so 50 coins against
                        // a price of 50 counts as not enough. With no listener set, the tap does
                        // nothing at all.
                        if (UtilSh.getInt("coins", 0) > price) {
                            mListener.onItemClick(gId);
                        } else {
                            stikerDg.dismiss();
                            Toast.makeText(mContext, "Not enough coins", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // On a malformed entry the image, text and click handler are cleared, so a recycled
            // holder does not show or send the previous gift.
            holder.img_gift_item.setImageDrawable(null);
            holder.textView.setText("");
            holder.gift_item_holder.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.length();
    }

    /**
     * Receives the id string of the gift the user can afford.
     */
    public interface ItemListener {
        void onItemClick(String id);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView img_gift_item;
        LinearLayout gift_item_holder;

        ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.tv_gift_cost);
            img_gift_item = view.findViewById(R.id.img_gift_item);
            gift_item_holder = view.findViewById(R.id.gift_item_holder);
        }
    }

}
