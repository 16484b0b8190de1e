/*
 * Shows the user's purchase history from a JSON array, paged by an endless-scroll listener. A
 * progress row is shown for any entry that is not a JSON object. Each purchase row shows a coin
 * pack or membership, its price, time and status. Tapping Retry on a failed purchase calls
 * checkPur. checkPur sends the local id and order token through AppReqEncrypt to the sbmtRstrCns
 * call, decrypts the reply, and on status 1 marks the purchase as requested in both AppDataHelp
 * and the in-memory array before redrawing. The loading flag and loadingItemCount, shared between
 * the scroll listener and the owner's onLoadMore, keep each page from being requested more than
 * once.
 */
package com.ralrefen.android.Adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.AppVipOnLoadMore;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppStrHisAdapter extends RecyclerView.Adapter {

    /**
     * These two values are both the view types and the switch in onCreateViewHolder.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    boolean mBound = false;
    private Context mContext;
    private AppVipOnLoadMore onLoadMoreListener;
    private JSONArray items = new JSONArray();
    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Paging starts when the last visible row is this many rows or fewer from the end.
     */
    private int visibleThreshold = 5;
    private int loadingItemCount;
    ProgressDialog pd;
    WebCallService mService;
    String self_name;
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    AppDataHelp db;
    int coins = 0;

    public AppStrHisAdapter(final Context context, JSONArray projectSnap, RecyclerView mRecyclerView) {

        self_name = UtilSh.getString("username", "");
        mContext = context;
        items = projectSnap;
        db = new AppDataHelp((mContext));

        // The scroll listener is only added for a LinearLayoutManager; with any other layout
        // manager, onLoadMore is never called.
        if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView
                    .getLayoutManager();

            mRecyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            // Loads more once the last visible row is within visibleThreshold (5)
                            // of the end, e.g. 20 items and row 15 visible. loading stays true
                            // until the item count changes and the last row is no longer the
                            // progress row.
                            if (loading && totalItemCount != loadingItemCount
                                    && getItemViewType(totalItemCount - 1) == VIEW_ITEM) {
                                loading = false;
                            }
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // loading is set even when no listener is registered, so paging
                                // stays off until the item count changes and the last row is a
                                // purchase row again.
                                loading = true;
                                loadingItemCount = totalItemCount;
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_PROG;
        try {
            // JSONArray.getJSONObject throws for an entry that is not an object, such as a null
            // placeholder, and that exception yields VIEW_PROG.
            return this.items.getJSONObject(position) != null ? VIEW_ITEM : VIEW_PROG;
        } catch (JSONException e) {

        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.str_his_item, parent, false);

            vh = new ConvViewHolder(v);
        } else {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_load_more, parent, false);

            vh = new ProgressViewHolder(v);
        }
        return vh;

    }

    /**
     * Must be set before the user scrolls near the end. A trigger that fires with no listener set
     * is still counted as loading.
     */
    public void setOnLoadMoreListener(AppVipOnLoadMore onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        try {
            if (holder instanceof ConvViewHolder) {

                // Every field read here must exist, or the whole bind is skipped by the outer
                // catch.
                JSONObject dt = items.getJSONObject(position);
                final int dbId = dt.getInt("id");
                String price = dt.getString("price");
                String buyPack = dt.getString("buy_pack");
                final String str_id = dt.getString("str_id");
                final String str_tok = dt.getString("str_tok");
                final int pur_status = dt.getInt("pur_status");

                // A buy_pack text containing "Days" marks a membership purchase with the VIP card
                // image. Anything else is shown as a coin count, for example "100" becomes "100
                // Coins".
                if (buyPack.contains("Days")) {
                    ((ConvViewHolder) holder).buy_cons_pack.setText(buyPack);
                    ((ConvViewHolder) holder).chat_profile_image.setColorFilter(null);
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.vip_card);
                    ((ConvViewHolder) holder).chat_profile_image.setImageDrawable(drawable);
                } else {
                    ((ConvViewHolder) holder).buy_cons_pack.setText(buyPack + " Coins");
                    mContext.getResources();
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_money_dollar_circle_fill);
                    ((ConvViewHolder) holder).chat_profile_image.setImageDrawable(drawable);
                }
                ((ConvViewHolder) holder).usr_pur_price.setText(price);
                DateFormat formatter = new SimpleDateFormat("dd MMM yy HH:mm");
                // created holds seconds since the epoch and is read as an int, then scaled to
                // milliseconds. For example, 1000 becomes 1,000,000 ms, which is then shown in the
                // device's default time zone.
                long unix_time = dt.getInt("created");
                unix_time = unix_time * 1000L;

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(unix_time);

                ((ConvViewHolder) holder).pur_time.setText(formatter.format(cal.getTime()));

                // Status 0 is failed and can be retried, 2 is requested, and every other value
                // counts as success.
                if (pur_status == 0) {
                    ((ConvViewHolder) holder).usr_pur_status.setText("Failed");
                    ((ConvViewHolder) holder).retry_pur_btn.setText("Retry");
                    ((ConvViewHolder) holder).retry_pur_btn.setBackgroundResource(R.drawable.shp_btn_lrg);
                    ((ConvViewHolder) holder).stat_ll.setBackgroundResource(R.drawable.rnd_red_btn);
                } else if (pur_status == 2) {
                    ((ConvViewHolder) holder).usr_pur_status.setText("Requested");
                    ((ConvViewHolder) holder).retry_pur_btn.setText("Requested");
                    ((ConvViewHolder) holder).retry_pur_btn.setBackgroundResource(R.drawable.rnd_btn_trans);
                    ((ConvViewHolder) holder).stat_ll.setBackgroundResource(R.drawable.rnd_gray_btn);
                } else {
                    ((ConvViewHolder) holder).usr_pur_status.setText("Success");
                    ((ConvViewHolder) holder).retry_pur_btn.setText("Received");
                    ((ConvViewHolder) holder).retry_pur_btn.setBackgroundResource(R.drawable.rnd_btn_trans);
                    ((ConvViewHolder) holder).stat_ll.setBackgroundResource(R.drawable.rnd_green_btn);
                }

                ((ConvViewHolder) holder).retry_pur_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only failed purchases are retried. The captured position says which
                        // in-memory entry checkPur updates afterwards.
                        if (pur_status == 0) {
                            checkPur(String.valueOf(dbId), str_tok, str_id, position);
                        } else {
                            Toast.makeText(mContext, "Already Added", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }


    public static class ConvViewHolder extends RecyclerView.ViewHolder {
        TextView usr_pur_status;
        TextView buy_cons_pack;
        ImageView chat_profile_image;
        Button retry_pur_btn;
        TextView usr_pur_price;
        TextView pur_time;
        LinearLayout stat_ll;

        public ConvViewHolder(View itemView) {
            super(itemView);
            usr_pur_status = itemView.findViewById(R.id.usr_pur_status);
            buy_cons_pack = itemView.findViewById(R.id.buy_cons_pack);
            chat_profile_image = itemView.findViewById(R.id.chat_profile_image);
            retry_pur_btn = itemView.findViewById(R.id.retry_pur_btn);
            usr_pur_price = itemView.findViewById(R.id.usr_pur_price);
            pur_time = itemView.findViewById(R.id.pur_time);
            stat_ll = itemView.findViewById(R.id.stat_ll);

        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Shows a modal "Checking .." dialog until the call returns. Every response and failure path
     * dismisses it, including a status other than 1, which changes no data.
     */
    private void checkPur(String local_id, final String str_temp_tok, String str_id, int index) {
        pd = new ProgressDialog(mContext);
        pd.setMessage("Checking ..");
        pd.setCancelable(false);
        pd.show();

        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);

        // The request fields are collected through static AppReqEncrypt calls. All three must be
        // added before GetData builds the body.
        AppReqEncrypt.AddToList("local_id", local_id);
        AppReqEncrypt.AddToList("order_id", str_temp_tok);
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        // The call is signed with a token kept under the sbmtRstrCns key. A new token is stored
        // only after a status 1 reply.
        Call<ResponseBody> call1 = apiService.AppRstrCns(GlobalAppFunc.createToken("sbmtRstrCns"), AppReqEncrypt.GetData());

        call1.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String jsonString = response.body().string();
                        // The reply body is decrypted before it is parsed as JSON. A decrypt or
                        // parse error shows "Error:" with the exception's message.
                        jsonString = GlobalAppFunc.decryptReply(jsonString);
                        JSONObject result = new JSONObject(jsonString);

                        int status = result.getInt("status");
                        if (status == 1) {
                            String msg = result.getString("message");

                            JSONObject jObj = new JSONObject();
                            try {
                                jObj.put("str_tok", str_temp_tok);
                                jObj.put("pur_status", 2);
                                db.updatePurData(jObj);
                                // The in-memory row is updated along with the database, so the
                                // redraw shows "Requested" without reloading the history.
                                items.getJSONObject(index).put("pur_status", 2);
                                notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            GlobalAppFunc.setValTok("sbmtRstrCns", result.getString("token"));
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_LONG).show();
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(mContext, "Network Failure", Toast.LENGTH_LONG).show();
                pd.dismiss();
            }
        });

    }


}
