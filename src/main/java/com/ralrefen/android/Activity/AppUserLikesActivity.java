/*
 * Fetches the current user's list of likers from the server and shows it in a vertical list with
 * pull-to-refresh. onCreate sets up the refresh listener and loads once, and every load posts
 * user_id and stores the server's new "getLikers" token on status 1. The first successful load
 * creates the adapter through showList, and later loads hand the new array to that adapter's
 * refresh. The refresh spinner is cleared at the end of every response and failure.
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

import com.ralrefen.android.Adapter.AppUserLikesAdapter;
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

public class AppUserLikesActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView likes_list_rv;
    private AppUserLikesAdapter appUserLikesAdapter;
    /**
     * Starts empty and is replaced by the "users" array from each successful reply.
     */
    private JSONArray userLikes = new JSONArray();
    private String user_id;
    ProgressDialog pd;
    SwipeRefreshLayout swipeRefresh_like;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_user_likes);

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        pd.setCancelable(false);
        findViewById(R.id.btn_back_likes_list).setOnClickListener(this);
        likes_list_rv = findViewById(R.id.likes_list_rv);
        swipeRefresh_like = findViewById(R.id.swipeRefresh_like);
        user_id = UtilSh.getString("username", "");
        swipeRefresh_like.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLikesList();
            }
        });
        // Shows the spinner for the first load so the response handler can clear it like a
        // user-started refresh.
        swipeRefresh_like.setRefreshing(true);
        // setRefreshing does not fire the listener, so load the first page here
        getLikesList();

    }

    private void getLikesList() {
        AppRetInt api = AppRetClnt.getClient().create(AppRetInt.class);
        // Queues user_id for GetData; it has to be added before GetData builds the request body.
        AppReqEncrypt.AddToList("user_id", user_id);
        // The "getLikers" token sent here is swapped for the one in the reply when status is 1.
        Call<ResponseBody> call = api.AppLikesList(GlobalAppFunc.createToken("getLikers"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String public_value = response.body().string();
                        JSONObject JRaw = new JSONObject(GlobalAppFunc.decryptReply(public_value));
                        // Any status other than 1 leaves the current list as it is and shows no
                        // message.
                        if (JRaw.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("getLikers", JRaw.getString("token"));
                            userLikes = JRaw.getJSONArray("users");
                            // Only the first success builds the adapter; later refreshes reuse it
                            // so the list and its layout are set up once.
                            if (appUserLikesAdapter == null) {
                                showList();
                            } else {
                                appUserLikesAdapter.refresh(userLikes);
                            }

                        }

                    } catch (Exception ex) {
                        // Covers reading the body, decryption, JSON parsing and missing keys.
                        Toast.makeText(AppUserLikesActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    GlobalAppFunc.retrofitErrorHandel(AppUserLikesActivity.this, response.code());
                }
                // Reached after every onResponse path, whether it succeeded, failed on status or
                // threw, so the spinner never stays on after a reply.
                if (swipeRefresh_like.isRefreshing()) {
                    swipeRefresh_like.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only stops the spinner, and the list keeps its earlier
                // contents.
                if (swipeRefresh_like.isRefreshing()) {
                    swipeRefresh_like.setRefreshing(false);
                }
            }

        });


    }

    /**
     * Called only while appUserLikesAdapter is null, so the layout manager and adapter are
     * attached a single time.
     */
    private void showList() {
        LinearLayoutManager MyLayoutManager = new LinearLayoutManager(this);
        MyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        likes_list_rv.setLayoutManager(MyLayoutManager);
        appUserLikesAdapter = new AppUserLikesAdapter(this, userLikes);
        likes_list_rv.setAdapter(appUserLikesAdapter);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back_likes_list) {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
