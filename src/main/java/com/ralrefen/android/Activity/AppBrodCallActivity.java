/*
 * Runs one side of a one-to-one video call: it shows a ringing screen, binds to WebCallService for
 * signalling, joins an Agora RtcEngine channel, and during the call exchanges chat text, likes and
 * gifts with the partner. Control starts in onCreate, which reads the partner's details from the
 * launching Intent, builds the UI, starts the ring timeout and binds the service; once the service
 * connects, initEngineAndJoinChannel configures the engine and, on the receiving side, fetches a
 * token and joins. Engine and service callbacks may arrive off the main thread, so they switch to
 * it with runOnUiThread before touching views or the shared flags call_connected, is_Disconnected
 * and mCallEnd. The call ends through endCall, which finishes the activity; onStop then writes the
 * call to the local database and notifies the partner if needed, and onDestroy leaves the channel,
 * reports the duration to the server and unbinds.
 */
package com.ralrefen.android.Activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppStikerAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppItemOffsetDecoration;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.CallInter;
import com.ralrefen.android.Helper.EventHandler;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements four callback sets that all share the fields below as call state: CallInter for
 * signalling events from WebCallService, EventHandler for RtcEngine events forwarded through
 * InitAppClass, OnClickListener for the buttons wired in initUI, and AppStikerAdapter.ItemListener
 * for gift picks from the gift sheet.
 */
public class AppBrodCallActivity extends AppCompatActivity implements CallInter, View.OnClickListener, AppStikerAdapter.ItemListener, EventHandler {

    AppStikerAdapter giftMessageAdpter;
    /**
     * Main-thread handler that drives the one-second ring-timeout loop; onCallDisconnect and
     * cleanUps clear its queue and set it to null, and the other users check it for null first.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Assigned in mConnection.onServiceConnected and null before that; used to send rejects, text,
     * likes and gifts to the partner.
     */
    WebCallService mService;
    /**
     * True from onServiceConnected until cleanUps unbinds, so unbindService runs only when a
     * binding exists.
     */
    boolean mBound = false;
    /**
     * Overwritten from the Intent in onCreate with "outgoing" or "incoming"; most branches compare
     * against "outgoing" and treat anything else as the receiving side, while joinChannel acts
     * only on the exact value "incoming".
     */
    String call_type = "outgoing";
    ImageView btn_ring_accept, btn_ring_end;

    Intent intent;
    ImageView target_user_pic, report_user, gift_received;
    TextView target_user_name, call_status, target_user_location, gift_coin_received;
    /**
     * call_answer_user is the partner's user id: it names the channel on the calling side,
     * addresses every server message and keys the local conversation rows.
     */
    String call_answer_user, c_tok, username, gender, caller_name, caller_location, caller_image, caller_lang;
    String location;
    int call_gender = 0;
    boolean is_chargeable = false;
    /**
     * Number of one-second ticks waitingToConnect allows before it treats the ring as unanswered;
     * it counts down from 20 and is never reset.
     */
    int waiting_count = 20;
    /**
     * is_Disconnected is set once a hangup or server disconnect has been handled, so onStop does
     * not send a second reject; hangup_Called is set on the same paths.
     */
    boolean is_Disconnected = false, hangup_Called = false;

    /**
     * Stays true unless the partner's side ended the call (onCallDisconnect, onUserOffline); it
     * picks the "You Disconnected" or "Partner Disconnected" text and the connected value that
     * cleanUps sends.
     */
    boolean self_call_dis = true;
    /**
     * Turns true only once setDurationCounter decides the call lasted long enough; cleanUps
     * reports the call and opens a follow-up screen only when this and call_connected are both
     * true.
     */
    boolean call_log_set = false;
    int minute_track = 0, call_rate = 0, caller_age = 18;
    /**
     * Keeps its initial "00:00" until setDurationCounter first runs; insertCovEndCall compares
     * against exactly this string to decide whether a call took place.
     */
    String call_duration = "00:00";
    private BroadcastReceiver ConnectivityReceiver = null;
    MediaPlayer ringtone;
    FrameLayout call_ring_fram;
    LinearLayout call_information;
    private RelativeLayout control_panel;

    //database
    AppDataHelp db;
    ViewGroup parent_rel;
    /**
     * dialogGift is rebuilt on every onGiftClicked; txtMsgDialog is built once in initUI and
     * reused for every chat.
     */
    BottomSheetDialog dialogGift, txtMsgDialog;
    ImageView send_chat_text, send_friend_request, like_user;

    RecyclerView recyclerView;
    TextView call_duration_text;
    LinearLayout friend_request_ll, chat_message_container;
    TextView accept_friend_request;
    View txtMsgDialogView;
    EditText text_message_edt;

    /**
     * Returns the instance most recently stored by onCreate, or null if no instance has been
     * created yet or that instance has been destroyed.
     */
    public static AppBrodCallActivity getInstance() {
        return appProCallAct;
    }

    static AppBrodCallActivity appProCallAct;
    /**
     * UpdateTime holds the last totalDuration in seconds from onRtcStats and is sent as the call
     * length in cleanUps; coins mirrors the balance stored in UtilSh under "coins".
     */
    int UpdateTime = 0, coins = 0;
    Runnable hideFriendRequest;
    //track call duration
    int Seconds = -1, Minutes = 0;
    int calling_start = 1;
    private long log_id = 0;
    long MillisecondTime, StartTime, TimeBuff;
    float scale;

    //flag offset
    int flagOffset = 0x1F1E6;
    /**
     * flagOffset is the Unicode regional indicator letter A and asciiOffset is ASCII 'A'; an
     * upper-case country-code letter minus one plus the other gives its regional indicator, so 'U'
     * (0x55) becomes 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA.
     */
    int asciiOffset = 0x41;
    /**
     * call_connected becomes true on the first decoded remote frame; it stops the ring loop,
     * suppresses the unanswered-call server messages and enables reporting in cleanUps.
     * firstCallCalled makes the 12-second rule in setDurationCounter fire only once.
     */
    boolean call_connected = false, firstCallCalled = false;
    /**
     * Set to 1 by onFacePositionChanged as soon as any face is reported; nothing here resets it.
     */
    int shwFace = 0;
    /**
     * Writes the finished call to local storage: a conversation row for the partner, then a
     * message of type 2 whose text is the duration plus who hung up. It runs only when
     * call_duration differs from "00:00"; setDurationCounter writes minutes without padding
     * ("0:05"), so any call whose counter ran even once qualifies. The row always stores age 18,
     * is_verified 1 and is_friend 0; a JSONException stops it and is swallowed.
     */
    public void insertCovEndCall() {
        if (!call_duration.equals("00:00")) {
            JSONObject userobj = new JSONObject();
            try {
                userobj.put("user_id", call_answer_user);
                userobj.put("name", caller_name);
                userobj.put("gender", call_gender);
                userobj.put("age", 18);
                userobj.put("location", caller_location);
                userobj.put("image", caller_image);
                userobj.put("is_verified", 1);
                userobj.put("is_friend", 0);
                db.insertConversation(userobj);

                JSONObject obj = new JSONObject();
                // 0 marks a call this user placed and 1 a call received, the same convention as
                // the friend-request message below.
                if (call_type.equals("outgoing")) {
                    obj.put("send_or_receive", 0);
                } else {
                    obj.put("send_or_receive", 1);
                }

                obj.put("user_id", call_answer_user);
                obj.put("message_type", 2);
                String ms = call_duration + " - Partner Disconnected";
                // self_call_dis is true unless a partner-side callback cleared it; a 2:07 call
                // ended here therefore reads "2:07 - You Disconnected".
                if (self_call_dis) {
                    ms = call_duration + " - You Disconnected";
                }
                obj.put("real_message_or_path", ms);
                obj.put("converted_message", "");
                obj.put("is_converted", 0);
                obj.put("read_status", 1);
                db.insertMessage(obj);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Handles an end of call reported by the signalling service. The reasons "user_busy" and
     * "user_not_available" show a toast and send the matching server message; any other reason
     * goes straight to cleanup. It records the partner as the side that ended the call, stops the
     * ringtone and the ring loop, and endCall then closes the screen.
     */
    @Override
    public void onCallDisconnect(final String reason) {
        runOnUiThread(() -> {
            // Cleared here and again in onStop, so it is 0 whichever way the call ends.
            GlobalAppFunc.pvt_call_rec = 0;
            self_call_dis = false;
            is_Disconnected = true;
            if (reason.equals("user_busy")) {
                Toast.makeText(AppBrodCallActivity.this, "User busy on another call", Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_busy", 0, "", 2, call_answer_user);
            } else if (reason.equals("user_not_available")) {
                Toast.makeText(AppBrodCallActivity.this, "User is offline", Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_not_available", 0, "", 2, call_answer_user);
            }

            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            // Removing every queued post cancels the waitingToConnect loop; setting the field to
            // null makes the later null checks in onClick, initEngineAndJoinChannel and cleanUps
            // skip it.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            hangup_Called = true;
            endCall();
        });
    }

    /**
     * Records a friend request against call_answer_user, not the user_id argument: it writes the
     * conversation row and, only when no message exists yet for that partner, a type 3 entry with
     * empty text, so a repeated request adds no second entry.
     */
    @Override
    public void onReceivedFriendRequest(String user_id) {
        JSONObject userobj = new JSONObject();
        try {
            userobj.put("user_id", call_answer_user);
            userobj.put("name", caller_name);
            userobj.put("gender", call_gender);
            userobj.put("age", 18);
            userobj.put("location", caller_location);
            userobj.put("image", caller_image);
            userobj.put("is_verified", 1);
            userobj.put("is_friend", 0);
            db.insertConversation(userobj);
            if (db.cntMessage(call_answer_user) == 0) {
                //insert
                JSONObject obj = new JSONObject();
                obj.put("user_id", call_answer_user);
                obj.put("send_or_receive", 0);//0-send 1-receive
                obj.put("message_type", 3);
                obj.put("real_message_or_path", "");
                obj.put("converted_message", "");
                obj.put("is_converted", 0);
                obj.put("read_status", 1);
                db.insertMessage(obj);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onReceivedTextMessage(final JSONObject message_obj) {
        runOnUiThread(() -> {
            try {
                String real_msg = message_obj.getString("real_msg");
                String conv_msg = message_obj.getString("send_msg");
                int is_convert = message_obj.getInt("is_convert");

                String main_msg = real_msg;
                if (is_convert == 0) {
                    main_msg = conv_msg;
                }

                int layoutId = R.layout.vd_chat_msg_rec;
                final View child = getLayoutInflater().inflate(layoutId, null);

                TextView text_message_body = child.findViewById(R.id.text_message_body);
                TextView converted_text_message_body = child.findViewById(R.id.converted_text_message_body);
                View converted_separator = child.findViewById(R.id.converted_separator);

                text_message_body.setText(main_msg);
                converted_text_message_body.setVisibility(View.GONE);
                converted_separator.setVisibility(View.GONE);
                if (is_convert == 1) {
                    if (!conv_msg.equals("")) {
                        converted_text_message_body.setText(conv_msg);
                        converted_text_message_body.setVisibility(View.VISIBLE);
                        converted_separator.setVisibility(View.VISIBLE);
                    }
                }

                chat_message_container.addView(child);
                final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Removes the bubble after 15000 ms so the overlay does not keep growing; the post
                // is made on the bubble view itself.
                child.postDelayed(new Runnable() {
                    public void run() {
                        chat_message_container.removeView(child);
                    }
                }, 15000);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void onReceivedLike(String from_user) {
        runOnUiThread(() -> {
            findViewById(R.id.liked_show).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn).duration(300).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    findViewById(R.id.like_spark).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.ZoomIn).duration(200).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            // The handler field is nulled at call end, so this hide step is
                            // posted on the spark view itself.
                            findViewById(R.id.like_spark).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.like_spark).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.liked_show).setVisibility(View.INVISIBLE);
                                }
                            }, 200);

                        }
                    }).playOn(findViewById(R.id.like_spark));
                }
            }).playOn(findViewById(R.id.liked_show));
        });
    }

    @Override
    public void onReceivedGift(final JSONObject obj) {
        runOnUiThread(() -> {
            try {
                int gift_id = obj.getInt("gift_id");
                int git_pos = GlobalAppFunc.getGiftId(gift_id);
                if (git_pos >= 0) {
                    String icon_res = GlobalAppFunc.GIFT_LIST.getJSONObject(git_pos).getString("id");
                    int coin = GlobalAppFunc.GIFT_LIST.getJSONObject(git_pos).getInt("c");
                    // The drawable is found by name at runtime ("gft_" plus the list entry's id),
                    // so each gift entry needs a drawable of that name; getIdentifier returns 0
                    // when none exists.
                    String imageURI = getPackageName() + ":drawable/gft_" + icon_res;

                    int coin_got = 0;
                    int percentage_cnt = (int) (coin - (coin * .4));
                    coin_got = percentage_cnt;
                    coins = coins + coin_got;
                    UtilSh.putValue("coins", coins);
                    UtilSh.save();

                    int imageResource = getResources().getIdentifier(imageURI, null, null);
                    ImageView img = findViewById(R.id.gift_received);
                    img.setImageResource(imageResource);
                    img.setVisibility(View.VISIBLE);
                    gift_coin_received.setText(coin_got + " Gift coin Received");

                    // Timeline: the image zooms in over 3 s, waits 1 s and zooms out over 1 s
                    // before it is hidden; the caption slides in over 4 s, waits 2 s and slides
                    // out over 1 s, so both are gone about 7 s after the gift arrives.
                    YoYo.with(Techniques.ZoomIn).duration(3000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            YoYo.with(Techniques.ZoomOut).duration(1000).delay(1000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    img.setVisibility(View.INVISIBLE);
                                }
                            }).playOn(img);
                        }
                    }).playOn(img);

                    gift_coin_received.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInLeft).duration(4000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            YoYo.with(Techniques.SlideOutLeft).duration(1000).delay(2000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    gift_coin_received.setVisibility(View.INVISIBLE);
                                }
                            }).playOn(gift_coin_received);
                        }
                    }).playOn(gift_coin_received);
                }
            } catch (Exception e) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // FLAG_SECURE blocks screenshots and screen recording of this window; the keyguard flags
        // let the call appear over the lock screen, turn the display on and keep it on.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        int flagKeyguard = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        window.addFlags(flagKeyguard);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The wake lock only wakes the screen: it is released right after the keyguard is
        // disabled, and from then on the window flags keep the display on.
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:wakeupincall");
        wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("myapp:wakeupincall");
        keyguardLock.disableKeyguard();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        setContentView(R.layout.activity_app_brod_call);
        db = new AppDataHelp(this);
        intent = getIntent();
        call_type = intent.getStringExtra("call_type");
        call_answer_user = intent.getStringExtra("call_answer_user");
        if (intent.hasExtra("caller_age")) {
            caller_age = intent.getIntExtra("caller_age", 18);
        }
        // new_call_id keeps "" when the extra is absent; cleanUps sends it back to the server and
        // passes it to the follow-up screen.
        if (intent.hasExtra("call_id")) {
            new_call_id = intent.getStringExtra("call_id");
        }

        handler = new Handler();
        coins = UtilSh.getInt("coins", 0);
        username = UtilSh.getString("username", "");
        gender = UtilSh.getString("gender", "");
        location = UtilSh.getString("location", "");

        initUI();

        // startService keeps the service alive on its own, and bindService then delivers mService
        // through mConnection, whose onServiceConnected starts the engine.
        if (!isMyServiceRunning(WebCallService.class)) {
            startService(new Intent(AppBrodCallActivity.this, WebCallService.class));
        }

        if (!mBound) {
            // Bind to LocalService
            Intent intent = new Intent(this, WebCallService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // The && short-circuits: the first missing permission requests all three at once and
        // returns false, so only one request dialog appears; when all are granted nothing is
        // requested and engine start is left to onServiceConnected.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
            checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
        }

        // Stores this instance for getInstance and registers it so InitAppClass forwards RtcEngine
        // events here; onStop unregisters it.
        appProCallAct = this;
        InitAppClass.getInstance().registerEventHandler(this);

    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise its own request.
     */
    private static final int PERMISSION_REQ_ID = 22;

    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true when the permission is granted; otherwise it asks for the whole
     * REQUESTED_PERMISSIONS set and returns false, leaving the outcome to
     * onRequestPermissionsResult.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    private boolean hasAllPermissions() {
        for (String permission : REQUESTED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            if (grantResults.length == REQUESTED_PERMISSIONS.length &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                if (mBound) {
                    initEngineAndJoinChannel();
                }
                return;
            }
            finish();
        }
    }


    /**
     * Left empty so the back key does nothing; the call ends only through the end button, a
     * disconnect callback or the ring timeout.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Scans the services ActivityManager reports as running and matches on the fully qualified
     * class name, so onCreate starts WebCallService only when no instance is running.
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
    protected void onStop() {
        super.onStop();
        Log.e("finish_step", "Stop");
        InitAppClass.getInstance().removeEventHandler(this);
        GlobalAppFunc.pvt_call_rec = 0;
        insertCovEndCall();
        GlobalAppFunc.getUsrCredit();
        if (!is_Disconnected && mService != null) {
            mService.emitCallReject(call_answer_user);
        }
        if (!mCallEnd) {
            endCall();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("finish_step", "Destroy");
        if (!mCallEnd) {
            leaveChannel();
        }

        cleanUps();
        if (ringtone != null) {
            ringtone.release();
            ringtone = null;
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        if (appProCallAct == this) {
            appProCallAct = null;
        }
    }

    @Override
    public void onRemoteHangUp(String user_name) {

    }

    @Override
    public void onClick(View v) {
        // The end button sends caller_disconnect or receiver_disconnect only when the call never
        // connected, that is a cancelled ring, but always sends a reject to the partner; setting
        // mCallEnd makes onStop and onDestroy skip a second endCall and leaveChannel.
        if (v.getId() == R.id.btn_ring_end) {
            is_Disconnected = true;
            hangup_Called = true;
            if (call_type.equals("outgoing") && !call_connected) {
                GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
            } else if (!call_type.equals("outgoing") && !call_connected) {
                GlobalAppFunc.sendMessageToServer("receiver_disconnect", 0, "", 2, call_answer_user);
            }

            mService.emitCallReject(call_answer_user);
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            mCallEnd = true;
            endCall();
            overridePendingTransition(0, 0);
        } else if (v.getId() == R.id.btn_ring_accept) {
            if (!call_type.equals("outgoing")) {
                joinChannel();
            }
            btn_ring_accept.setVisibility(View.GONE);
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            call_status.setText("Connecting ..");

            if (!call_type.equals("outgoing")){
                if (GlobalAppFunc.IsVeri == 1){
                    GlobalAppFunc.CntNotRec=0;
                }
            }
        } else if (v.getId() == R.id.report_user) {
            // Each option closes the sheet and sends a numeric reason code: porno 4, fakeGen 3,
            // spamUsr 2, langUsr 1, other 0.
            final View conclusion_view = getLayoutInflater().inflate(R.layout.btm_report_sheet, null);
            TextView porno = conclusion_view.findViewById(R.id.porno);
            TextView fakeGen = conclusion_view.findViewById(R.id.fakeGen);
            TextView spamUsr = conclusion_view.findViewById(R.id.spamUsr);
            TextView langUsr = conclusion_view.findViewById(R.id.langUsr);
            TextView other = conclusion_view.findViewById(R.id.other);

            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            porno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    sendReportUsr("4");
                }
            });

            fakeGen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    sendReportUsr("3");
                }
            });

            spamUsr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    sendReportUsr("2");
                }
            });

            langUsr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    sendReportUsr("1");
                }
            });

            other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    sendReportUsr("0");
                }
            });

            dialog.setContentView(conclusion_view);
            dialog.show();

        }else if (v.getId() == R.id.send_chat_text) {
            // Blank or whitespace-only text is ignored. When the user's language (usrLang) differs
            // from the partner's, the text, an inflated outgoing bubble and the container go to
            // submit_tt_glb; otherwise a plain bubble is built here and the text is sent with
            // convert flag 0.
            final String textMessage = text_message_edt.getText().toString();
            if (!textMessage.trim().equals("")) {
                if (!GlobalAppFunc.usrLang.equals(caller_lang)) {
                    text_message_edt.setText("");
                    final View main_view = getLayoutInflater().inflate(R.layout.vd_chat_msg_send, null);

                    GlobalAppFunc.submit_tt_glb(textMessage, caller_lang, AppBrodCallActivity.this, main_view, chat_message_container, "brod_pvt_call_girl");

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(main_view.getWindowToken(), 0);
                    }
                    if (txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }
                } else {
                    text_message_edt.setText("");
                    // Sizes are dp converted to pixels as value times density plus 0.5, rounded
                    // down: at density 2.0 the 10 dp margin is 20 px, the 220 dp width cap 440 px
                    // and the 8 dp padding 16 px.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final TextView tv = new TextView(this);
                    params.setMargins(0, 0, 0, (int) (10 * scale + 0.5f));
                    tv.setLayoutParams(params);
                    tv.setMaxWidth((int) (220 * scale + 0.5f));
                    tv.setMaxLines(3);
                    tv.setPadding((int) (8 * scale + 0.5f), (int) (8 * scale + 0.5f), (int) (8 * scale + 0.5f), (int) (8 * scale + 0.5f));
                    tv.setText(textMessage);
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundResource(R.drawable.rnd_call_chat_bck2);
                    chat_message_container.addView(tv);

                    // The empty second argument and the flag 0 mark a message sent without
                    // converted text; sendConvertMsg uses flag 1 for the converted case.
                    mService.emitTextMessage(textMessage, "",0);

                    final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Outgoing bubbles disappear after 15000 ms, the same time as incoming ones.
                    tv.postDelayed(new Runnable() {
                        public void run() {
                            chat_message_container.removeView(tv);
                            tv.removeCallbacks(null);
                        }
                    }, 15000);
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    if (txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }
                }
            }
        } else if (v.getId() == R.id.like_user) {
            // Hiding the button allows one like per call from this screen; the like goes to the
            // partner through the service and is then recorded on the server.
            like_user.setVisibility(View.GONE);
            mService.emitUserLike();
            likePartner();

        }
    }

    @Override
    public void onItemClick(String mod) {
        if (mService != null) {
            sendGift(mod);
            if (dialogGift != null) {
                dialogGift.dismiss();
            }
            showShortToast("Gift has been sent");
        }
    }

    @Override
    public void onScoConnStatus(String con_st) {
        if (con_st.equals("conn")) {
            Log.e("scok_stat", "new connected");
        } else {
            Log.e("scok_stat", "error connected");
            showShortToast("Unable to connect");
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onIceCandidateReceived(JSONObject message) {

    }

    @Override
    public void onNewCall(JSONObject message) {
    }

    @Override
    public void onOfferReceived(JSONObject message) {

    }

    @Override
    public void onCreatedRoom() {
    }

    @Override
    public void onJoinedRoom(JSONObject obj) {
    }

    @Override
    public void onAnswerReceived(JSONObject message) {
    }

    @Override
    public void onNewPeerJoined(JSONObject msg) {
    }

    @Override
    public void onCallReceive(String caller_name) {
    }

    @Override
    public void onTryToStart() {

    }

    /**
     * Engine start waits for this binding: on connect it stores the service, sets pairUsername,
     * registers this activity for callbacks and only then, once every permission is granted,
     * calls initEngineAndJoinChannel.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.pairUsername = call_answer_user;
            mService.setCallbacks(AppBrodCallActivity.this); // register
            if (hasAllPermissions()) {
                initEngineAndJoinChannel();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };


    /*Agora Code*/

    String new_call_id = "";
    /**
     * Engine shared through InitAppClass, not created by this activity; initializeEngine fetches
     * and configures it.
     */
    private RtcEngine mRtcEngine;
    /**
     * True once the user ended the call with the end button or the call toggle; onStop and
     * onDestroy check it so teardown is not repeated.
     */
    private boolean mCallEnd;
    private boolean mMuted;

    private FrameLayout mLocalContainer;
    private RelativeLayout mRemoteContainer;
    private SurfaceView mLocalView;
    private SurfaceView mRemoteView;

    private ImageView mCallBtn;
    private ImageView mMuteBtn;
    private ImageView mSwitchCameraBtn;

    /**
     * Set on the first decoded remote frame; until then onRtcStats does not update the duration
     * display.
     */
    private boolean remotevDStart = false;

    private int xDelta;
    private int yDelta;

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (width == 1) {
                    remotevDStart = true;
                    broadCheck("3", 0);
                    StartTime = SystemClock.uptimeMillis();
                    call_ring_fram.setVisibility(View.GONE);
                    control_panel.setVisibility(View.VISIBLE);
                    call_connected = true;
                    mService.pairUsername = call_answer_user;
                    setupRemoteVideo(uid);
                }
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("finish_step", "user join");
                if (!call_type.equals("outgoing")) {
                    mService.emitCallAgrReceive(call_answer_user);
                }
            }
        });
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("finish_step", "user offline");
                self_call_dis = false;
                onRemoteUserLeft();
                finish();
            }
        });
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Connection_Sate", state + " " + reason);
            }
        });
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (remotevDStart) {
                    setDurationCounter(stats.totalDuration);
                }
            }
        });
    }

    @Override
    public void onFacePositionChanged(int imageWidth, int imageHeight, IRtcEngineEventHandler.AgoraFacePositionInfo[] vFacePositionInfos) {
        if (vFacePositionInfos.length > 0) {
            shwFace = 1;
        }
    }

    @Override
    public void onError(int err) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
    }

    @Override
    public void onLastmileQuality(int quality) {
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
    }

    @Override
    public void onWarning(int warn) {
    }

    /**
     * Views are tagged with their uid, so a second call for the same uid finds the existing
     * renderer and returns; otherwise a new renderer is added and bound to that uid in hidden
     * mode, which crops the video to fill.
     */
    private void setupRemoteVideo(int uid) {
        int count = mRemoteContainer.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = mRemoteContainer.getChildAt(i);
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == uid) {
                view = v;
            }
        }

        if (view != null) {
            return;
        }

        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        mRemoteContainer.addView(mRemoteView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mRemoteView.setTag(uid);
    }

    private void onRemoteUserLeft() {
        removeRemoteVideo();
    }

    /**
     * The null check lets endCall and onRemoteUserLeft both call this in either order.
     */
    private void removeRemoteVideo() {
        if (mRemoteView != null) {
            mRemoteContainer.removeView(mRemoteView);
        }
        mRemoteView = null;
    }

    /**
     * Converts engine seconds to "M:SS": 75 gives Minutes 1 and "1:15", 9 gives "0:09".
     * call_log_set becomes true once Minutes exceeds minute_track (0 here), or at 0 minutes once
     * seconds first reach 12; so a call shown at 0:11 is not reported, while one at 0:12 is.
     */
    private void setDurationCounter(int now_time) {
        call_duration_text.setVisibility(View.VISIBLE);
        UpdateTime = now_time;

        Minutes = UpdateTime / 60;
        int seconds = UpdateTime % 60;
        call_duration = Minutes + ":" + String.format("%02d", seconds);

        if (Minutes > minute_track) {
            call_log_set = true;
        }
        else if (Minutes == 0 && (seconds >= 12 && !firstCallCalled)) {
            firstCallCalled = true;
            call_log_set = true;
        }

        call_duration_text.setText(call_duration);
    }

    /**
     * Finds every view, wires click handlers, creates the ringtone and fills the caller card from
     * the launching Intent; it ends by starting the ring loop, so the views and the intent field
     * must be ready before it is called.
     */
    private void initUI() {

        mLocalContainer = findViewById(R.id.local_video_view_container);
        mRemoteContainer = findViewById(R.id.remote_video_view_container);
        parent_rel = findViewById(R.id.parent_rel);
        mCallBtn = findViewById(R.id.btn_call);
        mMuteBtn = findViewById(R.id.btn_mute);
        mSwitchCameraBtn = findViewById(R.id.btn_switch_camera);

        control_panel = findViewById(R.id.control_panel);
        control_panel.setVisibility(View.GONE);
        gift_coin_received = findViewById(R.id.gift_coin_received);
        gift_received = findViewById(R.id.gift_received);

        //report user
        report_user = findViewById(R.id.report_user);
        report_user.setOnClickListener(this);

        scale = getResources().getDisplayMetrics().density;
        chat_message_container = findViewById(R.id.chat_message_container);

        // The chat sheet is inflated once; its send button goes to onClick and onChatClicked shows
        // the sheet.
        txtMsgDialogView = getLayoutInflater().inflate(R.layout.btm_chat_sheet, null);
        text_message_edt = txtMsgDialogView.findViewById(R.id.text_message_edt);
        send_chat_text = txtMsgDialogView.findViewById(R.id.send_chat_text);
        send_chat_text.setOnClickListener(this);

        txtMsgDialog = new BottomSheetDialog(this, R.style.DialogStyle);
        txtMsgDialog.setContentView(txtMsgDialogView);

        //friend requwst
        accept_friend_request = findViewById(R.id.accept_friend_request);
        friend_request_ll = findViewById(R.id.friend_request_ll);
        friend_request_ll.setVisibility(View.GONE);

        slideRight(friend_request_ll);
        like_user = findViewById(R.id.like_user);
        send_friend_request = findViewById(R.id.send_friend_request);

        accept_friend_request.setOnClickListener(this);
        like_user.setOnClickListener(this);
        // Created for both call types but started only on the receiving side, below and in the
        // ring loop.
        ringtone = MediaPlayer.create(this, R.raw.call_phone_ring);

        call_ring_fram = findViewById(R.id.call_ring_fram);
        call_information = findViewById(R.id.call_information);
        btn_ring_end = findViewById(R.id.btn_ring_end);
        btn_ring_accept = findViewById(R.id.btn_ring_accept);
        target_user_pic = findViewById(R.id.target_user_pic);

        call_duration_text = findViewById(R.id.call_duration_text);
        call_status = findViewById(R.id.call_status);
        target_user_name = findViewById(R.id.target_user_name);
        target_user_location = findViewById(R.id.target_user_location);

        btn_ring_end.setOnClickListener(this);
        btn_ring_accept.setOnClickListener(this);
        caller_name = intent.getStringExtra("caller_name");
        target_user_name.setText(caller_name);

        caller_location = intent.getStringExtra("caller_location");
        Locale loc = new Locale("", caller_location);
        String language = loc.getDisplayCountry();

        // country code letters mapped to regional indicator symbols for the flag emoji
        int first = Character.codePointAt(caller_location, 0) - asciiOffset + flagOffset;
        int second = Character.codePointAt(caller_location, 1) - asciiOffset + flagOffset;
        String emoji = new String(Character.toChars(first)) + new String(Character.toChars(second));
        String location_text = emoji + " " + language;
        target_user_location.setText(location_text);

        call_gender = intent.getIntExtra("caller_gender", 0);
        caller_image = intent.getStringExtra("caller_image");
        caller_lang = intent.getStringExtra("caller_lang");

        // An empty image URL shows the default picture for the gender (1 for girl, anything else
        // boy); otherwise the URL loads with that picture as placeholder, cropped to a circle.
        if (caller_image.equals("")) {
            if (call_gender == 1) {
                Glide.with(this).load(R.drawable.ic_girl).circleCrop().into(target_user_pic);
            } else {
                Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(target_user_pic);
            }
        } else {
            if (call_gender == 1) {
                Glide.with(this).load(caller_image).placeholder(R.drawable.ic_girl).circleCrop().into(target_user_pic);
            } else {
                Glide.with(this).load(caller_image).placeholder(R.drawable.ic_boy).circleCrop().into(target_user_pic);
            }
        }

        // Calling side: no accept button, and the ring loop times out by sending ring_time_out and
        // a reject before closing. Receiving side: accept shown, ringtone on, and the timeout only
        // silences the ringtone.
        if (call_type.equals("outgoing")) {
            btn_ring_accept.setVisibility(View.GONE);
            waitingToConnect(false);
        } else {
            btn_ring_accept.setVisibility(View.VISIBLE);
            call_status.setText("Incoming Call ..");
            ringtone.start();
            waitingToConnect(true);
        }
    }

    /**
     * Takes any text despite the parameter name and posts the toast to the main thread, so callers
     * on any thread can use it.
     */
    private void showShortToast(final String user_name) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), user_name, Toast.LENGTH_SHORT).show());
    }

    /**
     * The loop runs at once and then every 1000 ms until connected or timed out. Trace with
     * waiting_count 20: run k happens about k - 1 seconds in and leaves 20 - k, so run 20, about
     * 19 s after start, reaches 0 and ends the ring. On the receiving side it restarts the
     * ringtone whenever it stopped; once call_connected is true it stops the ringtone and ends the
     * loop.
     */
    public void waitingToConnect(final boolean ringLog) {
        runnable = new Runnable() {
            public void run() {
                if (!call_connected) {
                    waiting_count -= 1;
                    if (waiting_count == 0) {
                        if (ringLog) {
                            if (ringtone != null && ringtone.isPlaying()) {
                                ringtone.stop();
                            }
                        } else {
                            GlobalAppFunc.sendMessageToServer("ring_time_out", 0, "", 2, call_answer_user);
                            is_Disconnected = true;
                            mService.emitCallReject(call_answer_user);
                            finish();
                        }
                        handler.removeCallbacks(runnable);
                    } else {
                        if (ringtone != null && ringLog && !ringtone.isPlaying()) {
                            ringtone.start();
                        }
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    if (ringLog) {
                        if (ringtone != null && ringtone.isPlaying()) {
                            ringtone.stop();
                        }
                    }
                    handler.removeCallbacks(runnable);
                }
            }
        };
        runOnUiThread(runnable);
    }


    /**
     * Order: the engine first, then encoder settings, then local preview, which needs the engine;
     * the receiving side joins now. The ringtone is stopped and every handler post is cleared,
     * which also cancels the waitingToConnect timeout for both call types.
     */
    private void initEngineAndJoinChannel() {
        // This is our usual steps for joining
        // a channel and starting a call.
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
        if (!call_type.equals("outgoing")) {
            joinChannel();
        }

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        call_status.setText("Connecting ..");
    }

    /**
     * Takes the shared engine, sets broadcaster role with the communication profile, unmutes local
     * audio and enables face detection, which feeds onFacePositionChanged. Any exception here is
     * rethrown as a RuntimeException with the stack trace.
     */
    private void initializeEngine() {
        try {
            mRtcEngine = InitAppClass.getInstance().rtcEngine();
            mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.muteLocalAudioStream(false);
            mRtcEngine.enableFaceDetection(true);
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Encodes local video at 640x360, 15 fps, the standard bitrate and a fixed portrait
     * orientation.
     */
    private void setupVideoConfig() {
        mRtcEngine.enableVideo();

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    /**
     * setZOrderMediaOverlay puts the local preview above the remote SurfaceView; uid 0 in the
     * canvas means the local user.
     */
    private void setupLocalVideo() {
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        mLocalView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalView);
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }

    /**
     * An empty or null c_tok becomes a null token. The calling side joins "ch-" plus the partner
     * id, using its own username parsed as an int uid, so a non-numeric username throws
     * NumberFormatException. The receiving side instead gets a token through tokForCall and joins
     * "ch-" plus its own username, so both sides meet in the channel named after the receiver.
     */
    private void joinChannel() {
        String accessToken = c_tok;
        if (TextUtils.isEmpty(accessToken) || TextUtils.equals(accessToken, "")) {
            accessToken = null;
        }
        if (call_type.equals("outgoing")) {
            mRtcEngine.joinChannel(accessToken, "ch-" + call_answer_user, "Extra Optional Data", Integer.parseInt(username));
        } else if (call_type.equals("incoming")) {
            tokForCall();
        }

    }

    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }

    }

    /**
     * Toggles the local microphone; the state lives only in mMuted.
     */
    public void onLocalAudioMuteClicked(View view) {
        mMuted = !mMuted;
        mRtcEngine.muteLocalAudioStream(mMuted);
    }

    /**
     * Clearing focus before requesting it lets requestFocus succeed again each time the sheet
     * opens, so the keyboard comes up.
     */
    public void onChatClicked(View view) {
        if (txtMsgDialog != null) {
            txtMsgDialog.show();
            text_message_edt.clearFocus();
            if (text_message_edt.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text_message_edt, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void onSwitchCameraClicked(View view) {
        mRtcEngine.switchCamera();
    }

    public void onFrindReq(View view) {
    }

    /**
     * Builds a new gift sheet on every tap with a five-column grid; the adapter reports the pick
     * to onItemClick, which sends it and closes dialogGift.
     */
    public void onGiftClicked(View v) {
        final View conclusion_view = getLayoutInflater().inflate(R.layout.dwn_shet_stiker, null);
        recyclerView = conclusion_view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(mLayoutManager);
        AppItemOffsetDecoration itemDecoration = new AppItemOffsetDecoration(this, R.dimen.space_3);
        recyclerView.addItemDecoration(itemDecoration);

        //declare bottom
        dialogGift = new BottomSheetDialog(this);
        dialogGift.setContentView(conclusion_view);
        giftMessageAdpter = new AppStikerAdapter(this, this, dialogGift);
        recyclerView.setAdapter(giftMessageAdpter);
        dialogGift.show();
    }

    /**
     * Toggles between starting and ending; showButtons hides mute and camera switch while the call
     * is ended.
     */
    public void onCallClicked(View view) {
        if (mCallEnd) {
            startCall();
            mCallEnd = false;
        } else {
            endCall();
            mCallEnd = true;
        }
        showButtons(!mCallEnd);

    }

    private void startCall() {
        setupLocalVideo();
        joinChannel();
    }

    /**
     * Removes both renderers before leaving the channel, then finishes without a transition; it
     * can run more than once, since the removals check for null.
     */
    private void endCall() {
        removeLocalVideo();
        removeRemoteVideo();
        leaveChannel();
        finish();
        overridePendingTransition(0, 0);
    }

    private void removeLocalVideo() {
        if (mLocalView != null) {
            mLocalContainer.removeView(mLocalView);
        }
        mLocalView = null;
    }

    private void showButtons(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mMuteBtn.setVisibility(visibility);
        mSwitchCameraBtn.setVisibility(visibility);
    }

    /*Agora Code*/

    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    /**
     * connected is 1 when this side hung up, else 0. Only a connected call with call_log_set is
     * reported: the receiving side sends 0,1 and opens AppUsrActivity with the duration and call
     * id; the calling side sends 1,1 and opens AppPvtCallRateActivity only when IsPremium is 1.
     * Then the handler is cleared and the service unbound.
     */
    private void cleanUps() {
        int connected = self_call_dis ? 1 : 0;
        //incoming
        if (!call_type.equals("outgoing") && call_connected && call_log_set) {
            GlobalAppFunc.pvtCallDisc(call_answer_user, username, String.valueOf(UpdateTime), connected, 0, 1, new_call_id);
            Intent intent = new Intent(this, AppUsrActivity.class);
            intent.putExtra("from_pvt", call_duration);
            intent.putExtra("call_id", new_call_id);
            startActivity(intent);
        }
        //outgoing
        else {
            if (call_connected && call_log_set) {
                GlobalAppFunc.pvtCallDisc(call_answer_user, username, String.valueOf(UpdateTime), connected, 1, 1, new_call_id);
                if (GlobalAppFunc.IsPremium == 1){
                    Intent intent = new Intent(this, AppPvtCallRateActivity.class);
                    intent.putExtra("from_pvt", call_duration);
                    intent.putExtra("call_id", new_call_id);
                    startActivity(intent);
                }
            }
        }

        // remove remaining message

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (mBound) {
            // Unbind from the service
            unbindService(mConnection);
            mBound = false;
        }

    }

    /**
     * Adds the reporter, reported user and reason code as request fields, packs them with GetData
     * and sends them under a fresh "userReport" token; on status 1 it stores the returned token
     * and confirms, and any other outcome is silent.
     */
    private void sendReportUsr(String reason) {
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("reporting_user", username);
        AppReqEncrypt.AddToList("reported_user", call_answer_user);
        AppReqEncrypt.AddToList("reason", reason);
        Call<ResponseBody> call = apiService.AppuserReport(GlobalAppFunc.createToken("userReport"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String reDat = response.body().string();
                        JSONObject result = new JSONObject(GlobalAppFunc.decryptReply(reDat));
                        if (result.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("userReport", result.getString("token"));
                            showShortToast("Report Submitted");
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    // send gift
    private void sendGift(String mod) {
        // The gift goes to the partner only after the server accepts it, and the local balance is
        // replaced with the server's "points" rather than computed here; mod must be numeric for
        // parseInt, and a failure at any step skips the rest.
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("gift_from", username);
        AppReqEncrypt.AddToList("gift_to", call_answer_user);
        AppReqEncrypt.AddToList("gift_id", mod);
        Call<ResponseBody> call = apiService.AppsendingGift(GlobalAppFunc.createToken("sendingGift"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String reDat = response.body().string();
                        JSONObject result = new JSONObject(GlobalAppFunc.decryptReply(reDat));
                        if (result.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("sendingGift", result.getString("token"));
                            coins = result.getInt("points");
                            UtilSh.putValue("coins", coins);
                            UtilSh.save();
                            mService.emitGiftSend(Integer.parseInt(mod));

                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

    }

    /**
     * Sends the given mode for the user id stored in UtilSh; a status 1 reply's token is stored
     * for the next goUsrLv request, and failures are silent.
     */
    private void broadCheck(String mode, int user_level){
        String username= UtilSh.getString("username", "");
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", username);
        AppReqEncrypt.AddToList("mode", mode);
        Call<ResponseBody> call = apiService.gotLvTok(GlobalAppFunc.createToken("goUsrLv"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = new JSONObject(GlobalAppFunc.decryptReply(response.body().string()));
                        if (result.getInt("status") == 1) GlobalAppFunc.setValTok("goUsrLv", result.getString("token"));
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

    }

    /**
     * Sends a message with both texts and convert flag 1, the converted counterpart of the plain
     * send in onClick.
     */
    public void sendConvertMsg(String real_msg, String conv_msg) {
        conv_msg = conv_msg.equals("") ? "" : conv_msg;
        mService.emitTextMessage(real_msg, conv_msg, 1);
    }

    /**
     * Asks the server for a call token; on status 1 it stores the refreshed request token and
     * joins "ch-" plus the own username with the returned token. A status other than 1, an HTTP
     * error, a parsing exception or a network failure shows a toast and closes the screen.
     */
    private void tokForCall() {
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class); //calling interface
        AppReqEncrypt.AddToList("user_id", username);
        Call<ResponseBody> call = apiService.AppgetCallTok(GlobalAppFunc.createToken("getClTkn"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String reDat = response.body().string();
                        JSONObject result = new JSONObject(GlobalAppFunc.decryptReply(reDat));
                        if (result.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("getClTkn", result.getString("token"));
                            String tok_vl = result.getString("call_token");
                            mRtcEngine.joinChannel(tok_vl, "ch-" + UtilSh.getString("username", ""), "Extra Optional Data", Integer.parseInt(username));
                        } else {
                            showShortToast("Call Config Error");
                            finish();
                        }
                    } catch (Exception e) {
                        showShortToast("Call Config Error");
                        finish();
                    }
                } else {
                    showShortToast("Something went to wrong");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showShortToast("Something went to wrong");
                finish();
            }
        });
    }

    /**
     * Makes the view visible and slides it in from its own width to 0 over 600 ms; setFillAfter
     * keeps it at the end position.
     */
    public void slideLeft(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(view.getWidth(), 0, 0, 0);
        animate.setDuration(600);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Slides the view out by its own width over 600 ms and keeps it there without changing its
     * visibility.
     */
    public void slideRight(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(600);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Records the like on the server with from_act "video_main"; the body is read without checking
     * isSuccessful, so any error, including a missing body, is caught and ignored; on status 1 the
     * refreshed token is stored.
     */
    private void likePartner() {
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("like_from", username);
        AppReqEncrypt.AddToList("like_to", call_answer_user);
        AppReqEncrypt.AddToList("from_act", "video_main");
        Call<ResponseBody> call = apiService.AppupdateUserLike(GlobalAppFunc.createToken("updateUserLike"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String reDat = response.body().string();
                    JSONObject result = new JSONObject(GlobalAppFunc.decryptReply(reDat));
                    if (result.getInt("status") == 1) {
                        GlobalAppFunc.setValTok("updateUserLike", result.getString("token"));
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

    }


}
