/*
 * Daily reward screen that tracks a streak day and the time of the last claim. onCreate restores
 * both from UtilSh and resets the streak locally if too much time has passed. It then fetches the
 * server status, which overwrites and stores these values and builds the reward grid. updateReward
 * claims a reward once at least a full day has passed, stores the result, and refreshes the grid.
 * It uses the adapter created by the status fetch, so that fetch must have succeeded first.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppRwAdapter;
import com.ralrefen.android.Helper.AppItemOffsetDecoration;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppRewActivity extends AppCompatActivity {

    /**
     * reward_day is the 1-based streak day; it is reset to 1 locally and replaced by the server's
     * num_day or reward_day.
     */
    int reward_day = 1, coins;
    TextView reward_duration;
    /** Time of the last claim, read back from storage in onCreate; 0 means none yet. */
    long last_reward_time = 0;
    /**
     * Starts empty, is replaced by the cached "reward_values" string if that parses, and then by
     * the server's array.
     */
    JSONArray reward_values = new JSONArray();
    /**
     * Stays null until getRewardCurrentStatus receives status 1; updateReward's success path calls
     * refreshView on it.
     */
    AppRwAdapter adapter;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rew);

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        pd.setCancelable(false);

        coins = UtilSh.getInt("coins", 0);
        reward_day = UtilSh.getInt("reward_day", 1);
        last_reward_time = UtilSh.getLong("last_reward_time", 0);
        // days uses integer division, so partial days round down. Below day 7 the streak resets
        // only when days > 1, meaning at least 48 hours since the last claim: 47 hours gives days
        // = 1 and keeps it. From day 7 on, one full day (24 hours) is enough to reset.
        if (last_reward_time > 0) {
            long difference = System.currentTimeMillis() - last_reward_time;
            long days = difference / (24 * 60 * 60 * 1000);
            if (reward_day < 7 && days > 1) {
                UtilSh.putValue("reward_day", 1);
                // A long 0 is stored so that later getLong reads match the type, and 0 again means
                // "no claim yet".
                UtilSh.putValue("last_reward_time", 0l);
                UtilSh.save();
                reward_day = 1;
                last_reward_time = 0;
                Toast.makeText(getApplicationContext(), "You missed " + days + " day(s), so the reward will start from day 1" , Toast.LENGTH_LONG).show();
            } else if (reward_day >= 7 && days > 0) {
                UtilSh.putValue("reward_day", 1);
                UtilSh.putValue("last_reward_time", 0l);
                UtilSh.save();
                reward_day = 1;
                last_reward_time = 0;
            }
        }

        reward_duration= findViewById(R.id.reward_duration);



        // currentReward estimates when the streak began by stepping back (reward_day − 1) days
        // from the last claim. For example, on day 3 it is the last claim time minus 2 days.
        // Without a claim it is now, and weekto is seven days later. The day products stay within
        // int range, for example 6 × 86,400,000 = 518,400,000.
        long currentReward = System.currentTimeMillis();
        if (last_reward_time > 0)
            currentReward = last_reward_time - ((reward_day - 1) * 24 * 60 * 60 * 1000);
        long weekto = currentReward + (7 * 24 * 60 * 60 * 1000);

        // getDayMonth formats these as the day of the month followed by the short month name in
        // the default locale.
        String ds = getDayMonth(currentReward);
        String de = getDayMonth(weekto);

        // The cached array is parsed only when a non-empty string is stored; a parse error leaves
        // reward_values as the empty array.
        String reward_values_str = UtilSh.getString("reward_values", "");
        if (!reward_values_str.equals("")) {
            try {
                reward_values = new JSONArray(reward_values_str);
            } catch (JSONException e) {
            }
        }



        ImageView cls_daily_rwd = findViewById(R.id.cls_daily_rwd);

        cls_daily_rwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int stars = UtilSh.getInt("stars",0);


        // The cached star count is shown until the server reply replaces it.
        reward_duration.setText(stars+"");
        getRewardCurrentStatus();

    }

    private void getRewardCurrentStatus() {

        pd.show();


        String username = UtilSh.getString("username","");



        final AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);

        AppReqEncrypt.AddToList("user_id" , username.trim());

        apiService.AppgetRewardStatus(GlobalAppFunc.createToken("getRewardStatus"),AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Dismissed before any branch, so every response path releases the dialog.
                pd.dismiss();

                if (response.isSuccessful()){
                try {

                    String strres = response.body().string();

                    JSONObject jobj = new JSONObject(GlobalAppFunc.decryptReply(strres));

                    int status =  jobj.getInt("status");

                    if (status == 1){
int num_day = 0;
                        GlobalAppFunc.setValTok("getRewardStatus",jobj.getString("token"));
                         num_day = jobj.getInt("num_day");
                        reward_day=num_day;
                        // The server's last claim time replaces the local one; updateReward
                        // compares the current time against it.
                        last_reward_time = jobj.getLong("last_reward_time");
                        UtilSh.putValue("reward_day", num_day);
                        UtilSh.putValue("last_reward_time", last_reward_time);
                        UtilSh.putValue("stars", jobj.getInt("stars"));;
                        UtilSh.save();

                        // These reads have their own catch: a missing key skips the rest of this
                        // block, but the adapter below is still built. For example, a missing
                        // "min_stars" also skips conv_ratio, and a missing "reward_values" skips
                        // all four lines.
                        try {
                            reward_values = jobj.getJSONArray("reward_values");
                            reward_duration.setText(jobj.getInt("stars")+"");
                            GlobalAppFunc.min_star_req=jobj.getInt("min_stars");
                            GlobalAppFunc.star_conv_ratio=jobj.getDouble("conv_ratio");

                        } catch (JSONException e) {
                        }

                        // The adapter receives the current day, the last claim time and the values
                        // array, which is either the server array or the cached or empty one if
                        // the server array was missing.
                        adapter = new AppRwAdapter(AppRewActivity.this, reward_day, last_reward_time, reward_values);

                        RecyclerView rv_gifts = findViewById(R.id.rv_gifts);
                        rv_gifts.setLayoutManager(new GridLayoutManager(AppRewActivity.this, 3));
                        rv_gifts.addItemDecoration(new AppItemOffsetDecoration(AppRewActivity.this, R.dimen.space_20));
                        rv_gifts.setAdapter(adapter);


                    } else {
                        // A non-1 status must include "message"; without it the exception goes to
                        // the toast in the catch.
                        String message= jobj.getString("message");
                        Toast.makeText(AppRewActivity.this,message,Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                } else {
                Toast.makeText(getApplicationContext(), "Something went wrong" , Toast.LENGTH_LONG).show();
                    // A non-2xx status or a network failure closes the screen, so it never stays
                    // open without an adapter.
                    finish();
            }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Network Failure" , Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
            }
        });






    }

    /**
     * Returns the day of the month followed by the "MMM" month name, for example "5" plus the
     * short name of March.
     */
    private String getDayMonth(long milis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milis);
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String month_name = month_date.format(cal.getTime());
        return cal.get(Calendar.DAY_OF_MONTH) + " " + month_name;
    }

    public void updateReward(View view) {

        // last_reward_time is the server value set in getRewardCurrentStatus. If that fetch has
        // not succeeded, it is the stored one (0 if never claimed, so the claim is allowed).
        final long difference = System.currentTimeMillis() - last_reward_time;
        // A claim is allowed only if at least 24 full hours have passed: 23h59m gives days = 0 and
        // shows the toast. With last_reward_time 0, the difference is the whole epoch time, so the
        // claim proceeds.
        long days = difference / (24 * 60 * 60 * 1000);


        if (days > 0) {
            pd.show();


            String username = UtilSh.getString("username","");



            final AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);

            AppReqEncrypt.AddToList("user_id" , username.trim());

            apiService.AppcheckDailyRewards(GlobalAppFunc.createToken("checkDailyRewards"),AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                if (response.isSuccessful()){
                    try {

                        String strres = response.body().string();

                        JSONObject jobj = new JSONObject(GlobalAppFunc.decryptReply(strres));

                        int status =  jobj.getInt("status");
                        String message= jobj.getString("message");

                        if (status == 1){
                            // Saves the token for "checkDailyRewards" under the same name that
                            // createToken used for this request.
                            GlobalAppFunc.setValTok("checkDailyRewards",jobj.getString("token"));
                            int reward_points = jobj.getInt("reward_points");
                            int num_day = jobj.getInt("reward_day");
                            reward_day=num_day;
                            // The device clock, not a server time, marks this claim. The 24-hour
                            // check above and the reset rules in onCreate compare against it.
                            last_reward_time = System.currentTimeMillis();
                            UtilSh.putValue("reward_day", num_day);
                            UtilSh.putValue("last_reward_time", last_reward_time);
                            UtilSh.putValue("stars", jobj.getInt("stars"));;

                            UtilSh.save();
                            reward_duration.setText(jobj.getInt("stars")+"");
                            // Requires the adapter built by a successful getRewardCurrentStatus;
                            // the grid is redrawn for the new day and time.
                            adapter.refreshView(num_day, last_reward_time);
                            Toast.makeText(AppRewActivity.this,message,Toast.LENGTH_LONG).show();
                                // From day 3 of the streak onward, upRtInfo is called with the
                                // clicked view.
                                if (num_day >2){
                                    GlobalAppFunc.upRtInfo(view , AppRewActivity.this);
                                }

                        } else {

                            Toast.makeText(AppRewActivity.this,message,Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e){
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Something went wrong" , Toast.LENGTH_LONG).show();
                }

                // Reached on every onResponse path, including after the catch and the non-2xx
                // branch.
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Network Failure" , Toast.LENGTH_LONG).show();

                pd.dismiss();
            }
        });




        } else {
            Toast.makeText(getApplicationContext(), "Try after 24 hours from your previous Reward time", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
