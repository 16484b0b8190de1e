/*
 * Routes the launch on the stored "username". An empty value opens AppLoginAcivity at once, and
 * anything else starts restoreSession. restoreSession sends the stored user id, device id and
 * version name through AppReqEncrypt. A status-1 reply goes through storeSession, which writes the
 * account fields into UtilSh and the app-wide settings into GlobalAppFunc's static fields, and
 * then AppUsrActivity opens. Network failures schedule another attempt, and every other outcome
 * finishes this activity. The dynamic-link lookup runs on its own and does not hold up this
 * routing.
 */
package com.ralrefen.android.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: shows the connecting layout while it decides. Without a stored session it opens
 * sign-in; with one it restores the session from the server (userInfoGet) and opens the main
 * screen, retrying while the server can't be reached. An invite link's inviter is kept as ref_usr.
 */
public class AppConnectingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_connecting);

        // The lookup only runs when the activity was started with a data URI. Its listener fires
        // asynchronously, possibly after the routing below has finished the activity, and it still
        // saves ref_usr then.
        if (getIntent().getData() != null) {
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(data -> {
                // A null result, or a link without "invitedby", stores nothing and leaves any
                // earlier ref_usr in place.
                Uri link = data == null ? null : data.getLink();
                if (link != null && link.getQueryParameter("invitedby") != null) {
                    UtilSh.putValue("ref_usr", link.getQueryParameter("invitedby"));
                    UtilSh.save();
                }
            });
        }

        // Because of the "" default, a missing key is treated the same as an empty one: no
        // session.
        if (UtilSh.getString("username", "").equals("")) {
            startActivity(new Intent(this, AppLoginAcivity.class));
            finish();
        } else {
            restoreSession();
        }
    }

    private void restoreSession() {
        AppRetInt api = AppRetClnt.getClient().create(AppRetInt.class);
        // The three fields are added again on every call, each retry included, before GetData() is
        // read for the request.
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("device_uuid", UtilSh.getString("device_id", ""));
        AppReqEncrypt.AddToList("cur_usr_v", UtilSh.getString("use_ver_name", ""));
        api.AppgetUser(AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For a non-2xx reply Retrofit's body() is null, so this line throws and the
                    // catch below sends the user to sign-in instead of retrying.
                    JSONObject obj = new JSONObject(GlobalAppFunc.decryptReply(response.body().string()));
                    if (obj.getInt("status") == 1) {
                        GlobalAppFunc.setValTok("userInfoGet", obj.getString("token"));
                        // The stored login_method is passed back in, so storeSession writes it
                        // back unchanged.
                        storeSession(obj, UtilSh.getString("login_method", ""));
                        startActivity(new Intent(AppConnectingActivity.this, AppUsrActivity.class));
                    } else {
                        // The server no longer knows this session: sign in again.
                        UtilSh.remove("username");
                        startActivity(new Intent(AppConnectingActivity.this, AppLoginAcivity.class));
                    }
                    // This one finish() covers both the main-screen and the sign-in branch.
                    finish();
                } catch (Exception e) {
                    // The reply could not be read: report it and sign in again.
                    Toast.makeText(AppConnectingActivity.this, "Could not restore the session", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(AppConnectingActivity.this, AppLoginAcivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only transport failures land here. They retry every 3000 ms with no limit, and
                // isFinishing is checked both before scheduling and when the delay ends, so
                // leaving the screen during the wait stops the loop.
                if (!isFinishing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isFinishing()) restoreSession();
                    }, 3000);
                }
            }
        });
    }

    /**
     * Stores what a sign-in reply carries, as AppLoginAcivity's account checks do, so every way
     * into the main screen starts with the same values.
     */
    public static void storeSession(JSONObject obj, String loginMethod) throws JSONException {
        // Each get call throws JSONException when its key is missing or has the wrong type.
        // UtilSh.save() runs before the GlobalAppFunc assignments, so a missing key below leaves
        // the saved values written but the later static fields unset, and the exception goes to
        // the caller.
        UtilSh.putValue("coins", obj.getInt("coins"));
        UtilSh.putValue("age", obj.getInt("age"));
        UtilSh.putValue("is_verified", obj.getInt("is_verified"));
        UtilSh.putValue("gender_fully_verified", obj.getInt("gender_fully_verified"));
        UtilSh.putValue("login_method", loginMethod);
        // username is taken from the reply's user_id, so the value the launch check reads next
        // time comes from the server.
        UtilSh.putValue("username", obj.getString("user_id"));
        UtilSh.putValue("gender", obj.getString("gender"));
        UtilSh.putValue("location", obj.getString("country"));
        UtilSh.putValue("name", obj.getString("name"));
        UtilSh.putValue("birthday", obj.getString("birthday"));
        UtilSh.putValue("reward_values", obj.getJSONArray("reward_values").toString());
        UtilSh.putValue("image_urls", obj.getJSONArray("images").toString());
        UtilSh.save();

        GlobalAppFunc.support_link = obj.getString("support");
        GlobalAppFunc.mtch_cl_open = obj.getInt("mtch_cl_open");
        GlobalAppFunc.valid_call_time = obj.getLong("free_valid");
        GlobalAppFunc.mqOn = obj.getInt("mq_on");
        GlobalAppFunc.mqPass = obj.getString("mq_ps");
        GlobalAppFunc.IsVeri = obj.getInt("is_verified");
        GlobalAppFunc.GenVeri = obj.getInt("gender_fully_verified");
        GlobalAppFunc.G_PUR_LIST = obj.getJSONArray("coin_list");
        GlobalAppFunc.MEM_PLAN_LIST = obj.getJSONArray("mem_plans");
        GlobalAppFunc.SUB_STATE = obj.getJSONObject("sub_status");
        GlobalAppFunc.GIFT_LIST = obj.getJSONArray("gifts");
        // The charge object is read twice, once for its "m" value and once for its "f" value.
        GlobalAppFunc.M_CHARGE = obj.getJSONObject("chrg").getInt("m");
        GlobalAppFunc.F_CHARGE = obj.getJSONObject("chrg").getInt("f");
        GlobalAppFunc.veri_url = obj.getString("help_centr");
        GlobalAppFunc.LangTransDayLimit = obj.getInt("trans_limit");
        GlobalAppFunc.IsPremium = obj.getInt("is_premium");
        GlobalAppFunc.IsSplUsr = obj.getInt("is_spcl");
        GlobalAppFunc.IsFrCl = obj.getInt("fr_cl_on");
        GlobalAppFunc.IsFrClLmt = obj.getInt("fr_cl");
        GlobalAppFunc.VdEn = obj.getInt("agr_cl_open");
        GlobalAppFunc.VdApId = obj.getString("agr_id");
        GlobalAppFunc.xmOn = obj.getInt("xm_on");
        GlobalAppFunc.cus_rtm_host = obj.getString("xm_host");
        GlobalAppFunc.cus_rtm_port = obj.getString("xm_port");
        GlobalAppFunc.cus_rtm_usr_pass = obj.getString("xm_pass");
        GlobalAppFunc.str_stat = obj.getJSONObject("ext_prch_det").getInt("ext_prch");
        // When ext_prch is not 1, str_off and str_url keep whatever values they held before.
        if (GlobalAppFunc.str_stat == 1) {
            GlobalAppFunc.str_off = obj.getJSONObject("ext_prch_det").getString("discount");
            GlobalAppFunc.str_url = obj.getJSONObject("ext_prch_det").getString("url");
        }
    }
}
