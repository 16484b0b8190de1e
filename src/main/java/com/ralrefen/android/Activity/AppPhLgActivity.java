/*
 * Logs a user in with a phone number and a one-time code, in two steps that share one layout and
 * one button. While the button reads Send Otp, a press checks the number and calls
 * submit_phoneNumber. After a status 1 reply, the phone views are hidden, the OTP views are shown
 * and the label changes to Verify, so the next press calls submit_Otp instead. An SMS Retriever
 * receiver registered in onCreate can fill in the code from an incoming message, and a timeout
 * turns on a Retry link that resends the code. A saved attempt counter, read at start and raised
 * on each code sent, limits how many codes can be requested.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.Helper.AppPhHashHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.AppSmsReceiver;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hbb20.CountryCodePicker;
import com.mukesh.OtpView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppPhLgActivity extends AppCompatActivity implements AppSmsReceiver.OTPReceiveListener {

    CountryCodePicker country_picker;
    EditText phone_number, editTextone, editText_two, editText_three, editText_four, editText_five;
    TextView retry_otp;
    OtpView otpView;
    Button next_to_btn, otp_next;
    LinearLayout phone_number_ll, otp_ll;
    ProgressDialog pd;
    /**
     * Country code plus the trimmed digits. It is built when Send Otp is pressed and reused by
     * submit_Otp and by Retry.
     */
    String full_phone_number = "";
    private String device_id = "";
    private AppSmsReceiver AppSmsReceiver;
    /**
     * Number of codes sent so far. Sends are allowed while it is 3 or less, so starting from 0 the
     * fourth successful send brings it to 4 and blocks any further requests.
     */
    int tryOtp;
    String full_otp = "";
    AppPhHashHelp appSignatureHashHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ph_lg2);
        appSignatureHashHelper = new AppPhHashHelp(this);
        // ANDROID_ID is the device id sent with both requests. The device_id preference is written
        // only when no value is saved yet.
        device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (UtilSh.getString("device_id", "").equals("")) {
            UtilSh.putValue("device_id", device_id);
        }
        UtilSh.save();
        tryOtp = 0;
        // Restores the persisted OTP attempt count (one per code sent, kept until logout clears it).
        if (UtilSh.getInt("otp", 0) != 0) {
            tryOtp = UtilSh.getInt("otp", 0);
        }
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("Please wait ..");
        phone_number_ll = findViewById(R.id.phone_number_ll);
        phone_number_ll.setVisibility(View.VISIBLE);
        otp_ll = findViewById(R.id.otp_ll);
        otp_ll.setVisibility(View.GONE);
        country_picker = findViewById(R.id.country_picker);
        phone_number = findViewById(R.id.phone_number);
        next_to_btn = findViewById(R.id.next_to_btn);
        otpView = findViewById(R.id.layout_otp);
        retry_otp = findViewById(R.id.retry_otp);

        startSMSListener();
        next_to_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button getButton = (Button) v;
                // The button label marks the step: its text, compared without regard to case,
                // decides whether this press sends the number or verifies the code.
                if (getButton.getText().toString().equalsIgnoreCase("Send Otp")) {
                    String country_code = country_picker.getSelectedCountryCodeWithPlus();
                    String ph_number = phone_number.getText().toString().trim();
                    // Only an empty field is rejected here; otherwise the number is sent as typed,
                    // after trimming.
                    if (ph_number.equals("")) {
                        Toast.makeText(AppPhLgActivity.this, "Please enter your phone number", Toast.LENGTH_LONG).show();
                    } else {
                        full_phone_number = country_code + ph_number;
                        if (tryOtp > 3) {
                            Toast.makeText(AppPhLgActivity.this, "Please try to use other way to login", Toast.LENGTH_SHORT).show();
                        } else {
                            submit_phoneNumber();
                        }
                    }
                } else if (getButton.getText().toString().equalsIgnoreCase("Verify")) {
                    // The code is read from the OTP view, whether the user typed it or
                    // onOTPReceived filled it in.
                    full_otp = otpView.getText().toString();
                    submit_Otp();
                }
            }
        });
    }

    private void submit_phoneNumber() {
        pd.show();
        // Fields are added to the shared AppReqEncrypt list first, and then GetData builds the
        // request body from them, so this order has to stay.
        AppRetInt apiInterface = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("phone", full_phone_number);
        AppReqEncrypt.AddToList("device_uuid", device_id);
        // SMS Retriever passes on only messages that contain the app's signature hash, so the
        // first hash from AppPhHashHelp is sent along with the number.
        AppReqEncrypt.AddToList("hash_code", appSignatureHashHelper.getAppSignatures().get(0));
        Call<ResponseBody> call = apiInterface.AppverifyPhone(GlobalAppFunc.createToken("verifyPhone"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An unsuccessful HTTP response shows no message, but the dialog is still
                // dismissed below.
                if (response.isSuccessful()) {
                    try {
                        String s = response.body().string();
                        JSONObject object = new JSONObject(GlobalAppFunc.decryptReply(s));
                        int status = object.getInt("status");
                        if (status == 1) {
                            // The reply token is stored under verifyPhone, the same key used to
                            // create this request's token.
                            GlobalAppFunc.setValTok("verifyPhone", object.getString("token"));
                            // The counter is raised and saved only after the server confirms the
                            // send, so failed requests do not use up an attempt.
                            UtilSh.putValue("otp", ++tryOtp);
                            UtilSh.save();
                            // Switches to the OTP step only on status 1; any other status or a
                            // parse error leaves the phone step showing with a message.
                            phone_number_ll.setVisibility(View.GONE);
                            otp_ll.setVisibility(View.VISIBLE);
                            TextView tv_head_mobile = findViewById(R.id.tv_head_mobile);
                            tv_head_mobile.setText("Enter Verification Code");
                            TextView tv_sub_1_mobile = findViewById(R.id.tv_sub_1_mobile);
                            tv_sub_1_mobile.setText("Enter OTP");
                            TextView tv_sub_2_mobile = findViewById(R.id.tv_sub_2_mobile);
                            tv_sub_2_mobile.setText("We have sent OTP on your number");
                            // This is the same view as next_to_btn; changing its label is what
                            // sends the next press to submit_Otp.
                            Button verify_btn = findViewById(R.id.next_to_btn);
                            verify_btn.setText("Verify");
                        } else {
                            Toast.makeText(AppPhLgActivity.this, object.optString("message", "Could not send OTP, please try again"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(AppPhLgActivity.this, "Could not send OTP, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void submit_Otp() {
        pd.show();
        AppRetInt apiInterface = AppRetClnt.getClient().create(AppRetInt.class);
        // The phone number and device id are sent again with the code, so full_phone_number must
        // still hold the number from the first step.
        AppReqEncrypt.AddToList("phone", full_phone_number);
        AppReqEncrypt.AddToList("device_uuid", device_id);
        AppReqEncrypt.AddToList("otp", full_otp);
        Call<ResponseBody> call = apiInterface.AppsubmitOtp(GlobalAppFunc.createToken("submitOtp"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed first, so no response path, including errors and
                // navigation, leaves it open.
                pd.dismiss();
                if (response.isSuccessful()) {
                    try {
                        String s = response.body().string();
                        JSONObject object = new JSONObject(GlobalAppFunc.decryptReply(s));
                        int status = object.getInt("status");
                        if (status == 1) {
                            // The reply token is stored under submitOtp, the key used to create
                            // this request's token.
                            GlobalAppFunc.setValTok("submitOtp", object.getString("token"));
                            String user_type = object.getString("user_type");
                            // A new user goes on to FinalLgActivity with the number and an empty
                            // name, and no session is stored here. Any other user_type is treated
                            // as an existing account.
                            if (user_type.equals("new")) {
                                Intent intent = new Intent(AppPhLgActivity.this, FinalLgActivity.class);
                                intent.putExtra("intPh", full_phone_number);
                                intent.putExtra("name", "");
                                startActivity(intent);
                                finish();
                            } else {
                                // Every field below is required; if any key is missing, getInt or
                                // getString throws, the catch reports it, and the user stays on
                                // this screen with nothing saved after that point.
                                GlobalAppFunc.prevUsrCheck(object.getString("user_id"), AppPhLgActivity.this);
                                // The session is saved before the update check, so it is already
                                // stored even when the update dialog keeps the user on this
                                // screen.
                                AppConnectingActivity.storeSession(object, "phone");
                                // When update is 1, the dialog cannot be dismissed and its button
                                // only opens the link. This screen does not finish on that path,
                                // so AppUsrActivity is not started.
                                if (object.getJSONObject("app_update").getInt("update") == 1) {
                                    String notice = object.getJSONObject("app_update").getString("notice");
                                    final String notice_update_link = object.getJSONObject("app_update").getString("link");
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(AppPhLgActivity.this);
                                    dialog.setTitle("Notice");
                                    dialog.setMessage(notice);
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton(
                                            "Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_update_link));
                                                    startActivity(intent);
                                                }
                                            });

                                    dialog.show();
                                } else {
                                    Intent intent = new Intent(AppPhLgActivity.this, AppUsrActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        } else {
                            // On any status other than 1 the message key is required; if it is
                            // missing, the catch shows the generic error instead.
                            String msg = object.getString("message");
                            Toast.makeText(AppPhLgActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(AppPhLgActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startSMSListener() {
        try {
            // The receiver is kept in a field so that onOTPReceived and onDestroy can unregister
            // it. It is registered before the retriever starts, so a broadcast that arrives right
            // after the start is received.
            AppSmsReceiver = new AppSmsReceiver();
            AppSmsReceiver.setOTPListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            this.registerReceiver(AppSmsReceiver, intentFilter);
            SmsRetrieverClient client = SmsRetriever.getClient(this);
            // Success and failure of starting the retriever are both ignored. If it fails, or
            // anything above throws, no code is filled in and the user has to type it.
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onOTPReceived(String otp) {
        // The work is posted to the UI thread because it updates otpView.
        runOnUiThread(() -> {
            String onlyNumber = "";
            // The empty alternative lets a match start anywhere, so the first run of five digits
            // is taken; for example, text reading code 48213 now gives 48213.
            Pattern pattern = Pattern.compile("(|^)\\d{5}");
            Matcher matcher = pattern.matcher(otp);
            if (matcher.find()) {
                onlyNumber = matcher.group(0);
                if (!onlyNumber.equals("")) {
                    // Filling in the view does not submit the code; the user still has to press
                    // Verify.
                    otpView.setText(onlyNumber);
                    if (AppSmsReceiver != null) {
                        // The receiver is unregistered and the field cleared after the first code,
                        // so onDestroy does not unregister it a second time.
                        unregisterReceiver(AppSmsReceiver);
                        AppSmsReceiver = null;
                    }
                }
            }
        });
    }

    @Override
    public void onOTPReceivedError(String error) {

    }

    @Override
    public void onOTPTimeOut() {
        // Retry only becomes clickable after a timeout, and it goes through the same attempt limit
        // as the Send Otp button.
        retry_otp.setText("Retry");
        retry_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tryOtp > 3) {
                    Toast.makeText(AppPhLgActivity.this, "Please try to use other way to login", Toast.LENGTH_SHORT).show();
                } else {
                    // On success this resends to the stored number and raises the counter again;
                    // the views are already on the OTP step.
                    submit_phoneNumber();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null when onOTPReceived has already unregistered the receiver.
        if (AppSmsReceiver != null) {
            unregisterReceiver(AppSmsReceiver);
        }
    }
}
