/*
 * Runs a coin store screen that lists coin packs from a shared global list, shows the saved coin
 * balance and can show a discount link to another purchase screen. On every resume it asks the
 * server for the current balance, pack list and external-purchase settings, rebuilds the list,
 * then consumes any owned in-app purchases whose ids appear in the plan or pack lists. A purchase
 * goes through the Checkout library: buyCredits saves the chosen pack in fields and starts the
 * flow created in onCreate, then PurchaseListener consumes the token and sendPurDetails reports it
 * to the server. After the server replies, sendPurDetails updates the balance and writes a local
 * record with pur_status 1 or 0. Both server calls share one non-cancelable progress dialog, and
 * every reply path dismisses it.
 */
package com.ralrefen.android.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppSreAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppItemOffsetDecoration;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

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
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppStrActivity extends AppCompatActivity  {


   /**
    * Holds the balance read from UtilSh in onResume; the server callbacks write the new value
    * through local variables of the same name, so this field is not updated by them.
    */
   int coins = 0;

    /**
     * Built during field initialisation, so the billing object from InitAppClass must already
     * exist when the activity is constructed. It is started in onCreate, stopped in onDestroy, and
     * receives results through onActivityResult.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, InitAppClass.getInstance().getBilling());

    RecyclerView buy_list_rv;
    AppSreAdapter adapter;

    ImageButton btn_back_buy;
    Button check_pur;
    TextView coins_balance,other_pay;


    /**
     * Set only when the whenReady callback in buyCredits runs. PurchaseListener reads it to
     * consume the bought item, and skips the consume while it is still null.
     */
    BillingRequests billingRequests;

    private FirebaseAnalytics mFirebaseAnalytics;
    AppEventsLogger logger;
    /**
     * Details of the most recently chosen pack. sendPurDetails reads them only when the server
     * replies, so every local purchase record reflects whatever selection was stored last.
     */
    String buy_product_coins,buy_product_price,buy_product_id;
    /**
     * One dialog serves both server calls. Because it cannot be cancelled by the user, each
     * success, error and failure branch has to dismiss it.
     */
    ProgressDialog pd;
    AppDataHelp db;

   long last_pur_db_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_str);

        db = new AppDataHelp(this);
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait ..");
        pd.setCancelable(false);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logger = AppEventsLogger.newLogger(this);


        btn_back_buy = findViewById(R.id.btn_back_buy);
        check_pur = findViewById(R.id.check_pur);
        coins_balance = findViewById(R.id.coins_balance);
        buy_list_rv = findViewById(R.id.buy_list_rv);
        other_pay = findViewById(R.id.other_pay);

        // Hidden by default and shown only when str_stat still holds 1 from an earlier
        // getUsrCredit reply; the next reply sets the visibility again.
        other_pay.setVisibility(View.GONE);
        if(GlobalAppFunc. str_stat == 1){
            other_pay.setVisibility(View.VISIBLE);
        }



        btn_back_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        check_pur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent iii = new Intent(AppStrActivity.this, AppOtherStrActivity.class);

               startActivity(iii);
            }
        });




        // The checkout must be started before the purchase flow is created. The flow created here
        // is the one buyCredits later fetches with getPurchaseFlow, and its results arrive in
        // PurchaseListener.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseListener());







        // The label is built once, from str_off as it stands when the activity is created; later
        // replies change str_off but do not rebuild this text.
        other_pay.setText("Tap here and get "+ GlobalAppFunc.str_off +"% off");
        other_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent sub = new Intent(AppStrActivity.this, AppOtheStrActivity.class);


                startActivity(sub);


            }
        });




        // A one-column grid lays the packs out as a vertical list. This first adapter shows the
        // global list as it stands, and getUsrCredit replaces the adapter once the server replies.
        int num_col = 1;
        GridLayoutManager gr = new GridLayoutManager(this, num_col);
        buy_list_rv.setLayoutManager(gr);
        AppItemOffsetDecoration itemDecoration = new AppItemOffsetDecoration(this, R.dimen.space_20);
        buy_list_rv.addItemDecoration(itemDecoration);
        adapter = new AppSreAdapter(this, GlobalAppFunc.G_PUR_LIST);
        buy_list_rv.setAdapter(adapter);

    }



    @Override
    protected void onResume() {


        super.onResume();


        // The stored balance is shown straight away, and getUsrCredit below overwrites it with the
        // server value if the reply succeeds.
        coins = UtilSh.getInt("coins",0);
        coins_balance.setText(String.valueOf(coins));
        // This runs on every resume, including a return from the other purchase screens, so the
        // dialog and the request are repeated each time.
        getUsrCredit();

    }

    @Override
    public void onDestroy() {
        if (mCheckout != null) {
            mCheckout.stop();
        }
        super.onDestroy();
    }


   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results come back through this callback, so without this forwarding the purchase
        // flow and PurchaseListener would never be told the outcome.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pack details for the later server report, then waits with whenReady until billing
     * is connected before launching an IN_APP purchase with no developer payload. The price gets a
     * currency suffix, so "4.99" becomes "4.99 USD" in the local record.
     */
    public void buyCredits(String productId ,String product_coins,String product_price) {

        buy_product_id = productId;

       buy_product_coins = product_coins;

        buy_product_price =  product_price + " USD";

        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                billingRequests = requests;
                requests.purchase(ProductTypes.IN_APP, productId, null, mCheckout.getPurchaseFlow());
            }
        });
    }

    /**
     * Receives the outcome of the purchase flow created in onCreate.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {

            if(billingRequests != null){
                // Consuming lets the same product be bought again. Both results are ignored, and
                // the server report below starts without waiting for the consume to finish.
                billingRequests.consume(purchase.token, new RequestListener<Object>() {
                    @Override
                    public void onSuccess(@Nonnull Object o) {

                    }

                    @Override
                    public void onError(int i, @Nonnull Exception e) {

                    }
                });
            }
            // The purchase data and signature are sent to the server; the order id is kept only
            // for the local record.
            sendPurDetails(purchase.data,purchase.signature,purchase.orderId);

        }

        @Override
        public void onError(int response, Exception e) {

             // Every error code from the purchase flow ends here with the same toast, and no local
             // record is written.
             Toast.makeText(AppStrActivity.this, "Payment Failed", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Reports a completed purchase to the server and records the outcome locally. The request body
     * is built from values added to AppReqEncrypt through static calls and collected by GetData,
     * and the token comes from createToken under the name "purComplete". str_tok carries the order
     * id.
     */
    private void sendPurDetails(String purdata, String signe, String str_tok) {
        pd.show();
        AppRetInt

                apiService = AppRetClnt.getClient().create(AppRetInt.class);

        AppReqEncrypt.AddToList("user_id",UtilSh.getString("username",""));
        AppReqEncrypt.AddToList("p_data",purdata);
        AppReqEncrypt.AddToList("sign",signe);
        String ss = "purComplete";
        Call<ResponseBody> resp = apiService.purData(GlobalAppFunc.createToken(ss),AppReqEncrypt.GetData());
        resp.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull  Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful()){

                    try {
                        pd.dismiss();

                        // The body can be read only once, so it is stored in val before decoding.
                        String val =response.body().string();
                        // The raw body is passed through decryptReply before it is parsed as JSON.
                        // Any failure from here on is caught below, which only dismisses the
                        // dialog and writes no local record.
                        JSONObject jj = new JSONObject(GlobalAppFunc.decryptReply(val));

                        // Only status 1 counts as a credited purchase. The reply's token is stored
                        // under the same "purComplete" name, and a missing key throws into the
                        // catch below after any earlier updates in this branch have already been
                        // applied.
                        if(jj.getInt("status") ==1 ){
                            GlobalAppFunc.setValTok(ss,jj.getString("token"));

                            int coins = jj.getInt("coins");
                            UtilSh.putValue("coins", coins);
                            UtilSh.save();
                            coins_balance.setText(String.valueOf(coins));
                            GlobalAppFunc.SUB_STATE = jj.getJSONObject("sub_status");
                            GlobalAppFunc.G_PUR_LIST = jj.getJSONArray("coin_list");
                            // The check runs before IsPremium is set, so upRtInfo is called only
                            // when the flag was already 1 before this purchase.
                            if(GlobalAppFunc.IsPremium == 1) {
                                GlobalAppFunc.upRtInfo(getWindow().getDecorView().findViewById(android.R.id.content), AppStrActivity.this);
                            }
                            GlobalAppFunc.IsPremium = 1;
                            adapter.changeData(GlobalAppFunc.G_PUR_LIST);
                            Toast.makeText(AppStrActivity.this, "Coins Successfully Added", Toast.LENGTH_SHORT).show();

                            // Record with pur_status 1 marks a purchase the server accepted.
                            JSONObject db_up = new JSONObject();
                            db_up.put("price",buy_product_price);
                            db_up.put("buy_pack",buy_product_coins);
                            db_up.put("str_id",buy_product_id);
                            db_up.put("str_tok",str_tok);
                            db_up.put("pur_status",1);

                            db.insertPurData(db_up);


                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, buy_product_id);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,buy_product_id);

                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                        }else {

                            // The server answered but did not return status 1, so the purchase is
                            // stored with pur_status 0 and the user is pointed to the purchase
                            // history.
                            JSONObject db_up = new JSONObject();
                            db_up.put("price",buy_product_price);
                            db_up.put("buy_pack",buy_product_coins);
                            db_up.put("str_id",buy_product_id);
                            db_up.put("str_tok",str_tok);
                            db_up.put("pur_status",0);

                            db.insertPurData(db_up);


                            Toast.makeText(AppStrActivity.this, "Coins may not be added, check Purchase History", Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception ignored){
                        pd.dismiss();
                    }
                }else{
                    // On an HTTP error the code goes to the shared handler, and the purchase is
                    // still stored with pur_status 0.
                    GlobalAppFunc.retrofitErrorHandel(AppStrActivity.this,response.code());
                    pd.dismiss();
                    JSONObject db_up = new JSONObject();
                    try {
                        db_up.put("price",buy_product_price);
                        db_up.put("buy_pack",buy_product_coins);
                        db_up.put("str_id",buy_product_id);
                        db_up.put("str_tok",str_tok);
                        db_up.put("pur_status",0);

                        db.insertPurData(db_up);
                    } catch (Exception ignored) {
                    }
                }

            }

            @Override
            public void onFailure(@NonNull  Call<ResponseBody> call, @NonNull Throwable t) {
                pd.dismiss();

                Toast.makeText(AppStrActivity.this, "Network failure, Coins may not be added", Toast.LENGTH_LONG).show();
                JSONObject db_up = new JSONObject();
                try {
                    db_up.put("price",buy_product_price);
                    db_up.put("buy_pack",buy_product_coins);
                    db_up.put("str_id",buy_product_id);
                    db_up.put("str_tok",str_tok);
                    db_up.put("pur_status",0);

                    // A network failure uses a separate insert method and then opens the same
                    // screen as the check_pur button.
                    db.insertPurDataNetworkFailure(db_up);
                    startActivity(new Intent(AppStrActivity.this, AppOtherStrActivity.class));
                } catch (Exception ignored) {
                }
            }

        });
    }

    /**
     * Fetches the balance, pack list, subscription state and external-purchase settings under the
     * token name "currentPoints", updates the screen and globals, then consumes matching owned
     * purchases. When status is 1, the dialog stays up until the purchase-history query finishes.
     */
    public void getUsrCredit() {
        pd.show();
        AppRetInt

                apiService = AppRetClnt.getClient().create(AppRetInt.class);

        AppReqEncrypt.AddToList("user_id",UtilSh.getString("username",""));
        String ss = "currentPoints";
        Call<ResponseBody> resp = apiService.AppuserCoins(GlobalAppFunc.createToken(ss),AppReqEncrypt.GetData());
        resp.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull  Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful()){

                    try {
                        String val =response.body().string();
                        JSONObject jj = new JSONObject(GlobalAppFunc.decryptReply(val));

                        if(jj.getInt("status") ==1 ){
                            GlobalAppFunc.setValTok(ss,jj.getString("token"));

                            int coins = jj.getInt("coins");
                            UtilSh.putValue("coins", coins);
                            UtilSh.save();
                            coins_balance.setText(String.valueOf(coins));

                            // The global list is replaced before the adapter update, so changeData
                            // and the new adapter below both use the server's list.
                            GlobalAppFunc.G_PUR_LIST = jj.getJSONArray("coin_list");
                            GlobalAppFunc.SUB_STATE = jj.getJSONObject("sub_status");

                            adapter.changeData(GlobalAppFunc.G_PUR_LIST);


                            // ext_prch_det.ext_prch decides whether the discount link is shown.
                            // Discount, url and method are read only when it equals 1, so stale
                            // values remain in the globals when it is 0.
                            GlobalAppFunc.str_stat =  jj.getJSONObject("ext_prch_det").getInt("ext_prch");

                            if(GlobalAppFunc.str_stat  == 1){
                                GlobalAppFunc.str_off = jj.getJSONObject("ext_prch_det").getString("discount");


                                GlobalAppFunc.str_url =  jj.getJSONObject("ext_prch_det").getString("url");
                                GlobalAppFunc.str_method =  jj.getJSONObject("ext_prch_det").getString("method");

                                other_pay.setVisibility(View.VISIBLE);
                            }else{
                                other_pay.setVisibility(View.GONE);
                            }

                            // A fresh adapter replaces the one updated by changeData just above,
                            // so the list is rebuilt from G_PUR_LIST either way.
                            adapter =new AppSreAdapter(AppStrActivity.this, GlobalAppFunc.G_PUR_LIST);
                            buy_list_rv.setAdapter(adapter);

                            // whenReady defers the history query until billing is connected. pd is
                            // dismissed only in the history callbacks, so a reply with status 1
                            // leaves the dialog up through this step.
                            mCheckout.whenReady(new Checkout.EmptyListener() {

                                @Override
                                public void onReady(BillingRequests requests) {


                                    // consume any owned purchases that match known plan or coin products
                                    requests.getWholePurchaseHistory(ProductTypes.IN_APP, null, new RequestListener<Purchases>() {
                                        @Override
                                        public void onSuccess(@Nonnull Purchases purchases) {

                                            try{

                                                // Each plan entry's transaction_id is used as the
                                                // product id to look up among owned purchases, and
                                                // every match is consumed with its result ignored.
                                                JSONArray NEW_PLAN_LIST = GlobalAppFunc.MEM_PLAN_LIST;
                                                for(int i = 0;i<NEW_PLAN_LIST.length();i++)
                                                {
                                                    Purchase purItem = purchases.getPurchase(NEW_PLAN_LIST.getJSONObject(i).getString("transaction_id"));
                                                    if(purItem != null){

                                                        requests.consume(purItem.token, new RequestListener<Object>() {
                                                            @Override
                                                            public void onSuccess(@Nonnull Object o) {


                                                            }

                                                            @Override
                                                            public void onError(int i, @Nonnull Exception e) {


                                                            }
                                                        });
                                                    }



                                                }

                                                // The same lookup and consume is repeated for the
                                                // pack list just loaded from the server.
                                                NEW_PLAN_LIST =  GlobalAppFunc.G_PUR_LIST;
                                                for(int i = 0;i<NEW_PLAN_LIST.length();i++)
                                                {
                                                    Purchase purItem = purchases.getPurchase(NEW_PLAN_LIST.getJSONObject(i).getString("transaction_id"));
                                                    if(purItem != null){

                                                        requests.consume(purchases.getPurchase(NEW_PLAN_LIST.getJSONObject(i).getString("transaction_id")).token, new RequestListener<Object>() {
                                                            @Override
                                                            public void onSuccess(@Nonnull Object o) {


                                                            }

                                                            @Override
                                                            public void onError(int i, @Nonnull Exception e) {


                                                            }
                                                        });

                                                    }



                                                }

                                            }catch (JSONException er){
                                                // A bad entry stops both loops at that point, so
                                                // later entries are not consumed, but the dialog is
                                                // still dismissed below.
                                                er.printStackTrace();
                                            }
                                            pd.dismiss();

                                        }


                                        @Override
                                        public void onError(int i, @Nonnull Exception e) {
                                            // If the history query fails, nothing is consumed and
                                            // only the dialog is closed.
                                            pd.dismiss();
                                        }
                                    });

                                }
                            });



                        }else {

                            pd.dismiss();
                        }
                    }catch (Exception ignored){
                        pd.dismiss();


                    }
                }else{
                    pd.dismiss();
                }

            }

            @Override
            public void onFailure(@NonNull  Call<ResponseBody> call, @NonNull Throwable t) {
                pd.dismiss();
            }

        });
    }




    /**
     * Shows a full-screen choice dialog for one pack. strTrans is passed to buyCredits as the
     * product id, together with the coin count and price. The other actions open the VIP
     * subscription screen or simply close the dialog.
     */
    public void openDiag(final String strTrans,final String strCons,final String strPrice) {
        final Dialog dialog_match_info = new Dialog(this);

        dialog_match_info.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog_match_info.setContentView(R.layout.str_sel_diag);

        dialog_match_info.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialog_match_info.setCancelable(true);

        dialog_match_info.setCanceledOnTouchOutside(true);

        Button btnBuyCoin = (Button) dialog_match_info
                .findViewById(R.id.btn_buy_coin);

        Button btnVipMem = (Button) dialog_match_info
                .findViewById(R.id.btn_vip_mem);

        TextView txtClose = (TextView) dialog_match_info
                .findViewById(R.id.txtclose);


        btnBuyCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyCredits(strTrans,strCons,strPrice);
                dialog_match_info.dismiss();
            }
        });

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_match_info.dismiss();
            }
        });

        btnVipMem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppStrActivity.this, AppSubsVipActivity.class));
                dialog_match_info.dismiss();
            }
        });

        // A transparent window background lets the layout's own shape show at full screen size.
        dialog_match_info.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        dialog_match_info.show();

        // The current window attributes are copied and then overridden to match the parent in both
        // directions. This is applied after show(), once the dialog's window exists.
        WindowManager.LayoutParams mWindowLP = new WindowManager.LayoutParams();

        mWindowLP.copyFrom(dialog_match_info.getWindow().getAttributes());

        mWindowLP.width = ViewGroup.LayoutParams.MATCH_PARENT;

        mWindowLP.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialog_match_info.getWindow().setAttributes(mWindowLP);

    }




    /**
     * The empty override makes the system back button do nothing. btn_back_buy's finish() or
     * navigating to another screen are the ways to leave.
     */
    @Override
    public void onBackPressed() {

    }
}
