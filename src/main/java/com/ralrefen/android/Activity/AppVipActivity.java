/*
 * Shows a paged two-column grid of users fetched from the server, ordered by a key chosen in a
 * toggle group and filtered by a country picked from a bubble popup. Every filter change, country
 * pick or pull-to-refresh replaces the shared jsonArrayPrev with an empty array, resets
 * last_page_id to 1 and calls loadVipUsers. Scrolling to the end asks for the next page. isLoading
 * keeps requests from overlapping, and isLastPage stops paging once an empty page arrives. Each
 * response appends users to jsonArrayPrev, refreshes the adapter and stores the country list the
 * popup shows. While resumed, the activity keeps WebCallService started and bound, registers
 * itself for socket events, and blocks the screen with a progress dialog while the socket
 * reconnects.
 */
package com.ralrefen.android.Activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrefen.android.Adapter.AppVipCountryAdapter;
import com.ralrefen.android.Adapter.AppVpAdapter;
import com.ralrefen.android.Helper.AppItemOffsetDecoration;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.ScokConnLis;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.cpiz.android.bubbleview.BubbleFrameLayout;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.BubbleStyle;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ScokConnLis so the bound WebCallService can report socket state changes, which arrive
 * in getConnSoc, getConnClose and getConnEst.
 */
public class AppVipActivity extends AppCompatActivity implements View.OnClickListener, ScokConnLis {
    /**
     * load_type_vip is the order key last picked in a toggle group and is sent as order_by.
     * GlobalSelCon is the selected country name, with "All" meaning no country filter.
     */
    String gender, load_type_vip, GlobalSelCon;
    RecyclerView vip_box_rv;
    ProgressDialog pd;
    ImageButton btn_back_vip_box, filter_list;
    JSONArray image_items = new JSONArray(), countryList;
    ImageButton top_rank_user;
    AppVpAdapter adapter;
    ImageView earth_loc_vw;
    private BubblePopupWindow window;
    SwipeRefreshLayout swipeRefresh;
    public WebCallService mService;
    LinearLayout top_place, earth_loc_img;
    GridLayoutManager glm;
    private int fisrtDataLoaded = 0;
    /**
     * Holds every user loaded since the last reset. Resets assign a new array rather than clearing
     * this one, and the adapter is handed each new instance through updateItems.
     */
    JSONArray jsonArrayPrev = new JSONArray();
    /**
     * Number of the next page to request. It starts at 1 and only grows when a non-empty page
     * arrives.
     */
    public int last_page_id = 1;
    int totalItemCount = 0;
    /**
     * True from a scroll-triggered request until either Retrofit callback runs, so repeated
     * onScrolled events don't send duplicate page requests.
     */
    private boolean isLoading = false;
    private int visibleThreshold = 5, lastVisibleItem;
    private boolean isLastPage = false;
    HorizontalScrollView scroll_for_male;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_vip);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // An unset gender reads as "0", so it falls into the layout with order toggles and the
        // country picker.
        gender = UtilSh.getString("gender", "0");
        scroll_for_male = findViewById(R.id.scroll_for_male);
        vip_box_rv = findViewById(R.id.vip_box_rv);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        SingleSelectToggleGroup ssc = findViewById(R.id.group_choices);
        SingleSelectToggleGroup ssc_f = findViewById(R.id.group_choices_female);

        //two-column grid layout used
        glm = new GridLayoutManager(this, 2);
        vip_box_rv.setLayoutManager(glm);
        //set margin around all items inside recycler view.
        AppItemOffsetDecoration itemDecoration = new AppItemOffsetDecoration(AppVipActivity.this, R.dimen.space_20);
        vip_box_rv.addItemDecoration(itemDecoration);
        adapter = new AppVpAdapter(AppVipActivity.this, jsonArrayPrev);
        vip_box_rv.setAdapter(adapter);

        vip_box_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Asks for more once the last item is on screen. For example, 6 visible children
                // starting at position 14 of 20 gives 6 + 14 = 20 >= 20, so the next page is
                // requested. The firstVisibleItemPosition >= 0 check excludes the -1 returned when
                // nothing is laid out yet.
                int visibleItemCount = glm.getChildCount();
                int totalItemCount = glm.getItemCount();
                int firstVisibleItemPosition = glm.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        //Call next fetch method if one page response complete
                        loadVipUsers(last_page_id, load_type_vip);
                        // Setting the flag after enqueue still works, because Retrofit on Android
                        // delivers the callbacks later on the main thread, after this handler
                        // returns.
                        isLoading = true;
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh keeps the current order and country and reloads from page 1.
                // The adapter gets an empty array first so old rows vanish before the new page
                // arrives.
                fisrtDataLoaded = 0;
                jsonArrayPrev = new JSONArray();
                adapter.updateItems(jsonArrayPrev, load_type_vip);
                last_page_id = 1;
                loadVipUsers(last_page_id, load_type_vip);
            }
        });

        earth_loc_img = findViewById(R.id.earth_loc_img);
        top_rank_user = findViewById(R.id.top_rank_user);
        top_rank_user.setOnClickListener(this);
        earth_loc_vw = findViewById(R.id.earth_loc_vw);
        countryList = new JSONArray();

        // Gender "0" gets the order toggles inside scroll_for_male plus the globe button that
        // opens the country popup. Any other value gets only the ssc_f toggle group.
        if(gender.equals("0")){
            scroll_for_male.setVisibility(View.VISIBLE);
            ssc_f.setVisibility(View.GONE);
            earth_loc_img.setVisibility(View.VISIBLE);
            earth_loc_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPop(v.getId());
                }
            });
        }else{
            scroll_for_male.setVisibility(View.GONE);
            ssc_f.setVisibility(View.VISIBLE);
        }

        // "All" is the no-filter value. closeWindow checks for the same string to pick the globe
        // icon instead of a country image.
        GlobalSelCon = "All";

        // This group offers only the "asc" and "new" orders. Each branch follows the same steps as
        // a refresh: new array, adapter update, page 1, spinner on, then load.
        ssc_f.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {

                if(R.id.discover_vip_male == checkedId){
                    jsonArrayPrev = new JSONArray();
                    load_type_vip = "asc";
                    adapter.updateItems(jsonArrayPrev, load_type_vip);
                    fisrtDataLoaded = 0;
                    last_page_id = 1;
                    swipeRefresh.setRefreshing(true);
                    loadVipUsers(last_page_id, load_type_vip);
                }
                else if(R.id.discover_new_male == checkedId){
                    jsonArrayPrev = new JSONArray();
                    load_type_vip = "new";
                    adapter.updateItems(jsonArrayPrev, load_type_vip);
                    fisrtDataLoaded = 0;
                    last_page_id = 1;
                    swipeRefresh.setRefreshing(true);
                    loadVipUsers(last_page_id, load_type_vip);
                }
            }
        });

        // In addition to the two orders of the other group, this group has a third choice that
        // sends the order key "in".
        ssc.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {

                if(R.id.discover_vip == checkedId){
                    jsonArrayPrev = new JSONArray();
                    load_type_vip = "asc";
                    adapter.updateItems(jsonArrayPrev, load_type_vip);
                    fisrtDataLoaded = 0;
                    last_page_id = 1;
                    swipeRefresh.setRefreshing(true);
                    loadVipUsers(last_page_id, load_type_vip);
                }
                else if(R.id.discover_new == checkedId){
                    jsonArrayPrev = new JSONArray();
                    load_type_vip = "new";
                    adapter.updateItems(jsonArrayPrev, load_type_vip);
                    fisrtDataLoaded = 0;
                    last_page_id = 1;
                    swipeRefresh.setRefreshing(true);
                    loadVipUsers(last_page_id, load_type_vip);
                }
                else if(R.id.discover_india == checkedId){
                    jsonArrayPrev = new JSONArray();
                    load_type_vip = "in";
                    adapter.updateItems(jsonArrayPrev, load_type_vip);
                    fisrtDataLoaded = 0;
                    last_page_id = 1;
                    swipeRefresh.setRefreshing(true);
                    loadVipUsers(last_page_id, load_type_vip);
                }
            }
        });

        // Shown by the socket callbacks while reconnecting and dismissed in getConnEst. It can't
        // be cancelled, so the user waits for that callback.
        pd = new ProgressDialog(this);
        pd.setMessage("Connecting ..");
        pd.setCancelable(false);
        // Nothing is checked in the layout: the first order is picked here, and its listener loads page 1.
        findViewById(gender.equals("0") ? R.id.discover_vip : R.id.discover_vip_male).performClick();
    }

    /**
     * Compares class names against the services ActivityManager reports as running. On newer
     * Android versions this list only includes the caller's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The four fields go into AppReqEncrypt's static list, and GetData then collects them, so
     * every AddToList call must come before GetData. The request token comes from createToken
     * under the key "vipBoxUsersNew", and a successful response stores the next token under that
     * same key.
     */
    private void loadVipUsers(int lastValue, String load_type) {
        // Page 1 starts a list over (a new order, country or refresh), so its end is not known yet.
        if (lastValue == 1) isLastPage = false;
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("order_by", load_type);
        AppReqEncrypt.AddToList("sel_cn", GlobalSelCon);
        AppReqEncrypt.AddToList("last_value", String.valueOf(lastValue));
        Call<ResponseBody> call = apiService.AppvipBoxUsers(GlobalAppFunc.createToken("vipBoxUsersNew"), AppReqEncrypt.GetData());
        // The list this request was made for. A reset assigns a new array, so a mismatch later
        // means the response belongs to an earlier order or country.
        final JSONArray requestList = jsonArrayPrev;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String msg = response.body().string();
                        JSONObject mainObj = new JSONObject(GlobalAppFunc.decryptReply(msg));
                        // Only status 1 is processed. Any other status leaves the list and the
                        // stored token unchanged, but the spinner and isLoading are still reset
                        // below.
                        if (mainObj.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("vipBoxUsersNew", mainObj.getString("token"));
                            // When is_open is not 1, or the list was reset since this request
                            // was sent, no users or countries are read from this response.
                            if (mainObj.getInt("is_open") == 1 && requestList == jsonArrayPrev) {
                                final JSONArray listUser = mainObj.getJSONArray("users");
                                // Replaced on every successful open response, so the popup always
                                // shows the countries from the latest page.
                                countryList = mainObj.getJSONArray("countries");
                                if(listUser.length() > 0)
                                {
                                    // With order key "chm", each non-empty page, including later
                                    // ones, pops up a non-cancelable info dialog. Either its X
                                    // text or its button closes it.
                                    if(load_type.equals("chm")){
                                        final Dialog myDialog = new Dialog(AppVipActivity.this);
                                        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        myDialog.setContentView(R.layout.charm_diag_info);
                                        myDialog.setCancelable(false);
                                        TextView txtclose = myDialog.findViewById(R.id.txtclose);
                                        txtclose.setText("X");
                                        Button dialogButton = myDialog.findViewById(R.id.btn_cls_dg);
                                        txtclose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                myDialog.dismiss();
                                            }
                                        });
                                        dialogButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                myDialog.dismiss();
                                            }
                                        });
                                        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        myDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        myDialog.show();
                                    }
                                    // The page counter moves only on non-empty pages. After pages
                                    // 1 and 2 load, it reads 3, which the next scroll request
                                    // sends as last_value.
                                    last_page_id = last_page_id + 1;
                                    for(int x = 0; x < listUser.length(); x++)
                                    {
                                        JSONObject objU = listUser.getJSONObject(x);
                                        // Appends to the same array the adapter already holds.
                                        // updateItems then passes that array and the order key
                                        // along so the grid redraws.
                                        jsonArrayPrev.put(objU);
                                    }
                                    adapter.updateItems(jsonArrayPrev, load_type);
                                }else{
                                    // An empty page marks the end, and the scroll listener stops
                                    // asking for more.
                                    isLastPage = true;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // Non-2xx HTTP codes are handed to retrofitErrorHandel together with the
                    // status code.
                    GlobalAppFunc.retrofitErrorHandel(AppVipActivity.this, response.code());
                }
                // Runs after every HTTP response, good or bad, so the spinner always stops and the
                // next scroll can trigger a new request.
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is not retried here. Clearing isLoading lets the next scroll
                // past the end try again.
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                isLoading = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_rank_user) {
            startActivity(new Intent(this, AppRankUsrActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Builds a bubble popup whose arrow points at the view with the given id and lists countryList
     * in a wrapping flexbox grid. Before the first response arrives, that list is the empty array
     * created in onCreate.
     */
    private void showPop(int id) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.fragment_app_vip_loc_pop, null);
        BubbleFrameLayout bbl = contentView.findViewById(R.id.vip_loc_layout);
        bbl.setArrowTo(id);
        RecyclerView rv = contentView.findViewById(R.id.rec_vip_flag);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setAlignItems(AlignItems.STRETCH);
        rv.setLayoutManager(flexboxLayoutManager);
        rv.setAdapter(new AppVipCountryAdapter(this, countryList));
        window = new BubblePopupWindow(contentView, bbl);
        window.setCancelOnTouch(true);
        window.setCancelOnTouchOutside(true);

        // The width is applied after the popup is shown, anchored under the clicked view with an
        // upward arrow.
        window.showArrowTo(findViewById(id), BubbleStyle.ArrowDirection.Up);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Applies a country choice. It updates the globe button's image, closes the popup if one
     * exists, and reloads page 1 with the current order and the new country.
     */
    public void closeWindow(String sel_cn) {
        GlobalSelCon = sel_cn;
        if(!sel_cn.equals("All")) {
            // The country name is looked up as a drawable through getImage. A missing drawable
            // resolves to id 0.
            Glide.with(AppVipActivity.this).load(getImage(sel_cn)).circleCrop().into(earth_loc_vw);
        }else{
            Glide.with(AppVipActivity.this).load(getImage("ic_globe")).circleCrop().into(earth_loc_vw);
        }
        if(null != window){
            window.dismiss();
        }
        jsonArrayPrev = new JSONArray();
        adapter.updateItems(jsonArrayPrev, load_type_vip);
        fisrtDataLoaded = 0;
        last_page_id = 1;
        swipeRefresh.setRefreshing(true);
        loadVipUsers(last_page_id, load_type_vip);
    }

    /**
     * Finds a drawable by its lowercased name in this app's package, for example "IN" looks up
     * "in". getIdentifier returns 0 when no such drawable exists.
     */
    public int getImage(String imageName) {
        return this.getResources().getIdentifier(imageName.toLowerCase(), "drawable", this.getPackageName());
    }

    /**
     * Socket callbacks can arrive off the main thread, so all UI work is posted with
     * runOnUiThread. A false conn means the socket dropped: it reconnects and shows the blocking
     * dialog.
     */
    @Override
    public void getConnSoc(boolean conn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!conn) {
                    if (mService != null) {
                        mService.socket.connect();
                        // Showing a dialog on a finishing activity can throw a window token error,
                        // so the show is skipped then.
                        if (!isFinishing()) {
                            pd.show();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void getConnClose(boolean conCls) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A true conCls means the socket closed, and it goes through the same
                // reconnect-and-wait path as a lost connection.
                if (conCls) {
                    if (mService != null) {
                        mService.socket.connect();
                        if (!isFinishing()) {
                            pd.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * A true conResume ends the wait by dismissing the dialog, but only while the service is
     * bound. A false value dismisses it and asks the user to restart the app.
     */
    @Override
    public void getConnEst(boolean conResume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (conResume) {
                    if (mService != null) {
                        if (!isFinishing()) {
                            pd.dismiss();
                        }
                    }
                }
                else {
                    if (!isFinishing()) {
                        pd.dismiss();
                        Toast.makeText(AppVipActivity.this, "Please restart your app", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The service is checked and bound before super.onResume, on every resume, because onStop
        // unbinds it.
        connCheckingMethod();
        super.onResume();
    }

    /**
     * The service is started before it is bound, so it keeps running after the unbind in onStop.
     * Binding is skipped when mBound shows a binding already exists or is pending.
     */
    private void connCheckingMethod() {
        if (!isMyServiceRunning(WebCallService.class)) {
            Intent intent = new Intent(this, WebCallService.class);
            startService(intent);
        }
        if (!mBound) {
            Intent intent = new Intent(this, WebCallService.class);
            mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True from bindService until an unbind in onStop or onDestroy, or a disconnect
     * reported by the system.
     */
    boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Bound to WebCallService, cast the IBinder and get the service instance
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) iservice;
            mService = binder.getService();
            mBound = true;
            // Registers this activity as the listener for the socket callbacks above.
            mService.setSocConnCall(AppVipActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
        if(mBound){
            // Clears the service's selected chat user before unbinding. Because onStop normally
            // unbinds first, this branch only runs if the activity is destroyed while still bound.
            if (mService != null) {
                mService.selectedChatUser("");
            }
            unbindService(mConnection);
            mBound = false;
        }
    }

}
