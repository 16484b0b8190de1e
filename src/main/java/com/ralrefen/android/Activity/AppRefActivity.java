/*
 * Screen where the user enters a referral code or skips it. Skipping, and a successful submit,
 * both open AppUsrActivity and close this screen. Submitting sends the stored username and the
 * trimmed code through AppReqEncrypt, with a token from GlobalAppFunc.createToken. A decrypted
 * reply with status 1 stores the new token and the coin total. The non-cancelable progress dialog
 * is shown before the request and dismissed in each response path.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class AppRefActivity extends AppCompatActivity {

    /**
     * user_id is read once in onCreate. ref_code_str is overwritten on each submit click, just
     * before submitCode reads it.
     */
    String user_id , ref_code_str;
    Button skip_ref_join , submit_code;
    EditText ref_code;

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ref);

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        pd.setCancelable(false);

        // With no stored username the default "" is used, and that empty value is what gets sent
        // as user_id.
        user_id = UtilSh.getString("username", "");

        ref_code = findViewById(R.id.ref_code);
        skip_ref_join = findViewById(R.id.skip_ref_join);
        submit_code = findViewById(R.id.submit_code);

        skip_ref_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppRefActivity.this, AppUsrActivity.class));
                // Finishing here removes this screen from the back stack, so Back from
                // AppUsrActivity does not return to the referral prompt.
                finish();
            }
        });

        submit_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means a code made only of spaces counts as empty: it gets the
                // toast and sends no request.
                ref_code_str = ref_code.getText().toString().trim();
                if (!ref_code_str.equals("")){
                    submitCode();
                } else {
                    Toast.makeText(AppRefActivity.this, "Please enter Referral Code", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void submitCode() {
        // The dialog was made non-cancelable in onCreate, so it stays until one of the callbacks
        // below dismisses it.
        pd.show();
        Toast.makeText(getApplicationContext(), user_id, Toast.LENGTH_LONG).show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);

        // Both fields must be added to AppReqEncrypt's list before GetData builds the request body
        // on the next line.
        AppReqEncrypt.AddToList("user_id", user_id);
        AppReqEncrypt.AddToList("referral_code", ref_code_str);

        apiService.AppsubmitReferralCode(GlobalAppFunc.createToken("submitReferralCode"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()){
                    try {
                        String strres = response.body().string();
                        // The body is passed through decryptReply before JSON parsing. A missing
                        // "status" key throws and falls into the catch below.
                        JSONObject jsonObject = new JSONObject(GlobalAppFunc.decryptReply(strres));
                        int status = jsonObject.getInt("status");
                        if (status==1){
                            // The token returned for "submitReferralCode" is stored with setValTok
                            // under the same name that createToken was given for this request.
                            GlobalAppFunc.setValTok("submitReferralCode", jsonObject.getString("token"));

                            int total_coins = jsonObject.getInt("total_coins");
                            // The "coins" key written here is the one AppRewActivity reads in its
                            // onCreate, and save() persists it before the next screen opens.
                            UtilSh.putValue("coins", total_coins);
                            UtilSh.save();
                            Toast.makeText(getApplicationContext(), "Congrats! Your coins " + total_coins, Toast.LENGTH_LONG).show();
                            startActivity(new Intent(AppRefActivity.this, AppUsrActivity.class));
                            finish();

                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid referral code", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Reached when the body cannot be read, decryption or parsing fails, or a
                        // required key is absent. The HTTP code passed on is always a success code
                        // here, because this branch only runs for successful responses.
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        GlobalAppFunc.retrofitErrorHandel(AppRefActivity.this, response.code());
                    }
                    // Runs after both status branches and after the catch, so the dialog closes
                    // however the body was handled.
                    pd.dismiss();
                } else {
                    // For a non-2xx response the body is not read and the user stays on this
                    // screen to retry or skip.
                    pd.dismiss();
                    Toast.makeText(getApplicationContext(), "Something went wrong, try again or Skip", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: the dialog is released and the user can retry.
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure" , Toast.LENGTH_LONG).show();
            }
        });
    }
}
