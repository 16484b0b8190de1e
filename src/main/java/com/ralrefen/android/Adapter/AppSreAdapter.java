/*
 * Shows coin packs from a JSON array as purchasable rows, each with a price and an optional offer
 * badge, and sends a tap to the hosting AppStrActivity. Membership state is read from the shared
 * GlobalAppFunc.SUB_STATE in the constructor and again in changeData, which swaps in a new array
 * and redraws. Row text is read from buyJson at bind time. At click time the handler picks one of
 * three outcomes: an ineligibility dialog, a direct buyCredits call for members, or openDiag for
 * everyone else. The context passed in must be an AppStrActivity, because the click handler casts
 * it.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSreAdapter extends RecyclerView.Adapter<AppSreAdapter.ViewHolder> {
    /**
     * Set to 1 when SUB_STATE reports a membership. If the has_mem key is missing, the
     * JSONException is only printed, so the field keeps its previous value, which is 0 at first.
     */
    int has_vip_mem = 0;
    Long mem_ep_time = 0L;
    /**
     * Holds one JSON object per pack with the keys coins, total_price, inr_price, transaction_id,
     * first_buy, offer, offer_buy, offer_buy_eligibility and offer_buy_message. It must not be
     * null, because getItemCount reads its length.
     */
    JSONArray buyJson;
    Context mContext;
    String strPriceCur;

    public AppSreAdapter(Context mContext, JSONArray buyJson) {
        this.buyJson = buyJson;
        this.mContext = mContext;

        JSONObject member_data = GlobalAppFunc.SUB_STATE;
        try {
            has_vip_mem = member_data.getInt("has_mem");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads membership before redrawing, so a purchase made elsewhere that changed SUB_STATE is
     * reflected in where the next tap on a pack is routed.
     */
    public void changeData(JSONArray buyJson) {
        JSONObject member_data = GlobalAppFunc.SUB_STATE;
        try {
            has_vip_mem = member_data.getInt("has_mem");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.buyJson = new JSONArray();
        this.buyJson = buyJson;
        // Every row is rebound against the new array. Click handlers read has_vip_mem when they
        // fire rather than when they are bound, so the refreshed flag applies at once.
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public AppSreAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppSreAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.str_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AppSreAdapter.ViewHolder holder, int position) {
        String strCons;
        String strPrice;
        String inr_price;
        String strTrans;
        int first_buy;
        int offer_buy;
        int offer_buy_eligibility;
        String offer_buy_message;
        String offer;

        // A missing or mistyped key throws at that field and ends the bind there, with nothing
        // reset on the recycled holder.
        try {
            strCons = buyJson.getJSONObject(position).getString("coins");
            strPrice = buyJson.getJSONObject(position).getString("total_price");
            inr_price = buyJson.getJSONObject(position).getString("inr_price");
            strTrans = buyJson.getJSONObject(position).getString("transaction_id");
            first_buy = buyJson.getJSONObject(position).getInt("first_buy");
            offer = buyJson.getJSONObject(position).getString("offer");
            offer_buy = buyJson.getJSONObject(position).getInt("offer_buy");
            offer_buy_eligibility = buyJson.getJSONObject(position).getInt("offer_buy_eligibility");
            offer_buy_message = buyJson.getJSONObject(position).getString("offer_buy_message");

            strPriceCur = "";

            // The country code stored under location decides the currency: "IN" shows inr_price
            // with " INR", and anything else, including an empty value, shows total_price with "
            // USD". The purchase calls always receive total_price.
            if (UtilSh.getString("location", "").equals("IN")) {
                holder.item_price.setText(inr_price + " INR");
            } else {
                holder.item_price.setText(strPrice + " USD");
            }

            holder.pur_credits.setText(strCons);

            // A blank or whitespace-only offer hides the badge; otherwise the offer text is shown.
            if (!offer.trim().equals("")) {
                holder.offer_message.setVisibility(View.VISIBLE);
                holder.offer_message.setText(offer);
            } else {
                holder.offer_message.setVisibility(View.GONE);
            }

            // Later checks override earlier ones. For example, offer "Bonus", first_buy 1 and
            // offer_buy 0 shows "One time" on the red background, and offer_buy 1 would replace
            // that with "Daily Offer".
            if (first_buy == 1) {
                holder.offer_message.setVisibility(View.VISIBLE);
                holder.offer_message.setText("One time");
            }
            // The red background is set on every bind, so a recycled holder that last showed a
            // daily offer does not keep the offer gradient.
            holder.offer_message.setBackgroundResource(R.drawable.rounded_red_gradient);

            if (offer_buy == 1) {
                holder.offer_message.setVisibility(View.VISIBLE);
                holder.offer_message.setText("Daily Offer");
                holder.offer_message.setBackgroundResource(R.drawable.rounded_offer_gradient);
            }

            holder.purchase_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A daily-offer pack the user is not eligible for only shows the server's
                    // message in a dialog. An eligible daily offer falls through to the membership
                    // check like any other pack.
                    if (offer_buy == 1 && offer_buy_eligibility == 0) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage(offer_buy_message);
                        alertDialog.setCancelable(true);
                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                        // The positive button only exists once the dialog is shown, so the colour
                        // is applied after show().
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_col));

                    } else if (has_vip_mem == 1) {
                        ((AppStrActivity) mContext).buyCredits(strTrans, strCons, strPrice);
                    } else {
                        // Users without a VIP plan choose between the pack and a plan first.
                        ((AppStrActivity) mContext).openDiag(strTrans, strCons, strPrice);
                    }
                }
            });
        } catch (JSONException e) {

        }
    }

    @Override
    public int getItemCount() {
        // The row count equals the array length, with no header or footer rows.
        return buyJson.length();
    }

    /**
     * Caches the views of one str_list_item row. purchase_click receives the tap, while common_buy
     * and iap_item_parent are looked up but not used by this adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView item_price;
        TextView pur_credits;
        TextView offer_message;
        ConstraintLayout iap_item_parent;
        LinearLayout common_buy, purchase_click;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            item_price = itemView.findViewById(R.id.item_price);
            pur_credits = itemView.findViewById(R.id.new_pur_credits);
            offer_message = itemView.findViewById(R.id.offer_message);
            iap_item_parent = itemView.findViewById(R.id.iap_item_parent);
            common_buy = itemView.findViewById(R.id.common_buy);
            purchase_click = itemView.findViewById(R.id.purchase_click);
        }
    }
}
