/*
 * Runs a one-to-one private video call screen for both outgoing and incoming calls, using a bound
 * WebCallService socket for signalling and a shared Agora RtcEngine for media. onCreate reads the
 * call details from the launching intent, then starts and binds the service and builds the UI.
 * Once the service is bound and all permissions are granted, the engine is configured; an outgoing
 * call also emits a call offer with a fresh call id. The socket reports ringing, tokens,
 * disconnects, chat and gifts through CallInter callbacks, and the engine reports joins, remote
 * users and stats through EventHandler callbacks, mostly re-posted to the UI thread. After remote
 * video starts, engine stats drive a duration counter that triggers per-minute HTTP charging;
 * stopping or destroying the screen ends the call, logs it locally and reports it to the server.
 */
package com.ralrefen.android.Activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import java.util.Locale;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves at once as the socket service's callback target, the RTC event target, the click listener
 * and the sticker-pick listener. That is why flags such as call_connected, mCallEnd,
 * is_Disconnected and self_call_dis are written from several paths and must stay consistent across
 * them.
 */
public class AppPvtCallRec extends AppCompatActivity implements CallInter, View.OnClickListener,AppStikerAdapter.ItemListener ,EventHandler{
    /**
     * Stays null until onServiceConnected runs. mBound mirrors the binding and is cleared in
     * cleanUps after unbindService, or in onServiceDisconnected.
     */
    WebCallService mService;
    boolean mBound = false;
    /**
     * Overwritten in onCreate from the "call_type" extra, which must be present because equals is
     * called on it without a check. Most branches test for "outgoing" and treat any other value as
     * incoming; joinChannel alone checks "incoming" explicitly.
     */
    String call_type = "outgoing";
    /**
     * The other party's id. It names the outgoing channel ("ch-" + id) and is the target of socket
     * emits, reports, gifts, server messages and local call logs.
     */
    String call_answer_user;
    long MillisecondTime, StartTime, TimeBuff;
    ViewGroup parent_rel;
    /**
     * Offset between the finger and the local preview's left/top margins, recorded on ACTION_DOWN
     * so that ACTION_MOVE keeps the same grab point under the finger.
     */
    private int xDelta;
    private int yDelta;
    int call_gender = 0;
    /**
     * Display density, used for dp-to-px conversion as dp * scale + 0.5f; at density 2.0, 10dp
     * gives 20.5, which truncates to 20 px.
     */
    float scale;
    String caller_name,caller_image,location,caller_location,caller_lang;
    EditText text_message_edt;
    String username,gender;
    LinearLayout call_information;
    BottomSheetDialog txtMsgDialog;
    View txtMsgDialogView;
    boolean is_chargeable = false;
    Intent intent;
    LinearLayout chat_message_container;
    RecyclerView recyclerView;
    AppStikerAdapter giftMessageAdpter;
    BottomSheetDialog dialogGift;
    ImageView send_chat_text,report_user;
    /**
     * Number of one-second ticks waitingToConnect allows before giving up on an unanswered call.
     */
    int waiting_count = 20;
    /**
     * Set once a hang-up has been signalled by either side; onStop emits a reject only while this
     * is still false.
     */
    boolean is_Disconnected = false;
    boolean hangup_Called = false;
    /**
     * Stays true unless the partner ends the call (onCallDisconnect, onUserOffline). It selects
     * "You Disconnected" or "Partner Disconnected" in the local log and the caller_disc flag sent
     * in cleanUps.
     */
    boolean self_call_dis = true;
    /**
     * Set by the first chargeForCall; cleanUps reports the call and opens the follow-up screen
     * only when this is true.
     */
    boolean call_log_set = false;
    /**
     * Last whole minute already charged; setDurationCounter charges each time Minutes rises above
     * it.
     */
    int minute_track = 0;
    /**
     * Per-minute price compared against coins. It defaults to 100 when "is_chargeable" is present
     * without "call_rate", and stays 0 when "is_chargeable" is absent, in which case coins <
     * call_rate is never true for a non-negative balance.
     */
    int call_rate =0;
    /**
     * Text shown as M:SS. It stays "00:00" until setDurationCounter first runs, and that method
     * never produces "00:00" again (zero seconds formats as "0:00"), so insertCovEndCall uses this
     * value to detect a call that never started counting.
     */
    String call_duration = "00:00";
    private BroadcastReceiver ConnectivityReceiver = null;
    /**
     * Cached balance loaded from UtilSh, then replaced by server replies and raised by received
     * gifts; each change is written back to UtilSh.
     */
    int coins =0;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock mKeyguardLock;
    Runnable runnable;
    /**
     * Last engine totalDuration in seconds; cleanUps sends it as the call length.
     */
    int UpdateTime = 0;
    int Seconds =-1,Minutes=0;
    FrameLayout call_ring_fram;
    MediaPlayer ringtone;
    /**
     * Stays 1 until the first successful charge reply, which also stores log_id; later charges
     * send 0 with that log_id so they attach to the same server log.
     */
    int calling_start =1;
    private String log_id;
    /**
     * Created in onCreate and used by the outgoing start delay and the waiting loop.
     * onCallDisconnect and cleanUps clear its callbacks and set it to null, so later code reaches
     * it only behind null checks.
     */
    Handler handler;
    TextView target_user_name,target_user_location,call_duration_text,call_status,gift_coin_received;
    ImageView btn_ring_end,btn_ring_accept;
    ImageView target_user_pic,gift_received;
    /**
     * Backing field for getInstance; set in onCreate and cleared in onDestroy only if it still
     * refers to the same activity.
     */
    static AppPvtCallRec appProCallAct;
    /**
     * Regional-indicator flag conversion: each ASCII capital letter is shifted by flagOffset -
     * asciiOffset. For "US", 'U' is 0x55, and 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA; 'S' gives 0x1F1F8.
     * The pair renders as that country's flag.
     */
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    /**
     * Becomes true when the socket delivers a call token or the remote user joins. It ends the
     * waiting loop and decides which "not connected" message a hang-up sends.
     */
    boolean call_connected = false;
    /**
     * Makes sure the first charge, which fires at five seconds into minute zero, runs only once.
     */
    boolean firstCallCalled = false;
    /**
     * Stops the outgoing start delay from starting a second waiting loop.
     */
    boolean wating_on = false;
    int shwFace = 0;
    /**
     * Taken from the intent for incoming calls and regenerated as 16 random alphanumerics for
     * outgoing offers. It is sent with charges and the end-of-call report.
     */
    String new_call_id = "";
    AppDataHelp db;

    private RtcEngine mRtcEngine;
    private SurfaceView mLocalView;
    private SurfaceView mRemoteView;
    private RelativeLayout mRemoteContainer;
    private FrameLayout mLocalContainer;
    /**
     * Set once a hang-up path has ended the call, so onStop skips a second endCall and onDestroy
     * skips a second leaveChannel. onCallClicked toggles it.
     */
    private boolean mCallEnd;
    private boolean mMuted;

    private RelativeLayout control_panel;

    private ImageView  mCallBtn;
    private ImageView mMuteBtn;
    private ImageView mSwitchCameraBtn;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's own
     * request.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * Index order matters: onRequestPermissionsResult checks grantResults[0..2] against these
     * three entries by position.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window content out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Lets the call appear over the lock screen, turns the screen on, and keeps it on while
        // the window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP wakes the device when the lock is acquired. The lock is released a
        // few steps later, so it acts only as a wake pulse; FLAG_KEEP_SCREEN_ON keeps the screen
        // on after that.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:wakeupincall");
        wakeLock.acquire();
        KeyguardManager.KeyguardLock keyguardLock;
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("myapp:wakeupincall");
        // Dismisses the keyguard while the call runs; the lock is kept in mKeyguardLock so
        // onDestroy can re-enable it.
        keyguardLock.disableKeyguard();
        mKeyguardLock = keyguardLock;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        setContentView(R.layout.activity_app_pvt_call_rec);
        db = new AppDataHelp(this);
        intent = getIntent();
        call_type = intent.getStringExtra("call_type");
        call_answer_user = intent.getStringExtra("call_answer_user");
        // call_rate is read only when the "is_chargeable" extra exists.
        if(intent.hasExtra("is_chargeable")) {
            is_chargeable = intent.getBooleanExtra("is_chargeable",false);
            call_rate = intent.getIntExtra("call_rate",100);
        }
        if(intent.hasExtra("call_id")) {
            new_call_id = intent.getStringExtra("call_id");
        }
        handler = new Handler();
        // Profile values of the local user. username must parse as an int, because it becomes the
        // RTC uid in joinChannel and tokForCall.
        coins = UtilSh.getInt("coins", 0);
        username = UtilSh.getString("username", "");
        gender = UtilSh.getString("gender", "");
        location = UtilSh.getString("location", "");


        // Starting the service before binding keeps it running after this activity unbinds;
        // binding then delivers the instance to mConnection.
        if (!isMyServiceRunning(WebCallService.class)) {
            Intent i = new Intent(AppPvtCallRec.this, WebCallService.class);
            startService(i);
        }
        if(!mBound){
            Intent in = new Intent(AppPvtCallRec.this, WebCallService.class);
            bindService(in, mConnection, Context.BIND_AUTO_CREATE);
        }
        // initUI must run after intent and handler are set, since it reads intent extras and posts
        // to handler for outgoing calls.
        initUI();
        // Because of short-circuiting, at most one request is raised, and it asks for all three
        // permissions. The body is empty; the engine is started from onServiceConnected or
        // onRequestPermissionsResult instead.
        if (
                checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                        checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                        checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {

        }
        // Registers for RTC engine events; onStop removes the registration.
        appProCallAct = this;
        InitAppClass.getInstance().registerEventHandler(this);
    }
    /**
     * Returns true if the permission is already granted. Otherwise it launches a request for the
     * whole REQUESTED_PERMISSIONS list and returns false; the outcome arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    /**
     * Checks all permissions without prompting; used when the service connects, to decide whether
     * the engine can start yet.
     */
    private boolean hasAllPermissions() {
        for (String permission : REQUESTED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_ID) {
            // A cancelled request can return an empty grantResults array, so the length check must
            // come before the indexed checks; any denial ends the screen.
            if (grantResults.length < REQUESTED_PERMISSIONS.length
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED
                    || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO + "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                finish();
                return;
            }
            // Here we continue only if all permissions are granted.
            if (mBound) {
                // The engine starts from whichever of the two events comes last: here when
                // permissions arrive after the service was bound, or in onServiceConnected when
                // the permissions were already held.
                initEngineAndJoinChannel();
            }
        }
    }
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to WebCallService, cast the IBinder and get the service instance
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            // Gives the service the partner id and this activity as its callback target, so its
            // socket events reach the CallInter methods below.
            mService = binder.getService();
            mBound = true;
            mService.pairUsername = call_answer_user;
            mService.setCallbacks(AppPvtCallRec.this);
            if (hasAllPermissions()) {
                initEngineAndJoinChannel();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    /**
     * Scans running services for a matching class name so that onCreate starts the service only
     * when it is not already running.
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

    /**
     * The engine must exist before video config and the local preview. Despite the name, the
     * channel is joined later, from onCallReceive or the accept button; here an outgoing call only
     * sends its offer.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
        // Outgoing calls announce themselves over the socket with a fresh call id
        if (call_type.equals("outgoing")) {
            // With a connected socket, a new 16-character call id is generated and sent with the
            // offer. Otherwise only a reconnect is started and no offer is emitted from this call.
            if (mService.socket.connected()) {
                new_call_id = RandomStringUtils.randomAlphanumeric(16);
                mService.emitCallUserPre(call_answer_user, new_call_id);
            } else {
                mService.socket.connect();
            }
        }
    }

    @Override
    public void onOfferReceived(JSONObject offer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                call_status.setText("Ringing ..");
            }
        });
    }

    /**
     * Left empty, as are the ICE handler below and several other interface callbacks; media setup
     * goes through the RTC engine instead.
     */
    @Override
    public void onAnswerReceived(JSONObject answer) {

    }

    @Override
    public void onIceCandidateReceived(JSONObject iceCandidate) {

    }

    @Override
    public void onReceivedTextMessage(JSONObject object) {
        runOnUiThread(() -> {
            try {
                String real_msg_or_path = object.getString("real_msg");
                String converted_message = object.getString("send_msg");
                final String[] send_message = {""};
                int is_convert = object.getInt("is_convert");

                // With is_convert 0, send_msg is shown alone. Otherwise real_msg is the main text
                // and a non-empty send_msg appears as a second line; e.g. real_msg "hola",
                // send_msg "hello", is_convert 1 shows "hola" above "hello".
                if(is_convert ==0) {
                    send_message[0] = converted_message;
                } else {
                    send_message[0] = real_msg_or_path;
                }
                final View child = getLayoutInflater().inflate(R.layout.vd_chat_msg_rec, null);
                final TextView text_message_body = child.findViewById(R.id.text_message_body);
                final TextView converted_text_message_body = child.findViewById(R.id.converted_text_message_body);
                final View converted_separator = child.findViewById(R.id.converted_separator);
                text_message_body.setText(send_message[0]);
                converted_text_message_body.setVisibility(View.GONE);
                converted_separator.setVisibility(View.GONE);
                if((is_convert==1) && (!converted_message.equals(""))) {
                    converted_text_message_body.setText(converted_message);
                    converted_text_message_body.setVisibility(View.VISIBLE);
                    converted_separator.setVisibility(View.VISIBLE);
                } else {
                    converted_text_message_body.setVisibility(View.GONE);
                    converted_separator.setVisibility(View.GONE);
                }
                chat_message_container.addView(child);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The removal is posted on the bubble itself, so each message clears 15000 ms
                // after it arrived, independent of the others.
                child.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chat_message_container.removeView(child);
                    }
                }, 15000);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void onReceivedGift(JSONObject object) {
        runOnUiThread(() -> {
            try {

                Integer gift_id = object.getInt("gift_id");
                int indx = GlobalAppFunc.getGiftId(gift_id);
                if(indx >=0) {
                    JSONArray giftArray = GlobalAppFunc.GIFT_LIST;
                    String gift_code = giftArray.getJSONObject(indx).getString("id");
                    Integer coin = giftArray.getJSONObject(indx).getInt("c");
                    final String imgName = getPackageName() + ":drawable/gft_" + gift_code;
                    // The receiver keeps 60% of the coin value, truncated toward zero: coin 50
                    // gives 50 - 20.0 = 30, and coin 7 gives 7 - 2.8 = 4.2, which becomes 4.
                    int rec_coin = (int) (coin - ((0.4) * coin));
                    coins += rec_coin;
                    UtilSh.putValue("coins", coins);
                    UtilSh.save();
                    // The drawable is looked up by its "gft_" + code name; getIdentifier returns 0
                    // when no such resource exists.
                    final int imageResource = getResources().getIdentifier(imgName, null, null);
                    ImageView gift_received = findViewById(R.id.gift_received);
                    gift_received.setImageResource(imageResource);

                    gift_received.setVisibility(View.VISIBLE);
                    gift_coin_received.setText(rec_coin +" Gift coin Received");
                    // Zooms in over 3 s, then zooms out over 1 s after a 1 s delay, and finally
                    // hides the image, about 5 s in total.
                    YoYo.with(Techniques.ZoomIn)
                            .duration(3000)
                            .repeat(0)
                            .onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    YoYo.with(Techniques.ZoomOut)
                                            .duration(1000)
                                            .delay(1000)
                                            .repeat(0)
                                            .onEnd(new YoYo.AnimatorCallback() {
                                                @Override
                                                public void call(Animator animator) {
                                                    gift_received.setVisibility(View.INVISIBLE);
                                                }
                                            })
                                            .playOn(gift_received);
                                }
                            })
                            .playOn(gift_received);

                    gift_coin_received.setVisibility(View.VISIBLE);
                    // Slides in over 4 s, then slides out over 1 s after a 2 s delay before
                    // hiding.
                    YoYo.with(Techniques.SlideInLeft)
                            .duration(4000)
                            .repeat(0)
                            .onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    YoYo.with(Techniques.SlideOutLeft)
                                            .duration(1000)
                                            .delay(2000)
                                            .repeat(0)
                                            .onEnd(new YoYo.AnimatorCallback() {
                                                @Override
                                                public void call(Animator animator) {
                                                    gift_coin_received.setVisibility(View.INVISIBLE);
                                                }
                                            })
                                            .playOn(gift_coin_received);
                                }
                            })
                            .playOn(gift_coin_received);
                }

            } catch (Exception e) {
            }
        });
    }


    @Override
    public void onCallDisconnect(String reason) {
        runOnUiThread(() -> {
            GlobalAppFunc.pvt_call_rec = 0;
            self_call_dis = false;
            is_Disconnected = true;
            if(reason.equals("user_busy")) {
                Toast.makeText(AppPvtCallRec.this, "User busy on another call", Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_busy",0,"",2,call_answer_user);
            }
            else if(reason.equals("user_not_available")) {
                Toast.makeText(AppPvtCallRec.this, "User is offline",Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_not_available",0,"",2,call_answer_user);
            }

            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            // Clearing queued callbacks before nulling the handler stops pending waiting-loop
            // ticks, which would otherwise post again.
            if(handler!=null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            hangup_Called = true;
            // Setting mCallEnd before endCall stops onStop and onDestroy from ending or leaving a
            // second time.
            mCallEnd = true;
            endCall();
        });
    }

    @Override
    public void onCallReceive(String token) {
        runOnUiThread(() -> {
            c_tok = token;
            call_connected = true;
            call_status.setText("Connecting ..");
            joinChannel();
        });
    }

    @Override
    public void onScoConnStatus(String success) {
        if (success.equals("conn")) {
            Log.e("scok_stat","new connected");
        } else {
            Log.e("scok_stat","error connected");
            showShortToast("Unable to connect");
            finish();
            overridePendingTransition(0, 0);
        }
    }
// Agora UI
    private void initializeEngine() {
        try {
            // The engine is a shared instance from InitAppClass, set to broadcaster in a
            // communication channel. Face detection feeds onFacePositionChanged. Any exception
            // here is rethrown as a RuntimeException, which ends the app process.
            mRtcEngine = InitAppClass.getInstance().rtcEngine();
            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.muteLocalAudioStream(false);
            mRtcEngine.enableFaceDetection(true);

        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setupVideoConfig() {
        // 640x360 at 15 fps with portrait orientation fixed, applied before the local preview is
        // created.
        mRtcEngine.enableVideo();
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ));

    }

    private void setupLocalVideo() {
        // This is used to set a local preview.
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        // Puts the draggable local preview above the remote view's surface; uid 0 in the canvas
        // means the local user.
        mLocalView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalView);
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }

    private void joinChannel() {
        String ctok = c_tok;
        // A null or empty token is passed to the engine as null.
        if (TextUtils.isEmpty(ctok) || TextUtils.equals(ctok, "")) {
            ctok = null; // default, no token
        }
        // Allows a user to join a channel.
        if (call_type.equals("outgoing")) {
            mRtcEngine.joinChannel(ctok, "ch-" + call_answer_user, "Extra Optional Data", Integer.parseInt(username));
        } else if (call_type.equals("incoming")) {
            tokForCall();
        }
    }

    /**
     * Token received in onCallReceive and reused by startCall.
     */
    String c_tok;

    /**
     * Empty, so the back key cannot leave the call; it ends only through the buttons or the
     * callbacks.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Adds no second view if a child is already tagged with this uid, so a repeated join event for
     * the same user is ignored. The tag is set after setup so that later calls can find the view.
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

    /**
     * The null guard lets endCall and onDestroy call this before the engine was ever created.
     */
    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    private void onRemoteUserLeft() {
        removeRemoteVideo();
    }

    @Override
    public void onReceivedFriendRequest(String status) {

    }

    @Override
    public void onReceivedLike(String status) {

    }

    @Override
    public void onError(int err) {

    }

    /**
     * Set only when onFirstRemoteVideoDecoded reports a width equal to 1. onRtcStats starts the
     * duration counter and charging only once this is true.
     */
    private boolean remotevDStart = false;

    @Override
    public void onCreatedRoom() {

    }

    @Override
    public void onJoinedRoom(JSONObject data) {

    }

    @Override
    public void onNewPeerJoined(JSONObject data) {

    }



    @Override
    public void onRemoteHangUp(String id) {

    }

    @Override
    public void onNewCall(JSONObject object) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (width == 1) {
                    remotevDStart = true;
                }
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("video_process", "Join channel success, uid: " + (uid & 0xFFFFFFFFL));
                if (!(call_type.equals("outgoing"))) {
                    mService.emitCallAgrReceive(call_answer_user);
                }
            }
        });
    }

    @Override
    public void onLastmileQuality(int quality) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

    }

    @Override
    public void onWarning(int warn) {

    }



    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {

    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(remotevDStart) {
                    setDurationCounter(stats.totalDuration);
                }

            }
        });
    }

    @Override
    public void onFacePositionChanged(int imageWidth, int imageHeight, IRtcEngineEventHandler.AgoraFacePositionInfo[] agoraFacePositions) {
        if (agoraFacePositions.length > 0) {
            shwFace = 1;
        }
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {

    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {

    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e("act_stop", "USER OFF");
                self_call_dis = false;
                GlobalAppFunc.resetPrimeTimer = true;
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
                Log.e("Connection_Sate",state + " "+reason);
            }
        });
    }

    @Override
    public void onUserJoined(final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartTime = SystemClock.uptimeMillis();
                call_ring_fram.setVisibility(View.GONE);
                control_panel.setVisibility(View.VISIBLE);
                call_connected  =true;
                GlobalAppFunc.resetPrimeTimer = true;
                setupRemoteVideo(uid);
            }
        });
    }

    /**
     * Converts seconds to M:SS and triggers charging. For value 5: Minutes 0, local Seconds 5, so
     * the first charge fires once. For 65: Minutes 1 > minute_track 0, so it charges again and the
     * text becomes "1:05". The local Seconds hides the field of the same name.
     */
    private void setDurationCounter(int value) {
        call_duration_text.setVisibility(View.VISIBLE);
        UpdateTime = value;
        Minutes = value/60;
        int Seconds = value%60;
        call_duration = (Minutes + ":"
                + String.format("%02d",Seconds));
        // A stats gap that skips a whole minute charges only once, because minute_track jumps
        // straight to Minutes; e.g. going from 59 to 121 charges once and sets the track to 2.
        if (Minutes > minute_track) {
            minute_track = Minutes;
            // With too few coins an incoming call ends here. An outgoing call still calls
            // chargeForCall, which only marks the log and sends nothing.
            if (coins < call_rate) {
                if (call_type.equals("outgoing")) {
                    chargeForCall();
                } else {
                    showLongToast("Not enough coins");
                    endCall();
                }
            } else {
                chargeForCall();
            }
        } else if ((Minutes == 0) && (Seconds >= 5)) {
            if (!firstCallCalled) {
                firstCallCalled = true;
                chargeForCall();
            }
        }
        call_duration_text.setText(call_duration);
    }
    @SuppressLint("ClickableViewAccessibility")
    private void initUI() {

        mLocalContainer = findViewById(R.id.local_video_view_container);
        mRemoteContainer = findViewById(R.id.remote_video_view_container);
        parent_rel = findViewById(R.id.parent_rel);
        mCallBtn = findViewById(R.id.btn_call);
        mMuteBtn = findViewById(R.id.btn_mute);
        mSwitchCameraBtn = findViewById(R.id.btn_switch_camera);
        control_panel = findViewById(R.id.control_panel);
        // Hidden until onUserJoined shows it.
        control_panel.setVisibility(View.GONE);
        // Makes the local preview draggable; the listener casts to RelativeLayout.LayoutParams, so
        // the container must sit inside a RelativeLayout.
        mLocalContainer.setOnTouchListener(onTouchListener());
        gift_coin_received = findViewById(R.id.gift_coin_received);
        gift_received = findViewById(R.id.gift_received);
        report_user = findViewById(R.id.report_user);
        report_user.setOnClickListener(this);

        scale = getResources().getDisplayMetrics().density;
        chat_message_container = findViewById(R.id.chat_message_container);
        txtMsgDialogView = getLayoutInflater().inflate(R.layout.btm_chat_sheet, null);
        text_message_edt = txtMsgDialogView.findViewById(R.id.text_message_edt);
        send_chat_text = txtMsgDialogView.findViewById(R.id.send_chat_text);
        send_chat_text.setOnClickListener(this);
        txtMsgDialog = new BottomSheetDialog(AppPvtCallRec.this, R.style.DialogStyle);
        txtMsgDialog.setContentView(txtMsgDialogView);
        ringtone = MediaPlayer.create(AppPvtCallRec.this, R.raw.call_phone_ring);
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

        caller_name= intent.getStringExtra("caller_name");
        target_user_name.setText(caller_name);
        caller_location = (intent.getStringExtra("caller_location"));
        // caller_location must be a two-letter country code of at least two characters, or
        // codePointAt throws. The name comes from the default locale; e.g. "US" gives "United
        // States", shown after its flag.
        Locale loc = new Locale("", caller_location);

        String country_name = loc.getDisplayCountry();
        int firstChar = Character.codePointAt(caller_location, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(caller_location, 1) - asciiOffset + flagOffset;

        String flag = new String(Character.toChars(firstChar))
                + new String(Character.toChars(secondChar));

        country_name = flag + " " +country_name;
        target_user_location.setText(country_name);
        call_gender = intent.getIntExtra("caller_gender", 0);
        caller_image = intent.getStringExtra("caller_image");
        caller_lang = intent.getStringExtra("caller_lang");
        // An empty image string uses a bundled icon chosen by gender (1 means the girl icon, any
        // other value the boy icon). A URL is loaded with the same icon as placeholder.
        // caller_image must not be null.
        if (caller_image.equals("")) {
            if (call_gender == 1) {
                Glide.with(this).load(R.drawable.ic_girl).circleCrop().into(target_user_pic);
            } else {
                Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(target_user_pic);
            }
        } else {
            if (call_gender == 1) {
                Glide
                        .with(this)
                        .load(caller_image)
                        .placeholder(R.drawable.ic_girl)
                        .circleCrop()
                        .into(target_user_pic);
            } else {
                Glide
                        .with(this)
                        .load(caller_image)
                        .placeholder(R.drawable.ic_boy)
                        .circleCrop()
                        .into(target_user_pic);
            }
        }
        if (call_type.equals("outgoing")) {
            // After 500 ms, the waiting loop starts only if the service is bound and its socket is
            // connected. The check runs once and is not repeated.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mService != null) {
                        if ((mService.socket.connected()) && (!wating_on)) {
                            wating_on = true;
                            waitingToConnect(false);
                        }
                    }
                }
            }, 500);

            btn_ring_accept.setVisibility(View.GONE);
        } else {
            // The receiver rings at once, starts the ringing wait loop, and sees a modal tooltip
            // on the accept button showing the per-minute rate.
            btn_ring_accept.setVisibility(View.VISIBLE);
            call_status.setText("Incoming Call ..");
            ringtone.start();
            waitingToConnect(true);
            new SimpleTooltip.Builder(this)
                    .anchorView(btn_ring_accept)
                    .text(call_rate +" Diamond/Min will be Charged")
                    .gravity(Gravity.TOP)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .modal(true)
                    .animated(true)
                    .transparentOverlay(false)
                    .animationDuration(2000L)
                    .animationPadding(SimpleTooltipUtils.pxFromDp(40))
                    .contentView(R.layout.cus_diag_tooltip, R.id.tv_text)
                    .focusable(true)
                    .build()
                    .show();
        }
    }

    public void onChatClicked(View view) {
        // Clearing focus before requesting it makes requestFocus report a fresh focus, so the soft
        // keyboard is asked to open each time the sheet appears.
        if (txtMsgDialog != null) {
            txtMsgDialog.show();
            text_message_edt.clearFocus();
            boolean isFocused = text_message_edt.requestFocus();
            if (isFocused) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(AppPvtCallRec.this.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text_message_edt, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void onGiftClicked(View view) {
        // Builds a new sheet each time with a 5-column sticker grid; picks come back through
        // onItemClick.
        View view2 = getLayoutInflater().inflate(R.layout.dwn_shet_stiker, null);
        recyclerView = view2.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new GridLayoutManager(this,5);
        recyclerView.setLayoutManager(llm);
        AppItemOffsetDecoration itemDecoration = new AppItemOffsetDecoration(this, R.dimen.space_3);
        recyclerView.addItemDecoration(itemDecoration);
        dialogGift = new BottomSheetDialog(AppPvtCallRec.this);
        dialogGift.setContentView(view2);
        giftMessageAdpter = new AppStikerAdapter(this,this, dialogGift);
        recyclerView.setAdapter(giftMessageAdpter);
        dialogGift.show();
    }

    public void onCallClicked(View view) {
        // Toggles: after an end it rejoins through startCall; otherwise it ends the call.
        if (mCallEnd) {
            startCall();
            mCallEnd = false;
        } else {
            endCall();
            mCallEnd = true;
        }
    }

    private void startCall() {
        // Re-adds a local preview and rejoins with the stored c_tok.
        setupLocalVideo();
        joinChannel();
    }

    private void endCall() {
        // Views are removed and the channel left before finish(); finish leads to onStop and
        // onDestroy, where cleanUps reports the call.
        removeLocalVideo();
        removeRemoteVideo();
        leaveChannel();
        // The socket is only touched when the service is bound.
        if(mService != null && mService.socket.connected() && !call_type.equals("outgoing") && coins < 99) {
            mService.socket.disconnect();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    private void removeLocalVideo() {
        // The reference is cleared even when no view was attached, so a later setupLocalVideo
        // starts fresh.
        if (mLocalView != null) {
            mLocalContainer.removeView(mLocalView);
        }
        mLocalView = null;
    }

    private void removeRemoteVideo() {
        if (mRemoteView != null) {
            mRemoteContainer.removeView(mRemoteView);
        }
        mRemoteView = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the channel only if no hang-up path already did. Then cleanUps reports and
        // unbinds, the player is released and the keyguard re-enabled.
        if (!mCallEnd) {
            leaveChannel();
        }
        cleanUps();
        if (ringtone != null) {
            ringtone.release();
            ringtone = null;
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
        // A newer call screen may already have replaced the static reference, so it is cleared
        // only if it still points here.
        if (appProCallAct == this) {
            appProCallAct = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Local hang-up. Before connection, the caller sends "caller_disconnect" and the receiver
        // "receiver_disconnect"; after connection no server message is sent. A reject is always
        // emitted, which needs the service to be bound.
        if(id == R.id.btn_ring_end) {
            GlobalAppFunc.resetPrimeTimer = true;
            is_Disconnected = true;
            hangup_Called = true;
            if(call_type.equals("outgoing") && !call_connected) {
                GlobalAppFunc.sendMessageToServer("caller_disconnect",0,"",2,call_answer_user);
            } else if((!call_type.equals("outgoing")) && (!call_connected)) {
                GlobalAppFunc.sendMessageToServer("receiver_disconnect",0,"",2,call_answer_user);
            }
            mService.emitCallReject(call_answer_user);
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            mCallEnd = true;
            endCall();
            overridePendingTransition(0, 0);
        } else if(id == R.id.btn_ring_accept) {
            // Only the receiver joins on accept; for incoming calls joinChannel always fetches a
            // fresh token through tokForCall.
            if(!call_type.equals("outgoing")) {
                joinChannel();
            }
            btn_ring_accept.setVisibility(View.GONE);
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            if(handler!=null) {
                // Clearing the handler's callbacks stops the ringing wait loop, so the 20-second
                // timeout no longer applies after accepting.
                handler.removeCallbacksAndMessages(null);
            }
            call_status.setText("Connecting ..");
            if((!call_type.equals("outgoing")) && (GlobalAppFunc.IsVeri==1)) {
                GlobalAppFunc.CntNotRec = 0;
            }
        } else if(id == R.id.report_user)  {
            // Each option dismisses the sheet and sends its own reason code, from "4" for the
            // first option down to "0" for "other".
            View view2 = getLayoutInflater().inflate(R.layout.btm_report_sheet, null);
            TextView porno = view2.findViewById(R.id.porno);
            TextView fakeGen = view2.findViewById(R.id.fakeGen);
            TextView spamUsr = view2.findViewById(R.id.spamUsr);
            TextView langUsr = view2.findViewById(R.id.langUsr);
            TextView other = view2.findViewById(R.id.other);
            BottomSheetDialog dialog = new BottomSheetDialog(AppPvtCallRec.this);
            porno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendReportUsr("4");
                }
            });

            fakeGen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendReportUsr("3");
                }
            });

            spamUsr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendReportUsr("2");
                }
            });

            langUsr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendReportUsr("1");
                }
            });

            other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendReportUsr("0");
                }
            });
            dialog.setContentView(view2);
            dialog.show();
        } else if(id == R.id.send_chat_text) {

            final String message = text_message_edt.getText().toString();
            // Whitespace-only input is ignored. When the two users' languages differ, the text
            // goes through the translation helper with the send-bubble layout; otherwise a plain
            // bubble is shown locally and the raw text is emitted.
            if(!message.trim().equals("")) {
                if(!(GlobalAppFunc.usrLang.equals(caller_lang))) {
                    text_message_edt.setText("");
                    final View child = getLayoutInflater().inflate(R.layout.vd_chat_msg_send, null);
                    GlobalAppFunc.submit_tt_glb(message,caller_lang,this,child,chat_message_container,"pvt_call_pre");
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(AppPvtCallRec.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(child.getWindowToken(),
                                0);
                    }
                    if(txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }
                } else {
                    text_message_edt.setText("");
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    final TextView tv = new TextView(AppPvtCallRec.this);
                    // Bubble sizing in dp converted with scale: 10dp bottom margin, at most 220dp
                    // wide, 3 lines, 8dp padding.
                    params.setMargins(0, 0, 0, (int) (10 * scale + 0.5f));
                    tv.setLayoutParams(params);
                    tv.setMaxWidth((int) (220 * scale + 0.5f));
                    tv.setMaxLines(3);
                    tv.setPadding((int) (8 * scale + 0.5f), (int) (8 * scale + 0.5f), (int) (8 * scale + 0.5f), (int) (8 * scale + 0.5f));
                    tv.setText(message);
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundResource(R.drawable.rnd_call_chat_bck2);
                    chat_message_container.addView(tv);
                    mService.emitTextMessage(message,"",0);
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(AppPvtCallRec.INPUT_METHOD_SERVICE);
                    // Like received messages, the sent bubble removes itself after 15000 ms.
                    tv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chat_message_container.removeView(tv);
                            tv.removeCallbacks(null);
                        }
                    }, 15000);
                    if (getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    if(txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }
                }
            }
        }
    }

    public void waitingToConnect(boolean withRing) {
        // Ticks once per second while call_connected is false, counting waiting_count down from
        // 20. The first tick runs right away, so the count reaches 0 on the 20th tick, about 19 s
        // later. On timeout the incoming side only stops the ring and stays open; the outgoing
        // side logs "ring_time_out", rejects and closes.
        runnable = new Runnable() {
            public void run() {
                if (!call_connected) {
                    waiting_count = waiting_count - 1;
                    if (waiting_count == 0) {
                        if (withRing) {
                            if (ringtone != null && ringtone.isPlaying()) {
                                ringtone.stop();
                            }
                        } else {
                            is_Disconnected = true;
                            GlobalAppFunc.sendMessageToServer("ring_time_out", 0, "", 2, call_answer_user);
                            mService.emitCallReject(call_answer_user);
                            finish();
                        }
                        handler.removeCallbacks(this);
                    } else {
                        // The ringtone does not loop by itself here, so each tick restarts it if
                        // it has stopped.
                        if (ringtone != null && withRing && !ringtone.isPlaying()) {
                            ringtone.start();
                        }
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    // Once connected, the ring stops and no further tick is posted.
                    if (withRing) {
                        if (ringtone != null && ringtone.isPlaying()) {
                            ringtone.stop();
                        }
                    }
                    handler.removeCallbacks(this);
                }
            }
        };
        runOnUiThread(runnable);
    }

    private void cleanUps() {
        // Reports the call only if it connected and at least one charge marked call_log_set.
        // Disconnect side (1 = local) and direction (1 = outgoing, 0 = incoming) are sent with the
        // duration in seconds. The receiver then goes to the rating screen, the caller to
        // AppUsrActivity.
        int caller_disc = 0;
        if (self_call_dis) {
            caller_disc = 1;
        }
        int call_connect = 0;
        if (call_connected) {
            call_connect = 1;
        }
        if (!call_type.equals("outgoing")) {
            if (call_connect == 1) {
                if (call_log_set) {
                    GlobalAppFunc.preCallDisc(call_answer_user, username, String.valueOf(UpdateTime), caller_disc, 0,call_connect,new_call_id);
                    Intent intent = new Intent(AppPvtCallRec.this, AppPvtCallRateActivity.class);
                    intent.putExtra("from_pvt", call_duration);
                    intent.putExtra("call_id", new_call_id);
                    startActivity(intent);
                }
            }
        } else {
            if (call_connect == 1) {
                if (call_log_set) {
                    GlobalAppFunc.preCallDisc(call_answer_user, username, String.valueOf(UpdateTime),caller_disc,1,call_connect,new_call_id);
                    Intent intent = new Intent(AppPvtCallRec.this, AppUsrActivity.class);
                    intent.putExtra("from_pvt", call_duration);
                    intent.putExtra("call_id", new_call_id);
                    startActivity(intent);
                }
            }
        }
        // The handler is cleared and the service unbound after reporting, since this runs from
        // onDestroy.
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void sendReportUsr(String reason) {
        // Request fields are added to AppReqEncrypt before GetData() builds the body, and the
        // endpoint token comes from createToken. On status 1 the refreshed token from the reply is
        // stored. Failures and parse errors are dropped silently.
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("reporting_user", username);
        AppReqEncrypt.AddToList("reported_user", call_answer_user);
        AppReqEncrypt.AddToList("reason", reason);
        Call<ResponseBody> req = apiService.AppuserReport(GlobalAppFunc.createToken("userReport"), AppReqEncrypt.GetData());
        req.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jObj;
                        String auth_res = response.body().string();
                        jObj = new JSONObject(GlobalAppFunc.decryptReply(auth_res));
                        int status = jObj.getInt("status");
                        if (status == 1) {
                            GlobalAppFunc.setValTok("userReport", jObj.getString("token"));
                            showShortToast("Report Submitted");
                        }

                    } catch (Exception ex) {

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }


    @Override
    public void onItemClick(final String str) {
        if (mService != null) {
            sendGift(str);
            if(dialogGift != null) {
                dialogGift.dismiss();
            }
            showShortToast("Gift has been sent");
        }
    }

    private void sendGift(String gift_id) {
        // The server deducts the gift and returns the new balance. Only after that success is the
        // gift announced over the socket; gift_id must be numeric for parseInt.
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("gift_from", username);
        AppReqEncrypt.AddToList("gift_to", call_answer_user);
        AppReqEncrypt.AddToList("gift_id", gift_id);
        Call<ResponseBody> req = apiService.AppsendingGift(GlobalAppFunc.createToken("sendingGift"), AppReqEncrypt.GetData());
        req.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jObj;
                        String auth_res = response.body().string();
                        jObj = new JSONObject(GlobalAppFunc.decryptReply(auth_res));
                        int status = jObj.getInt("status");
                        if (status == 1) {
                            GlobalAppFunc.setValTok("sendingGift", jObj.getString("token"));
                            int points = jObj.getInt("points");
                            coins = points;
                            UtilSh.putValue("coins", coins);
                            UtilSh.save();
                            mService.emitGiftSend(Integer.parseInt(gift_id));
                        }
                    } catch (Exception ex) {

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void chargeForCall() {
        // Marks the call as loggable on both sides, but only the receiver sends the charge
        // request; the caller returns right away.
        call_log_set = true;
        if (call_type.equals("outgoing")) {
            return;
        } else {
            AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
            AppReqEncrypt.AddToList("call_id", new_call_id);
            AppReqEncrypt.AddToList("user_id", username);
            AppReqEncrypt.AddToList("profile_id", call_answer_user);
            AppReqEncrypt.AddToList("calling_start", String.valueOf(calling_start));
            // On the first charge log_id is still null, and String.valueOf sends the text "null".
            // The reply's log_id is stored and calling_start drops to 0, so e.g. the charge at 60
            // s sends 0 with that id.
            AppReqEncrypt.AddToList("log_id", String.valueOf(log_id));
            Call<ResponseBody> req = apiService.AppchargeForPreCall(GlobalAppFunc.createToken("chargeForPreCall"), AppReqEncrypt.GetData());
            req.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jObj;
                            String auth_res = response.body().string();
                            jObj = new JSONObject(GlobalAppFunc.decryptReply(auth_res));
                            int status = jObj.getInt("status");
                            if (status == 1) {
                                GlobalAppFunc.setValTok("chargeForPreCall", jObj.getString("token"));
                                int points = jObj.getInt("points");
                                coins = points;
                                UtilSh.putValue("coins", coins);
                                UtilSh.save();
                                if (calling_start == 1) {
                                    log_id = jObj.getString("log_id");
                                }
                                calling_start = 0;
                            } else {
                                showLongToast("Not enough coins");
                                finish();
                            }
                        } catch (Exception ex) {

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
    }

    private void tokForCall() {
        // Fetches the receiver's RTC token and joins the channel named after the receiver's own
        // username, which matches the caller's "ch-" + call_answer_user. Any failure, including a
        // non-numeric username, closes the screen.
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", username);
        Call<ResponseBody> req = apiService.AppgetCallTok(GlobalAppFunc.createToken("getClTkn"), AppReqEncrypt.GetData());
        req.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jObj;
                        String auth_res = response.body().string();
                        jObj = new JSONObject(GlobalAppFunc.decryptReply(auth_res));
                        int status = jObj.getInt("status");
                        if (status == 1) {
                            GlobalAppFunc.setValTok("getClTkn", jObj.getString("token"));
                            String ctok =  jObj.getString("call_token");
                            mRtcEngine.joinChannel(ctok, "ch-" + UtilSh.getString("username", ""), "Extra Optional Data", Integer.parseInt(username));
                        } else {
                            showShortToast("Call Config Error");
                            finish();
                        }
                    } catch (Exception ex) {
                        showShortToast("Something went to wrong");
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


    @Override
    protected void onStop() {
        // Leaving the foreground ends the call. It unregisters RTC events, logs the conversation
        // locally, refreshes the credit, emits a reject if no side has signalled hang-up yet, and
        // ends the call if no hang-up path did so.
        super.onStop();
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
    private OnTouchListener onTouchListener() {
        // Moves the preview with the finger by rewriting its margins. Down at raw (300, 500) with
        // margins (200, 400) stores deltas (100, 100); moving to (350, 520) sets margins (250,
        // 420). Right and bottom margins are zeroed so only left/top position it, and every event
        // is consumed.
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        xDelta = X - lParams.leftMargin;
                        yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = X - xDelta;
                        layoutParams.topMargin = Y - yDelta;
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        view.setLayoutParams(layoutParams);
                        break;

                }
                parent_rel.invalidate();
                return true;
            }
        };
    }

    /**
     * Emits a message together with its converted text and flag 1, the counterpart of the plain
     * send in onClick, which uses flag 0.
     */
    public void sendConvertMsg(String real_msg,String conv_msg) {
        if(conv_msg.equals("")) {
            conv_msg = "";
        }
        mService.emitTextMessage(real_msg,conv_msg,1);
    }

    /**
     * Returns the last created instance; it is cleared when that instance is destroyed.
     */
    public static AppPvtCallRec getInstance() { return appProCallAct; }

    public void insertCovEndCall() {
        // Runs only once the duration counter has produced a value. It saves a conversation row
        // for the partner with fixed age 18, verified 1 and friend 0, then a type-2 call message
        // such as "1:05 - You Disconnected". send_or_receive is 0 for outgoing and 1 for incoming,
        // and the message is stored as read.
        if (!call_duration.equals("00:00")) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("user_id", call_answer_user);
                obj.put("name", caller_name);
                obj.put("gender", call_gender);
                obj.put("age", 18);
                obj.put("location",caller_location);
                obj.put("image", caller_image);
                obj.put("is_verified", 1);
                obj.put("is_friend", 0);
                db.insertConversation(obj);
                JSONObject obj2 = new JSONObject();
                if (call_type.equals("outgoing")) {
                    obj2.put("send_or_receive", 0);
                } else {
                    obj2.put("send_or_receive", 1);
                }
                obj2.put("user_id", call_answer_user);
                obj2.put("message_type",2);
                String display_txt = call_duration + " - Partner Disconnected";
                if(self_call_dis) {
                    display_txt = call_duration + " - You Disconnected";
                }
                obj2.put("real_message_or_path", display_txt);
                obj2.put("converted_message","");
                obj2.put("is_converted",0);
                obj2.put("read_status",1);
                db.insertMessage(obj2);
            } catch(JSONException e) {

            }
        }
    }

    /**
     * Posts to the UI thread, so network callbacks and engine events can call it directly; it uses
     * the application context.
     */
    private void showLongToast(final String log) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),log,Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showShortToast(final String log) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), log, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Left empty; nothing in this screen reacts to this event.
     */
    @Override
    public void onTryToStart() {

    }
}
