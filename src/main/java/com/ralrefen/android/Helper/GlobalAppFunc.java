package com.ralrefen.android.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.ralrefen.android.Activity.AppBrodCallActivity;
import com.ralrefen.android.Activity.AppMatchAgrActivity;
import com.ralrefen.android.Activity.AppPvtCallRec;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppRandPvtCallAgr;
import com.ralrefen.android.Adapter.AppProPicAdapter;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * App-wide state and shared functions. The fields hold what the sign-in replies and later calls
 * hand out (read by the screens); the functions are the request plumbing every call uses
 * (headers, rolling tokens, reply decoding) and the jobs several screens share: call-end reports,
 * call-log messages, coin refresh, translation in calls, uploads, purchase restore, dialogs and the
 * prime time timer.
 */
public class GlobalAppFunc {

    // Filled from the sign-in replies (checkGAccount, checkFbAccount, userInfoPut*, userInfoGet).
    public static String support_link = "", veri_url = "", mqPass = "", VdApId = "";
    public static String cus_rtm_host = "", cus_rtm_port = "", cus_rtm_usr_pass = "";
    public static int mtch_cl_open, mqOn, xmOn, IsVeri, GenVeri, M_CHARGE, F_CHARGE, LangTransDayLimit;
    public static int IsPremium, IsSplUsr, IsFrCl, IsFrClLmt, VdEn;
    public static long valid_call_time;
    public static JSONArray G_PUR_LIST = new JSONArray(), MEM_PLAN_LIST = new JSONArray(), GIFT_LIST = new JSONArray();
    public static JSONObject SUB_STATE = new JSONObject();
    // Outside store (ext_prch_det) and Razorpay.
    public static int str_stat;
    public static String str_off = "", str_url = "", str_method = "", payAppId = "";
    // No reply carries these pages: they are the back end's own pages.
    public static String privacy_url = serverPage("privacy.html"), terms_url = serverPage("terms.html");

    // Session state.
    public static String usrLang = Locale.getDefault().getLanguage(), mqUser = "", firebaseToken = "";
    public static String selectChatPannelUser = "";
    public static int pvt_call_rec, live_mode_act, IsDoDis, CntNotRec, lv_duration, ADS_INIT;
    public static boolean isInCall, isAppInBackground;
    // Free credits and daily rewards.
    public static int min_star_req, daily_lmt_ads, daily_ref_on, daily_ref_join, daily_ref_pur, vdo_star_credit;
    public static double star_conv_ratio;
    public static JSONArray TUR_LST = new JSONArray();
    // Rating prompt.
    public static int rt_later, br_rt_coins, fr_rt_coins;
    public static String rt_txt = "";
    // Prime time (primeTimeControl).
    public static int prime_time_coins, prime_time_missed_calls, prime_time_call_rec_rate, prime_time_acc_banned_type;
    public static int prime_time_feature_enabled, prime_time_feature_coins, prime_time_feature_coins_add_duration;
    public static int prime_time_feature_receive_rate;
    public static long prime_time_acc_unbanned_time, prime_time_start_time, prime_time_end_time;
    public static boolean resetPrimeTimer, primeStartTimerRunning, primeTimerRunning;

    /**
     * Code of this run's signed requests (requestToVerify): digits 1-9, each a 1-based index into
     * the device id, sent as "token" next to the "apiv" hash built from it.
     */
    public static String APP_LAST_REQ_CODE = newReqCode();

    private static CoinUpInter coinUpInter;
    private static Handler primeHandler;
    private static long primeNextAdd;

    public interface PrimeTimeViewUpdate {
        void onTimerUpdate(String timeLeft);

        void onServerCheck(boolean modeCheck);
    }

    private interface Reply {
        void ok(JSONObject reply) throws Exception;
    }

    private static String serverPage(String page) {
        return "http://" + InitAppClass.getInstance().getString(R.string.server_host) + ":8090/pages/" + page;
    }

    private static String newReqCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(1 + random.nextInt(9));
        }
        return code.toString();
    }

    private static AppRetInt api() {
        return AppRetClnt.getClient().create(AppRetInt.class);
    }

    // ---- request plumbing ----

    /** Headers of a call: who asks, and the last token the server issued for this action. */
    public static Map<String, String> createToken(String action) {
        Map<String, String> headers = new HashMap<>();
        headers.put("user_id", UtilSh.getString("username", ""));
        headers.put("token", UtilSh.getString("tok_" + action, ""));
        return headers;
    }

    /** Keeps the rolling token of a reply for the next call of the same action (also after restarts). */
    public static void setValTok(String action, String token) {
        if (token != null) {
            UtilSh.putValue("tok_" + action, token);
            UtilSh.save();
        }
    }

    public static String decryptReply(String body) {
        return CryptoUtil.decrypt(body);
    }

    public static void retrofitErrorHandel(Context context, int code) {
        String text;
        if (code == 401 || code == 403) {
            text = "Session expired, please sign in again";
        } else if (code == 404) {
            text = "Service not found (" + code + ")";
        } else if (code >= 500) {
            text = "Server error, please try again later";
        } else if (code >= 400) {
            text = "Request failed (" + code + ")";
        } else {
            text = "Something went wrong (" + code + ")";
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Sends a call and stores the reply's token; onOk runs only for a status-1 reply. */
    private static void send(Call<ResponseBody> call, final String action, final Reply onOk,
                             final Runnable onFail) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject reply = null;
                try {
                    if (response.isSuccessful()) {
                        reply = new JSONObject(decryptReply(response.body().string()));
                    }
                } catch (Exception e) {
                    // An unreadable reply counts as a failed call.
                }
                if (reply == null || reply.optInt("status") != 1) {
                    onFailure(call, null);
                    return;
                }
                setValTok(action, reply.optString("token", null));
                try {
                    if (onOk != null) {
                        onOk.ok(reply);
                    }
                } catch (Exception e) {
                    // The reply lacks a field this job needs: nothing to apply.
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (onFail != null) {
                    onFail.run();
                }
            }
        });
    }

    // ---- calls ----

    /** A chat message to the peer through the server, e.g. a call-log line (type 2) with the reason. */
    public static void sendMessageToServer(String realMsg, int isConvert, String convertedMsg, int messageType,
                                           String receiver) {
        AppReqEncrypt.AddToList("sender_user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("receiver_user_id", receiver);
        AppReqEncrypt.AddToList("is_convert", String.valueOf(isConvert));
        AppReqEncrypt.AddToList("real_msg", realMsg);
        AppReqEncrypt.AddToList("converted_msg", convertedMsg);
        AppReqEncrypt.AddToList("message_type", String.valueOf(messageType));
        send(api().sendConvData(createToken("sendConvData"), AppReqEncrypt.GetData()), "sendConvData", null, null);
    }

    private static void stageCallEnd(String peer, String self, String seconds, int selfDisc, int isCaller,
                                     int connected, String callId) {
        AppReqEncrypt.AddToList("user_id", self);
        AppReqEncrypt.AddToList("profile_id", peer);
        AppReqEncrypt.AddToList("duration", seconds);
        AppReqEncrypt.AddToList("self_disc", String.valueOf(selfDisc));
        AppReqEncrypt.AddToList("is_caller", String.valueOf(isCaller));
        AppReqEncrypt.AddToList("is_connected", String.valueOf(connected));
        AppReqEncrypt.AddToList("call_id", callId);
    }

    /** End of a private call (callDiscnt). isCaller: 1 caller side, 0 receiver side. */
    public static void pvtCallDisc(String peer, String self, String seconds, int selfDisc, int isCaller,
                                   int connected, String callId) {
        stageCallEnd(peer, self, seconds, selfDisc, isCaller, connected, callId);
        send(api().AppCallDis(createToken("callDiscnt"), AppReqEncrypt.GetData()), "callDiscnt", null, null);
    }

    /** End of a random match call (callDiscntMtch). */
    public static void pvtRandCallDisc(String peer, String self, String seconds, int selfDisc, int isCaller,
                                       int connected, String callId) {
        stageCallEnd(peer, self, seconds, selfDisc, isCaller, connected, callId);
        send(api().AppRandCallDis(createToken("callDiscntMtch"), AppReqEncrypt.GetData()), "callDiscntMtch", null, null);
    }

    /** End of a paid (pre) call (callPreDiscnt). */
    public static void preCallDisc(String peer, String self, String seconds, int selfDisc, int isCaller,
                                   int connected, String callId) {
        stageCallEnd(peer, self, seconds, selfDisc, isCaller, connected, callId);
        send(api().AppCallPreDis(createToken("callPreDiscnt"), AppReqEncrypt.GetData()), "callPreDiscnt", null, null);
    }

    public static void setCallbacks(CoinUpInter callbacks) {
        coinUpInter = callbacks;
    }

    private static void storeCoins(int coins) {
        UtilSh.putValue("coins", coins);
        UtilSh.save();
        if (coinUpInter != null) {
            coinUpInter.setCurCoin(coins);
        }
    }

    /** Refreshes the coin balance from the server (after a call) and tells the main screen. */
    public static void getUsrCredit() {
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        send(api().AppuserCoins(createToken("currentPoints"), AppReqEncrypt.GetData()), "currentPoints",
                reply -> storeCoins(reply.getInt("coins")), null);
    }

    /**
     * Tells the server whether the app is in the background (after the realtime socket connected).
     * Called on a socket thread, so the request is built on the main thread like all others.
     */
    public static void sendAppBackgroundStatus() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String user = UtilSh.getString("username", "");
            if (user.equals("")) {
                return;
            }
            AppReqEncrypt.AddToList("user_id", user);
            AppReqEncrypt.AddToList("bg_status", isAppInBackground ? "1" : "0");
            send(api().setBgStatus(createToken("setBgStatus"), AppReqEncrypt.GetData()), "setBgStatus", null, null);
        });
    }

    /**
     * Asks the server to credit a purchase whose completion was not confirmed (sbmtRstrCns, as the
     * purchase history's Retry does). The row stays "Requested" (2) when the server takes the
     * request, and goes back to "Failed" (0, retry offered) when it does not.
     */
    public static void checkPur(String localId, final String token, String productId) {
        AppReqEncrypt.AddToList("local_id", localId);
        AppReqEncrypt.AddToList("order_id", token);
        AppReqEncrypt.AddToList("str_id", productId);
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        send(api().AppRstrCns(createToken("sbmtRstrCns"), AppReqEncrypt.GetData()), "sbmtRstrCns",
                reply -> setPurStatus(token, 2), () -> setPurStatus(token, 0));
    }

    private static void setPurStatus(String token, int status) {
        try {
            JSONObject row = new JSONObject();
            row.put("str_tok", token);
            row.put("pur_status", status);
            new AppDataHelp(InitAppClass.getInstance()).updatePurData(row);
        } catch (Exception e) {
            // put cannot fail for these values.
        }
    }

    /** Index of a gift id in GIFT_LIST, or -1 when the gift is unknown. */
    public static int getGiftId(int giftId) {
        for (int i = 0; i < GIFT_LIST.length(); i++) {
            JSONObject gift = GIFT_LIST.optJSONObject(i);
            if (gift != null && gift.optString("id").equals(String.valueOf(giftId))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In-call text to a partner of another language: translates it (getConvTxt), shows the sent
     * bubble with both texts for 15 s, then sends it through the calling screen (act; its class is
     * named by mode).
     * Without a translation the text goes out alone.
     */
    public static void submit_tt_glb(final String msg, String peerLang, final Activity act, final View row,
                                     final LinearLayout container, final String mode) {
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("lang", peerLang);
        AppReqEncrypt.AddToList("txt", msg);
        send(api().getConvTxt(createToken("getConvTxt"), AppReqEncrypt.GetData()), "getConvTxt",
                reply -> showTranslated(msg, reply.getString("txt"), act, row, container, mode),
                () -> {
                    Toast.makeText(act, "Unable to translate", Toast.LENGTH_SHORT).show();
                    showTranslated(msg, "", act, row, container, mode);
                });
    }

    private static void showTranslated(String msg, String converted, Activity act, final View row,
                                       final LinearLayout container, String mode) {
        ((TextView) row.findViewById(R.id.text_message_body)).setText(msg);
        TextView convView = row.findViewById(R.id.converted_text_message_body);
        convView.setText(converted);
        int shown = converted.equals("") ? View.GONE : View.VISIBLE;
        convView.setVisibility(shown);
        row.findViewById(R.id.converted_separator).setVisibility(shown);
        container.addView(row);
        row.postDelayed(() -> container.removeView(row), 15000);
        switch (mode) {
            case "rand_pvt_call":
                ((AppMatchAgrActivity) act).sendConvertMsg(msg, converted);
                break;
            case "rand_pvt_call_girl":
                ((AppRandPvtCallAgr) act).sendConvertMsg(msg, converted);
                break;
            case "pvt_call":
                ((AppPvtProCallActivity) act).sendConvertMsg(msg, converted);
                break;
            case "pvt_call_pre":
                ((AppPvtCallRec) act).sendConvertMsg(msg, converted);
                break;
            case "brod_pvt_call_girl":
                ((AppBrodCallActivity) act).sendConvertMsg(msg, converted);
                break;
        }
    }

    // ---- uploads ----

    public static RequestBody createPartFromString(String value) {
        return RequestBody.create(MultipartBody.FORM, value);
    }

    /** File part named partName; the file name sent is the user id plus the file's own name. */
    public static MultipartBody.Part prepareFilePart(String partName, String path, Context context, String user) {
        File file = new File(path);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file);
        return MultipartBody.Part.createFormData(partName, user + "_" + file.getName(), body);
    }

    /**
     * Uploads a cropped profile photo for grid slot pos (type 1 replaces the photo there, which the
     * server learns by img_id). The reply's "image" {id, url, img_stat} goes into the slot, the
     * stored image list and the grid.
     */
    public static void multipartImageUpload(String path, final Activity act, String user, final int pos,
                                            final JSONArray items, int type, final AppProPicAdapter adapter) {
        AppReqEncrypt.AddToList("user_id", user);
        AppReqEncrypt.AddToList("position", String.valueOf(pos));
        AppReqEncrypt.AddToList("upload_type", String.valueOf(type));
        if (type == 1 && pos < items.length()) {
            AppReqEncrypt.AddToList("img_id", items.optJSONObject(pos).optString("id"));
        }
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("send_data", createPartFromString(AppReqEncrypt.GetData()));
        send(api().uploadFileWithPartMap(parts, prepareFilePart("file", path, act, user)), "uploadProfileImage",
                reply -> {
                    JSONObject image = reply.getJSONObject("image");
                    items.put(Math.min(pos, items.length()), image);
                    UtilSh.putValue("image_urls", items.toString());
                    UtilSh.save();
                    adapter.updateItems(items);
                    Toast.makeText(act, "Photo uploaded, waiting for approval", Toast.LENGTH_SHORT).show();
                },
                () -> Toast.makeText(act, "Upload failed", Toast.LENGTH_LONG).show());
    }

    /** Background face upload (faceUploads); counts uploads until the server's "face_upload" push resets it. */
    public static void uploadFile(Uri fileUri, Context context, String user) {
        AppReqEncrypt.AddToList("user_id", user);
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("send_data", createPartFromString(AppReqEncrypt.GetData()));
        send(api().AppfaceUploads(parts, prepareFilePart("file", fileUri.getPath(), context, user)), "faceUploads",
                reply -> {
                    UtilSh.putValue("f_upload_count", UtilSh.getInt("f_upload_count", 0) + 1);
                    UtilSh.save();
                }, null);
    }

    public static byte[] getHash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- account ----

    /** A different account signing in on this device gets none of the previous account's local data. */
    public static void prevUsrCheck(String userId, Context context) {
        String prev = UtilSh.getString("prev_username", "");
        if (!prev.equals("") && !prev.equals(userId)) {
            new AppDataHelp(context).clear();
        }
    }

    // ---- views and dialogs ----

    public static void hideKeyboard(Activity act) {
        View focus = act.getCurrentFocus();
        if (focus == null) {
            focus = new View(act);
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Shows the view and slides it in from its own width over 600 ms. */
    public static void slideLeft(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(view.getWidth(), 0, 0, 0);
        animate.setDuration(600);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /** Slides the view out by its own width over 600 ms and keeps it there. */
    public static void slideRight(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(600);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static void LoadImageInBackground(final String url, final ImageView view, final Activity act) {
        act.runOnUiThread(() -> Glide.with(act).load(url).circleCrop().into(view));
    }

    /**
     * The free-coins offer. For "call_offer" the message counts down to valid_call_time (checked
     * every 30 s) and the dialog closes when the offer has expired.
     */
    public static void timerFreeCallDiag(Activity act, String title, String msg, String button, final String tag) {
        final AlertDialog dialog = new AlertDialog.Builder(act).setTitle(title).setMessage(msg)
                .setPositiveButton(button, (d, which) -> d.dismiss()).create();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!tag.equals("call_offer") || !dialog.isShowing()) {
                    return;
                }
                long left = valid_call_time - System.currentTimeMillis();
                if (left <= 0) {
                    dialog.dismiss();
                    return;
                }
                dialog.setMessage("Coins Expire in " + left / 3600000 + "H : " + (left / 60000) % 60 + "M");
                handler.postDelayed(this, 30000);
            }
        });
        dialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
        dialog.show();
    }

    /** The rating prompt (rate_diag) after a purchase or a reward, as the main screen shows it. */
    public static void upRtInfo(View view, final Activity act) {
        if (UtilSh.getInt("rate_done", 0) != 0) {
            return;
        }
        View dialogView = LayoutInflater.from(act).inflate(R.layout.rate_diag, (ViewGroup) view.getRootView(), false);
        ((TextView) dialogView.findViewById(R.id.rt_head)).setText(
                "Rate Us and get " + (IsPremium == 1 ? br_rt_coins : fr_rt_coins) + " coins");
        ((TextView) dialogView.findViewById(R.id.rt_tt)).setText(rt_txt);
        final AlertDialog alertDialog = new AlertDialog.Builder(act).setView(dialogView).create();
        alertDialog.show();
        ((Button) dialogView.findViewById(R.id.buttonOk)).setOnClickListener(v -> {
            rt_later = 1;
            alertDialog.dismiss();
        });
        ((Button) dialogView.findViewById(R.id.al_done)).setOnClickListener(v -> {
            UtilSh.putValue("rate_done", 1);
            UtilSh.save();
            alertDialog.dismiss();
        });
        ((Button) dialogView.findViewById(R.id.sure)).setOnClickListener(v -> {
            try {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + act.getPackageName())));
            } catch (ActivityNotFoundException e) {
                act.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName())));
            }
            alertDialog.dismiss();
        });
    }

    // ---- prime time ----

    /**
     * Ticks once a second. Before prime time it waits for the start and then asks the view to
     * refresh (which starts the running timer). During prime time it reports the time left until
     * the next prime coins (every prime_time_feature_coins_add_duration minutes of being available;
     * a call sets resetPrimeTimer and restarts the count), asks the server to credit them
     * (primeTimeControl mode "add") when the time is up, and stops at the end.
     */
    public static void setPrimeTimeTimer(final PrimeTimeViewUpdate view) {
        if (primeHandler == null) {
            primeHandler = new Handler(Looper.getMainLooper());
        }
        primeHandler.removeCallbacksAndMessages(null);
        long now = System.currentTimeMillis();
        primeStartTimerRunning = now < prime_time_start_time;
        primeTimerRunning = !primeStartTimerRunning && now < prime_time_end_time;
        resetPrimeTimer = false;
        primeNextAdd = Math.max(prime_time_start_time, now) + primePeriod();
        primeHandler.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (primeStartTimerRunning) {
                    if (now >= prime_time_start_time) {
                        primeStartTimerRunning = false;
                        view.onServerCheck(false);
                        return;
                    }
                } else if (primeTimerRunning) {
                    if (now >= prime_time_end_time) {
                        primeTimerRunning = false;
                        view.onServerCheck(true);
                        return;
                    }
                    if (resetPrimeTimer || IsDoDis == 1) {
                        resetPrimeTimer = false;
                        primeNextAdd = now + primePeriod();
                    } else if (now >= primeNextAdd) {
                        primeNextAdd = now + primePeriod();
                        primeCredit(view);
                    }
                    long left = primeNextAdd - now;
                    view.onTimerUpdate(String.format(Locale.US, "%02d Min %02d Sec", left / 60000, (left / 1000) % 60));
                } else {
                    return;
                }
                primeHandler.postDelayed(this, 1000);
            }
        });
    }

    private static long primePeriod() {
        return Math.max(1, prime_time_feature_coins_add_duration) * 60000L;
    }

    private static void primeCredit(final PrimeTimeViewUpdate view) {
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("mode", "add");
        send(api().primeTimeControl(createToken("primeTimeControl"), AppReqEncrypt.GetData()), "primeTimeControl",
                reply -> {
                    prime_time_coins = reply.getInt("prime_coins");
                    prime_time_missed_calls = reply.getInt("missed_calls_today");
                    prime_time_call_rec_rate = reply.getInt("call_receive_rate");
                    prime_time_feature_coins = reply.getInt("prime_time_feature_coins");
                    prime_time_feature_coins_add_duration = reply.getInt("prime_time_feature_duration");
                    prime_time_end_time = reply.getLong("prime_time_feature_end_time");
                    storeCoins(reply.getInt("coins"));
                    view.onServerCheck(false);
                }, null);
    }
}
