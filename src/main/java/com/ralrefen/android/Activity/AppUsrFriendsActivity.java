/*
 * Fetches the current user's friend list from the server and shows it in a vertical list with
 * pull-to-refresh. onCreate sets up the refresh listener and loads once, and each load posts
 * user_id and, on status 1, stores the new "manageFriendList" token and replaces friends. The
 * adapter is created by showList on the first successful load and refreshed with the new array
 * after that. The spinner is cleared after every reply and every failure.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrefen.android.Adapter.AppFrndAdapter;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUsrFriendsActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView friend_list_rv;
    private AppFrndAdapter friendListAdapter;
    /**
     * Empty until the first successful reply; each later success replaces it with the reply's
     * "users" array.
     */
    private JSONArray friends = new JSONArray();
    private String user_id;
    ProgressDialog pd;
    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usr_friends);
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        pd.setCancelable(false);
        findViewById(R.id.btn_back_friend_list).setOnClickListener(this);
        friend_list_rv = findViewById(R.id.friend_list_rv);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        user_id = UtilSh.getString("username", "");
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFriendList();
            }
        });
        // Turns the spinner on for the initial load, which the response and failure handlers turn
        // off again.
        swipeRefresh.setRefreshing(true);
        // setRefreshing does not fire the listener, so load the first page here
        getFriendList();
    }

    private void getFriendList() {
        AppRetInt api = AppRetClnt.getClient().create(AppRetInt.class);
        // user_id must be queued before GetData collects the request fields on the next line.
        AppReqEncrypt.AddToList("user_id", user_id);
        // The "manageFriendList" token sent here is replaced by the reply's token when status is
        // 1.
        Call<ResponseBody> call = api.AppmanageFriendList(GlobalAppFunc.createToken("manageFriendList"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String public_value = response.body().string();
                        JSONObject JRaw = new JSONObject(GlobalAppFunc.decryptReply(public_value));
                        // With any other status the list stays unchanged and nothing is shown.
                        if (JRaw.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("manageFriendList", JRaw.getString("token"));
                            friends = JRaw.getJSONArray("users");
                            // The adapter is created on the first success and only refreshed after
                            // that.
                            if (friendListAdapter == null) {
                                showList();
                            } else {
                                friendListAdapter.refresh(friends);
                            }
                        }

                    } catch (Exception ex) {
                        // Any error while reading, decrypting or parsing the reply shows this
                        // toast and leaves the list unchanged.
                        Toast.makeText(AppUsrFriendsActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    GlobalAppFunc.retrofitErrorHandel(AppUsrFriendsActivity.this, response.code());
                }
                // Runs after every onResponse path, so the spinner stops whether the load worked
                // or not.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure stops the spinner without showing a message.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

        });


    }

    /**
     * Runs only while friendListAdapter is null, so the layout manager is attached once.
     */
    private void showList() {
        LinearLayoutManager MyLayoutManager = new LinearLayoutManager(this);
        MyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        friend_list_rv.setLayoutManager(MyLayoutManager);
        friendListAdapter = new AppFrndAdapter(AppUsrFriendsActivity.this, friends);
        friend_list_rv.setAdapter(friendListAdapter);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back_friend_list) {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
