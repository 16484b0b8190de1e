/*
 * Asks the server whether the signed-in user may start a live broadcast and shows the answer.
 * onCreate hides the info views, starts the go-live button's fading background, shows a progress
 * dialog and calls getLvInfo, which sends the stored username to chkLvAlw and handles the reply
 * asynchronously. On status 1 it stores the returned token, points and duration, then reveals
 * either the go-live button or a not-eligible message. Any other status, an HTTP error, a parse
 * failure or a network failure dismisses the dialog, shows a toast and closes the screen.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppGoLvChkActivity extends AppCompatActivity {

    /**
     * Shown before the request and dismissed in each of the three callback paths (success, HTTP
     * error, failure).
     */
    ProgressDialog pd;

    ImageButton btn_back_set;

    private TextView go_lv_info, not_alw_info, go_lv_coins;
    private Button go_live;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_go_lv_chk);

        /*Back Button Click*/
        btn_back_set = findViewById(R.id.btn_back_set_lv);
        go_lv_coins = findViewById(R.id.go_lv_coins);


        btn_back_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /*Initialization ProgressDialog*/
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait ..");

        go_lv_info = findViewById(R.id.go_lv_info);
        not_alw_info = findViewById(R.id.not_alw_info);

        go_live = findViewById(R.id.go_live);
        // All four views start hidden, so nothing appears until the server reply decides which of
        // them to show.
        go_lv_info.setVisibility(View.GONE);
        go_live.setVisibility(View.GONE);
        not_alw_info.setVisibility(View.GONE);
        go_lv_coins.setVisibility(View.GONE);

        /*Go Live Button*/
        AnimationDrawable animationDrawable = (AnimationDrawable) go_live.getBackground();
        animationDrawable.setEnterFadeDuration(4000);
        animationDrawable.setExitFadeDuration(4000);
        animationDrawable.start();

        // Opens the broadcast screen; this activity stays on the back stack beneath it.
        go_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppGoLvChkActivity.this, AppHstLvActivity.class);
                startActivity(intent);

            }
        });

        // The dialog goes up before the request starts, so the user cannot act on the hidden views
        // while waiting.
        pd.show();
        getLvInfo();
    }

    private void getLvInfo(){
        // With no stored username the empty default is still sent as user_id.
        String username = UtilSh.getString("username", "");

        AppRetInt apiService =
                AppRetClnt.getClient().create(AppRetInt.class);


        // user_id must be added before GetData() is called on the next line, since that call
        // builds the request data.
        AppReqEncrypt.AddToList("user_id", username);
        // The token is created for the "chkLvAlw" key; the token in a successful reply is saved
        // back under the same key.
        Call<ResponseBody> call1 = apiService.chkLvAlw(GlobalAppFunc.createToken("chkLvAlw"), AppReqEncrypt.GetData());
        call1.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only successful HTTP responses reach the body parsing; others go to the else
                // branch, which reports an error and finishes.
                if (response.isSuccessful()) {

                    // Dismissing before parsing means the dialog is gone even when parsing throws.
                    pd.dismiss();
                    try {

                        // A null body throws here and falls into the catch below, which reports
                        // the error and closes the screen.
                        String jsObjGo = GlobalAppFunc.decryptReply(response.body().string());

                        JSONObject res = new JSONObject(jsObjGo);
                        // getInt throws a JSONException if "status" is missing, which the catch
                        // below handles.
                        int status = res.getInt("status");

                        if (status == 1) {

                            GlobalAppFunc.setValTok("chkLvAlw", res.getString("token"));
                            // The server's point balance overwrites the stored "coins" value, and
                            // save() persists it.
                            UtilSh.putValue("coins", res.getInt("points"));
                            UtilSh.save();


                            String lv_info = res.getString("lv_info");
                            int is_alw = res.getInt("is_alw");
                            int lv_duration = res.getInt("lv_duration");
                            // Kept in a static field of GlobalAppFunc, so the value stays
                            // available after this screen closes.
                            GlobalAppFunc.lv_duration = lv_duration;

                            //coin perLive
                            String lv_coins = res.getString("lv_coins");

                            go_lv_info.setVisibility(View.VISIBLE);
                            go_lv_info.setText(lv_info);



                            // Only is_alw == 1 shows the go-live button; any other value shows the
                            // fixed not-eligible message instead.
                            if (is_alw == 1) {
                                go_live.setVisibility(View.VISIBLE);
                                not_alw_info.setVisibility(View.GONE);


                                // An empty lv_coins keeps the coin label hidden; for example "50"
                                // makes it visible with the text "50".
                                if (!lv_coins.equals("")) {
                                    go_lv_coins.setVisibility(View.VISIBLE);
                                    go_lv_coins.setText(lv_coins);
                                } else {
                                    go_lv_coins.setVisibility(View.GONE);
                                }

                            } else {
                                go_live.setVisibility(View.GONE);
                                not_alw_info.setVisibility(View.VISIBLE);
                                not_alw_info.setText("You are not eligible for live broadcast");
                            }


                        } else {
                            // Any status other than 1 is treated as an ended session and closes
                            // the screen.
                            Toast.makeText(AppGoLvChkActivity.this, "Live Session has been ended", Toast.LENGTH_SHORT).show();
                            finish();

                        }

                    } catch (Exception e) {
                        // Missing JSON keys or a decode failure are logged, reported and close
                        // the screen.
                        Log.e("AppGoLvChkActivity", "chkLvAlw response could not be read", e);
                        Toast.makeText(AppGoLvChkActivity.this, "Something went to wrong", Toast.LENGTH_LONG).show();
                        finish();

                    }
                } else {
                    pd.dismiss();
                    Toast.makeText(AppGoLvChkActivity.this, "Something went to wrong", Toast.LENGTH_LONG).show();
                    finish();
                }

            }

            // Called for network errors or when the response cannot be processed; it cleans up
            // like the error branch.
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                pd.dismiss();
                Toast.makeText(AppGoLvChkActivity.this, "Something went to wrong", Toast.LENGTH_LONG).show();

                finish();
            }
        });

    }

}
