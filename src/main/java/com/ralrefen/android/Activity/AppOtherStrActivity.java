/*
 * Shows the stored purchase history from the local AppDataHelp database as a vertical list, one
 * page at a time, along with the saved coin balance. onCreate sets page 1 and calls getHistory.
 * getHistory builds the list only if that first page has rows, and then it attaches the scroll
 * listener. When the last row becomes fully visible, the listener calls loadMore, which fetches
 * the next page after a short delay and appends it to the same array the adapter was given. The
 * isLoading flag is shared between the listener and loadMore and keeps at most one page load
 * pending at a time.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppSreAdapter;
import com.ralrefen.android.Adapter.AppStrHisAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AppOtherStrActivity extends AppCompatActivity {

    /**
     * Page of getPurData last requested. It starts at 1 in onCreate, and loadMore increments it
     * before each fetch, even when that page turns out to be empty.
     */
    public int pageNo;
    public AppStrHisAdapter appStrHisAdapter;
    AppDataHelp db;
    TextView coins_balance, other_pay;
    int coins = 0;
    ProgressDialog pd;
    AppSreAdapter adapter;
    JSONArray buy_his_arr = new JSONArray();
    ImageButton btn_back_buy;
    RecyclerView buy_list_rv;
    /**
     * The scroll listener sets this once a load is scheduled. loadMore clears it only when a page
     * returns rows, so after the first empty page no further loads are attempted.
     */
    boolean isLoading = false;
    String buy_product_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_other_str);
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait ..");
        pd.setCancelable(false);
        db = new AppDataHelp(this);
        btn_back_buy = findViewById(R.id.btn_back_buy);
        coins_balance = findViewById(R.id.coins_balance);
        buy_list_rv = findViewById(R.id.buy_list_rv);

        btn_back_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pageNo = 1;
        getHistory();
    }


    private void getHistory() {
        try {
            // Any exception from the database read or the list setup is printed and swallowed,
            // which leaves the list with no adapter.
            buy_his_arr = db.getPurData(pageNo);
            // If the first page is empty, nothing is attached, not even the scroll listener, so
            // paging never starts.
            if (buy_his_arr.length() > 0) {
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(this);
                layoutManager.setOrientation(
                        RecyclerView.VERTICAL);
                buy_list_rv.setLayoutManager(layoutManager);
                appStrHisAdapter = new AppStrHisAdapter(AppOtherStrActivity.this, buy_his_arr, buy_list_rv);
                buy_list_rv.setAdapter(appStrHisAdapter);
                initScrollListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initScrollListener() {
        buy_list_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading) {
                    // This fires when the last row of everything loaded so far is fully visible;
                    // for example, with 10 rows from page 1 that is position 9.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == buy_his_arr.length() - 1) {
                        //bottom of list!
                        loadMore();
                        // The flag is set right after posting. The posted fetch runs 500 ms later
                        // on this same thread, so the flag is already true by then and scroll
                        // events in between do nothing.
                        isLoading = true;
                    }
                }
            }
        });
    }


    private void loadMore() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int start = buy_his_arr.length();
                pageNo = pageNo + 1;
                JSONArray pay_history = db.getPurData(pageNo);
                // Rows are appended to buy_his_arr itself, the array handed to the adapter. A
                // JSONException on one row skips only that row.
                if (pay_history.length() > 0) {
                    for (int i = 0; i < pay_history.length(); i++) {
                        try {
                            buy_his_arr.put(pay_history.getJSONObject(i));
                        } catch (JSONException e) {

                        }
                    }
                    appStrHisAdapter.notifyDataSetChanged();
                    isLoading = false;
                }
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is reread from preferences on every resume, so changes made on other screens
        // show up when the user returns.
        coins = UtilSh.getInt("coins", 0);
        coins_balance.setText(String.valueOf(coins));
    }


    /**
     * Does the same refresh as onResume, so the balance can be updated without the screen being
     * resumed.
     */
    public void updateCoins() {
        coins = UtilSh.getInt("coins", 0);
        coins_balance.setText(String.valueOf(coins));
    }

}
