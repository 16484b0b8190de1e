/*
 * Shows the user's coin balance, the controls for starting or joining calls, and a connection and
 * PRIME TIME status panel. Stored values come from UtilSh, and shared status flags and prime-time
 * numbers live in GlobalAppFunc static fields. onViewCreated binds the views and picks which
 * buttons to show from the stored gender and GlobalAppFunc flags. Each onResume runs init, which
 * refreshes the balance and calls showDndAndPrimeTimeInfo. That either draws the disconnected
 * panel or fetches prime-time data whose reply feeds viewUpdateForPrimeTime. onClick handles every
 * tap; the start_call and free_cl_tt branches send encrypted Retrofit requests whose replies
 * update the stored coins and open the next screen.
 */
package com.ralrefen.android.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralrefen.android.Activity.AppCallHistoryActivity;
import com.ralrefen.android.Activity.AppGoLvChkActivity;
import com.ralrefen.android.Activity.AppMatchAgrActivity;
import com.ralrefen.android.Activity.AppNewCallActivity;
import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.AppRateHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

/**
 * Acts as the single click listener for its own buttons and for the rows of the gender dialog it
 * builds. It also passes itself to GlobalAppFunc.setPrimeTimeTimer as a PrimeTimeViewUpdate, whose
 * callbacks are onTimerUpdate and onServerCheck.
 */
public class AppVideoConFragment extends Fragment implements View.OnClickListener , GlobalAppFunc.PrimeTimeViewUpdate{

    Button genderSelect;
    Button coins_balance;
    Button startCall;
    Button go_lv;
    Button free_cl_tt;
    Button verified_connection_status_btn;
    TextView verified_connection_status_tv;
    LinearLayout dnd_active_info;
    LinearLayout free_call;
    LinearLayout prime_time_info;
    LinearLayout popular_vip;
    TextView prime_time_coins_tv;
    TextView prime_time_missed_calls_tv;
    TextView prime_time_recv_rate_tv;
    TextView prime_time_timer_tv;
    ImageView chat_history;

    /**
     * One progress dialog is shared by all three network calls, and every response and failure
     * path dismisses it.
     */
    ProgressDialog pd;
    /**
     * Read from UtilSh with a default of "0", so a user with no stored gender follows the "0"
     * branches. With "0" the free-call row may show; with "1" a tap on the gender selector does
     * nothing.
     */
    String gender="0";
    /**
     * Only a value of 1 leads showDndAndPrimeTimeInfo to show the DISCONNECTED button or to fetch
     * prime-time data.
     */
    int is_verified = 0;
    /**
     * Set true in onAttach and false in onDetach, so it tells whether an instance is attached.
     * Because it is static, all instances share it.
     */
    public static boolean isLoaded;
    /**
     * These are kept as fields because the dialog's radio listeners and the ll_gender_* branches
     * of onClick both set them. Those branches depend on the gender dialog having been built
     * first.
     */
    RadioButton rbBoth, rbMale, rbFemale,rbCountry,rbGlobal;
    Dialog dialog_gender;
    Dialog dialog_location;
    /**
     * The prices are copied from GlobalAppFunc when the fragment is constructed and only shown in
     * the gender dialog. A price of 0 is displayed as "Free".
     */
    int coins_for_female_select = GlobalAppFunc.F_CHARGE;
    int coins_for_male_select = GlobalAppFunc.M_CHARGE;
    /**
     * A cached balance that is refreshed from UtilSh in onAttach, onViewCreated, init and
     * setUpdateCoins, and from the start_call reply.
     */
    int coins = 0;
    int CameraCapFlag = 0;


    @Override
    public void onAttach(@NonNull Context context) {
        // Coins are read here already, before any view exists, so the cached balance is set as
        // soon as the fragment attaches.
        super.onAttach(context);
        isLoaded = true;
        coins =  UtilSh.getInt("coins", 0);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        isLoaded = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_app_video_con, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new progress dialog is made for each view, bound to the current context.
        pd = new ProgressDialog(getContext());
        pd.setMessage("Please Wait ..");
        coins =  UtilSh.getInt("coins", 0);
        gender =  UtilSh.getString("gender", "0");
        is_verified = UtilSh.getInt("is_verified", 0);
        genderSelect = view.findViewById(R.id.select_gender);
        coins_balance = view.findViewById(R.id.coins_balance);
        startCall = view.findViewById(R.id.start_call);
        go_lv = view.findViewById(R.id.go_lv);
        chat_history = view.findViewById(R.id.chat_history);
        free_call = view.findViewById(R.id.free_call);
        free_cl_tt = view.findViewById(R.id.free_cl_tt);
        dnd_active_info = view.findViewById(R.id.dnd_active_info);
        verified_connection_status_btn = view.findViewById(R.id.verified_connection_status_btn);
        verified_connection_status_tv = view.findViewById(R.id.verified_connection_status_tv);
        prime_time_info = view.findViewById(R.id.prime_time_info);
        prime_time_coins_tv = view.findViewById(R.id.prime_time_coins_tv);
        prime_time_missed_calls_tv = view.findViewById(R.id.prime_time_missed_calls_tv);
        prime_time_recv_rate_tv = view.findViewById(R.id.prime_time_recv_rate_tv);
        prime_time_timer_tv = view.findViewById(R.id.prime_time_timer_tv);
        // Example: with gender "0" and IsFrClLmt 3, the selector is hidden and the row reads "3
        // Free Calls". With IsFrClLmt 0 the whole row is hidden.
        if(gender.equals("0")){
            int free_clls  = GlobalAppFunc.IsFrClLmt;
            genderSelect.setVisibility(View.GONE);
            if(free_clls > 0){
                free_cl_tt.setText(free_clls+" Free Calls");
                free_call.setVisibility(View.VISIBLE);
                // The free_cl_tt listener is attached only in this branch, so users with any other
                // gender never reach the free-call request.
                free_cl_tt.setOnClickListener(this);
            }else{
                free_call.setVisibility(View.GONE);
            }
        }else{
            free_call.setVisibility(View.GONE);
            // When mtch_cl_open is 1, both the gender selector and the start button are hidden.
            // go_lv appears only when IsVeri is also 1. For any other value, visibility stays as
            // the layout defines it.
            if(GlobalAppFunc.mtch_cl_open ==1){
                genderSelect.setVisibility(View.GONE);
                startCall.setVisibility(View.GONE);
                if(GlobalAppFunc.IsVeri == 1){
                    go_lv.setVisibility(View.VISIBLE);
                }else{
                    go_lv.setVisibility(View.GONE);
                }
            }
        }
        // These listeners are attached on every view creation. The status button's listener is
        // attached separately in init.
        free_call.setOnClickListener(this);
        genderSelect.setOnClickListener(this);
        startCall.setOnClickListener(this);
        chat_history.setOnClickListener(this);
        coins_balance.setOnClickListener(this);
        go_lv.setOnClickListener(this);
    }

    /**
     * Rereads the stored coins and redraws the balance and the free-call row with the same rule as
     * onViewCreated. It is called after a network reply has already saved new values. It does not
     * change listeners or the gender selector.
     */
    public void setUpdateCoins(){
        coins =  UtilSh.getInt("coins", 0);
        coins_balance.setText(String.valueOf(coins));
        if(gender.equals("0")){
            int free_clls  = GlobalAppFunc.IsFrClLmt;
            if(free_clls > 0){
                free_cl_tt.setText(free_clls+" Free Calls");
                free_call.setVisibility(View.VISIBLE);
            }else{
                free_call.setVisibility(View.GONE);
            }
        }else{
            free_call.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every onResume. The whole body sits in one try block, so an exception at any step
     * silently skips all later steps, including the status panel refresh and the status button
     * listener.
     */
    private void init(){
          try {
              // Restores the label that the start_call reply changes to "CONNECTING .." before it
              // opens the match screen.
              startCall.setText("DISCOVER");
              coins =  UtilSh.getInt("coins", 0);
              coins_balance.setText(String.valueOf(coins));
              // p_gender is reset to "2" and p_location cleared on each resume. The start_call
              // flow writes "1" just before it launches the match screen.
              UtilSh.putValue("p_gender", "2");
              UtilSh.putValue("p_location", "");
              UtilSh.save();
              AppRateHelp.app_launched(getContext());
              // The guide shows only when go_lv is visible and the lv_shw flag is still 0. The
              // flag is saved as 1 before the guide is shown, so it appears once per stored state.
              if(go_lv.getVisibility() == View.VISIBLE && UtilSh.getInt("lv_shw", 0) == 0){
                  UtilSh.putValue("lv_shw", 1);
                  UtilSh.save();
                  new GuideView.Builder(getActivity()).setTitle("Live Broadcast").setContentText("Broadcast yourself").setGravity(Gravity.auto).setDismissType(DismissType.anywhere).setTargetView(go_lv).setContentTextSize(12).setTitleTextSize(14).build().show();
              }
              // The status panel is redrawn on every resume, so a change to IsDoDis made elsewhere
              // shows up when the user returns.
              showDndAndPrimeTimeInfo();
              // Status button taps only work after init has reached this line.
              verified_connection_status_btn.setOnClickListener(this);
          }catch (Exception e){

          }
    }

    // Formats the remaining time between the two timestamps, or zero if already passed
    private String getTimeDiff(long endTime, long currTime){
        // Example: end 3,723,000 ms after the current time gives 1 hour, 62 − 60 = 2 minutes and
        // 3723 − 3720 = 3 seconds, so the result is "01 Hr 02 Min 03 Sec". Hours are not wrapped
        // at 24, and %02d pads but never cuts, so 90,000,000 ms shows "25 Hr 00 Min 00 Sec".
        if(endTime > currTime){
            long diff = endTime - currTime;
            return String.format("%02d Hr %02d Min %02d Sec", TimeUnit.MILLISECONDS.toHours(diff),
                    TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                    TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
        }
        // Equal or already passed end times reach this line and give all zeros.
        return "00 Hr 00 Min 00 Sec";
    }

    /**
     * Guarded on a non-null activity and then posted with runOnUiThread, so it can be called from
     * any thread. The label text is built before posting, from the current
     * prime_time_feature_coins.
     */
    @Override
    public void onTimerUpdate(final String timeLeft) {
        if(getActivity()!=null) {
            try {
                final String timer_t = GlobalAppFunc.prime_time_feature_coins + " Prime Time Coins will be added after " + timeLeft;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer row shows only while IsDoDis is 0 and the receive rate meets
                        // the threshold; otherwise it is hidden. Each tick also rewrites the
                        // status text as a countdown to prime_time_end_time.
                        if(GlobalAppFunc.IsDoDis == 0 && GlobalAppFunc.prime_time_call_rec_rate >= GlobalAppFunc.prime_time_feature_receive_rate){
                            if(prime_time_timer_tv.getVisibility() == View.GONE){
                                prime_time_timer_tv.setVisibility(View.VISIBLE);
                            }
                            prime_time_timer_tv.setText(timer_t);
                            long endtTime =  GlobalAppFunc.prime_time_end_time;
                            long cuurTime = System.currentTimeMillis();
                            String t_dis = getTimeDiff(endtTime, cuurTime);
                            String prim_time_toatal = "It's PRIME TIME.\nPRIME TIME will end in " + t_dis;
                            verified_connection_status_tv.setText(prim_time_toatal);
                        }else{
                            prime_time_timer_tv.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onServerCheck(final boolean mode_check) {
        try {
            // getActivity() can be null after detach; the resulting exception is caught,
            // so the update is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A true mode_check hides the timer row before the full panel is redrawn.
                    if(mode_check){
                        prime_time_timer_tv.setVisibility(View.GONE);
                    }
                    viewUpdateForPrimeTime();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Draws the connected state and tags the button "connected", a tag the onClick branch ignores,
     * so tapping it then does nothing. When the prime-time feature is enabled, it fills in the
     * stats and chooses one status message. Otherwise it hides the prime-time views.
     */
    private void viewUpdateForPrimeTime(){
        dnd_active_info.setVisibility(View.VISIBLE);
        verified_connection_status_btn.setVisibility(View.VISIBLE);
        verified_connection_status_btn.setBackgroundResource(R.drawable.rnd_cor_btn_green);
        verified_connection_status_btn.setText("CONNECTED");
        // The tag is what onClick reads to decide whether a tap should reconnect.
        verified_connection_status_btn.setTag("connected");
        verified_connection_status_tv.setVisibility(View.VISIBLE);
        prime_time_timer_tv.setVisibility(View.GONE);
        if(GlobalAppFunc.prime_time_feature_enabled == 1){
            prime_time_info.setVisibility(View.VISIBLE);
            prime_time_recv_rate_tv.setText("Call Received Rate : "+GlobalAppFunc.prime_time_call_rec_rate+"%");
            prime_time_missed_calls_tv.setText("Missed Calls Today : "+GlobalAppFunc.prime_time_missed_calls);
            prime_time_coins_tv.setText("Prime Time Coins : "+GlobalAppFunc.prime_time_coins);
            String prim_time_toatal = "";
            // Starts from the neutral background. Only the ineligible case switches it to red.
            int res_bk = R.drawable.back_trans_info;
            // Eligible users get one of three messages. If no start time is known (0), or the end
            // has already passed, the generic "eligible" text stays. A future start gives a
            // countdown to the start, and a running window gives a countdown to the end.
            if(GlobalAppFunc.prime_time_call_rec_rate >= GlobalAppFunc.prime_time_feature_receive_rate){

                long currTime = System.currentTimeMillis();
                long starttTime =  GlobalAppFunc.prime_time_start_time;
                prim_time_toatal = "Your Call Receive Rate is great and you are eligible for PRIME TIME Coins. We will notify when it starts";
                String t_dis = "";
                if(starttTime != 0){
                    // Uses >=, so a start time exactly equal to now still counts as upcoming.
                    if(GlobalAppFunc.prime_time_start_time >= currTime){
                        String prime_coinshT =  GlobalAppFunc.prime_time_feature_coins+" Coins/Min";
                        // Example: 5 coins with a duration of 1 reads "5 Coins/Min"; with a
                        // duration of 3 it reads "5 Coins/3Min".
                        if(GlobalAppFunc.prime_time_feature_coins_add_duration > 1){
                            prime_coinshT =  GlobalAppFunc.prime_time_feature_coins+" Coins/"+GlobalAppFunc.prime_time_feature_coins_add_duration+"Min";
                        }
                        t_dis = getTimeDiff(starttTime, currTime);
                        prim_time_toatal = "Your Call Receive Rate is great and you are eligible for PRIME TIME Coins." + "\nThe Prime Time starting in next " + t_dis + ".\nPRIME TIME bonus "+prime_coinshT+" will add";
                        // The timer is started only when neither GlobalAppFunc running flag is
                        // set, so repeated redraws do not start a second timer.
                        if(!GlobalAppFunc.primeStartTimerRunning && !GlobalAppFunc.primeTimerRunning)
                            GlobalAppFunc.setPrimeTimeTimer(this);
                    }else if((GlobalAppFunc.prime_time_start_time < currTime) && (GlobalAppFunc.prime_time_end_time > currTime)){
                        long endtTime =  GlobalAppFunc.prime_time_end_time;
                        t_dis = getTimeDiff(endtTime, currTime);
                        prim_time_toatal = "It's PRIME TIME.\nPRIME TIME will end in " + t_dis;
                        if(!GlobalAppFunc.primeStartTimerRunning && !GlobalAppFunc.primeTimerRunning)
                            GlobalAppFunc.setPrimeTimeTimer(this);
                    }
                }
            }else{
                // Example: with a threshold of 60 and a rate of 45, this branch runs and the
                // message names 60% as the minimum.
                prim_time_toatal = "You are not eligible for PRIME TIME coins due to lower call Receive Rate. Minimum Call Receive Rate is "+GlobalAppFunc.prime_time_feature_receive_rate+"%";
                res_bk = R.drawable.back_trans_red;
            }
            verified_connection_status_tv.setText(prim_time_toatal);
            verified_connection_status_tv.setBackgroundResource(res_bk);
        }else{
            // When the feature is off, the stats, the status text and the timer row are all
            // hidden. The DND panel and the CONNECTED button shown above stay visible.
            prime_time_info.setVisibility(View.GONE);
            verified_connection_status_tv.setVisibility(View.GONE);
            prime_time_timer_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Parameters are added to AppReqEncrypt before GetData builds the body, so the add calls must
     * come first. The token is requested under the "primeTimeControl" key, and a successful reply
     * stores the returned token under the same key.
     */
    private void getPrimeTimeInfo(final String mode){
        pd.show();
        final String user_id =  UtilSh.getString("username", "");
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", user_id);
        AppReqEncrypt.AddToList("mode", mode);
        Call<ResponseBody> call = apiService.primeTimeControl(GlobalAppFunc.createToken("primeTimeControl"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                pd.dismiss();
                // A non-success HTTP code or a status other than 1 only dismisses the dialog and
                // leaves the panel as it was.
                if(response.isSuccessful()) {
                    try {
                        String result = response.body().string();
                        // The body is passed through GlobalAppFunc.decryptReply before JSON
                        // parsing.
                        JSONObject json_response = new JSONObject(GlobalAppFunc.decryptReply(result));
                        int status = json_response.getInt("status");
                        // Each getInt or getLong throws if its key is missing. The catch then
                        // stops the copy partway, so earlier fields may be updated while the panel
                        // is not redrawn.
                        if (status == 1) {
                            GlobalAppFunc.setValTok("primeTimeControl",json_response.getString("token"));
                            // The stored balance is updated here, but the visible balance label is
                            // not redrawn in this callback.
                            UtilSh.putValue("coins", json_response.getInt("coins"));
                            UtilSh.save();
                            GlobalAppFunc.prime_time_coins = json_response.getInt("prime_coins");
                            GlobalAppFunc.prime_time_missed_calls = json_response.getInt("missed_calls_today");
                            GlobalAppFunc.prime_time_call_rec_rate = json_response.getInt("call_receive_rate");
                            GlobalAppFunc.prime_time_acc_banned_type = json_response.getInt("banned_type");
                            GlobalAppFunc.prime_time_acc_unbanned_time = json_response.getLong("unbanned_time");
                            GlobalAppFunc.prime_time_feature_enabled = json_response.getInt("prime_time_feature_enabled");
                            GlobalAppFunc.prime_time_feature_coins = json_response.getInt("prime_time_feature_coins");
                            GlobalAppFunc.prime_time_feature_coins_add_duration = json_response.getInt("prime_time_feature_duration");
                            GlobalAppFunc.prime_time_feature_receive_rate = json_response.getInt("prime_time_feature_receive_rate");
                            GlobalAppFunc.prime_time_start_time = json_response.getLong("prime_time_feature_start_time");
                            GlobalAppFunc.prime_time_end_time = json_response.getLong("prime_time_feature_end_time");
                            // The panel is redrawn only after every GlobalAppFunc field has been
                            // filled, because viewUpdateForPrimeTime reads them all.
                            viewUpdateForPrimeTime();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
            }
        });
    }

    /**
     * Chooses between two panels. IsDoDis 1 gives the disconnected panel. Otherwise a verified
     * user gets a server fetch, and an unverified user gets no panel.
     */
    private void showDndAndPrimeTimeInfo(){
        if(GlobalAppFunc.IsDoDis == 1){
            dnd_active_info.setVisibility(View.VISIBLE);
            verified_connection_status_tv.setVisibility(View.VISIBLE);
            prime_time_info.setVisibility(View.GONE);
            prime_time_timer_tv.setVisibility(View.GONE);
            // Only verified users get the red DISCONNECTED button, tagged "disconnected" so
            // onClick can reconnect. Others get text asking them to change a profile setting.
            if(is_verified == 1){
                verified_connection_status_btn.setVisibility(View.VISIBLE);
                verified_connection_status_btn.setBackgroundResource(R.drawable.rnd_cor_btn_red);
                verified_connection_status_btn.setText("DISCONNECTED");
                verified_connection_status_btn.setTag("disconnected");
                verified_connection_status_tv.setText("You are disconnected due to App was in Background. Tap the above button to Connect to the System again");
                verified_connection_status_tv.setBackgroundResource(R.drawable.back_trans_warning);
            }else{
                verified_connection_status_btn.setVisibility(View.GONE);
                verified_connection_status_tv.setText("Check your profile, Please turn on \"Want to take Call\" or you will not be connected to the System.");
                verified_connection_status_tv.setBackgroundResource(R.drawable.back_trans);
            }
        }else{
            if(is_verified == 1){
                // The "check" mode result reaches the panel asynchronously through
                // viewUpdateForPrimeTime.
                getPrimeTimeInfo("check");
            }else{
                dnd_active_info.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Calling init on each resume refreshes the balance, the start label and the status panel
        // after the user returns from any activity this screen opens.
        init();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Dispatches on the view id. The ids include the three gender dialog rows, which are wired to
     * this same listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.verified_connection_status_btn) {
            // The button's tag is set by showDndAndPrimeTimeInfo or viewUpdateForPrimeTime. Only
            // "disconnected" acts.
            if (v.getTag().toString().equals("disconnected")) {
                // Both flags are cleared before the host is told. The cast requires the host
                // activity to be an AppUsrActivity. The redraw that follows then takes the non-DND
                // path, which fetches prime-time data for a verified user.
                GlobalAppFunc.IsDoDis = 0;
                GlobalAppFunc.IsFrCl = 0;
                ((AppUsrActivity) getContext()).doNotDis(0);
                showDndAndPrimeTimeInfo();
            }

        } else if (id == R.id.select_gender) {
            // Users whose stored gender is "1" cannot open the dialog.
            if (gender.equals("1")) {
                return;
            }
            // The selector's tag holds the current choice: "0" for Male, "1" for Female and "2"
            // for Both. It is used both to preselect a radio button and as the request mode in
            // start_call.
            String tag = v.getTag().toString();
            // A new dialog is built on every tap, replacing the reference that the row branches
            // below later dismiss.
            dialog_gender = new Dialog(getActivity());
            dialog_gender.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_gender.setContentView(R.layout.vd_gen_diag);
            dialog_gender.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog_gender.setCancelable(true);
            dialog_gender.setCanceledOnTouchOutside(true);
            rbBoth = dialog_gender.findViewById(R.id.rb_gender_both);
            rbMale =dialog_gender.findViewById(R.id.rb_gender_male);
            rbFemale = dialog_gender.findViewById(R.id.rb_gender_female);
            TextView coins_for_male = dialog_gender.findViewById(R.id.coins_for_male);
            TextView coins_for_female =  dialog_gender.findViewById(R.id.coins_for_female);
            Button pur_btn_click =  dialog_gender.findViewById(R.id.pur_btn_click);
            String mcoins = coins_for_male_select == 0 ? "Free" : String.valueOf(coins_for_male_select);
            String fcoins = coins_for_female_select == 0 ? "Free" : String.valueOf(coins_for_female_select);
            coins_for_male.setText(mcoins);
            coins_for_female.setText(fcoins);
            TextView user_coins_balance = dialog_gender.findViewById(R.id.user_coins_balance);
            // Shows the cached balance, which may lag behind UtilSh until the next refresh.
            user_coins_balance.setText(String.valueOf(coins));
            pur_btn_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase button opens the store without closing the gender dialog.
                    startActivity(new Intent(getActivity(), AppStrActivity.class));
                }
            });

            // Each radio listener sets the radio group, the selector's text, tag and icon, and
            // then closes the dialog. This is the same work as the matching ll_gender_* branch of
            // onClick.
            rbMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbBoth.setChecked(false);
                    rbMale.setChecked(true);
                    rbFemale.setChecked(false);
                    genderSelect.setText("Male");
                    genderSelect.setTag("0");
                    genderSelect.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_male_outline),null, null, null);
                    dialog_gender.dismiss();
                }
            });
            rbFemale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbBoth.setChecked(false);
                    rbMale.setChecked(false);
                    rbFemale.setChecked(true);
                    genderSelect.setText("Female");
                    genderSelect.setTag("1");
                    genderSelect.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_female_outline),null, null, null);
                    dialog_gender.dismiss();
                }
            });
            rbBoth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbBoth.setChecked(true);
                    rbMale.setChecked(false);
                    rbFemale.setChecked(false);
                    genderSelect.setText("Both");
                    genderSelect.setTag("2");
                    genderSelect.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_sex),null, null, null);
                    dialog_gender.dismiss();
                }
            });
            // A tag other than "0", "1" or "2" leaves every radio button in its layout state.
            if (tag.equals("2")) {
                rbBoth.setChecked(true);
                rbMale.setChecked(false);
                rbFemale.setChecked(false);
            } else if (tag.equals("0")) {
                rbBoth.setChecked(false);
                rbMale.setChecked(true);
                rbFemale.setChecked(false);
            } else if (tag.equals("1")) {
                rbBoth.setChecked(false);
                rbMale.setChecked(false);
                rbFemale.setChecked(true);
            }
            // Tapping anywhere on a row runs the matching ll_gender_* branch below. Those branches
            // use the fields set when this dialog was built.
            dialog_gender.findViewById(R.id.ll_gender_both).setOnClickListener(this);
            dialog_gender.findViewById(R.id.ll_gender_male).setOnClickListener(this);
            dialog_gender.findViewById(R.id.ll_gender_female).setOnClickListener(this);
            // A transparent window background means only the dialog layout's own content is drawn.
            dialog_gender.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog_gender.show();
        } else if (id == R.id.ll_gender_both) {
            rbBoth.setChecked(true);
            rbMale.setChecked(false);
            rbFemale.setChecked(false);
            genderSelect.setText("Both");
            genderSelect.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_sex),null, null, null);
            genderSelect.setTag("2");
            dialog_gender.dismiss();
        } else if (id == R.id.ll_gender_male) {
            rbBoth.setChecked(false);
            rbMale.setChecked(true);
            rbFemale.setChecked(false);
            genderSelect.setText("Male");
            genderSelect.setTag("0");
            genderSelect.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_male_outline),null, null, null);
            dialog_gender.dismiss();
        } else if (id == R.id.ll_gender_female) {
            rbBoth.setChecked(false);
            rbMale.setChecked(false);
            rbFemale.setChecked(true);
            genderSelect.setText("Female");
            genderSelect.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_female_outline),null, null, null);
            genderSelect.setTag("1");
            dialog_gender.dismiss();
        } else if (id == R.id.start_call) {
            // Sends the user id, the chosen mode from the selector's tag, the stored first_in
            // value and the stored version name. The reply decides between an update notice and
            // entering matching.
            pd.show();
            AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
            String user_id =  UtilSh.getString("username", "");
            AppReqEncrypt.AddToList("user_id", user_id);
            AppReqEncrypt.AddToList("mode", genderSelect.getTag().toString());
            AppReqEncrypt.AddToList("first_ref", String.valueOf(UtilSh.getInt("first_in", 0)));
            AppReqEncrypt.AddToList("cur_usr_v", UtilSh.getString("use_ver_name", ""));
            Call<ResponseBody> call = apiService.AppvrsnChk(GlobalAppFunc.createToken("vrsnChk"), AppReqEncrypt.GetData());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String result = response.body().string();
                            JSONObject json_response = new JSONObject(GlobalAppFunc.decryptReply(result));
                            int status = json_response.getInt("status");
                            if (status == 1) {
                                // The dialog is dismissed separately in every branch, because each
                                // reply path ends differently.
                                pd.dismiss();
                                GlobalAppFunc.setValTok("vrsnChk", json_response.getString("token"));
                                coins = json_response.getInt("coins");
                                UtilSh.putValue("coins", coins);
                                UtilSh.putValue("is_verified", json_response.getInt("is_verified"));
                                // first_in is reset to 0 after a successful check, so later
                                // requests send first_ref 0.
                                UtilSh.putValue("first_in", 0);
                                UtilSh.save();
                                // Runs after the new coins are saved, because setUpdateCoins reads
                                // the balance back from UtilSh.
                                setUpdateCoins();
                                GlobalAppFunc.TUR_LST = json_response.getJSONArray("urls");
                                GlobalAppFunc.VdEn = json_response.getInt("agr_cl_open");
                                JSONObject app_u = json_response.getJSONObject("app_update");
                                int u_av = app_u.getInt("update");
                                // An update value of 1 stops the matching flow and shows only the
                                // notice.
                                if(u_av == 1){
                                    final String notice_update_mesg = app_u.getString("notice");
                                    final String notice_update_link = app_u.getString("link");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Notice");
                                    builder.setMessage(notice_update_mesg);
                                    // The notice cannot be cancelled, so Ok is the only way out.
                                    // Ok opens the link and finishes the host activity.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_update_link));
                                            startActivity(browseIntent);
                                            getActivity().finish();
                                        }
                                    });
                                    builder.show();
                                }else{
                                    // Stored only when no update is pending. onViewCreated reads
                                    // it the next time the view is built to hide the start
                                    // controls.
                                    GlobalAppFunc.mtch_cl_open = json_response.getInt("mtch_cl_open");
                                    String match_guide = UtilSh.getString("match_guid", "");
                                    // A match_guid of "1" means the guide was already
                                    // acknowledged. Only the two guide buttons set it, so closing
                                    // the guide with back or an outside tap leaves it unset, and
                                    // it appears again next time.
                                    if(match_guide.equals("1")){
                                        Intent ii  = new Intent(getActivity(), AppMatchAgrActivity.class);
                                        String selected_gender = genderSelect.getTag().toString();
                                        // p_gender is stored as "1" just before launching the
                                        // match screen. init resets it to "2" when this fragment
                                        // resumes.
                                        UtilSh.putValue("p_gender", "1");
                                        UtilSh.putValue("p_location", "");
                                        UtilSh.save();
                                        // The label stays "CONNECTING .." until the next onResume,
                                        // where init restores "DISCOVER".
                                        startCall.setText("CONNECTING ..");
                                        startActivity(ii);
                                    }else{
                                        final Dialog dialog_match_info= new Dialog(getActivity());
                                        dialog_match_info.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog_match_info.setContentView(R.layout.int_diag_match);
                                        dialog_match_info.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        dialog_match_info.setCancelable(true);
                                        dialog_match_info.setCanceledOnTouchOutside(true);
                                        Button under_stand_match = dialog_match_info.findViewById(R.id.under_stand_match);
                                        TextView txtGuideclose =  dialog_match_info.findViewById(R.id.txtGuideclose);
                                        txtGuideclose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_match_info.dismiss();
                                                UtilSh.putValue("match_guid", "1");
                                                UtilSh.save();
                                                Intent ii  = new Intent(getActivity(), AppMatchAgrActivity.class);
                                                String selected_gender = genderSelect.getTag().toString();
                                                UtilSh.putValue("p_gender", "1");
                                                UtilSh.putValue("p_location", "");
                                                UtilSh.save();
                                                startCall.setText("CONNECTING ..");
                                                startActivity(ii);
                                            }
                                        });
                                        under_stand_match.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_match_info.dismiss();
                                                UtilSh.putValue("match_guid", "1");
                                                UtilSh.save();
                                                Intent ii  = new Intent(getActivity(), AppMatchAgrActivity.class);
                                                String selected_gender = genderSelect.getTag().toString();
                                                UtilSh.putValue("p_gender", "1");
                                                UtilSh.putValue("p_location", "");
                                                UtilSh.save();
                                                startCall.setText("CONNECTING ..");
                                                startActivity(ii);
                                            }
                                        });
                                        dialog_match_info.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        dialog_match_info.show();
                                    }
                                }
                            } else {
                                // A status other than 1 dismisses the dialog and shows a generic
                                // error toast.
                                pd.dismiss();
                                Toast.makeText(getContext(), "Something Went to Wrong", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Also catches a missing key or a failed decryption; in every such
                            // case the user sees the same toast.
                            pd.dismiss();
                            Toast.makeText(getContext(), "Something Went to Wrong", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        pd.dismiss();
                        // A non-success HTTP code is passed with the context to
                        // GlobalAppFunc.retrofitErrorHandel.
                        GlobalAppFunc.retrofitErrorHandel(getContext(), response.code());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure gets its own "Network Failure" message.
                    pd.dismiss();
                    Toast.makeText(getContext(), "Network Failure", Toast.LENGTH_LONG).show();
                }
            });
        } else if (id == R.id.chat_history) {
            startActivity(new Intent(getActivity(), AppCallHistoryActivity.class));
        } else if (id == R.id.coins_balance) {
            // Tapping the balance opens the same store screen as the purchase button in the gender
            // dialog.
            startActivity(new Intent(getActivity(), AppStrActivity.class));

        } else if (id == R.id.free_cl_tt) {
            // Sends only the user id, under the "chkSpclLmt" token key. The reply must carry the
            // remaining count.
            pd.show();
            AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
            String user_id =  UtilSh.getString("username", "");
            AppReqEncrypt.AddToList("user_id", user_id);
            Call<ResponseBody> call = apiService.AppfreeLmt(GlobalAppFunc.createToken("chkSpclLmt"), AppReqEncrypt.GetData());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String result = response.body().string();
                            JSONObject json_response = new JSONObject(GlobalAppFunc.decryptReply(result));
                            int status = json_response.getInt("status");
                            // On status 1 the new token is saved under the same key it was
                            // requested with.
                            if (status == 1) {
                                pd.dismiss();
                                GlobalAppFunc.setValTok("chkSpclLmt", json_response.getString("token"));
                                // The remaining count is stored and the free-call label redrawn.
                                GlobalAppFunc.IsFrClLmt = json_response.getInt("rm_call");
                                setUpdateCoins();
                                // Then the new users to spend the free calls on.
                                startActivity(new Intent(getActivity(), AppNewCallActivity.class));
                            } else {
                                pd.dismiss();
                                Toast.makeText(getContext(), "Something Went to Wrong", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            pd.dismiss();
                            Toast.makeText(getContext(), "Something Went to Wrong", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        pd.dismiss();
                        GlobalAppFunc.retrofitErrorHandel(getContext(), response.code());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    pd.dismiss();
                    Toast.makeText(getContext(), "Network Failure", Toast.LENGTH_LONG).show();
                }
            });

        } else if (id == R.id.go_lv) {
            // Live broadcast is refused while IsDoDis is 1. Otherwise AppGoLvChkActivity opens.
            if(GlobalAppFunc.IsDoDis == 1){
                Toast.makeText(getContext(), "Please turn off Do Not Disturb in your profile", Toast.LENGTH_LONG).show();
            }else{
                startActivity(new Intent(getActivity(), AppGoLvChkActivity.class));
            }
        }
    }

}
