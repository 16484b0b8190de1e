/*
 * Shows VIP membership plans from GlobalAppFunc.MEM_PLAN_LIST in a horizontal list, buys the
 * chosen plan as an in-app product through the Checkout library, then reports the purchase to the
 * server. onCreate starts mCheckout and creates its purchase flow, buyVip stores the chosen plan
 * in fields and asks for the purchase once billing is ready, and PurchaseListener receives the
 * result, consumes it and calls sendPurDetails. On a reply with status 1, sendPurDetails saves the
 * returned coins and global subscription state, records the purchase locally with pur_status 1,
 * logs analytics events and closes the screen. Any other outcome records the purchase with
 * pur_status 0 and tells the user to check Purchase History. The buy_product_* fields are the
 * shared state that carries the chosen plan from buyVip into the network callback.
 */
package com.ralrefen.android.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.SubsVipAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.Model.MemModel;
import com.ralrefen.android.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.annotation.Nonnull;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppSubsVipActivity extends Activity implements View.OnClickListener {
    ProgressDialog pd;

    BillingRequests billingRequests;
    /**
     * Bound to this activity and the app-wide billing object from InitAppClass; it is started in
     * onCreate and stopped in finish, and buyVip and onActivityResult both go through it.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, InitAppClass.getInstance().getBilling());
    private FirebaseAnalytics mFirebaseAnalytics;
    AppEventsLogger logger;

    AppDataHelp db;
    private RecyclerView rv;
    List<MemModel> items;

    /**
     * Set by buyVip and read only inside the sendPurDetails callbacks; buy_product_coins holds the
     * plan's day count as text, not coins, and buy_product_price carries a " USD" suffix.
     */
    String buy_product_id, buy_product_coins, buy_product_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subs_act_activity);
        findViewById(R.id.btn_back_vip).setOnClickListener(this);
        findViewById(R.id.btn_continue_vip).setOnClickListener(this);
        rv = findViewById(R.id.rv_sub_vip);
        // The plans scroll sideways; the adapter receives the same list object held in items.
        LinearLayoutManager MyLayoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(MyLayoutManager1);
        rv.setAdapter(new SubsVipAdapter(this, addList()));
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait ..");
        pd.setCancelable(false);
        // The Checkout must be started before createPurchaseFlow, and buyVip later reads that flow
        // through getPurchaseFlow, so both calls must come before any purchase.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseListener());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logger = AppEventsLogger.newLogger(this);
        db = new AppDataHelp(this);
    }

    /**
     * Each plan is read from its own JSON object, and an entry missing a key or holding a wrong
     * type is dropped by the catch. onClick indexes items with the adapter's selected position,
     * which only lines up because the adapter gets this same list.
     */
    private List<MemModel> addList() {
        items = new ArrayList<>();
        JSONArray json_array = GlobalAppFunc.MEM_PLAN_LIST;
        Log.e("json_array", json_array.toString());
        for (int i = 0; i < json_array.length(); i++) {
            try {
                items.add(new MemModel(json_array.getJSONObject(i).getString("transaction_id"),
                        json_array.getJSONObject(i).getString("price"),
                        json_array.getJSONObject(i).getString("title"),
                        json_array.getJSONObject(i).getInt("days")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back_vip) {
            finish();
        } else if (id == R.id.btn_continue_vip) {
            if (rv != null && rv.getAdapter() != null) {
                // The adapter reports -1 while no plan is selected.
                int selected_id = ((SubsVipAdapter) rv.getAdapter()).getSelectedItemIndex();
                if (selected_id != -1) {
                    // The plan's days go in as the coins argument, so a 30-day plan passes "30",
                    // which later becomes "30 Days" in the local record.
                    buyVip(items.get(selected_id).getTransaction_id(), String.valueOf(items.get(selected_id).getDays()), items.get(selected_id).getPrice());
                } else {
                    Toast.makeText(AppSubsVipActivity.this, "Select Plan First", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Stops the Checkout before closing; sendPurDetails also calls finish after a successful
     * server reply, so this runs on that path too.
     */
    @Override
    public void finish() {
        if (mCheckout != null) {
            mCheckout.stop();
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the billing result to Checkout so the purchase flow started in buyVip can
        // complete and reach PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the plan first, because the purchase result arrives later on a callback that has no
     * other way to know which plan was bought.
     */
    public void buyVip(final String productId, String buy_product_coins, String buy_product_price) {
        this.buy_product_id = productId;
        this.buy_product_coins = buy_product_coins;
        // For example, a price of "4.99" is stored as "4.99 USD", the form saved in the local
        // record.
        this.buy_product_price = buy_product_price + " USD";
        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                // Kept so PurchaseListener can consume the purchase; if onReady has not run yet,
                // billingRequests stays null and the consume step is skipped.
                billingRequests = requests;
                // The plan is bought as a one-time IN_APP product with no developer payload, and
                // the result goes to the flow created in onCreate.
                requests.purchase(ProductTypes.IN_APP, productId, null, mCheckout.getPurchaseFlow());
            }
        });
    }

    /**
     * Handles the outcome of the purchase flow; on success the server report starts without
     * waiting for the consume call to finish.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            // Consume the purchase so the plan can be bought again later
            if (billingRequests != null) {
                // Both consume callbacks are empty, so the result of consuming has no effect on
                // the steps that follow.
                billingRequests.consume(purchase.token, new RequestListener<Object>() {
                    @Override
                    public void onSuccess(@Nonnull Object o) {

                    }

                    @Override
                    public void onError(int i, @Nonnull Exception e) {

                    }
                });
            }
            // The server receives the purchase data and its signature, and the order id is kept
            // only for the local purchase record.
            sendPurDetails(purchase.data, purchase.signature, purchase.orderId);
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // A failed or cancelled purchase only shows a toast; nothing is sent to the server or
            // recorded.
            Toast.makeText(AppSubsVipActivity.this, "Payment Failed", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The request fields are queued with AddToList and then collected by GetData, so all three
     * AddToList calls must happen before the call is built.
     */
    private void sendPurDetails(String order_data, String signature, final String order_token) {
        pd.show();
        AppRetInt api = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("p_data", order_data);
        AppReqEncrypt.AddToList("sign", signature);
        // The token named "purComplete" is created here and replaced with the server's new token
        // on status 1.
        Call<ResponseBody> call = api.purData(GlobalAppFunc.createToken("purComplete"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        pd.dismiss();
                        String public_value = response.body().string();
                        // The reply body is encrypted text; it is decrypted before it is parsed as
                        // JSON.
                        JSONObject JRaw = new JSONObject(GlobalAppFunc.decryptReply(public_value));
                        if (JRaw.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("purComplete", JRaw.getString("token"));
                            // The server's coin balance replaces the stored one and is written out
                            // at once with save.
                            UtilSh.putValue("coins", JRaw.getInt("coins"));
                            UtilSh.save();
                            // The subscription state and the coin list are held in GlobalAppFunc
                            // statics for other screens to read.
                            GlobalAppFunc.SUB_STATE = JRaw.getJSONObject("sub_status");
                            GlobalAppFunc.G_PUR_LIST = JRaw.getJSONArray("coin_list");
                            Toast.makeText(AppSubsVipActivity.this, "Vip Features Successfully Activated", Toast.LENGTH_SHORT).show();
                            JSONObject pur_obj = new JSONObject();
                            pur_obj.put("price", buy_product_price);
                            pur_obj.put("buy_pack", buy_product_coins + " Days");
                            pur_obj.put("str_id", buy_product_id);
                            pur_obj.put("str_tok", order_token);
                            pur_obj.put("pur_status", 1);
                            // Records the purchase with pur_status 1. If a later step throws, this
                            // record stays, the catch dismisses the dialog, and finish is skipped.
                            db.insertPurData(pur_obj);
                            Bundle params1 = new Bundle();
                            params1.putString(FirebaseAnalytics.Param.ITEM_ID, buy_product_id);
                            params1.putString(FirebaseAnalytics.Param.ITEM_NAME, buy_product_id);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params1);
                            Bundle parameters = new Bundle();
                            parameters.putString("fb_currency", "USD");
                            parameters.putString("fb_content_type", "MEM_GOOGLE");
                            parameters.putString("fb_content_id", buy_product_id);
                            // The price of the plan bought, kept by buyVip as e.g. "4.99 USD"; BigDecimal
                            // needs a plain number, any other text throws and skips finish.
                            logger.logPurchase(new BigDecimal(buy_product_price.replace(" USD", "")), Currency.getInstance("USD"), parameters);
                            finish();
                        } else {
                            // A reply whose status is not 1 keeps the screen open and records the
                            // purchase with pur_status 0.
                            JSONObject pur_obj = new JSONObject();
                            pur_obj.put("price", buy_product_price);
                            pur_obj.put("buy_pack", buy_product_coins + " Days");
                            pur_obj.put("str_id", buy_product_id);
                            pur_obj.put("str_tok", order_token);
                            pur_obj.put("pur_status", 0);
                            db.insertPurData(pur_obj);
                            Toast.makeText(AppSubsVipActivity.this, "Vip Plans may not be added, check Purchase History", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        // Any parse, decrypt or missing-key error ends up here; only the dialog is
                        // dismissed, so nothing is recorded if the error came before
                        // insertPurData.
                        pd.dismiss();
                        ex.printStackTrace();
                    }
                } else {
                    // A non-2xx HTTP status is passed to the shared error handler, and the
                    // purchase is then recorded with pur_status 0.
                    GlobalAppFunc.retrofitErrorHandel(AppSubsVipActivity.this, response.code());
                    pd.dismiss();
                    Toast.makeText(AppSubsVipActivity.this, "Vip Plans may not be added, check Purchase History", Toast.LENGTH_LONG).show();
                    JSONObject pur_obj = new JSONObject();
                    try {
                        pur_obj.put("price", buy_product_price);
                        pur_obj.put("buy_pack", buy_product_coins + " Days");
                        pur_obj.put("str_id", buy_product_id);
                        pur_obj.put("str_tok", order_token);
                        pur_obj.put("pur_status", 0);
                        db.insertPurData(pur_obj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the purchase is recorded with pur_status 0, the same as a
                // rejected reply, and errors while building the record are ignored.
                pd.dismiss();
                Toast.makeText(AppSubsVipActivity.this, "Vip Plans may not be added, check Purchase History", Toast.LENGTH_LONG).show();
                JSONObject pur_obj = new JSONObject();
                try {
                    pur_obj.put("price", buy_product_price);
                    pur_obj.put("buy_pack", buy_product_coins + " Days");
                    pur_obj.put("str_id", buy_product_id);
                    pur_obj.put("str_tok", order_token);
                    pur_obj.put("pur_status", 0);
                    db.insertPurData(pur_obj);
                } catch (Exception ex) {
                }
            }

        });
    }

}
