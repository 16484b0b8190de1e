/*
 * Coin store screen. It loads a price list and balance from the server, then starts a purchase
 * through Razorpay checkout when GlobalAppFunc.str_method is "r" and through Play in-app billing
 * otherwise. Both payment paths end in sendPurDetails, which reports the payment to the server
 * and, on a status-1 reply, updates the cached and shown coin balance, logs analytics events and
 * closes the screen. The outcomes of sendPurDetails write a purchase row through AppDataHelp with
 * pur_status 1 or 0. buyCredits relies on getListRzr having stored the payment key, and the
 * billing checkout runs from onCreate until onDestroy.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppOthSreAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppItemOffsetDecoration;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.math.BigDecimal;
import java.util.Currency;

import javax.annotation.Nonnull;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import retrofit2.Callback;
import retrofit2.Response;

public class AppOtheStrActivity extends AppCompatActivity implements PaymentResultWithDataListener {

    int coins=0;
    ImageButton btn_back_buy;
    Button check_pur;
    /**
     * Holds the purchase in progress: buyCredits sets it and sendPurDetails reads it.
     * buy_rzr_product_id stays empty for Play purchases and holds the payment id after a Razorpay
     * success.
     */
    String buy_rzr_product_id,buy_product_id,buy_product_coins,buy_product_price;
    long last_pur_db_id=0;
    ProgressDialog pd;
    TextView coins_balance,other_pay;
    /**
     * Captured when billing becomes ready in buyCredits; stays null until the first Play purchase
     * is started.
     */
    BillingRequests billingRequests;
    private FirebaseAnalytics mFirebaseAnalytics;
    AppOthSreAdapter adapter;
    RecyclerView buy_list_rv;
    /**
     * Built at construction from the app-wide billing object; it is started in onCreate before any
     * purchase and stopped in onDestroy.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, InitAppClass.getInstance().getBilling());
    AppDataHelp db;
    AppEventsLogger logger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_othe_str);
        db = new AppDataHelp(this);
        pd=new ProgressDialog(this);
        pd.setMessage("Please Wait ..");
        pd.setCancelable(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logger = AppEventsLogger.newLogger(this);
        btn_back_buy=findViewById(R.id.btn_back_buy);
        check_pur=findViewById(R.id.check_pur);
        coins_balance=findViewById(R.id.coins_balance);
        buy_list_rv=findViewById(R.id.buy_list_rv);
        btn_back_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        check_pur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AppOtheStrActivity.this,AppOtherStrActivity.class));
            }
        });

        com.razorpay.Checkout.preload(getApplicationContext());
        // The purchase flow is created once here, and buyCredits later hands
        // mCheckout.getPurchaseFlow() to the purchase request, so this must run first.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseListener());
        getListRzr();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached balance is shown on every resume, so a value updated on another screen
        // appears on return; server replies later overwrite both the cache and the label.
        coins=UtilSh.getInt("coins", 0);
        coins_balance.setText(String.valueOf(coins));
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
        // Forwarding the result is how the billing library receives the outcome of the purchase
        // dialog and then calls PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Handles Play purchase results: a success consumes the purchase and reports it to the server,
     * while an error only shows a toast.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull final Purchase purchase) {
            if(billingRequests!=null) {
                // Consuming lets the same in-app product be bought again; its result is ignored,
                // and the server report below is sent without waiting for it.
                billingRequests.consume(purchase.token, new RequestListener<Object>() {
                    @Override
                    public void onSuccess(@Nonnull Object o) {
                    }
                    @Override
                    public void onError(int i, @Nonnull Exception e) {

                    }
                });
            }
            sendPurDetails(purchase.data,purchase.signature,purchase.orderId);
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {

            Toast.makeText(AppOtheStrActivity.this,"Payment Failed",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Razorpay success callback. It records the payment id so that sendPurDetails uses it as
     * str_id, stores a row with pur_status 1, and sends the payment data and signature on; any
     * exception is swallowed.
     */
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData data) {
        JSONObject year = new JSONObject();
        try {
            buy_rzr_product_id=data.getPaymentId();
            year.put("price",buy_product_price);
            year.put("buy_pack",buy_product_coins);
            year.put("str_id",data.getPaymentId());
            year.put("str_tok",data.getPaymentId());
            year.put("pur_status",1);
            db.insertPurData(year);
            String signature_v=data.getSignature();
            sendPurDetails(data.getData().toString(),signature_v,data.getPaymentId());
        }catch (Exception e){

        }


    }

    /**
     * Records the chosen pack, then opens a payment on one of the two paths. For example, price
     * "49" with code "INR" stores buy_product_price as "49 INR".
     */
    public void buyCredits(String product_id, final String coins_to_add,String price,String currencyCode) {
        // Reset so that an id from an earlier Razorpay payment is not reused as str_id for a Play
        // purchase.
        buy_rzr_product_id="";
        buy_product_id=product_id;
        buy_product_coins=coins_to_add;
        buy_product_price=price+" "+currencyCode;
        try {
            if(GlobalAppFunc.str_method.equals("r")) {
                final com.razorpay.Checkout checkout = new com.razorpay.Checkout();
                // payAppId is set by getListRzr from the server's key_id, so the price list must
                // load before a Razorpay payment can use it.
                checkout.setKeyID(GlobalAppFunc.payAppId);
                JSONObject options = new JSONObject();
                options.put("name", "Acme Studio");
                options.put("description", coins_to_add + " Coins");
                options.put("currency", currencyCode);
                // The amount is sent in the smallest currency unit, so price "49" becomes 4900. A
                // price with decimals makes parseInt throw, the catch below swallows it, and no
                // checkout opens.
                options.put("amount", Integer.parseInt(price) * 100);

                JSONObject notes = new JSONObject();
                notes.put("u_id", UtilSh.getString("username", ""));
                options.put("notes", notes);
                checkout.open(AppOtheStrActivity.this, options);
            }else{
                // whenReady runs the callback once billing is connected; the requests object is
                // kept so that PurchaseListener can consume the purchase.
                mCheckout.whenReady(new Checkout.EmptyListener() {
                    @Override
                    public void onReady(@Nonnull BillingRequests requests) {
                        billingRequests=requests;
                        requests.purchase(ProductTypes.IN_APP, product_id, null, mCheckout.getPurchaseFlow());
                    }
                });
            }
        }catch (Exception e){

        }
    }
    /**
     * Reports a completed payment and records the outcome locally. Status 1 stores the new
     * balance, logs purchase events, saves a row with pur_status 1 and closes the screen. Any
     * other status or a non-2xx code saves pur_status 0. A network failure saves through
     * insertPurDataNetworkFailure and then opens AppOtherStrActivity.
     */
    private void sendPurDetails(final String p_data,final String signature,final String order_id){
        pd.show();
        AppRetInt appApi = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id",UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("p_data",p_data);
        AppReqEncrypt.AddToList("product_id",buy_product_id);
        // The signature is sent only for Play purchases ("g"), while method tells the server which
        // path produced p_data.
        if(GlobalAppFunc.str_method.equals("g")) {
            AppReqEncrypt.AddToList("sign",signature);
        }
        AppReqEncrypt.AddToList("method",GlobalAppFunc.str_method);
        retrofit2.Call<ResponseBody> call= appApi.purDataRzr(GlobalAppFunc.createToken("purCompleteRzr"),AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> res) {
                if (res.isSuccessful()) {
                    try {
                        // Dismissing before parsing closes the dialog on every successful HTTP
                        // reply; the catch also dismisses it when the body or JSON fails.
                        pd.dismiss();
                        String response = res.body().string();
                        JSONObject jsonObject=new JSONObject(GlobalAppFunc.decryptReply(response));
                        int Status= jsonObject.getInt("status");
                        if(Status==1){
                            GlobalAppFunc.setValTok("purCompleteRzr",jsonObject.getString("token"));
                            int updated_coins=jsonObject.getInt("coins");
                            UtilSh.putValue("coins", updated_coins);
                            UtilSh.save();
                            coins_balance.setText(String.valueOf(updated_coins));
                            // upRtInfo runs only when the flag was already 1 before this purchase;
                            // a first purchase just sets the flag.
                            if(GlobalAppFunc.IsPremium==1) {
                                GlobalAppFunc.upRtInfo(getWindow().getDecorView().findViewById(android.R.id.content), AppOtheStrActivity.this);
                            }
                            GlobalAppFunc.IsPremium=1;
                            JSONObject year = new JSONObject();
                            year.put("price",buy_product_price);
                            year.put("buy_pack",buy_product_coins);
                            // str_id is the Razorpay payment id when one was recorded, and the
                            // Play product id otherwise.
                            if(buy_rzr_product_id.equals("")) {
                                year.put("str_id", buy_product_id);
                            }else{
                                year.put("str_id", buy_rzr_product_id);
                            }
                            year.put("str_tok",order_id);
                            year.put("pur_status",1);
                            db.insertPurData(year);
                            Bundle buy_data_ev = new Bundle();
                            buy_data_ev.putString(FirebaseAnalytics.Param.ITEM_ID,buy_product_id);
                            buy_data_ev.putString(FirebaseAnalytics.Param.ITEM_NAME, buy_product_id);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, buy_data_ev);
                            Bundle params = new Bundle();
                            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, "buy");
                            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, buy_product_id);
                            logger.logPurchase(BigDecimal.valueOf(Double.valueOf(buy_product_coins)), Currency.getInstance("INR"), params);
                            Toast.makeText(AppOtheStrActivity.this,"Coins Successfully Added",Toast.LENGTH_LONG).show();
                            finish();
                        }else{
                            // The server did not confirm the purchase, so the row is saved with
                            // pur_status 0 and the user is pointed to the purchase history.
                            JSONObject year = new JSONObject();
                            year.put("price",buy_product_price);
                            year.put("buy_pack",buy_product_coins);
                            year.put("str_id", buy_rzr_product_id.equals("") ? buy_product_id : buy_rzr_product_id);
                            year.put("str_tok",order_id);
                            year.put("pur_status",0);
                            db.insertPurData(year);
                            Toast.makeText(AppOtheStrActivity.this,"Coins may not be added, check Purchase History",Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        pd.dismiss();
                    }


                } else {
                    // A non-2xx code goes to the shared error handler and is also recorded as an
                    // unconfirmed purchase with pur_status 0.
                    GlobalAppFunc.retrofitErrorHandel(AppOtheStrActivity.this,res.code());
                    pd.dismiss();
                    Toast.makeText(AppOtheStrActivity.this,"Coins may not be added, check Purchase History",Toast.LENGTH_LONG).show();
                    JSONObject year = new JSONObject();
                    try {
                        year.put("price", buy_product_price);
                        year.put("buy_pack", buy_product_coins);
                        year.put("str_id", buy_rzr_product_id.equals("") ? buy_product_id : buy_rzr_product_id);
                        year.put("str_tok",order_id);
                        year.put("pur_status",0);
                        db.insertPurData(year);
                    }catch (Exception e){

                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AppOtheStrActivity.this,"Coins may not be added, check Purchase History",Toast.LENGTH_LONG).show();
                JSONObject year = new JSONObject();
                try {
                    year.put("price", buy_product_price);
                    year.put("buy_pack", buy_product_coins);
                    year.put("str_id", buy_rzr_product_id.equals("") ? buy_product_id : buy_rzr_product_id);
                    year.put("str_tok",order_id);
                    year.put("pur_status",0);
                    db.insertPurDataNetworkFailure(year);
                    startActivity(new Intent(AppOtheStrActivity.this,AppOtherStrActivity.class));
                }catch (Exception e){

                }
            }
        });
    }
    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {

    }
    /**
     * Loads the price list behind the progress dialog. A status-1 reply stores the token, the
     * payment key and the coin balance, then binds the list using the reply's currency. Any other
     * status, or a parse error, leaves the list empty with no message.
     */
    public void getListRzr(){
        pd.show();
        AppRetInt appApi = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id",UtilSh.getString("username", ""));
        retrofit2.Call<ResponseBody> call= appApi.AppOthPriceList(GlobalAppFunc.createToken("getPrcLstRzr"),AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> res) {
                if (res.isSuccessful()) {
                    pd.dismiss();
                    try {
                        String response = res.body().string();
                        JSONObject jsonObject=new JSONObject(GlobalAppFunc.decryptReply(response));
                        int Status= jsonObject.getInt("status");
                        if(Status==1){
                            GlobalAppFunc.setValTok("getPrcLstRzr",jsonObject.getString("token"));
                            // buyCredits reads this key when it opens Razorpay checkout.
                            GlobalAppFunc.payAppId= jsonObject.getString("key_id");
                            JSONArray buy_list=jsonObject.getJSONArray("list");
                            String crnc=jsonObject.getString("crnc");
                            int updated_coins=jsonObject.getInt("coins");
                            UtilSh.putValue("coins", updated_coins);
                            UtilSh.save();
                            coins_balance.setText(String.valueOf(updated_coins));
                            LinearLayoutManager buy_list_ll = new LinearLayoutManager(AppOtheStrActivity.this);
                            buy_list_ll.setOrientation(LinearLayoutManager.VERTICAL);
                            buy_list_rv.setLayoutManager(buy_list_ll);
                            // Decorations accumulate with each call; getListRzr runs only from
                            // onCreate here, so one spacing decoration is added.
                            AppItemOffsetDecoration itemDecoration = new AppItemOffsetDecoration(AppOtheStrActivity.this, R.dimen.space_20);
                            buy_list_rv.addItemDecoration(itemDecoration);
                            adapter = new AppOthSreAdapter(AppOtheStrActivity.this,buy_list,crnc);
                            buy_list_rv.setAdapter(adapter);
                        }
                    }catch (Exception e){

                    }


                } else {
                    pd.dismiss();
                }


            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
            }
        });
    }
}
