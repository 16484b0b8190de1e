/*
 * Shows call history read page by page from the local AppDataHelp database, with no network
 * requests. onCreate sets up a custom action bar and loads page 1 through getHistory, which shows
 * either the list or the empty layout. When there are items, a scroll listener watches for the
 * last row to become fully visible and calls loadMore. After 500 ms, loadMore reads the next page,
 * appends it to chat_items and refreshes the adapter. isLoading holds back further loads in the
 * meantime.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppChatHisAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCallHistoryActivity extends AppCompatActivity {

    public RecyclerView chat_his_list;
    public AppChatHisAdapter appChatHisAdapter;
    /**
     * Page number passed to getAllData. It starts at 1, and loadMore increments it before each
     * fetch.
     */
    public int pageNo;
    JSONArray chat_items = new JSONArray();
    AppDataHelp db;
    ProgressDialog pd,progressDialog;
    LinearLayout chat_history_ll,no_chat_history_ll;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_call_history);
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        pd.setCancelable(false);
        db = new AppDataHelp(this);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.call_his_ac_bar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        chat_history_ll = findViewById(R.id.chat_history_ll);
        no_chat_history_ll = findViewById(R.id.no_chat_history_ll);

        chat_his_list = findViewById(R.id.chat_his_list);
        pageNo = 1;
        getHistory();
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // setDisplayHomeAsUpEnabled(true) in onCreate makes the action bar's up arrow arrive
            // here as android.R.id.home.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void getHistory(){
        try{
            chat_items = db.getAllData(pageNo);
            // With no items on page 1, the empty-history layout is shown instead and no scroll
            // listener is added, so loadMore can't run.
            if(chat_items.length()>0){
                chat_history_ll.setVisibility(View.VISIBLE);
                no_chat_history_ll.setVisibility(View.GONE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                chat_his_list.setLayoutManager(layoutManager);
                appChatHisAdapter = new AppChatHisAdapter(this, chat_items, chat_his_list);
                chat_his_list.setAdapter(appChatHisAdapter);
                // The listener is added only after the adapter has been given chat_items, because
                // onScrolled compares positions against chat_items' length.
                initScrollListener();
            }else{
                chat_history_ll.setVisibility(View.GONE);
                no_chat_history_ll.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
        }

    }
    boolean isLoading = false;
    private void initScrollListener() {
        chat_his_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // Load the next page once the last item is fully visible
                if(!isLoading){
                    // Example: with 20 items the check passes when position 19 is fully visible. A
                    // null layout manager skips the check.
                    if(linearLayoutManager!=null && linearLayoutManager.findLastCompletelyVisibleItemPosition()==chat_items.length()-1){
                        loadMore();
                        // Setting the flag right after loadMore still comes before the fetch,
                        // because loadMore only posts a Runnable that runs 500 ms later.
                        isLoading = true;
                    }
                }
            }
        });
    }
    private void loadMore(){
        // Handler() binds to the looper of the calling thread, which is the main thread here since
        // onScrolled runs there, so the adapter is notified on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentSize = chat_items.length();
                pageNo++;
                JSONArray newItems = db.getAllData(pageNo);
                JSONObject obj;
                // When the next page is empty, nothing is appended and isLoading stays true, so no
                // further page is requested while this listener is attached.
                if(newItems.length()>0){
                    for(int i=0;i<newItems.length();i++){
                        try{
                            obj = newItems.getJSONObject(i);
                            // Items are appended to chat_items, the same array object passed to
                            // the AppChatHisAdapter constructor in getHistory.
                            chat_items.put(obj);
                        }catch (JSONException e){
                        }
                    }
                    appChatHisAdapter.notifyDataSetChanged();
                    isLoading = false;
                }
            }
        },500);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
