/*
 * Runs one side of a one-to-one video call on the Agora RTC engine, either placing it or answering
 * it, as chosen by the "call_type" extra. onCreate reads the partner's details from the Intent,
 * builds the ringing screen in initUI and binds WebCallService. Once the service is bound, the
 * engine and the local preview are set up, and accepting joins the channel. Engine events arrive
 * through EventHandler and service signals through CallInter; each moves to the UI thread to
 * switch from the ring frame to the control panel, track the call's length or end the call. Chat,
 * gifts, likes, reports and friend requests go out as service emits or Retrofit requests, and
 * onStop and onDestroy log the call, leave the channel and unbind.
 */
package com.ralrefen.android.Activity;

import android.Manifest;
import android.animation.Animator;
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
import android.view.MotionEvent;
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

import androidx.annotation.NonNull;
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

public class AppRandPvtCallAgr extends AppCompatActivity implements CallInter,View.OnClickListener,AppStikerAdapter.ItemListener,EventHandler{

    /**
     * Holds the remote renderer views, each tagged with the remote uid so that setupRemoteVideo
     * can spot one that is already attached.
     */
    private RelativeLayout mRemoteContainer;
    /**
     * The current remote renderer; removeRemoteVideo sets it back to null, so removing it twice
     * does nothing.
     */
    private SurfaceView mRemoteView;

    /**
     * Holds the local preview, and can be dragged around the screen by the listener from
     * onTouchListener.
     */
    private FrameLayout mLocalContainer;
    private SurfaceView mLocalView;

    private ImageView mCallBtn;
    private ImageView mSwitchCameraBtn;

    private RelativeLayout control_panel;
    private RtcEngine mRtcEngine;

    /**
     * Becomes true once endCall has been started by a hang-up or by onStop; onStop and onDestroy
     * test it so the call is not torn down a second time, and onCallClicked toggles it.
     */
    private boolean mCallEnd;

    /**
     * Local microphone state; each call to onLocalAudioMuteClicked flips it and passes it to the
     * engine.
     */
    private boolean mMuted;
    private ImageView mMuteBtn;
    ImageView gift_received,report_user,send_chat_text;
    LinearLayout chat_message_container;
    TextView gift_coin_received;

    EditText text_message_edt;
    Intent intent;
    /**
     * Set from the first successful chargeForCall response and sent back with every later charge
     * request.
     */
    private String log_id;
    ViewGroup parent_rel;

    View txtMsgDialogView;
    /**
     * Screen density, used to turn dp sizes into pixels for chat bubbles, for example 10 dp at
     * density 2.0 gives 10 * 2.0 + 0.5 = 20 px.
     */
    float scale;

    ImageView send_friend_request;
    TextView accept_friend_request;
    LinearLayout friend_request_ll;
    ImageView like_user;


    /**
     * Offset between the finger and the preview's margins, recorded on touch-down so that a drag
     * keeps the same grab point.
     */
    private int xDelta;
    private int yDelta;
    /**
     * Created in initUI and started only for incoming calls; accepting, hanging up, a remote
     * disconnect or a ring timeout stops it.
     */
    MediaPlayer ringtone;
    FrameLayout call_ring_fram;
    LinearLayout call_information;
    ImageView btn_ring_end;
    ImageView btn_ring_accept;
    ImageView target_user_pic;
    TextView target_user_name;
    TextView target_user_location;
    TextView call_status;
    TextView call_duration_text;
    /**
     * Drives the one-second countdown in waitingToConnect; onCallDisconnect and cleanUps clear it
     * and set it to null.
     */
    Handler handler;
    Runnable runnable;
    /**
     * username, gender and location come from saved preferences; the caller_* values come from the
     * launching Intent. call_answer_user is the partner's id, used for every service emit, server
     * request and local database row.
     */
    String location,username,gender,caller_location,caller_name,caller_image,call_answer_user,c_tok,caller_lang;
    RecyclerView recyclerView;

    /**
     * The Intent overwrites this default in onCreate. Most branches treat any value other than
     * "outgoing" as incoming, but joinChannel acts only on exactly "outgoing" or "incoming".
     */
    String call_type = "outgoing";

    int call_gender = 0;

    /**
     * onRequestPermissionsResult reads grantResults by position, so this order (audio, camera,
     * storage) must match how the results are checked.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    int call_rate = 0;
    int caller_age = 18;

    String call_duration = "00:00";
    private BroadcastReceiver ConnectivityReceiver =null;

    private static final int PERMISSION_REQ_ID = 22;

    /**
     * StartTime is stamped when remote video begins; the duration shown on screen comes from the
     * engine's statistics, not from these fields.
     */
    long MillisecondTime, StartTime, TimeBuff;

    /**
     * Total call seconds taken from the latest onRtcStats; cleanUps sends it to the server as the
     * call length.
     */
    int UpdateTime = 0;
    int Seconds = -1;
    int Minutes = 0;
    /**
     * Equals 1 until the first charge succeeds, which fetches log_id; after that it stays 0.
     */
    int calling_start = 1;
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    /**
     * Becomes true when the first remote frame is shown. It decides which disconnect reason
     * hang-up reports, ends the ring countdown, and lets cleanUps log the call.
     */
    boolean call_connected = false;
    /**
     * When true, initUI clicks the accept button at once, so the call is answered without a tap.
     */
    private boolean caller_accept;
    WebCallService mService;

    /**
     * Tracks whether mConnection is bound; cleanUps unbinds only when it is true.
     */
    boolean mBound = false;
    AppDataHelp db;
    AppStikerAdapter giftMessageAdpter;
    BottomSheetDialog dialogGift,txtMsgDialog;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock kl;

    /**
     * Set to the newest instance in onCreate and returned by getInstance, so code outside the
     * activity can reach the running call screen.
     */
    static AppRandPvtCallAgr appProCallAct;


    /**
     * Binding is what starts the engine: the engine is set up only after the service instance is
     * stored and this activity is registered for its callbacks, because later steps emit through
     * mService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to WebCallService, cast the IBinder and get the service instance
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            mService.pairUsername = call_answer_user;
            mService.setCallbacks(AppRandPvtCallAgr.this); // register
            // Prepares the engine and the local preview only; the channel is joined later, from
            // the accept branch of onClick. Without all permissions it waits for their grant.
            if (hasAllPermissions()) initEngineAndJoinChannel();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
        }
    };

    /**
     * Sets up the window and the call state before any view is touched: initUI reads the Intent
     * extras fetched here, and the service binding that starts the engine comes after the UI
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE stops screenshots and stops the call being shown on insecure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Together these flags let an incoming call appear over the lock screen, turn the display
        // on and keep it on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP wakes the device as soon as it is acquired;
        // a few lines below it is released again once the keyguard is disabled, and from then on
        // the window flags keep the screen on.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:wakeupincall");
        wakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("myapp:wakeupincall");
        // Turns off the keyguard through a KeyguardLock created here, so the call screen can be
        // used without unlocking first.
        kl.disableKeyguard();


        if (wakeLock.isHeld()) { wakeLock.release(); }

        setContentView(R.layout.activity_app_rand_pvt_call_agr);
        db = new AppDataHelp(this);


        intent = getIntent();

        // Every later branch compares call_type with "outgoing" or "incoming", and
        // call_answer_user names both the channel and the partner in all requests.
        call_type = intent.getStringExtra("call_type");
        call_answer_user = intent.getStringExtra("call_answer_user");

        // Without the extra, the age keeps the field default of 18.
        if(intent.hasExtra("caller_age")) {
            caller_age = intent.getIntExtra("caller_age",18);
        }
        // Without the extra, the id stays "", and that empty id is what reaches pvtRandCallDisc
        // and the follow-up screens.
        if(intent.hasExtra("call_id")) {
            new_call_id = intent.getStringExtra("call_id");
        }
        caller_accept = false;
        if(intent.hasExtra("caller_accept")) {
             caller_accept = intent.getBooleanExtra("caller_accept",false);
        }


        handler = new Handler();
        // Starting coin balance; receiving a gift, sending one and charging all update it and
        // write it back.
        coins = UtilSh.getInt("coins",0);
        username = UtilSh.getString("username","");
        gender = UtilSh.getString("gender","");
        location = UtilSh.getString("location","");
        initUI();

        // Starting the service as well as binding to it keeps it running after this activity
        // unbinds in cleanUps.
        if (!isMyServiceRunning(WebCallService.class)) {
            startService(new Intent(this, WebCallService.class));
        }

        if (!mBound) {
             bindService(new Intent(this,WebCallService.class), mConnection, Context.BIND_AUTO_CREATE);
        }

        // The && short-circuits: the camera is checked only if audio is granted, and storage only
        // if both are. The first missing permission requests all three at once, and engine setup
        // then waits for onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) && checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
            checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
        }

        // Registering with InitAppClass routes the engine's events to this activity; onStop
        // removes the registration.
        appProCallAct = this;
        InitAppClass.getInstance().registerEventHandler(this);

    }

    /**
     * Returns true when the permission is already granted. Otherwise it asks for all of
     * REQUESTED_PERMISSIONS and returns false at once; the answer comes later in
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
     * All three permissions must be granted. For example, results [granted, granted, denied] show
     * the toast and close the screen. When all are granted and the service is bound, the engine
     * and local preview are set up; otherwise the service binding does it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQ_ID) {
            if (grantResults.length < REQUESTED_PERMISSIONS.length || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                        "/" + Manifest.permission.CAMERA +
                        "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                finish();
                return;
            }

            // Here we continue only if all permissions are granted.
            if (mBound) initEngineAndJoinChannel();
        }
    }

    private boolean hasAllPermissions() {
        for (String permission : REQUESTED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the class name with every running service the ActivityManager reports, so onCreate
     * calls startService only when no match is found.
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
     * Engine callbacks arrive off the UI thread, so every view change is posted. The block runs
     * only when the reported width equals 1. It then starts the duration counter, swaps the ring
     * frame for the control panel, and sets call_connected, which stops the countdown on its next
     * tick; finally it attaches the remote renderer for uid.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(width == 1) {
                    remotevDStart = true;
                    StartTime = SystemClock.uptimeMillis();
                    call_ring_fram.setVisibility(View.GONE);
                    control_panel.setVisibility(View.VISIBLE);
                    call_connected = true;
                    GlobalAppFunc.resetPrimeTimer = true;
                    mService.pairUsername = call_answer_user;
                    setupRemoteVideo(uid);
                }
            }
        });
    }


    /**
     * Only the answering side reacts: after it joins, it tells the caller through the service that
     * the call was picked up. The calling side does nothing here.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("finish_step","user join");
                if(!call_type.equals("outgoing")) {
                    mService.emitCallAgrReceive(call_answer_user);
                }
            }
        });
    }

    /**
     * When the partner leaves, self_call_dis is set to false so the saved log reads "Partner
     * Disconnected"; then the remote view is removed and the screen closes, and onStop finishes
     * the teardown.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("finish_step","user offline");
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
                Log.e("Connection_Sate",state+" "+reason);
            }
        });
    }

    /**
     * Engine statistics arrive periodically; totalDuration counts seconds since joining, and it is
     * shown only after the first remote frame has set remotevDStart.
     */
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

    /**
     * Face detection is turned on in initializeEngine. This runs on the engine's thread and only
     * ever raises shwFace to 1; initUI is the only place that sets it back to 0.
     */
    @Override
    public void onFacePositionChanged(int imageWidth, int imageHeight, IRtcEngineEventHandler.AgoraFacePositionInfo[] infos) {
        if(infos.length > 0) {
            shwFace = 1;
        }
    }


    /**
     * Called for each first decoded remote stream. If a child view is already tagged with this
     * uid, it returns so renderers do not pile up. Otherwise it creates a SurfaceView, adds it,
     * binds it to the uid in hidden mode (scaled to fill the container and cropped) and tags it
     * with the uid.
     */
    private void setupRemoteVideo(int uid) {
        int count = mRemoteContainer.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = mRemoteContainer.getChildAt(i);
            // setTag(uid) stores a boxed Integer, so the type is checked before unboxing; views
            // with other tags are skipped.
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


    private void removeRemoteVideo() {
        if (mRemoteView != null) {
            mRemoteContainer.removeView(mRemoteView);
        }
        mRemoteView = null;
    }




    /**
     * Turns whole seconds into "m:ss". For example, 135 gives Minutes 2 and seconds 15, shown as
     * "2:15". It also decides when the call counts for logging: call_log_set becomes true once
     * Minutes passes minute_track, or once when the first minute reaches 12 seconds.
     */
    private void setDurationCounter(int TimeBuff) {
        call_duration_text.setVisibility(View.VISIBLE);
        UpdateTime = TimeBuff;
        int seconds = UpdateTime % 60;
        Minutes = UpdateTime / 60;

        String call_duration_text_first = Minutes + ":" + String.format("%02d", seconds);
        // With minute_track at 0, any call of a minute or more sets call_log_set on every tick;
        // the 12-second branch below covers shorter calls, and firstCallCalled lets it run only
        // once.
        if(Minutes > this.minute_track) {
            call_log_set = true;
        }else if(Minutes == 0 && seconds >= 12 && !firstCallCalled) {
            firstCallCalled = true;
            call_log_set = true;
        }
        // The first tick writes "0:00", which differs from the "00:00" initial value, so
        // insertCovEndCall saves a log entry for any call whose counter has started.
        call_duration = call_duration_text_first;

        call_duration_text.setText(call_duration_text_first);
    }




    /**
     * Gates onRtcStats so the counter starts only when the partner's video is actually shown, not
     * at the moment of joining.
     */
    private boolean remotevDStart = false;
    int shwFace;

    /**
     * Binds all views and listeners, builds the chat sheet once for reuse, fills the partner's
     * name, flag and picture from the Intent, and puts the screen into calling or ringing mode. It
     * expects the extras caller_name, caller_location (at least two letters) and caller_image to
     * be present.
     */
    private void initUI() {
        mLocalContainer = findViewById(R.id.local_video_view_container);
        mRemoteContainer = findViewById(R.id.remote_video_view_container);
        parent_rel = findViewById(R.id.parent_rel);

        mCallBtn = findViewById(R.id.btn_call);
        mMuteBtn = findViewById(R.id.btn_mute);
        mSwitchCameraBtn = findViewById(R.id.btn_switch_camera);

        control_panel = findViewById(R.id.control_panel);
        // The call controls stay hidden until onFirstRemoteVideoDecoded shows them.
        control_panel.setVisibility(View.GONE);




        mLocalContainer.setOnTouchListener(onTouchListener());
        gift_coin_received = findViewById(R.id.gift_coin_received);
        gift_received = findViewById(R.id.gift_received);



        report_user = findViewById(R.id.report_user);
        report_user.setOnClickListener(this);
        scale = getResources().getDisplayMetrics().density;
        chat_message_container = findViewById(R.id.chat_message_container);



        // The chat sheet is inflated a single time and reused by onChatClicked; its send button is
        // handled in onClick.
        txtMsgDialogView = getLayoutInflater().inflate(R.layout.btm_chat_sheet,null);
        text_message_edt = txtMsgDialogView.findViewById(R.id.text_message_edt);
        send_chat_text = txtMsgDialogView.findViewById(R.id.send_chat_text);
        send_chat_text.setOnClickListener(this);
        txtMsgDialog = new BottomSheetDialog(this, R.style.DialogStyle);
        txtMsgDialog.setContentView(txtMsgDialogView);



        accept_friend_request = findViewById(R.id.accept_friend_request);
        friend_request_ll = findViewById(R.id.friend_request_ll);

        // The friend-request bar starts hidden and shifted to the right by its width.
        friend_request_ll.setVisibility(View.GONE);
        slideRight(friend_request_ll);
        like_user = findViewById(R.id.like_user);
        send_friend_request = findViewById(R.id.send_friend_request);
        send_friend_request.setOnClickListener(this);
        accept_friend_request.setOnClickListener(this);
        like_user.setOnClickListener(this);


        // MediaPlayer.create returns null when it cannot prepare the sound; the later stop checks
        // allow for that.
        ringtone = MediaPlayer.create(AppRandPvtCallAgr.this, R.raw.call_phone_ring);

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


        // Country code letters mapped to regional indicator symbols form the flag emoji
        Locale l = new Locale("", caller_location);
        // A Locale with only a country code gives that country's name in the device language.
        String locationName = l.getDisplayCountry();
        // Each uppercase letter is moved into the regional-indicator range. For example, 'I' is
        // 0x49; 0x49 - 0x41 = 8, and 8 + 0x1F1E6 = 0x1F1EE. 'N' becomes 0x1F1F3, and the pair
        // shows as one flag. codePointAt throws if the code is shorter than two characters.
        int firstChar = Character.codePointAt(caller_location, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(caller_location, 1) - asciiOffset + flagOffset;
        String fle =  new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
        fle += ""+" "+locationName;



        target_user_location.setText(fle);

        call_gender = intent.getIntExtra("caller_gender",0);
        caller_image = intent.getStringExtra("caller_image");
        caller_lang = intent.getStringExtra("caller_lang");


        // An empty image string shows a gender default (1 picks the girl drawable, anything else
        // the boy drawable). Otherwise the URL loads with that default as its placeholder, cropped
        // to a circle.
        if(caller_image.equals("")) {
            if(call_gender == 1) {
                Glide.with(AppRandPvtCallAgr.this).load(R.drawable.ic_girl).circleCrop().into(target_user_pic);
            }else {
                Glide.with(AppRandPvtCallAgr.this).load(R.drawable.ic_boy).circleCrop().into(target_user_pic);
            }
        }else  {
            if(call_gender == 1) {
                Glide.with(AppRandPvtCallAgr.this).load(caller_image).placeholder(R.drawable.ic_girl).circleCrop().into(target_user_pic);
            }else {
                Glide.with(AppRandPvtCallAgr.this).load(caller_image).placeholder(R.drawable.ic_boy).circleCrop().into(target_user_pic);
            }
        }

        // A caller sees no accept button and a silent countdown that ends the call on timeout. The
        // person receiving the call hears the ringtone and gets an accept button, and that
        // countdown only stops the ringing.
        if(call_type.equals("outgoing")) {
            btn_ring_accept.setVisibility(View.GONE);
            waitingToConnect(false);
        }else {
            btn_ring_accept.setVisibility(View.VISIBLE);
            call_status.setText("Incoming Call ..");
            ringtone.start();
            waitingToConnect(true);
        }

        shwFace = 0;

        // Auto-answer goes through the same accept branch of onClick as a real tap, so it behaves
        // the same way.
        if(caller_accept) {
            btn_ring_accept.performClick();
        }
    }

    /**
     * is_Disconnected becomes true once a reject or disconnect has been sent or received, and
     * onStop skips its own reject then.
     */
    boolean is_Disconnected = false,hangup_Called=false;
    /**
     * Starts true, meaning this user ended the call; a partner-side offline or disconnect sets it
     * to false. It chooses the log wording and the flag sent by cleanUps.
     */
    boolean self_call_dis = true;

    /**
     * Routes every registered button by comparing view ids, since one listener serves the ring
     * buttons, report, chat send, like and the friend-request buttons.
     */
    @Override
    public void onClick(View v) {
        int view_id = v.getId();
        // Hanging up before the call connects tells the server who gave up, with
        // "caller_disconnect" or "receiver_disconnect"; after it connects, no such message is
        // sent. The reject always goes to the partner, and mCallEnd is set before endCall so that
        // onStop does not tear down again.
        if(view_id == btn_ring_end.getId()) {

            GlobalAppFunc.resetPrimeTimer = true;
            is_Disconnected = true;
            hangup_Called =true;
            if(call_type.equals("outgoing") && !call_connected) {
                GlobalAppFunc.sendMessageToServer("caller_disconnect",0,"",2,call_answer_user);
            }else if(!call_type.equals("outgoing") && !call_connected){
                GlobalAppFunc.sendMessageToServer("receiver_disconnect",0,"",2,call_answer_user);
            }

            mService.emitCallReject(call_answer_user);

            if(ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            mCallEnd =true;
            endCall();

            overridePendingTransition(0, 0);
        }else if(view_id == btn_ring_accept.getId()) {
            if(!call_type.equals("outgoing")) {
                joinChannel();
            }
            btn_ring_accept.setVisibility(View.GONE);

            if(ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }

            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            call_status.setText("Connecting ..");
            if(!call_type.equals("outgoing")) {
                // For an incoming call, resets GlobalAppFunc.CntNotRec to 0, but only when
                // GlobalAppFunc.IsVeri is 1.
                if(GlobalAppFunc.IsVeri == 1) {
                    GlobalAppFunc.CntNotRec =0;
                }
            }
        }else if(view_id == report_user.getId()) {
                // A new report sheet is built on each tap. Each option closes it and sends its own
                // reason code: "4", "3", "2", "1" or "0", in the order the views are looked up.
                View v1 = getLayoutInflater().inflate(R.layout.btm_report_sheet,null);
                TextView porno = v1.findViewById(R.id.porno);
                TextView fakeGen = v1.findViewById(R.id.fakeGen);
                TextView spamUsr = v1.findViewById(R.id.spamUsr);
                TextView langUsr = v1.findViewById(R.id.langUsr);
                TextView other = v1.findViewById(R.id.other);
                BottomSheetDialog dialog = new BottomSheetDialog(this);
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

                dialog.setContentView(v1);
                dialog.show();

        }else if (view_id == send_chat_text.getId()) {
            String text_message = text_message_edt.getText().toString();

            if (!text_message.trim().equals("")) {

                if(!GlobalAppFunc.usrLang.equals(caller_lang)) {
                    text_message_edt.setText("");
                    final View vd_chat_msg_send = getLayoutInflater().inflate(R.layout.vd_chat_msg_send,null);
                    GlobalAppFunc.submit_tt_glb(text_message,caller_lang,AppRandPvtCallAgr.this,vd_chat_msg_send,chat_message_container,"rand_pvt_call_girl");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = this.getCurrentFocus();
                    // To hide the keyboard  from activity
                    if (view != null) {
                        imm.hideSoftInputFromWindow(vd_chat_msg_send.getWindowToken(), 0);
                    }
                    if(txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }
                }else {
                    text_message_edt.setText("");
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    final TextView textView = new TextView(AppRandPvtCallAgr.this);
                    // Sizes are in dp and rounded to pixels: margin 10, maximum width 220, padding
                    // 8. For example, at density 3.0 the width is 220 * 3.0 + 0.5 = 660.5, which
                    // becomes 660 px.
                    layoutParams.setMargins(0,0,0, (int) (10 * scale + 0.5f));

                    textView.setLayoutParams(layoutParams);
                    textView.setMaxWidth((int) (220 * scale + 0.5f));
                    textView.setMaxLines(3);
                    textView.setPadding((int) (8 * scale + 0.5f),(int) (8 * scale + 0.5f),(int) (8 * scale+0.5f),(int) (8 * scale+0.5f));
                    textView.setText(text_message);
                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                    textView.setBackgroundResource(R.drawable.rnd_call_chat_bck2);
                    chat_message_container.addView(textView);

                    mService.emitTextMessage(text_message,"",0);


                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Sent bubbles clear themselves after 15 seconds so the overlay does not fill
                    // up.
                    textView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chat_message_container.removeView(textView);
                            textView.removeCallbacks(null);
                        }
                    },15000);
                    View view = this.getCurrentFocus();
                    // To hide the keyboard  from activity
                    if (view != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    if(txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }
                }
            }
        } else if(view_id == like_user.getId()) {
            like_user.setVisibility(View.GONE);
            mService.emitUserLike();
            likePartner();
        } else if(view_id == send_friend_request.getId() || view_id == accept_friend_request.getId()) {
            onFrindReq();
        }
    }


    /**
     * runOnUiThread runs the tick at once when called on the UI thread, and each later tick is
     * reposted after 1000 ms. waiting_count starts at 20, so the 20th tick, about 19 seconds in,
     * reaches 0. Until then a stopped ringtone is restarted so the ring loops. A connected call
     * stops the loop at its next tick.
     */
    public void waitingToConnect(final boolean ringTonePlay) {
        runOnUiThread(runnable = new Runnable() {
            @Override
            public void run() {
                if (!call_connected) {
                    waiting_count -= 1;
                    if (waiting_count == 0) {
                        // On timeout, the receiving side only goes quiet and keeps its accept
                        // button. The calling side reports "ring_time_out", rejects and closes.
                        if (ringTonePlay) {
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
                    }else {
                        if (ringtone != null && ringTonePlay) {
                            if(!ringtone.isPlaying()) {
                                ringtone.start();
                            }
                        }
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    if (ringTonePlay) {
                        if (ringtone != null && ringtone.isPlaying()) {
                            ringtone.stop();
                        }
                    }
                    handler.removeCallbacks(this);
                }
            }
        });
    }




    /**
     * Both toast helpers post to the UI thread, so network callbacks and other threads can call
     * them.
     */
    private void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showShortToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The order matters: the engine must exist before the video settings, and both before the
     * local renderer is bound. Nothing here joins a channel.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
    }

    /**
     * Uses the engine shared through InitAppClass, which also unregisters events and leaves
     * channels, so this screen does not own it. Broadcaster role with the communication profile
     * suits a two-way call, and face detection feeds onFacePositionChanged. Any failure is turned
     * into a RuntimeException, which crashes the screen.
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

    private void setupVideoConfig() {
        mRtcEngine.enableVideo();

        // Sends 640x360 video at 15 fps, locked to portrait so the picture does not turn with the
        // device.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360,  VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    /**
     * setZOrderMediaOverlay puts the small local SurfaceView above the remote one; uid 0 in the
     * VideoCanvas stands for the local user.
     */
    private void setupLocalVideo() {
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        mLocalView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalView);
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }

    /**
     * Both sides end up in a channel named after the receiver. For example, if user 2001 calls
     * 1045, the caller joins "ch-1045" with call_answer_user 1045, and the receiver joins "ch-"
     * plus its own username, also "ch-1045". username must be numeric, because it is parsed into
     * the engine uid.
     */
    private void joinChannel() {
        String token = c_tok;
        // A null or empty c_tok joins without a token.
        if (TextUtils.isEmpty(token) || TextUtils.equals(token, "")) {
            token = null; // default, no token
        }
        if(call_type.equals("outgoing")) {
            mRtcEngine.joinChannel(token, "ch-" + call_answer_user, "Extra Optional Data", Integer.parseInt(username));
        }else if(call_type.equals("incoming")) {
            tokForCall();
        }

    }

    /**
     * Leaving goes through InitAppClass, which holds the shared engine, not through mRtcEngine.
     */
    private void leaveChannel() {
        InitAppClass.getInstance().chLeave();
    }


    public void onLocalAudioMuteClicked(View view) {
        mMuted = !mMuted;
        mRtcEngine.muteLocalAudioStream(mMuted);
    }

    /**
     * Clearing focus and then requesting it again makes requestFocus return true, so the keyboard
     * opens with the sheet.
     */
    public void onChatClicked(View view) {
        if(txtMsgDialog != null) {
            txtMsgDialog.show();
            text_message_edt.clearFocus();
            if(text_message_edt.requestFocus()){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text_message_edt, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }


    public void onSwitchCameraClicked(View view) {
        mRtcEngine.switchCamera();
    }

    /**
     * Builds a new gift sheet on each tap, a grid five columns wide. The adapter gets this
     * activity as its listener and the dialog itself, and a choice returns through onItemClick.
     */
    public void onGiftClicked(View view) {
        View view1 = getLayoutInflater().inflate(R.layout.dwn_shet_stiker,null);

        recyclerView = view1.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(  AppRandPvtCallAgr.this, 5);
        recyclerView.setLayoutManager(mLayoutManager);

        AppItemOffsetDecoration itemDecoration = new AppItemOffsetDecoration(this, R.dimen.space_3);
        recyclerView.addItemDecoration(itemDecoration);

        dialogGift = new BottomSheetDialog(AppRandPvtCallAgr.this);
        dialogGift.setContentView(view1);


        giftMessageAdpter = new AppStikerAdapter(AppRandPvtCallAgr.this,AppRandPvtCallAgr.this,dialogGift);
        recyclerView.setAdapter(giftMessageAdpter);
        dialogGift.show();
    }


    /**
     * Toggles between starting and ending. Ending also finishes the activity, so the start branch
     * runs only when mCallEnd is already true while the screen is still open.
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

    /**
     * Sends a friend request to the current partner using the caller details from the Intent, with
     * is_verified 0.
     */
    public void onFrindReq() {
        getFriendRequest(call_answer_user,username,caller_name,String.valueOf(call_gender),String.valueOf(caller_age),caller_location,caller_image,0);
    }

    /**
     * The preview must be bound again before joining, because endCall and removeLocalVideo remove
     * it.
     */
    private void startCall() {
        setupLocalVideo();
        joinChannel();
    }

    /**
     * The shared teardown for hang-up, remote disconnect and onStop: it removes both renderers,
     * leaves the channel and finishes without a transition animation.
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


    /**
     * The signalling callbacks from here down to onWarning override interface methods but do
     * nothing on this screen; the media runs entirely through the RTC engine.
     */
    @Override
    public void onNewCall(JSONObject data) {

    }


    @Override
    public void onNewPeerJoined(JSONObject data) {

    }

    @Override
    public void onRemoteHangUp(String msg) {

    }

    @Override
    public void onOfferReceived(JSONObject data) {

    }

    @Override
    public void onAnswerReceived(JSONObject data) {

    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {

    }

    @Override
    public void onCreatedRoom() {

    }

    @Override
    public void onJoinedRoom(JSONObject user) {

    }

    @Override
    public void onTryToStart() {

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {

    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {

    }

    @Override
    public void onError(int err) {

    }

    @Override
    public void onWarning(int warn) {

    }

    /**
     * Any socket status other than "conn" ends the screen with an "Unable to connect" toast.
     */
    @Override
    public void onScoConnStatus(String sock_status) {
        if(sock_status.equals("conn")) {
            Log.e("scok_stat","new connected");
        }else {
            Log.e("scok_stat","error connected");
            showShortToast("Unable to connect");
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Back presses are swallowed, so the call can only end through hang-up, a disconnect or the
     * activity stopping.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCallReceive(String remote_user) {




    }

    /**
     * The partner or the server ended the call. "user_busy" and "user_not_available" show a toast
     * and are reported to the server; any other value only tears down. Clearing and nulling the
     * handler cancels the ring countdown before endCall.
     */
    @Override
    public void onCallDisconnect(final String remote_user) {
        runOnUiThread(() -> {
            GlobalAppFunc.pvt_call_rec = 0;
            self_call_dis =false;
            is_Disconnected = true;



            if(remote_user.equals("user_busy")) {
                Toast.makeText(AppRandPvtCallAgr.this,"User busy on another call",Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_busy",0,"",2,call_answer_user);
            }else if(remote_user.equals("user_not_available")) {
                Toast.makeText(AppRandPvtCallAgr.this,"User is offline",Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_not_available",0,"",2,call_answer_user);
            }

            if(ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }

            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
                // Setting it to null makes cleanUps skip the handler later.
                handler = null;
            }



            hangup_Called = true;
            endCall();


        });
    }



    /**
     * Saves a conversation row for the partner, with age fixed at 18, verified 1 and not yet a
     * friend. It adds a type-3 message only when that user has no messages, so repeated requests
     * never add more. JSON errors are ignored.
     */
    @Override
    public void onReceivedFriendRequest(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id",call_answer_user);
            json.put("name",caller_name);
            json.put("gender",call_gender);
            json.put("age",18);
            json.put("location",caller_location);
            json.put("image",caller_image);
            json.put("is_verified",1);
            json.put("is_friend",0);
            db.insertConversation(json);

            int m_id = db.cntMessage(call_answer_user);

            if(m_id == 0) {
                JSONObject messageJson = new JSONObject();
                messageJson.put("user_id",call_answer_user);
                messageJson.put("send_or_receive",0);
                messageJson.put("message_type",3);
                messageJson.put("real_message_or_path","");
                messageJson.put("converted_message","");
                messageJson.put("is_converted",0);
                messageJson.put("read_status",1);
                db.insertMessage(messageJson);
            }
        }catch (JSONException ex) {}
    }

    /**
     * With is_convert 0 the bubble shows send_msg. With 1 it shows real_msg, plus send_msg under a
     * separator when that is not empty. A missing key throws, which is caught, and nothing is
     * shown. Bubbles remove themselves after 15 seconds.
     */
    @Override
    public void onReceivedTextMessage(final JSONObject text_msg) {
        runOnUiThread(() -> {
            try {
                String real_message = text_msg.getString("real_msg");
                String converted_message = text_msg.getString("send_msg");
                int is_convert = text_msg.getInt("is_convert");
                String msg_to_show= "";

                if(is_convert == 0) {
                    msg_to_show = converted_message;
                }else {
                    msg_to_show = real_message;
                }
                final View vd_msg_rec = getLayoutInflater().inflate(R.layout.vd_chat_msg_rec,null);
                final TextView vd_text_message_body = vd_msg_rec.findViewById(R.id.text_message_body);
                final TextView vd_converted_text_message_body = vd_msg_rec.findViewById(R.id.converted_text_message_body);
                final View vd_converted_separator = vd_msg_rec.findViewById(R.id.converted_separator);
                vd_text_message_body.setText(msg_to_show);
                vd_converted_text_message_body.setVisibility(View.GONE);
                vd_converted_separator.setVisibility(View.GONE);
                if(is_convert == 1 && !converted_message.equals("")) {
                    vd_converted_text_message_body.setText(converted_message);
                    vd_converted_text_message_body.setVisibility(View.VISIBLE);
                    vd_converted_separator.setVisibility(View.VISIBLE);
                }
                chat_message_container.addView(vd_msg_rec);


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                vd_msg_rec.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chat_message_container.removeView(vd_msg_rec);

                    }
                },15000);

            }catch (Exception ex) { }
        });
    }



    /**
     * Two chained zoom animations: liked_show zooms in over 300 ms, then like_spark over 200 ms,
     * and 200 ms later both are hidden again.
     */
    @Override
    public void onReceivedLike(final String from_username) {
        runOnUiThread(() -> {
            final View liked_show = findViewById(R.id.liked_show);
            liked_show.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn)
                    .duration(300)
                    .repeat(0)
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {

                            findViewById(R.id.like_spark).setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.ZoomIn)
                                    .duration(200)
                                    .repeat(0)
                                    .onEnd(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            // The handler field is nulled at call end, so this
                                            // hide step is posted on the spark view itself.
                                            findViewById(R.id.like_spark).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    findViewById(R.id.like_spark).setVisibility(View.INVISIBLE);
                                                    findViewById(R.id.liked_show).setVisibility(View.INVISIBLE);
                                                }
                                            },200);
                                        }
                                    })
                                    .playOn(findViewById(R.id.like_spark));

                        }
                    })
                    .playOn(findViewById(R.id.liked_show));

        });
    }

    /**
     * Unknown gift ids (index below 0) are ignored. The receiver is credited the cost minus 40
     * percent, with the int cast cutting off the fraction: a cost of 50 gives 50 - 20.0 = 30, and
     * a cost of 7 gives 7 - 2.8 = 4.2, which becomes 4. The new balance is saved right away.
     */
    @Override
    public void onReceivedGift(final JSONObject msg) {
        runOnUiThread(() -> {
            try {

                int gt_id = GlobalAppFunc.getGiftId(msg.getInt("gift_id"));
                if(gt_id >= 0) {
                    String gift_name = GlobalAppFunc.GIFT_LIST.getJSONObject(gt_id).getString("id");
                    int gift_coin = GlobalAppFunc.GIFT_LIST.getJSONObject(gt_id).getInt("c");
                    String  mDrawableName="gft_"+gift_name;
                    String imagePackageName = getPackageName()+":drawable/"+mDrawableName;
                    int received_coin = (int) (gift_coin - (gift_coin* 0.4));
                    coins += received_coin;
                    UtilSh.putValue("coins",coins);
                    UtilSh.save();

                    // The picture is looked up by resource name ("gft_" plus the gift's id);
                    // getIdentifier returns 0 when no such drawable exists.
                    int resID = getResources().getIdentifier(imagePackageName, null, null);
                    final ImageView gift_received = findViewById(R.id.gift_received);
                    gift_received.setImageResource(resID);
                    gift_received.setVisibility(View.VISIBLE);
                    gift_coin_received.setText(received_coin+" Gift coin Received");

                    // The gift icon zooms in over 3 s, then zooms out over 1 s after a 1 s pause,
                    // and is hidden at the end. The coin text runs beside it: it slides in over 4
                    // s and slides out after 2 s.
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
            }catch (Exception ex){
            }
        });
    }

    int coins = 0;
    /**
     * Number of one-second ticks waitingToConnect counts before it treats the ring as timed out.
     */
    int waiting_count = 20;
    /**
     * chargeForCall makes its network request only when this is true.
     */
    boolean is_chargeable = false;

    /**
     * Called from onDestroy. A connected call that reached call_log_set is reported to
     * pvtRandCallDisc, with direction flag 0 for incoming and 1 for outgoing, and self_call_dis as
     * 1 or 0. The receiver then goes to AppUsrActivity; the caller goes to the rating screen only
     * when premium. It always stops handler work and unbinds the service.
     */
    private void cleanUps() {
        int self_call_dis_val = self_call_dis ? 1 : 0;
        int call_connected_val;
        // call_connected_val is assigned inside each condition, so every branch that uses it sets
        // it before the call.
        if(!call_type.equals("outgoing") && ((call_connected_val = call_connected ? 1 : 0) != 0) && call_log_set) {
            GlobalAppFunc.pvtRandCallDisc(call_answer_user,username,String.valueOf(UpdateTime),self_call_dis_val,0,call_connected_val,new_call_id);
            Intent callIntent = new Intent(this, AppUsrActivity.class);
            callIntent.putExtra("from_pvt",call_duration);
            callIntent.putExtra("call_id",new_call_id);
            startActivity(callIntent);
        }else if((call_connected_val = call_connected ? 1 : 0) != 0 && call_log_set){
            GlobalAppFunc.pvtRandCallDisc(call_answer_user,username,String.valueOf(UpdateTime),self_call_dis_val,1,call_connected_val,new_call_id);
            if(GlobalAppFunc.IsPremium == 1) {
                Intent callIntent = new Intent(this, AppPvtCallRateActivity.class);
                callIntent.putExtra("from_pvt",call_duration);
                callIntent.putExtra("call_id",new_call_id);
                startActivity(callIntent);
            }

        }

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }




    /**
     * Becomes true once the call reaches 12 seconds, or through chargeForCall; without it cleanUps
     * sends no call record.
     */
    boolean call_log_set = false;

    /**
     * Parameters pile up in AppReqEncrypt through AddToList and are collected by GetData, so all
     * fields must be added before the call. Each request sends a token made for its endpoint name,
     * and a status-1 reply stores the next token under the same name through setValTok. Failures
     * and bad replies are silent.
     */
    private void sendReportUsr(String reason) {
        AppRetInt retroInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("reporting_user",username);
        AppReqEncrypt.AddToList("reported_user",call_answer_user);
        AppReqEncrypt.AddToList("reason",reason);


        Call<ResponseBody> call = retroInt.AppuserReport(GlobalAppFunc.createToken("userReport"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String res_data = response.body().string();
                        res_data = GlobalAppFunc.decryptReply(res_data);
                        JSONObject json = new JSONObject(res_data);
                        int status = json.getInt("status");
                        if(status == 1) {
                            GlobalAppFunc.setValTok("userReport",json.getString("token"));
                            showShortToast("Report Submitted");
                        }
                    }catch (Exception ex) {

                    }
                }

            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

            }

        });

    }


    /**
     * Works only once the service is bound. The toast appears at once, before the server has
     * confirmed the gift.
     */
    @Override
    public void onItemClick(String  gift_position) {
        if(mService != null) {
            sendGift(gift_position);
            if(dialogGift != null) {
                dialogGift.dismiss();
            }
            showShortToast("Gift has been sent");
        }
    }


    /**
     * The server's reply holds the new balance, which replaces the local one. The peer is told
     * about the gift only after the server accepts it, and gid must be numeric for that emit.
     */
    private void sendGift(String gid) {
        AppRetInt retroInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("gift_from",username);
        AppReqEncrypt.AddToList("gift_to",call_answer_user);
        AppReqEncrypt.AddToList("gift_id",gid);


        Call<ResponseBody> call = retroInt.AppsendingGift(GlobalAppFunc.createToken("sendingGift"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String res_data = response.body().string();
                        res_data = GlobalAppFunc.decryptReply(res_data);
                        JSONObject json = new JSONObject(res_data);
                        int status = json.getInt("status");
                        if(status == 1) {
                            GlobalAppFunc.setValTok("sendingGift",json.getString("token"));
                            coins = json.getInt("points");
                            UtilSh.putValue("coins",coins);
                            UtilSh.save();

                            mService.emitGiftSend(Integer.parseInt(gid));

                        }
                    }catch (Exception ex) {

                    }
                }

            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

            }

        });

    }


    /**
     * Lets the 12-second rule in setDurationCounter fire only once per call.
     */
    boolean firstCallCalled = false;

    /**
     * Marks the call for logging, then, if chargeable, asks the server to charge. The first
     * request carries calling_start 1 and gets back log_id; later ones carry 0. A status other
     * than 1 means "Not enough coins" and ends the call, and so does any HTTP or network failure.
     */
    private void chargeForCall() {
        call_log_set = true;
        if(is_chargeable) {
            AppRetInt retroInt = AppRetClnt.getClient().create(AppRetInt.class);
            AppReqEncrypt.AddToList("user_id",username);
            AppReqEncrypt.AddToList("profile_id",call_answer_user);
            AppReqEncrypt.AddToList("calling_start",String.valueOf(calling_start));
            // On the first charge log_id is still null, and String.valueOf turns a null object
            // into the text "null".
            AppReqEncrypt.AddToList("log_id",String.valueOf(log_id));


            Call<ResponseBody> call = retroInt.AppchargeForCall(GlobalAppFunc.createToken("chargeForCall"),AppReqEncrypt.GetData());

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                    if (response.isSuccessful()) {
                        try {
                            String res_data = response.body().string();
                            res_data = GlobalAppFunc.decryptReply(res_data);
                            JSONObject json = new JSONObject(res_data);
                            int status = json.getInt("status");
                            if(status == 1) {
                                GlobalAppFunc.setValTok("chargeForCall",json.getString("token"));
                                coins = json.getInt("points");
                                UtilSh.putValue("coins",coins);
                                UtilSh.save();

                                if(calling_start == 1) {
                                    log_id = json.getString("log_id");
                                }
                                calling_start =0;

                            }else {
                                showLongToast("Not enough coins");
                                finish();
                            }
                        }catch (Exception ex) {

                        }
                    }else {
                        showLongToast("Something went to wrong");
                        finish();
                    }

                }
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    showLongToast("Something went to wrong");
                    finish();
                }

            });

        }
    }

    /**
     * Minute mark compared in setDurationCounter; at 0, every tick from one minute on sets
     * call_log_set.
     */
    int minute_track = 0;

    String new_call_id = "";

    /**
     * Used only when answering: it fetches an engine token, then joins "ch-" plus the user's own
     * saved username. A status other than 1, an HTTP error, a parsing exception or a network
     * failure shows a toast and closes the screen.
     */
    private void tokForCall() {
        AppRetInt retroInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id",username);


        Call<ResponseBody> call = retroInt.AppgetCallTok(GlobalAppFunc.createToken("getClTkn"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String res_data = response.body().string();
                        res_data = GlobalAppFunc.decryptReply(res_data);
                        JSONObject json = new JSONObject(res_data);
                        int status = json.getInt("status");
                        if(status == 1) {
                            GlobalAppFunc.setValTok("getClTkn",json.getString("token"));
                            String call_token = json.getString("call_token");
                            mRtcEngine.joinChannel(call_token, "ch-" + UtilSh.getString("username",""), "Extra Optional Data", Integer.parseInt(username));

                        }else {

                            showLongToast("Call Config Error");
                            finish();
                        }
                    }catch (Exception ex) {
                        showLongToast("Call Config Error");
                        finish();
                    }
                }else {
                    showLongToast("Something went to wrong");
                    finish();
                }

            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                showLongToast("Something went to wrong");
                finish();
            }

        });
    }

    /**
     * Runs every time the screen stops being visible, including after finish. Because it calls
     * endCall when the call is still running, leaving the app ends the call. It also stops engine
     * events, saves the log entry, refreshes credit, and rejects the partner unless a disconnect
     * was already sent or received or the service is not bound yet.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("finish_step","Stop");

        InitAppClass.getInstance().removeEventHandler(this);
        GlobalAppFunc.pvt_call_rec = 0;
        insertCovEndCall();
        GlobalAppFunc.getUsrCredit();
        if(!is_Disconnected && mService != null) {
            mService.emitCallReject(call_answer_user);
        }

        if(!mCallEnd) {
            mCallEnd =true;
            endCall();
        }

    }


    /**
     * onStop has normally set mCallEnd by now, so the channel is left here only if it has not.
     * cleanUps always runs, which is where the call is reported and the service unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("finish_step","Destroy");

        if(!mCallEnd) {
            leaveChannel();
        }
        cleanUps();
        if (ringtone != null) {
            ringtone.release();
            ringtone = null;
        }
        if (kl != null) {
            kl.reenableKeyguard();
        }
        if (appProCallAct == this) {
            appProCallAct = null;
        }

    }

    /**
     * Drags the preview by moving its margins with raw screen coordinates. For example, a
     * leftMargin of 40 touched at rawX 100 gives xDelta 60, and moving to 150 sets leftMargin 90.
     * The view must use RelativeLayout.LayoutParams, and returning true consumes every touch.
     */
    private View.OnTouchListener onTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)
                                view.getLayoutParams();
                        xDelta = x - lParams.leftMargin;
                        yDelta = y - lParams.topMargin;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                view.getLayoutParams();
                        layoutParams.leftMargin = x - xDelta;
                        layoutParams.topMargin = y - yDelta;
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
     * Emits text whose translation is ready, with converted flag 1, so the receiver shows both
     * versions.
     */
    public void sendConvertMsg(String sendMsg, String convertedMsg) {
        if(convertedMsg.equals("")) {
            convertedMsg = "";
        }
        mService.emitTextMessage(sendMsg,convertedMsg,1);
    }

    public static AppRandPvtCallAgr getInstance() {
        return appProCallAct;
    }


    /**
     * Runs from onStop. It saves nothing while call_duration is still "00:00", that is, when no
     * statistics tick has arrived. Otherwise it saves a type-2 message marked 0 for outgoing and 1
     * for incoming, such as "3:07 - You Disconnected", or "Partner Disconnected" when
     * self_call_dis is false.
     */
    public void insertCovEndCall() {

        if(!call_duration.equals("00:00")) {
            JSONObject json = new JSONObject();
            try {
                json.put("user_id",call_answer_user);
                json.put("name",caller_name);
                json.put("gender",call_gender);
                json.put("age",18);
                json.put("location",caller_location);
                json.put("image",caller_image);
                json.put("is_verified",1);
                json.put("is_friend",0);
                db.insertConversation(json);

                JSONObject messageJson = new JSONObject();
                if(call_type.equals("outgoing")) {
                    messageJson.put("send_or_receive",0);
                }else {
                    messageJson.put("send_or_receive",1);
                }
                messageJson.put("user_id",call_answer_user);

                messageJson.put("message_type",2);
                String user_disconnect = call_duration+" - Partner Disconnected";
                if(self_call_dis) {
                    user_disconnect = call_duration+" - You Disconnected";
                }
                messageJson.put("real_message_or_path",user_disconnect);
                messageJson.put("converted_message","");
                messageJson.put("is_converted",0);
                messageJson.put("read_status",1);
                db.insertMessage(messageJson);
            }catch (JSONException ex) {}
        }
    }

    /**
     * Makes the view visible and slides it in from one width to the right over 600 ms;
     * setFillAfter keeps it at the end position.
     */
    public void slideLeft(View view){
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                view.getWidth(),
                0,
                0,
                0);
        animate.setDuration(600);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    // slide the view from its current position to the right by its own width
    public void slideRight(View view){
        // Unlike slideLeft, this does not change visibility, and setFillAfter leaves the view
        // drawn at the shifted position.
        TranslateAnimation animate = new TranslateAnimation(
                0,
                view.getWidth(),
                0,
                0);
        animate.setDuration(600);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Saves the like on the server with from_act "video_main". The body is read without checking
     * isSuccessful, and any exception that follows is swallowed.
     */
    private void likePartner() {
        AppRetInt retroInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("like_from",username);
        AppReqEncrypt.AddToList("like_to",call_answer_user);
        AppReqEncrypt.AddToList("from_act","video_main");



        Call<ResponseBody> call = retroInt.AppupdateUserLike(GlobalAppFunc.createToken("updateUserLike"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    String res_data = response.body().string();
                    res_data = GlobalAppFunc.decryptReply(res_data);
                    JSONObject json = new JSONObject(res_data);

                    int status = json.getInt("status");
                    if(status == 1) {
                        GlobalAppFunc.setValTok("updateUserLike",json.getString("token"));
                    }
                }catch (Exception ex) {}

            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

            }

        });

    }

    /**
     * On status 1 the request button is disabled and its icon swapped. The server's "action" then
     * sets the is_friend value saved for the partner: requested 2, waiting 0, accepted 1, decline1
     * 3, decline2 4. "requested" also saves the new coin balance and notifies the partner.
     * "requested" and "waiting" add a placeholder message when the user has none.
     */
    private void getFriendRequest(String request_to, String fromDef,String caller_name,String caller_gender,String caller_age,String caller_location,String caller_image,int is_verified) {
        AppRetInt retroInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("request_from",fromDef);
        AppReqEncrypt.AddToList("request_to",request_to);
        AppReqEncrypt.AddToList("from_act","video_main");


        Call<ResponseBody> call = retroInt.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {


                if (response.isSuccessful()) {
                    try {
                        String res_data = response.body().string();
                        res_data = GlobalAppFunc.decryptReply(res_data);
                        JSONObject json = new JSONObject(res_data);

                        int status = json.getInt("status");
                        if(status == 1) {
                            send_friend_request.setClickable(false);
                            send_friend_request.setImageTintList(null);
                            send_friend_request.setImageResource(R.drawable.ic_man);
                            GlobalAppFunc.setValTok("manageFriendship",json.getString("token"));
                            String status_result = json.getString("action");
                            String lang = json.getString("lang");

                            if(status_result.equals("requested")) {
                                UtilSh.putValue("coins",json.getInt("coins"));
                                UtilSh.save();

                                JSONObject json1 = new JSONObject();
                                json1.put("user_id",request_to);
                                json1.put("name",caller_name);
                                json1.put("gender",caller_gender);
                                json1.put("age",caller_age);
                                json1.put("location",caller_location);
                                json1.put("image",caller_image);
                                json1.put("is_verified",is_verified);
                                json1.put("is_friend",2);
                                json1.put("lang",lang);



                                db.insertConversation(json1);
                                showLongToast("Request Sent");
                                mService.emitFriendRequest();
                                int m_id = db.cntMessage(request_to);

                                if(m_id == 0) {
                                    JSONObject messageJson = new JSONObject();
                                    messageJson.put("user_id",request_to);
                                    messageJson.put("send_or_receive",0);
                                    messageJson.put("message_type",3);
                                    messageJson.put("real_message_or_path","");
                                    messageJson.put("converted_message","");
                                    messageJson.put("is_converted",0);
                                    messageJson.put("read_status",1);
                                    db.insertMessage(messageJson);
                                }
                            }else if(status_result.equals("waiting")) {

                                JSONObject json1 = new JSONObject();
                                json1.put("user_id",request_to);
                                json1.put("name",caller_name);
                                json1.put("gender",caller_gender);
                                json1.put("age",caller_age);
                                json1.put("location",caller_location);
                                json1.put("image",caller_image);
                                json1.put("is_verified",is_verified);
                                json1.put("is_friend",0);
                                json1.put("lang",lang);
                                db.insertConversation(json1);

                                showLongToast("Request Waiting");
                                int m_id = db.cntMessage(request_to);

                                if(m_id == 0) {
                                    JSONObject messageJson = new JSONObject();
                                    messageJson.put("user_id",request_to);
                                    messageJson.put("send_or_receive",0);
                                    messageJson.put("message_type",3);
                                    messageJson.put("real_message_or_path","");
                                    messageJson.put("converted_message","");
                                    messageJson.put("is_converted",0);
                                    messageJson.put("read_status",1);
                                    db.insertMessage(messageJson);
                                }
                            }else if(status_result.equals("accepted")) {
                                JSONObject json1 = new JSONObject();
                                json1.put("user_id",request_to);
                                json1.put("name",caller_name);
                                json1.put("gender",caller_gender);
                                json1.put("age",caller_age);
                                json1.put("location",caller_location);
                                json1.put("image",caller_image);
                                json1.put("is_verified",is_verified);
                                json1.put("is_friend",1);
                                json1.put("lang",lang);
                                db.insertConversation(json1);
                                showLongToast("Already Request Accepted");
                            }else if(status_result.equals("decline1")) {
                                JSONObject json1 = new JSONObject();
                                json1.put("user_id",request_to);
                                json1.put("name",caller_name);
                                json1.put("gender",caller_gender);
                                json1.put("age",caller_age);
                                json1.put("location",caller_location);
                                json1.put("image",caller_image);
                                json1.put("is_verified",is_verified);
                                json1.put("is_friend",3);
                                json1.put("lang",lang);
                                db.insertConversation(json1);
                            }else if(status_result.equals("decline2")) {
                                JSONObject json1 = new JSONObject();
                                json1.put("user_id",request_to);
                                json1.put("name",caller_name);
                                json1.put("gender",caller_gender);
                                json1.put("age",caller_age);
                                json1.put("location",caller_location);
                                json1.put("image",caller_image);
                                json1.put("is_verified",is_verified);
                                json1.put("is_friend",4);
                                json1.put("lang",lang);
                                db.insertConversation(json1);
                            }


                        }
                    }catch (Exception e) {
                    }
                }


            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                showShortToast("Network Failure");

            }

        });

    }


    /**
     * Statistics and network-quality callbacks from here to the end override interface methods and
     * do nothing on this screen.
     */
    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {

    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

    }

    @Override
    public void onLastmileQuality(int quality) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

}
