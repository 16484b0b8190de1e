/*
 * Loads the signed-in user's blocked-user list from the server once, when the screen is created,
 * and shows it in a vertical RecyclerView. onCreate reads the stored "username" as user_id, and
 * getBlackListUsr sends it with a "blockList" token. The decrypted reply's "users" array becomes
 * blkUsrList. The first reply builds the adapter through showList, and any later one hands the new
 * array to refresh.
 */
package com.ralrefen.android.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppBlkListAdapter;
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

public class AppBlockUsrListActivity extends AppCompatActivity implements View.OnClickListener{

    ImageButton btn_back_blk_usr;
    RecyclerView blacklist_rec;
    private String user_id;
    /**
     * Starts as an empty array so it is never null, and a status-1 reply replaces it with the
     * reply's "users" array.
     */
    private JSONArray blkUsrList = new JSONArray();
    /**
     * Stays null until the first status-1 reply, and getBlackListUsr uses that null check to
     * choose between building the list and refreshing it.
     */
    private AppBlkListAdapter blackListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_block_usr_list);
        btn_back_blk_usr = findViewById(R.id.btn_back_blk_usr);
        btn_back_blk_usr.setOnClickListener(this);
        blacklist_rec = findViewById(R.id.blacklist_rec);
        user_id = UtilSh.getString("username","");
        getBlackListUsr();
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back_blk_usr) {
            finish();
        }
    }
    private void getBlackListUsr() {
        AppRetInt apiInterface = AppRetClnt.getClient().create(AppRetInt.class);
        // The field is added to AppReqEncrypt before GetData() is read on the next line for the
        // request body.
        AppReqEncrypt.AddToList("user_id", user_id);
        Call<ResponseBody> call = apiInterface.AppblockList(GlobalAppFunc.createToken("blockList"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx reply, or one whose status isn't 1, leaves the screen as it was.
                // Retrofit on Android runs this callback on the main thread, so the views can be
                // touched here.
                if(response.isSuccessful()) {
                    try {
                        String st = response.body().string();
                        JSONObject json_res = new JSONObject(GlobalAppFunc.decryptReply(st));
                        int status = json_res.getInt("status");
                        if(status==1) {
                            // The reply's token is stored under the same "blockList" key that
                            // createToken used for this request.
                            GlobalAppFunc.setValTok("blockList", json_res.getString("token"));
                            blkUsrList = json_res.getJSONArray("users");
                            if(blackListAdapter==null) {
                                showList();
                            }else{
                                blackListAdapter.refresh(blkUsrList);
                            }
                        }
                    }catch (Exception e) {
                        // A body that can't be read or decrypted, or a missing key, ends up here
                        // and is shown as a short toast.
                        Log.e("AppBlockUsrList", "Could not read block list reply", e);
                        Toast.makeText(AppBlockUsrListActivity.this, "Could not load blocked users", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
    private void showList(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        blacklist_rec.setLayoutManager(layoutManager);
        blackListAdapter = new AppBlkListAdapter(this, blkUsrList);
        blacklist_rec.setAdapter(blackListAdapter);
    }
}
