/*
 * Runs the earn-rewards screen: it shows the user's coin and star balances and offers ways to
 * change them through ironSource rewarded videos, an offerwall and interstitials, a referral share
 * link, and a stars-to-coins conversion. onCreate wires the views and either starts the ironSource
 * SDK or, if the global GlobalAppFunc.ADS_INIT flag says it already started, only re-registers
 * this activity as its listener. SDK callbacks then drive the button states and trigger Retrofit
 * calls whose replies go through GlobalAppFunc.decryptReply and carry the new balances and a fresh
 * per-endpoint token. Those balances are written to UtilSh and redrawn by setUpdate, so UtilSh,
 * not the int fields, holds the values the screen trusts. The shared progress dialog pd is shown
 * before each async step and dismissed in every callback branch of that step.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements every ironSource listener interface itself, so the SDK delivers offerwall, rewarded
 * video, interstitial, impression and initialization events straight to this instance once initLis
 * has registered it.
 */
public class AppFreeCreditsActivity extends AppCompatActivity implements View.OnClickListener,
    OfferwallListener,RewardedVideoListener,InterstitialListener, ImpressionDataListener, InitializationListener {

    private final String TAG = "AppFreeCreditsActivity";

    /**
     * The header back button; tapping it finishes the activity.
     */
    ImageButton btn_back_reward;
    /**
     * Labels that setUpdate fills from the stored coin and star counts.
     */
    TextView user_coins,user_stars,daily_ads_vw_limt;
    /**
     * One modal, non-cancelable dialog shared by every async step; each step must dismiss it on
     * all of its exits, or the screen stays blocked.
     */
    ProgressDialog pd;
    CardView daily_reward_btn,daily_reward,reward_vd;
    TextView daily_txt,offerwall_txt,start_to_coin_txt;
    Random random;
    /**
     * Last balances drawn by setUpdate; getCurCoins also writes coins, but setUpdate reloads both
     * from UtilSh before drawing.
     */
    int coins,stars;
    /**
     * retryButton is the rewarded-video button, whose label and enabled state follow video
     * availability.
     */
    private Button retryButton,start_to_coin_btn;
    private Button daily_offer_wall_btn;
    /**
     * Holds the placement reported by onRewardedVideoAdRewarded until the video closes.
     */
    Placement placement;
    String username;

    /**
     * Passed to IronSource.init together with the three ad units this screen uses.
     */
    private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    /**
     * Short referral link from the last successful createLink call, or null before any.
     */
    private Uri mInvitationUrl = null;

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they all return null.
        setContentView(R.layout.activity_app_free_credits);

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        // Non-cancelable, so the user cannot dismiss the dialog while SDK init or a server call is
        // pending.
        pd.setCancelable(false);

        btn_back_reward = findViewById(R.id.btn_back_reward);
        user_coins = findViewById(R.id.user_coins);
        user_stars = findViewById(R.id.user_stars);
        start_to_coin_txt = findViewById(R.id.start_to_coin_txt);
        retryButton = findViewById(R.id.watch_video);
        daily_reward = findViewById(R.id.daily_reward);

        btn_back_reward.setOnClickListener(this);

        daily_offer_wall_btn = findViewById(R.id.daily_offer_wall_btn);

        daily_reward.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        random = new Random();

        // Read once here; initLis passes it to IronSource.setUserId, so a changed username is only
        // picked up when the activity is recreated.
        username = UtilSh.getString("username", "");

        daily_reward_btn = findViewById(R.id.daily_reward_btn);
        daily_reward_btn.setOnClickListener(this);

        start_to_coin_btn = findViewById(R.id.start_to_coin_btn);
        start_to_coin_btn.setOnClickListener(this);

        offerwall_txt = findViewById(R.id.offerwall_txt);

        SpannableStringBuilder builder;
        // Span indices 9..18 cover "1,00,000 " ("Get upto " is 9 characters and the end index is
        // exclusive), so only the number and the space after it are colored and bolded.
        builder = new SpannableStringBuilder("Get upto 1,00,000 free stars");
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.parseColor("#9C27B0"));
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        builder.setSpan(fcsRed, 9, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(bss, 9, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        offerwall_txt.setText(builder);

        daily_txt = findViewById(R.id.daily_txt);

        // Must run after daily_offer_wall_btn is looked up, since it attaches that button's click
        // handler.
        initUIElements();

        // ADS_INIT is 0 until onInitializationComplete sets it to 1, so the SDK is started once
        // per process; later visits only re-point the listeners at this new activity instance. The
        // dialog stays up until init completes.
        if(GlobalAppFunc.ADS_INIT == 0){
            pd.show();
            startIronSourceInitTask();

        }else{
            initLis();
        }
        IronSource.getAdvertiserId(this);
        IronSource.shouldTrackNetworkState(this, true);
    }

    /**
     * Registers this activity for every ironSource callback and tags the session with the stored
     * username; it runs both before first init and on every later visit, replacing the listeners
     * of any earlier instance.
     */
    public void initLis(){
        IronSource.setRewardedVideoListener(this);
        IronSource.setOfferwallListener(this);
        // Turns on client-side offerwall credit callbacks, so onOfferwallAdCredited fires in the
        // app.
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        IronSource.setInterstitialListener(this);
        IronSource.addImpressionDataListener(this);
        IronSource.setUserId(username);
    }

    /**
     * Redraws balances from storage on every return to the screen, so changes made in other
     * activities show up, and forwards the resume to the SDK as it requires.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpdate();
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is paused before the activity's own pause completes.
        IronSource.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addImpressionDataListener call from initLis so the SDK stops delivering
        // impressions to a destroyed activity.
        IronSource.removeImpressionDataListener(this);
        super.onDestroy();
        Log.e("free_stop","stop");
    }

    @Override
    public void onClick(View v) {
        // Each case starts one earning path; the interstitial and referral cases finish
        // asynchronously in their own callbacks.
        switch (v.getId()) {
            case R.id.btn_back_reward:
                finish();
                break;
            case R.id.daily_reward:
                createLink();
                break;
            case R.id.daily_reward_btn:
               // The dialog stays up until an interstitial callback dismisses it; whether the ad
               // loads, fails to load or fails to show, the user is sent to AppRewActivity.
               pd.show();
               IronSource.loadInterstitial();
                break;
            case R.id.start_to_coin_btn:
                // The threshold is checked locally before calling the server; for example, with
                // min_star_req 100 and 99 stored stars, only the toast appears.
                int curStars = UtilSh.getInt("stars", 0);
                if(curStars >= GlobalAppFunc.min_star_req){
                    conStToCoins();
                }else{
                    Toast.makeText(this, "You need to earn min "+GlobalAppFunc.min_star_req+" stars", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.watch_video:
                // daily_lmt_ads holds the views left today as last reported by the server
                // (remain_vws), so 0 blocks further videos until a later reply raises it.
                if(GlobalAppFunc.daily_lmt_ads != 0){
                    if (IronSource.isRewardedVideoAvailable()) {
                        IronSource.showRewardedVideo();
                    } else {
                        Toast.makeText(this, "No video available, try again", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(this, "You already watch max ads view limit , try next day",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Called when a rewarded video closes; the server decides whether the view earns points, and
     * its reply replaces the stored balances and the remaining daily view count.
     */
    public void finalAdsCheck() {
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // The user id is added to AppReqEncrypt's list and GetData then supplies the request body,
        // so the add must come before the call is built.
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        Call<ResponseBody> call = apiService.AppVwAdsSub(GlobalAppFunc.createToken("sbmtAdVwPnt"),
            AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an HTTP success with status 1 updates anything; every other branch
                // dismisses the dialog and leaves the stored balances unchanged.
                if (response.isSuccessful()) {
                    try {
                        String ed  = response.body().string();
                        JSONObject resobj = new JSONObject(GlobalAppFunc.decryptReply(ed));
                        int status = resobj.getInt("status");
                        Log.e("resobj", resobj.toString());
                        if (status == 1) {
                            pd.dismiss();
                            // Stores the token the server returned under the same key passed to
                            // createToken, so the next call to this endpoint uses it.
                            GlobalAppFunc.setValTok("sbmtAdVwPnt", resobj.getString("token"));
                            int coins = resobj.getInt("points");
                            int stars = resobj.getInt("stars");
                            // The reply's totals overwrite the stored values rather than being
                            // added to them.
                            UtilSh.putValue("coins", coins);
                            UtilSh.putValue("stars", stars);UtilSh.save();
                            GlobalAppFunc.daily_lmt_ads = resobj.getInt("remain_vws");
                            setUpdate();

                        } else {
                            pd.dismiss();
                            Toast.makeText(AppFreeCreditsActivity.this, "Something Went to Wrong",Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        pd.dismiss();
                        Toast.makeText(AppFreeCreditsActivity.this, "Something Went to Wrong",Toast.LENGTH_LONG).show();
                    }

                } else {
                    pd.dismiss();
                    // Non-2xx codes are delegated to GlobalAppFunc.retrofitErrorHandel with the
                    // HTTP status.
                    GlobalAppFunc.retrofitErrorHandel(AppFreeCreditsActivity.this, response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AppFreeCreditsActivity.this, "Network Error",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a referral URL carrying the username as the invitedby parameter and asks Firebase
     * Dynamic Links to shorten it; on success the short link is handed to sendInvitation.
     */
    public void createLink() {
        pd.show();
        String referralLink = "https://meetlink.example/?invitedby="
            + UtilSh.getString("username", "");
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(referralLink))
            .setDomainUriPrefix("https://invites.meetlink.example/share")
            .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getPackageName())
                .setMinimumVersion(21)
                .build())
            .buildShortDynamicLink()
            .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                @Override
                public void onSuccess(ShortDynamicLink shortDynamicLink) {
                    mInvitationUrl = shortDynamicLink.getShortLink();
                    pd.dismiss();
                    sendInvitation(mInvitationUrl);
                }
            }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                pd.dismiss();
                Toast.makeText(AppFreeCreditsActivity.this, "Unable To Share", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void sendInvitation(Uri mInvitationUrl) {
        // The subject is prefixed with the stored display name, which is empty if none was saved.
        String subject = String.format("%s Make Friends, Enjoy Live Video Call with Strangers!",
            UtilSh.getString("name", ""));

        // Guards against a null short link, showing a toast instead of sharing.
        if(mInvitationUrl == null){
            Toast.makeText(this, "Link Fail", Toast.LENGTH_SHORT).show();
            return;
        }

        String invitationLink = mInvitationUrl.toString();
        String msg = "Make Friends, Enjoy Live Video Call with Strangers! Use my referrer link: "
            + invitationLink;
        // The HTML body carries the same link as an anchor for apps that read EXTRA_HTML_TEXT;
        // others use the plain EXTRA_TEXT.
        String msgHtml = String.format(
            "<p>Make Friends, Enjoy Live Video Call with Strangers! Use my <a href=\"%s\">referrer link</a>!</p>",
            invitationLink);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, msgHtml);

        // Without a matching share target, startActivity would throw ActivityNotFoundException;
        // with none, nothing happens and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void startIronSourceInitTask() {
        String advertiserId = IronSource.getAdvertiserId(this);
        initIronSource(APP_KEY, advertiserId);
    }

    private void initIronSource(String appKey, final String advertiserId) {
        // Listeners are set before init so availability and init-complete callbacks fired during
        // startup reach this activity.
        initLis();
        // Starts the SDK for the three ad units used here; completion arrives at
        // onInitializationComplete.
        IronSource.init(this, appKey, this, IronSource.AD_UNIT.REWARDED_VIDEO,
            IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.OFFERWALL);
    }

    private void initUIElements() {
        daily_offer_wall_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is also disabled while the offerwall is unavailable (see
                // handleOfferwallButtonState); this check covers a tap that arrives before that
                // update.
                if (IronSource.isOfferwallAvailable()) {
                    IronSource.showOfferwall();
                } else {
                    Toast.makeText(AppFreeCreditsActivity.this, "Not available",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /*******************************************  offer wall  *******************************************/

    @Override
    public void onOfferwallAvailable(boolean isAvailable) {
        // Availability changes only update the button; nothing is loaded here.
        handleOfferwallButtonState(isAvailable);
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError error) {
        Toast.makeText(getApplicationContext(),"offer wall error",Toast.LENGTH_LONG).show();
        int errorCode = error.getErrorCode();
        String errorMessage = error.getErrorMessage();
        Log.e(TAG, "onOfferwallShowFailed " + error);
    }

    /**
     * Credits reported here are not applied locally; balances are instead refreshed from the
     * server in onOfferwallClosed.
     */
    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        return false;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError error) {
    }

    @Override
    public void onOfferwallOpened() {
    }

    @Override
    public void onOfferwallClosed() {

        Toast.makeText(this,"closed",Toast.LENGTH_SHORT).show();

        // getCurCoins shows the dialog, so it is posted to the UI thread in case the SDK calls
        // back on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurCoins();
            }
        });

    }

    /******************************************* rewarded video *******************************************/
    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdStarted() {

    }

    @Override
    public void onRewardedVideoAdEnded() {
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // Kept only until the video closes; the reward itself is settled by the server in
        // finalAdsCheck.
        this.placement = placement;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // The placement is cleared so a later video starts with none, then the server is asked to
        // credit the view.
        if (placement != null) {
            placement = null;
        }
        finalAdsCheck();

    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
        // Keeps the watch button label and enabled state in step with the SDK's video
        // availability.
        handleRewardButtonState(isAvailable);
    }

    /******************************************* interstitial *******************************************/

    @Override
    public void onInterstitialAdReady() {
        // The dialog from the daily reward tap is dismissed before the ad covers the screen.
        pd.dismiss();
        IronSource.showInterstitial();

    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        // A failed load still leads to AppRewActivity, so the daily reward path is never blocked
        // by a missing ad.
        pd.dismiss();
        startActivity(new Intent(AppFreeCreditsActivity.this, AppRewActivity.class));

    }

    @Override
    public void onInterstitialAdOpened() {

    }

    @Override
    public void onInterstitialAdClosed() {
        // After the ad is dismissed the user continues to the reward screen; this is the normal
        // end of the daily reward tap.
        startActivity(new Intent(AppFreeCreditsActivity.this, AppRewActivity.class));

    }

    @Override
    public void onInterstitialAdShowSucceeded() {
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        // Same fallback as a failed load: dismiss the dialog and open AppRewActivity.
        pd.dismiss();
        startActivity(new Intent(AppFreeCreditsActivity.this, AppRewActivity.class));

    }

    @Override
    public void onInterstitialAdClicked() {

    }

    @Override
    public void onInitializationComplete() {
        // Marks the SDK as started for the whole process, so later instances skip init in
        // onCreate, and releases the dialog shown there.
        GlobalAppFunc.ADS_INIT = 1;
        pd.dismiss();
    }

    /******************************************* common *******************************************/

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {

    }

    /**
     * SDK callbacks may arrive off the main thread, so the view changes are posted with
     * runOnUiThread. For example, false gives a black "Loading.." label and a disabled button,
     * true gives a white "Go" and an enabled one.
     */
    public void handleOfferwallButtonState(boolean isAvailable){
        final int textColor;
        final String text;
        if (isAvailable) {
            textColor = Color.WHITE;
            text = "Go";
        }
        else {
            textColor = Color.BLACK;
            text = "Loading..";
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                daily_offer_wall_btn.setTextColor(textColor);
                daily_offer_wall_btn.setText(text);
                daily_offer_wall_btn.setEnabled(isAvailable);
            }
        });
    }

    /**
     * Same pattern as the offerwall button, except the text color stays white in both states; only
     * the label and the enabled flag follow availability.
     */
    public void handleRewardButtonState(boolean isAvailable){
        final String text;
        if (isAvailable) {
            text = "Watch";
        } else {
            text = "Loading..";
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retryButton.setTextColor(Color.WHITE);
                retryButton.setText(text);
                retryButton.setEnabled(isAvailable);
            }
        });
    }

    /**
     * Asks the server to turn stored stars into coins; the local star check in onClick runs first,
     * but the server's reply decides the result and supplies both new totals.
     */
    private void conStToCoins() {
        pd.show();
        String uId = UtilSh.getString("username", "");

        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", uId.trim());
        Call<ResponseBody> call= apiService.postStToCoins(GlobalAppFunc.createToken("convertStarsToCoins"),
            AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed once here, so no branch below needs its own dismiss.
                pd.dismiss();
                if (response.isSuccessful()) {
                    try {
                        String ed  = response.body().string();
                        JSONObject resobj = new JSONObject(GlobalAppFunc.decryptReply(ed));
                        int status = resobj.getInt("status");

                        if(status == 1){
                            GlobalAppFunc.setValTok("convertStarsToCoins", resobj.getString("token"));
                            int coins = resobj.getInt("coins");
                            int stars = resobj.getInt("stars");
                            UtilSh.putValue("coins", coins); UtilSh.putValue("stars", stars);
                            UtilSh.save();
                            Toast.makeText(AppFreeCreditsActivity.this,"SuccessFully Convert",Toast.LENGTH_SHORT).show();
                            setUpdate();
                        }else{
                            // On a non-1 status the server's own message is shown and balances
                            // stay as they were.
                            String message = resobj.getString("message");
                            Toast.makeText(AppFreeCreditsActivity.this,message,Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An HTTP error or a network failure closes the whole screen, unlike the other
                    // server calls here, which only show a message.
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
            }
        });

    }

    /**
     * Refreshes both balances from the server, used after the offerwall closes because offerwall
     * credits are not applied on the device.
     */
    private void getCurCoins() {
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        String user_id = UtilSh.getString("username", "");
        AppReqEncrypt.AddToList("user_id", user_id); Call<ResponseBody> call  = apiService.getCurCoins(GlobalAppFunc.createToken("getCurrentCoins"),
            AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String ed  = response.body().string();
                        JSONObject resobj = new JSONObject(GlobalAppFunc.decryptReply(ed));
                        int status = resobj.getInt("status");

                        if (status == 1) {
                            pd.dismiss();
                            GlobalAppFunc.setValTok("getCurrentCoins", resobj.getString("token"));
                            // Writes the field too, but setUpdate reloads coins from UtilSh right
                            // after, so the stored value is what gets drawn.
                            coins = resobj.getInt("coins");
                            UtilSh.putValue("coins", coins);
                            UtilSh.putValue("stars", resobj.getInt("stars"));
                            UtilSh.save();setUpdate();
                        } else {
                            pd.dismiss();
                            Toast.makeText(AppFreeCreditsActivity.this,"Something Went to Wrong",Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        pd.dismiss();
                        Toast.makeText(AppFreeCreditsActivity.this,"Something Went to Wrong",Toast.LENGTH_LONG).show();
                    }

                } else {
                    pd.dismiss();
                    GlobalAppFunc.retrofitErrorHandel(AppFreeCreditsActivity.this, response.code());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AppFreeCreditsActivity.this, "Network Failure",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Redraws from UtilSh inside runOnUiThread so it can be called from any thread, including
     * network and SDK callbacks.
     */
    public void setUpdate() {

        runOnUiThread(new Runnable() {
            public void run() {
                coins = UtilSh.getInt("coins", 0);
                user_coins.setText(String.valueOf(coins));
                stars = UtilSh.getInt("stars", 0);
                user_stars.setText(String.valueOf(stars));
                // Turns the stars-per-coin ratio into whole stars per coin, truncating: ratio 0.01
                // gives 100, ratio 0.3 gives 3 (3.33 cut down). A ratio of 0 gives Infinity, which
                // the int cast turns into Integer.MAX_VALUE.
                int convStars = (int)(1.0/GlobalAppFunc.star_conv_ratio);
                start_to_coin_txt.setText(stars+" = Coins "+ convStars);
                // With 250 stars and ratio 0.01 the label reads "250 (100 stars = 1 coin)".
                start_to_coin_txt.setText(stars+" ("+convStars+" stars = 1 coin)");
            }
        });
    }

}
