/*
 * Shows the coin packs on sale as rows of coins, price with a currency label and an optional offer
 * line, and passes a tap on a pack to the hosting activity's buyCredits. Each row's JSON object
 * supplies coins, price and transaction id, plus three offer fields that decide whether a tap buys
 * or only shows a message. changeData swaps the whole array. The context must be an
 * AppOtheStrActivity, since the tap handler casts it to that type.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppOtheStrActivity;
import com.ralrefen.android.R;

import org.json.JSONArray;

public class AppOthSreAdapter extends RecyclerView.Adapter<AppOthSreAdapter.ViewHolder> {


    JSONArray buyJson;
    Context mContext;
    /**
     * The currency label shown after every price and passed to buyCredits; it is fixed for the
     * life of the adapter.
     */
    String curTyp;

    public AppOthSreAdapter(Context context, JSONArray jsonArray, String currencyType) {
        buyJson = jsonArray;
        mContext = context;
        curTyp = currencyType;

    }

    public void changeData(JSONArray jsonArray) {
        buyJson = jsonArray;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.oth_str_item, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {

            final String strCons = buyJson.getJSONObject(position).getString("coins");
            final String strPrice = buyJson.getJSONObject(position).getString("total_price");

            final String strTrans = buyJson.getJSONObject(position).getString("transaction_id");
            String offer = buyJson.getJSONObject(position).getString("offer");
            final int offer_buy = buyJson.getJSONObject(position).getInt("offer_buy");
            final int offer_buy_eligibility = buyJson.getJSONObject(position).getInt("offer_buy_eligibility");
            final String offer_buy_message = buyJson.getJSONObject(position).getString("offer_buy_message");

            // Blank or whitespace-only offers hide the line. Setting GONE also resets a recycled
            // row that showed an offer before.
            if (!offer.trim().equals("")) {
                holder.offer_message.setVisibility(View.VISIBLE);
                holder.offer_message.setText(offer);

            } else {
                holder.offer_message.setVisibility(View.GONE);
            }

            // offer_buy 1 overrides any offer text with a fixed line, so such a row always shows
            // it.
            if (offer_buy == 1) {
                holder.offer_message.setVisibility(View.VISIBLE);
                holder.offer_message.setText("Offer Only for You");
            }

            // The price is shown as received, then a space and curTyp, e.g. "4.99" and "USD" give
            // "4.99 USD".
            holder.item_price.setText(strPrice + " " + curTyp);

            holder.pur_credits.setText(strCons);

            holder.iap_item_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // A pack with offer_buy 1 and offer_buy_eligibility 0 only shows
                        // offer_buy_message. Every other combination, including offer_buy 0, goes
                        // on to the purchase.
                        if(offer_buy == 1 && offer_buy_eligibility == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Sorry!");
                            builder.setMessage(offer_buy_message);
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // getButton returns the button only once the dialog is shown, so the
                            // colour is set after show.
                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.btn_col));
                        }else {
                            ((AppOtheStrActivity) mContext).buyCredits(strTrans, strCons, strPrice, curTyp);
                        }
                }
            });

        } catch (Exception e) {

            // A missing or wrongly typed key skips the rest of the bind for that row and only
            // prints the stack trace.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return buyJson.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView item_price;
        TextView pur_credits;
        ImageView str_img;
        LinearLayout iap_item_parent;
        TextView offer_message;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            item_price = itemView.findViewById(R.id.item_price);
            pur_credits = itemView.findViewById(R.id.pur_credits);
            str_img = itemView.findViewById(R.id.str_img);
            iap_item_parent = itemView.findViewById(R.id.iap_item_parent);
            offer_message = itemView.findViewById(R.id.offer_message);
        }
    }
}
