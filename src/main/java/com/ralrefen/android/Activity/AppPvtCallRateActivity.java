/*
 * Asks the user to rate a finished private call from 1 to 5 and sends that rating, with the call's
 * id, to the server in a callExp request. The RatingBar listener keeps final_rating and the smiley
 * face in step, and the submit button checks that the value is in range. rateForCall closes the
 * screen once the request ends, whether it succeeded, failed or returned an error.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.yugansh.tyagi.smileyrating.SmileyRatingView;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppPvtCallRateActivity extends AppCompatActivity {
    RatingBar ratingBar;
    Button submit_rating;
    /**
     * Rounded rating. It stays 0 until the user moves the bar, and the submit check rejects 0.
     */
    int final_rating;
    ProgressDialog pd;
    String dicon_time;
    String call_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_pvt_call_rate);
        final_rating = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait ..");
        pd.setCancelable(false);
        submit_rating = findViewById(R.id.submit_rating);
        SmileyRatingView smileyRatingView = findViewById(R.id.smiley_view);
        ratingBar = findViewById(R.id.rating_bar);

        Intent getIntent = getIntent();
        if (getIntent.hasExtra("from_pvt")) {
            // Without the from_pvt extra, call_id stays null and "null" is what gets submitted.
            dicon_time = getIntent.getStringExtra("from_pvt");
            call_id = getIntent.getStringExtra("call_id");
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Math.round rounds halves up, so 2.5 stars becomes 3, and a bar moved back to
                // nothing gives 0, which submit rejects.
                final_rating = Math.round(rating);
                smileyRatingView.setSmiley(rating);
            }
        });

        submit_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown here, and every path in rateForCall dismisses it.
                if (final_rating > 0 && final_rating <= 5) {
                    pd.show();
                    rateForCall(String.valueOf(call_id));
                } else {
                    Toast.makeText(AppPvtCallRateActivity.this, "Please rate your call experience to help us improve", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    private void rateForCall(final String call_id) {
        AppRetInt apiInterface = AppRetClnt.getClient().create(AppRetInt.class);
        // The user id comes from the username preference; if it is unset, an empty string is sent.
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("exp_val", String.valueOf(final_rating));
        AppReqEncrypt.AddToList("log_id", call_id);
        Call<ResponseBody> call = apiInterface.AppCallExp(GlobalAppFunc.createToken("callExp"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        pd.dismiss();
                        String s = response.body().string();
                        JSONObject object = new JSONObject(GlobalAppFunc.decryptReply(s));
                        int status = object.getInt("status");
                        // Only a status 1 reply carries a token, which is stored under callExp.
                        // The screen closes either way and shows the user no message.
                        if (status == 1) {
                            GlobalAppFunc.setValTok("callExp", object.getString("token"));
                        }
                        finish();
                    } catch (Exception e) {
                        pd.dismiss();
                        Toast.makeText(AppPvtCallRateActivity.this, "Something went to wrong", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    pd.dismiss();
                    // The HTTP status code goes to GlobalAppFunc.retrofitErrorHandel before the
                    // screen closes.
                    GlobalAppFunc.retrofitErrorHandel(AppPvtCallRateActivity.this, response.code());
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AppPvtCallRateActivity.this, "Something went to wrong", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
