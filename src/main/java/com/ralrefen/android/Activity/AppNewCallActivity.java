/*
 * Shows a list of users fetched from the server and keeps a bound connection to WebCallService
 * while the screen is visible. onCreate starts the service if none is running, binds to it, and
 * triggers the first load with the refresh spinner on; pulling down reloads. Each load sends an
 * encrypted request, and a status-1 reply stores the returned token and replaces the list adapter.
 * The bind is dropped in onStop and made again in onRestart, and mBound tracks whether a bind is
 * held.
 */
package com.ralrefen.android.Activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrefen.android.Adapter.AppNewUsrAdapter;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.R;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;

public class AppNewCallActivity extends AppCompatActivity {

    LinearLayout new_call_usr;
    public RecyclerView new_usr_call_lst;
    public AppNewUsrAdapter appNewUsrAdapter;
    JSONArray new_usr_items=new JSONArray();
    ProgressDialog progressDialog;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set once the bind completes in onServiceConnected; null until then.
     */
    public WebCallService mService;
    /**
     * True while a bind is held; set from bindService's return and in onServiceConnected, cleared
     * on unbind or disconnect.
     */
    boolean mBound = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_new_call);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.new_usr_call);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new_call_usr=findViewById(R.id.new_call_usr);
        new_usr_call_lst=findViewById(R.id.new_usr_call_lst);
        swipeRefresh=findViewById(R.id.swipeRefresh);

        // Starting the service explicitly keeps it running after this activity unbinds, whereas a
        // bind alone with BIND_AUTO_CREATE keeps it alive only while bound.
        if(!isMyServiceRunning(WebCallService.class)){
            Intent in=new Intent(this,WebCallService.class);
            startService(in);
        }

        // mBound is false on a fresh create, so this check always passes.
        if(!mBound){
            Intent sr=new Intent(this,WebCallService.class);
            mBound = bindService(sr,mConnection, Context.BIND_AUTO_CREATE);
        }


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewCallUsers();
            }
        });
        // The spinner is turned on by hand because setRefreshing does not fire onRefresh; both
        // callbacks of loadNewCallUsers switch it off.
        swipeRefresh.setRefreshing(true);
        loadNewCallUsers();
    }

    /**
     * Compares the fully qualified class name against each running service the ActivityManager
     * reports, and returns false when none matches.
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
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
            // screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the request from the cached username, sends it asynchronously, and fills the list
     * from the reply. A status other than 1 shows "No User Found", a body or parse error shows
     * "Unable to load users", and a non-2xx code goes to retrofitErrorHandel.
     */
    private void loadNewCallUsers(){
        AppRetInt appApi = AppRetClnt.getClient().create(AppRetInt.class);
        // The user_id must be added before GetData() is called so that it is part of the encrypted
        // payload.
        AppReqEncrypt.AddToList("user_id",UtilSh.getString("username", ""));
        retrofit2.Call<ResponseBody> call= appApi.AppCallUsers(GlobalAppFunc.createToken("nwUsrs"),AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> res) {
                if (res.isSuccessful()) {
                    try {
                        String response = res.body().string();
                        JSONObject jsonObject=new JSONObject(GlobalAppFunc.decryptReply(response));
                        int Status= jsonObject.getInt("status");
                        if(Status==1){
                            // The reply carries a new token, which is stored under the same key
                            // that createToken used for this request.
                            GlobalAppFunc.setValTok("nwUsrs",jsonObject.getString("token"));
                            JSONArray users=jsonObject.getJSONArray("users");
                            // A fresh layout manager and adapter are set on every successful load,
                            // so a refresh replaces the old rows instead of appending to them.
                            LinearLayoutManager new_usr_call_ll = new LinearLayoutManager(AppNewCallActivity.this);
                            new_usr_call_ll.setOrientation(LinearLayoutManager.VERTICAL);
                            new_usr_call_lst.setLayoutManager(new_usr_call_ll);
                            appNewUsrAdapter = new AppNewUsrAdapter(AppNewCallActivity.this,users);
                            new_usr_call_lst.setAdapter(appNewUsrAdapter);
                        }else{
                            Toast.makeText(AppNewCallActivity.this,"No User Found",Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        Toast.makeText(AppNewCallActivity.this,"Unable to load users",Toast.LENGTH_SHORT).show();
                    }


                } else {
                    GlobalAppFunc.retrofitErrorHandel(AppNewCallActivity.this,res.code());
                }
                // The spinner is cleared after success and after every failure path, including
                // non-2xx codes.
                if(swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }


            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

            }
        });
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if(!mBound){
            Intent sr=new Intent(this,WebCallService.class);
            mBound = bindService(sr,mConnection, Context.BIND_AUTO_CREATE);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding only when a bind was made avoids the IllegalArgumentException Android
        // throws for unbinding a connection that is not registered.
        if(mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * On connect, the service instance is kept and its socket is connected; on an unexpected
     * disconnect, only the flag is cleared.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // The connected() check avoids calling connect on a socket that is already open.
            if(!mService.socket.connected()) {
                mService.socket.connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
}
