/*
 * Runs one side of a private one-to-one video call. A bound WebCallService's socket carries the
 * call signalling, an RtcEngine from InitAppClass carries the audio and video, and server requests
 * bill the caller's coins while the call runs. onCreate reads the call details from the launching
 * Intent, starts and binds the service, and builds the ringing screen. Once the service connects,
 * the engine is set up and an outgoing call is announced; an incoming call joins the channel only
 * after the accept button is pressed. Engine callbacks then drive the screen, and onStop and
 * onDestroy end, log and report the call on every exit path.
 */
package com.ralrefen.android.Activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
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
import com.ralrefen.android.Helper.ScokConnLis;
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

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes socket signalling through the CallInter methods, RTC media events through the EventHandler
 * methods registered with InitAppClass, and socket state through the ScokConnLis methods. The
 * callbacks that touch views first move onto the main thread with runOnUiThread.
 */
public class AppPvtProCallActivity extends AppCompatActivity implements CallInter, android.view.View.OnClickListener, AppStikerAdapter.ItemListener, EventHandler,ScokConnLis {

    WebCallService mService;
    /**
     * True between onServiceConnected and unbinding. onCreate and onResume bind only while it is
     * false, and cleanUps unbinds only while it is true.
     */
    boolean mBound=false;
    /**
     * Holds "outgoing" or "incoming" as read from the Intent. Every branch compares against these
     * exact strings, so the launching Intent must carry the call_type extra.
     */
    String call_type="outgoing";
    String call_answer_user,caller_name,caller_location,caller_image,gender,location,caller_lang;
    String username;
    int coins=0;
    private SurfaceView mLocalView;
    private SurfaceView mRemoteView;
    private ImageView mCallBtn;
    private ImageView mMuteBtn;
    private ImageView mSwitchCameraBtn;
    private RtcEngine mRtcEngine;
    int call_gender=0;
    boolean is_chargeable=false;
    /**
     * Ticks left before an unanswered call times out. waitingToConnect lowers it once per second
     * and acts when it reaches 0.
     */
    int waiting_count=20;
    Handler handler;
    /**
     * Set once the peer has been told the call is over, either by an emitted reject or by a server
     * disconnect, so onStop does not emit a second reject.
     */
    boolean is_Disconnected=false;
    boolean hangup_Called=false;

    long MillisecondTime;
    long StartTime;
    long TimeBuff;

    /**
     * self_call_dis stays true unless the remote user goes offline first, and it picks the "You
     * Disconnected" or "Partner Disconnected" log text. call_log_set turns true on the first
     * chargeForMtchCall and gates the server report in cleanUps.
     */
    boolean self_call_dis=true,call_log_set=false;

    ViewGroup parent_rel;

    private int xDelta;
    private int yDelta;

    /**
     * The last whole minute already billed. setDurationCounter charges again only when the elapsed
     * minutes exceed it.
     */
    int minute_track=0;

    /**
     * Coins per minute for the caller. It stays 0 unless the Intent carries is_chargeable, and
     * defaults to 100 when that extra is present without call_rate.
     */
    int call_rate=0;

    /**
     * initUI turns each letter of caller_location into a flag code point: the letter's code point
     * minus asciiOffset, plus flagOffset.
     */
    int flagOffset=127462;
    int asciiOffset=65;

    private BroadcastReceiver ConnectivityReceiver = null;

    private FrameLayout mLocalContainer;
    FrameLayout call_ring_fram;
    LinearLayout call_information;

    private RelativeLayout mRemoteContainer;
    private boolean mMuted;
    private RelativeLayout control_panel;
    /**
     * The last created instance, set in onCreate, cleared in onDestroy and returned by getInstance
     * to code outside this class.
     */
    static AppPvtProCallActivity appProCallAct;



    public static AppPvtProCallActivity getInstance(){
        return appProCallAct;
    }


    ImageView btn_ring_end,btn_ring_accept;
    TextView target_user_name,call_status,target_user_location,call_duration_text,remaing_time_deduct,gift_coin_received;
    ImageView target_user_pic,gift_received,report_user;

    /**
     * Elapsed time as text. It stays "00:00" until the duration counter first runs, and
     * insertCovEndCall uses that exact value to skip calls that never got remote video.
     */
    String call_duration="00:00";

    BottomSheetDialog dialogGift,txtMsgDialog;

    AppStikerAdapter giftMessageAdpter;

    View txtMsgDialogView;
    float scale;
    LinearLayout chat_message_container;
    EditText text_message_edt;
    ImageView send_chat_text;

    /**
     * True once the call has been torn down. onStop and onDestroy check it so endCall and
     * leaveChannel are not repeated, and onCallClicked toggles on it.
     */
    private boolean mCallEnd;

    private boolean caller_accept;

    MediaPlayer ringtone;


    //incall use
    ImageView partner_image_inside;
    TextView partner_name_inside,partner_location_inside;
    //incall use

    PowerManager.WakeLock wakeLock;

    KeyguardManager.KeyguardLock keyguardLock;

    Intent intent;

    /**
     * Links the activity to WebCallService. The service must be connected before any socket emit,
     * since most handlers here dereference mService.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Gives the service the peer's username before the callbacks are attached.
            mService.pairUsername=call_answer_user;
            // Registers this activity for signalling and connection callbacks, so events such as
            // onCallDisconnect and getConnSoc reach it.
            mService.setCallbacks(AppPvtProCallActivity.this);
            mService.setSocConnCall(AppPvtProCallActivity.this);
            // Engine setup waits for the binding because announcing an outgoing call needs the
            // service's socket, and for the permissions; if they are still being asked,
            // onRequestPermissionsResult starts it, so the call is announced once.
            if (ContextCompat.checkSelfPermission(AppPvtProCallActivity.this, REQUESTED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(AppPvtProCallActivity.this, REQUESTED_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(AppPvtProCallActivity.this, REQUESTED_PERMISSIONS[2]) == PackageManager.PERMISSION_GRANTED) {
                initEngineAndJoinChannel();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mBound = false;
        }
    };

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup must come before setContentView; requestWindowFeature in particular has to
        // be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FLAG_SECURE keeps the call screen out of screenshots and the recent-apps thumbnail. The
        // added flags let an incoming call show over the lock screen, turn the display on and keep
        // it on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        // The full wake lock with ACQUIRE_CAUSES_WAKEUP wakes the device as it is acquired. It is
        // released a few lines later, after the keyguard is disabled, and from then on the window
        // flags keep the screen on.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:wakeupincall");
        wakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("myapp:wakeupincall");
        keyguardLock.disableKeyguard();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        setContentView(R.layout.activity_app_pvt_pro_call);



        db=new AppDataHelp(this);


        // Kept in a field because initUI reads the caller's name, location, gender, image and
        // language from it.
        intent=getIntent();

        // call_type and call_answer_user are required extras. call_type picks every
        // outgoing/incoming branch, and call_answer_user names the peer in all socket and server
        // requests.
        call_type=intent.getStringExtra("call_type");

        call_answer_user=intent.getStringExtra("call_answer_user");

        // Billing applies only when the Intent says so. Without is_chargeable, both values keep
        // their defaults and the charge methods send no request.
        if(intent.hasExtra("is_chargeable")){
            is_chargeable=intent.getBooleanExtra("is_chargeable",false);
            call_rate=intent.getIntExtra("call_rate",100);
        }


        caller_accept=false;
        // caller_accept makes initUI press the accept button itself, so the call connects without
        // a tap.
        if(intent.hasExtra("caller_accept")){
            caller_accept=intent.getBooleanExtra("caller_accept",false);
        }

        // An incoming call arrives with the id the caller chose. An outgoing call generates its
        // own id in initEngineAndJoinChannel.
        if(intent.hasExtra("call_id")) {
            new_call_id = intent.getStringExtra("call_id");
        }


        handler=new Handler();

        // Cached profile values. coins is the local balance, replaced by the server's points after
        // each charge or gift. username must be numeric, because it is parsed as the RTC user id.
        coins=UtilSh.getInt("coins",0);
        username=UtilSh.getString("username","");
        gender=UtilSh.getString("gender","");
        location=UtilSh.getString("location","");


        //check if the service is running, then start the service
        if(!isMyServiceRunning(WebCallService.class)){
            Intent intent=new Intent(AppPvtProCallActivity.this,WebCallService.class);
            startService(intent);
        }
        //bind to service
        if(!mBound)
        {
            Intent intent=new Intent(AppPvtProCallActivity.this,WebCallService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Runs after the extras are read, because it fills the ringing screen from them and starts
        // the ring or timeout countdown based on call_type.
        initUI();

        // Ask for Android run-time permissions if necessary.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID)
                && checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
            // Reached only when the first two permissions are already granted. The &&
            // short-circuits: if the first is missing, all three have already been requested and
            // the rest are not checked.
            checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
        }

        // Registering as the engine event handler routes the RTC callbacks below to this activity
        // until onStop removes it.
        appProCallAct=this;
        InitAppClass.getInstance().registerEventHandler(this);


        // A non-cancelable dialog shown while the socket reconnects and dismissed in getConnEst.
        pd=new ProgressDialog(this);
        pd.setMessage("Connecting ..");
        pd.setCancelable(false);


    }


    @Override
    protected void onResume() {
        // Runs on every resume, so a stopped service is started again and an unbound one is bound
        // again.
        connCheckingMethod();
        super.onResume();
    }

    //Make sure the call service is running and bound
    private void connCheckingMethod(){

        if(!isMyServiceRunning(WebCallService.class)){
            Intent intent=new Intent(AppPvtProCallActivity.this,WebCallService.class);
            startService(intent);
        }
        //bind to service
        if(!mBound)
        {
            Intent intent=new Intent(AppPvtProCallActivity.this,WebCallService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    //Check Connection status and connect
    @Override
    public void getConnSoc(boolean state) {
        // A false state means the socket is down, so it reconnects and blocks the screen with the
        // progress dialog. The isFinishing check keeps the dialog off a closing activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!state && mService!=null){
                    mService.socket.connect();
                    if(!isFinishing()){
                        pd.show();
                    }
                }
            }
        });
    }

    @Override
    public void getConnClose(boolean conCls) {
        // The same reconnect as getConnSoc, but triggered when the close flag is true.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(conCls  && mService!=null){
                    mService.socket.connect();
                    if(!isFinishing()){
                        pd.show();
                    }
                }
            }
        });
    }

    @Override
    public void getConnEst(boolean conResume) {
        // Both outcomes dismiss the progress dialog. If the connection did not resume, or the
        // service is gone, the user is also told to restart.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(conResume && mService!=null){

                            if(!isFinishing()){
                                pd.dismiss();
                            }

                }else{

                    if(!isFinishing()){
                        pd.dismiss();
                        Toast.makeText(AppPvtProCallActivity.this, "Please restart your app", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Returns true when the permission is already granted. Otherwise it requests the whole
     * REQUESTED_PERMISSIONS set with the given code and returns false, and the answer arrives
     * later in onRequestPermissionsResult.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // All three results must be granted, and any denial closes the call screen. On a full
        // grant the engine is set up and an outgoing call is announced once the service is bound
        // (otherwise onServiceConnected does it).
        if (requestCode == PERMISSION_REQ_ID) {
            if (grantResults.length < REQUESTED_PERMISSIONS.length || grantResults[0] != PackageManager.PERMISSION_GRANTED ||grantResults[1] != PackageManager.PERMISSION_GRANTED||grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO +"/" + Manifest.permission.CAMERA +"/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                finish();
                return;
            }
            //then join channel
            if (mService != null) initEngineAndJoinChannel();
        }
    }

    /**
     * Scans the running services by class name and returns true on the first match. An empty list
     * gives false, and the caller then starts the service.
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
    public void onCallReceive(String token) {
        runOnUiThread(() -> {
            // The token is stored before joinChannel, which reads it from c_tok.
            c_tok = token;
            call_connected = true;
            call_status.setText("Connecting ..");
            joinChannel();
        });
    }

    @Override
    public void onTryToStart() {
    }

    @Override
    public void onCreatedRoom() {

    }
    @Override
    public void onJoinedRoom(JSONObject data) {

    }

    @Override
    public void onNewPeerJoined(JSONObject data) {

    }

    /**
     * The peer has received the offer, so the caller's status line switches to ringing.
     */
    @Override
    public void onOfferReceived(JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                call_status.setText("Ringing ..");
            }
        });
    }

    @Override
    public void onAnswerReceived(JSONObject data) {

    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
    }

    @Override
    public void onCallDisconnect(final String message) {

        // "user_busy" and "user_not_available" each get their own toast plus a matching notice to
        // the server. Any other message shows only "Disconnected" before the same teardown.
        runOnUiThread(() -> {


            // Reset to 0 here as well as in onStop, so the value is cleared whichever path ends
            // the screen.
            GlobalAppFunc.pvt_call_rec=0;

            is_Disconnected=true;

            if(message.equals("user_busy")) {
                Toast.makeText(AppPvtProCallActivity.this, "User busy on another call", Toast.LENGTH_LONG).show();

                GlobalAppFunc.sendMessageToServer("user_busy",0,"",2,call_answer_user);

            }else if(message.equals("user_not_available")) {
                Toast.makeText(AppPvtProCallActivity.this, "User is offline", Toast.LENGTH_LONG).show();

                GlobalAppFunc.sendMessageToServer("user_not_available",0,"",2,call_answer_user);

            }else{
                Toast.makeText(AppPvtProCallActivity.this, "Disconnected", Toast.LENGTH_LONG).show();
            }


            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }

            // Cancels the pending countdown tick and drops the handler, so no queued tick can emit
            // a reject after the call has ended.
            if(handler!=null){
                handler.removeCallbacksAndMessages(null);
                handler=null;
            }

            // All end flags are set before endCall, so onStop, which follows finish, skips its own
            // reject and endCall.
            hangup_Called=true;
            mCallEnd=true;

            endCall();


        });


    }


    @Override
    public void onNewCall(JSONObject data) {

    }

    @Override
    public void onReceivedFriendRequest(String message) {

    }

    @Override
    public void onReceivedLike(String message) {

    }

    @Override
    public void onReceivedGift(JSONObject data) {

        // Looks the gift up in GlobalAppFunc.GIFT_LIST, credits this user, and animates the gift
        // image and coin text. An unknown gift id (negative index) or any parsing error is
        // ignored.
        runOnUiThread(() -> {
            try {

                int gift_index = GlobalAppFunc.getGiftId(data.getInt("gift_id"));

                if(gift_index>=0) {

                    String gift_name = GlobalAppFunc.GIFT_LIST.getJSONObject(gift_index).getString("id");
                    int gcoin = GlobalAppFunc.GIFT_LIST.getJSONObject(gift_index).getInt("c");

                    // The drawable is looked up by name, "gft_" plus the gift's id, inside this
                    // package. getIdentifier returns 0 when no such drawable exists.
                    String uri = getPackageName() + ":drawable/gft_" + gift_name;

                    // The receiver keeps 60% of the gift's coin value, truncated. A 50-coin gift
                    // gives 50 − 20.0 = 30; a 7-coin gift gives 7 − 2.8 = 4.2, stored as 4.
                    int credit_amount = (int) (gcoin - (gcoin * 0.40));
                    coins += credit_amount;

                    // The local balance is saved at once; the next server response carrying points
                    // overwrites it.
                    UtilSh.putValue("coins", coins);
                    UtilSh.save();

                    int imageResource = getResources().getIdentifier(uri, null, null);

                    ImageView gift_received = findViewById(R.id.gift_received);

                    gift_received.setImageResource(imageResource);
                    gift_received.setVisibility(View.VISIBLE);

                    gift_coin_received.setText(credit_amount + " Gift coin Received");

                    // The image zooms in over 3 s, then zooms out over 1 s after a 1 s pause and
                    // hides. The coin text below slides in over 4 s and out after a 2 s pause, so
                    // the two leave at different times.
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

            }catch (Exception e){

            }

        });

    }



    @Override
    public void onReceivedTextMessage(JSONObject data){

        runOnUiThread(() -> {

            try {

                // is_convert picks the main line: 0 shows send_msg, and any other value shows
                // real_msg.
                String real_msg=data.getString("real_msg"),send_msg=data.getString("send_msg");
                int is_convert=data.getInt("is_convert"),t_val=0;

                if(is_convert==0){
                    t_val=0;
                }else{
                    t_val=1;
                }

                String msg_txt="";
                // For {real_msg:"hola", send_msg:"hello", is_convert:1}, "hola" shows with "hello"
                // under a separator. With is_convert 0, "hello" shows alone.
                if(t_val==0){//real message

                    msg_txt=send_msg;

                }else if(t_val==1){
                    msg_txt=real_msg;
                }

                View inflatedLayout= getLayoutInflater().inflate(R.layout.vd_chat_msg_rec, null);

                // Get the widgets reference from XML layout
                TextView tv = inflatedLayout.findViewById(R.id.text_message_body);
                TextView tv2 = inflatedLayout.findViewById(R.id.converted_text_message_body);
                View sep = inflatedLayout.findViewById(R.id.converted_separator);

                tv.setText(msg_txt);

                tv2.setVisibility(View.GONE);
                sep.setVisibility(View.GONE);

                // The second line appears only when is_convert is exactly 1 and send_msg is
                // non-empty. Other nonzero values show real_msg alone.
                if(is_convert==1 && !send_msg.equals("")) {
                    tv2.setText(send_msg);
                    tv2.setVisibility(View.VISIBLE);
                    sep.setVisibility(View.VISIBLE);
                }

                chat_message_container.addView(inflatedLayout);

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                // Each received bubble removes itself after 15 s, so chat stays on the video only
                // briefly.
                inflatedLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chat_message_container.removeView(inflatedLayout);
                    }
                },15000);


            }catch (Exception e){

            }


        });


    }

    @Override
    public void onRemoteHangUp(String msg){
    }
    @Override
    public void onWarning(int warn) {
    }

    @Override
    public void onError(int err) {
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // Only the receiving side reports back once it is in the channel. The caller has already
        // announced the call in initEngineAndJoinChannel.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!call_type.equals("outgoing")){
                    mService.emitCallAgrReceive(call_answer_user);
                }
            }
        });

    }

    private boolean remotevDStart=false;

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The duration counter is enabled only when the decoded width is exactly 1; until
                // then onRtcStats ignores the statistics.
                if(width==1){
                    remotevDStart=true;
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
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.e("che_state","chanel leave");
    }

    @Override
    public void onRtcStats(final IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // totalDuration, in seconds, drives both the on-screen counter and every charge,
                // so billing starts only after remotevDStart is set.
                if(!remotevDStart){
                    return;
                }
                setDurationCounter(stats.totalDuration);
            }
        });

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
    public void onUserJoined(int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The remote user's arrival marks the call as connected. The ringing frame gives
                // way to the control panel, and call_connected stops the waiting countdown at its
                // next tick.
                StartTime = SystemClock.uptimeMillis();

                call_ring_fram.setVisibility(View.GONE);
                control_panel.setVisibility(View.VISIBLE);

                call_connected=true;

                // GlobalAppFunc.resetPrimeTimer is set to true here, as on hang-up and when the
                // partner leaves.
                GlobalAppFunc.resetPrimeTimer=true;

                setupRemoteVideo(uid);

                if(call_type.equals("outgoing")){
                    // Shown only to the caller: call_rate minus GlobalAppFunc.F_CHARGE. The text
                    // slides away when the first call charge fires in setDurationCounter.
                    remaing_time_deduct.setText((call_rate-GlobalAppFunc.F_CHARGE)+" coins will be charged, after 25 sec ");
                    GlobalAppFunc.slideLeft(remaing_time_deduct);
                }else{
                    remaing_time_deduct.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("act_stop","USER OFF");
                // Marks the partner as the one who left, so the call log reads "Partner
                // Disconnected". finish then leads into onStop and onDestroy for the rest of the
                // teardown.
                self_call_dis=false;
                GlobalAppFunc.resetPrimeTimer=true;
                onRemoteUserLeft();


                finish();

            }
        });

    }

    @Override
    public void onFacePositionChanged(int imageWidth, int imageHeight, final IRtcEngineEventHandler.AgoraFacePositionInfo[] agoraFacePositionInfos) {
        // Sets shwFace to 1 as soon as any face is reported; this callback never sets it back to
        // 0.
        if(agoraFacePositionInfos.length>0){
            shwFace=1;
        }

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

    private void setupRemoteVideo(int uid) {
        // Skips setup if a child of the remote container is already tagged with this uid, so a
        // repeated join by the same user adds no second view.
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



        // The tag set after binding is what the duplicate check above matches on.
        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());

        mRemoteContainer.addView(mRemoteView);

        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mRemoteView.setTag(uid);
    }

    private void onRemoteUserLeft() {

        removeRemoteVideo();

    }

    private void removeRemoteVideo() {
        // Nulling the field after removal makes a second call do nothing, since both endCall and
        // onRemoteUserLeft reach this method.
        if (mRemoteView != null) {
            mRemoteContainer.removeView(mRemoteView);
        }
        mRemoteView = null;
    }


    int UpdateTime = 0;


    int Minutes = 0;
    int Seconds=-1;

    /**
     * Turns the engine's total seconds into minutes and seconds, fires each billing step at its
     * threshold, and shows the result as M:SS. Outgoing calls take the match fee at 3 s and the
     * first call charge at 23 s; other calls use 10 s and 25 s. Each new whole minute after that
     * charges again, or ends an outgoing call whose balance is below call_rate.
     */
    private void setDurationCounter(int time){

        call_duration_text.setVisibility(View.VISIBLE);

        int times=call_rate;

        UpdateTime=time;

        // For time 125, Minutes is 2 and seconds is 5, shown as "2:05".
        Minutes=UpdateTime / 60;

        int seconds=UpdateTime % 60;

        // Checked first, so a minute boundary wins over the early thresholds. At time 60 with
        // minute_track 0, Minutes 1 > 0 bills the minute (or ends an outgoing call with coins <
        // call_rate) and sets minute_track to 1; times 61 to 119 then do nothing here.
        if(Minutes>minute_track){
            minute_track=Minutes;
            if(coins<times && call_type.equals("outgoing")){
                showLongToast("Not enough coins");
                endCall();
            }else {
                chargeForMtchCall();
            }
        }else if(Minutes==0 && seconds>=23 && !firstCallCalled && call_type.equals("outgoing")){
            // Outgoing, 23 s or later and not yet charged: the charge notice slides away and the
            // first call charge is made. If the first tick already reads 23 s, this branch wins
            // and the match fee follows on the next tick.
            GlobalAppFunc.slideRight(remaing_time_deduct);
            firstCallCalled=true;
            chargeForMtchCall();
        }else if(Minutes==0 && seconds>=3 && !matchCalled && call_type.equals("outgoing")){
            // Outgoing, 3 s or later and the match fee not yet taken: the fee is charged once.
            matchCalled=true;
            chargeForMatch();
        }else{
            // Incoming calls, and outgoing calls once both flags are set, use the 25 s and 10 s
            // thresholds. Both charge methods send a request only when is_chargeable is true.
            if(Minutes==0 && seconds>=25 && !firstCallCalled) {
                GlobalAppFunc.slideRight(remaing_time_deduct);
                firstCallCalled=true;
                chargeForMtchCall();
            }else if(Minutes==0 && seconds>=10 && !matchCalled){
                matchCalled=true;
                chargeForMatch();
            }
        }

        // %02d pads only the seconds: 65 s shows "1:05". The result therefore never equals the
        // initial "00:00".
        call_duration=Minutes+":"+String.format("%02d",seconds);

        call_duration_text.setText(call_duration);

    }

    private void initUI() {
        mLocalContainer = findViewById(R.id.local_video_view_container);
        mRemoteContainer = findViewById(R.id.remote_video_view_container);

        parent_rel = findViewById(R.id.parent_rel);

        mCallBtn = findViewById(R.id.btn_call);
        mMuteBtn = findViewById(R.id.btn_mute);
        mSwitchCameraBtn = findViewById(R.id.btn_switch_camera);

        control_panel=findViewById(R.id.control_panel);
        control_panel.setVisibility(View.GONE);

        // The local preview can be dragged around the screen; see onTouchListener.
        mLocalContainer.setOnTouchListener(onTouchListener());

        remaing_time_deduct=findViewById(R.id.remaing_time_deduct);
        gift_coin_received=findViewById(R.id.gift_coin_received);
        gift_received=findViewById(R.id.gift_received);

        report_user=findViewById(R.id.report_user);

        report_user.setOnClickListener(this);



        scale = this.getResources().getDisplayMetrics().density;
        chat_message_container=findViewById(R.id.chat_message_container);
        // The chat sheet is inflated once and reused. text_message_edt and send_chat_text live
        // inside it, not in the activity layout.
        txtMsgDialogView = getLayoutInflater().inflate(R.layout.btm_chat_sheet, null);
        text_message_edt=txtMsgDialogView.findViewById(R.id.text_message_edt);
        send_chat_text=txtMsgDialogView.findViewById(R.id.send_chat_text);
        send_chat_text.setOnClickListener(this);

        txtMsgDialog = new BottomSheetDialog(this,R.style.DialogStyle);
        txtMsgDialog.setContentView(txtMsgDialogView);

        // Created once here. waitingToConnect starts and stops it, and every end path stops it if
        // it is playing.
        ringtone = MediaPlayer.create(this, R.raw.call_phone_ring);


        call_ring_fram=findViewById(R.id.call_ring_fram);

        call_information=findViewById(R.id.call_information);

        btn_ring_end=findViewById(R.id.btn_ring_end);
        btn_ring_accept=findViewById(R.id.btn_ring_accept);

        target_user_pic=findViewById(R.id.target_user_pic);
        call_duration_text=findViewById(R.id.call_duration_text);
        call_status=findViewById(R.id.call_status);
        target_user_name=findViewById(R.id.target_user_name);
        target_user_location=findViewById(R.id.target_user_location);



        btn_ring_end.setOnClickListener(this);
        btn_ring_accept.setOnClickListener(this);

        caller_name=intent.getStringExtra("caller_name");

        target_user_name.setText(caller_name);

        caller_location=intent.getStringExtra("caller_location");

        // caller_location is a two-letter country code: Locale names the country from it, and
        // its first two characters become the flag. A shorter location gets no flag.
        String callerCountryName = new Locale("", caller_location).getDisplayCountry();

        // Country code letters mapped to regional indicator symbols (flag emoji).
        // For "US": 'U' is 85, and 85 − 65 + 127462 = 127482; 'S' is 83, giving 127480. The two
        // code points form the flag, followed by the country's display name.
        String emojiTxt="";
        if(caller_location.length()>=2){
            int firstChar = Character.codePointAt(caller_location, 0) - asciiOffset + flagOffset;
            int secondChar = Character.codePointAt(caller_location, 1) - asciiOffset + flagOffset;
            emojiTxt=new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
        }

        emojiTxt=emojiTxt+" "+callerCountryName;

        target_user_location.setText(emojiTxt);

        call_gender=intent.getIntExtra("caller_gender",0);


        caller_image=intent.getStringExtra("caller_image");
        caller_lang=intent.getStringExtra("caller_lang");

        //inside call use
        partner_image_inside=findViewById(R.id.partner_image_inside);
        partner_name_inside=findViewById(R.id.partner_name_inside);
        partner_location_inside=findViewById(R.id.partner_location_inside);

        partner_name_inside.setText(caller_name);
        partner_location_inside.setText(emojiTxt);
        //inside call use


        if(caller_image.equals("")){

            // Without an image, gender 1 gets the girl icon on the ringing screen. The in-call
            // partner icon is the boy icon in both branches.
            if(call_gender==1) {
                Glide.with(this).load(R.drawable.ic_girl).circleCrop().into(target_user_pic);
                Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(partner_image_inside);
            } else {
                Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(target_user_pic);
                Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(partner_image_inside);
            }

        }else{

            if(call_gender==1) {
                Glide.with(this).load(caller_image).placeholder(R.drawable.ic_girl).circleCrop().into(target_user_pic);
                Glide.with(this).load(caller_image).circleCrop().into(partner_image_inside);
            } else {
                Glide.with(this).load(caller_image).placeholder(R.drawable.ic_boy).circleCrop().into(target_user_pic);
                Glide.with(this).load(caller_image).circleCrop().into(partner_image_inside);
            }

        }

        if(call_type.equals("outgoing")){

            // The caller's timeout countdown starts 500 ms later, and only if the socket is
            // connected at that moment. wating_on prevents a second start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(mService!=null &&  mService.socket.connected()  && !wating_on){
                        wating_on=true;
                        waitingToConnect(false);
                    }

                }
            }, 500);

            btn_ring_accept.setVisibility(View.GONE);

        }else{

            // The receiver sees the accept button, hears the ringtone and starts its own
            // countdown, which only silences the ring when it runs out.
            btn_ring_accept.setVisibility(View.VISIBLE);
            call_status.setText("Incoming Call ..");
            ringtone.start();
            waitingToConnect(true);

        }

        // Placed after the listener is set, so performClick runs the accept branch of onClick
        // right away.
        if(caller_accept){
            btn_ring_accept.performClick();
        }

    }

    boolean call_connected=false;

    boolean firstCallCalled=false;

    Runnable runnable;

    boolean wating_on=false;

    int shwFace=0;

    @Override
    public void onClick(View v) {

        // Hang-up sends the peer a reject over the socket and tears the call down; this needs
        // mService to be bound.
        if (v.getId() == R.id.btn_ring_end) {


            GlobalAppFunc.resetPrimeTimer=true;
            is_Disconnected=true;
            hangup_Called=true;

            // Before the peer joins, the server learns which side cancelled: caller_disconnect for
            // the caller, receiver_disconnect for the receiver. After connection, neither notice
            // is sent.
            if(call_type.equals("outgoing") && !call_connected) {

                GlobalAppFunc.sendMessageToServer("caller_disconnect",0,"",2,call_answer_user);

            }else if(!call_type.equals("outgoing") && !call_connected) {

                GlobalAppFunc.sendMessageToServer("receiver_disconnect",0,"",2,call_answer_user);
            }

            mService.emitCallReject(call_answer_user);


            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }

            mCallEnd=true;

            endCall();

            overridePendingTransition(0, 0);

        }else if (v.getId() == R.id.btn_ring_accept) {

            // Only the receiver joins the channel from this button.
            if(!call_type.equals("outgoing")) {
                joinChannel();
            }

            btn_ring_accept.setVisibility(View.GONE);

            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
            // Removes the pending countdown tick, so the ring timeout cannot fire after the call
            // is accepted.
            if(handler!=null){
                handler.removeCallbacksAndMessages(null);
            }

            call_status.setText("Connecting ..");


            // On the receiving side, GlobalAppFunc.CntNotRec is reset to 0 when
            // GlobalAppFunc.IsVeri is 1.
            if(!call_type.equals("outgoing")){
                if(GlobalAppFunc.IsVeri==1){
                    GlobalAppFunc.CntNotRec=0;
                }

            }

        }else if(v.getId()==R.id.report_user){

            // Report sheet. Each option dismisses the sheet and sends a reason code, from "4" for
            // the first option down to "0" for other.
            View msgDialogView = getLayoutInflater().inflate(R.layout.btm_report_sheet, null);
            TextView porno_txt=msgDialogView.findViewById(R.id.porno),fakeGen =msgDialogView.findViewById(R.id.fakeGen),spamUsr=msgDialogView.findViewById(R.id.spamUsr),langUsr=msgDialogView.findViewById(R.id.langUsr),other=msgDialogView.findViewById(R.id.other);

            final BottomSheetDialog dialog = new BottomSheetDialog(AppPvtProCallActivity.this);

            porno_txt.setOnClickListener(new View.OnClickListener() {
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

            dialog.setContentView(msgDialogView);
            dialog.show();

        }else if(v.getId()==R.id.send_chat_text){

            // Blank or whitespace-only text sends nothing and leaves the sheet open.
            String msgStr=text_message_edt.getText().toString();

            if(msgStr.trim().equals("")){
                return;
            }


                // If the partner's language differs from this user's, the message goes through
                // GlobalAppFunc.submit_tt_glb with the sent-bubble layout. Otherwise a plain
                // bubble is built here and sent directly.
                if(!GlobalAppFunc.usrLang.equals(caller_lang)) {

                    text_message_edt.setText("");

                    final View msgDialogView = getLayoutInflater().inflate(R.layout.vd_chat_msg_send, null);

                    GlobalAppFunc.submit_tt_glb(msgStr, caller_lang, this, msgDialogView, chat_message_container,"pvt_call");

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(msgDialogView.getWindowToken(), 0);
                    }

                    if (txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }

                }else{

                    text_message_edt.setText("");

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    final TextView tv = new TextView(AppPvtProCallActivity.this);

                    // Sizes are dp converted to pixels with rounding. At density 2.0, 10 dp gives
                    // (int) 20.5 = 20 px, and the 220 dp max width gives 440 px.
                    layoutParams.setMargins(0, 0, 0, (int) (10 * scale + 0.5f));

                    tv.setLayoutParams(layoutParams);

                    tv.setMaxWidth((int) (220 * scale + 0.5f));

                    tv.setMaxLines(3);

                    tv.setPadding((int) (8 * scale + 0.5f ), (int) (8 * scale + 0.5f ), (int) (8 * scale + 0.5f ), (int) (8 * scale + 0.5f ));


                    tv.setText(msgStr);

                    tv.setTextColor(Color.WHITE);



                    tv.setBackgroundResource(R.drawable.rnd_call_chat_bck2);

                    chat_message_container.addView(tv);

                    // Sent with an empty second text and 0 as the last argument, while
                    // sendConvertMsg sends 1.
                    mService.emitTextMessage(msgStr,"",0);

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                    // Sent bubbles, like received ones, disappear after 15 s.
                    tv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chat_message_container.removeView(tv);
                            tv.removeCallbacks(null);
                        }
                    },15000);


                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    if (txtMsgDialog != null) {
                        txtMsgDialog.dismiss();
                    }

                }


        }
    }

    /**
     * Builds a runnable that reposts itself once per second on the main thread until the call
     * connects or waiting_count hits 0. The first tick runs at once, so starting from 20 the count
     * reaches 0 about 19 s later. flag is true for the receiver, which keeps ringing and stops at
     * the end, and false for the caller, which reports ring_time_out, rejects and closes.
     */
    public void waitingToConnect(final boolean flag){
        runnable=new Runnable() {
            @Override
            public void run() {

                if(!call_connected) {

                    waiting_count--;

                    if (waiting_count == 0) {

                        if(flag) {

                            if (ringtone != null) {
                                if (ringtone.isPlaying()) {
                                    ringtone.stop();
                                }
                            }

                        }else{

                            // Caller's timeout: the server hears ring_time_out, the peer gets a
                            // reject, and is_Disconnected stops onStop from sending a second
                            // reject.
                            GlobalAppFunc.sendMessageToServer("ring_time_out",0,"",2,call_answer_user);

                            is_Disconnected=true;
                            mService.emitCallReject(call_answer_user);

                            finish();
                        }

                        // Not reposting is what ends the loop; removeCallbacks also clears any
                        // copy already queued.
                        handler.removeCallbacks(this);

                    } else {

                        if (ringtone != null && flag) {
                            // Restarts the ringtone if it has finished, so the receiver hears it
                            // for the whole wait.
                            if (!ringtone.isPlaying()) {
                                ringtone.start();
                            }
                        }

                        handler.postDelayed(this, 1000);
                    }

                }else{

                    // Once connected the loop ends, and the receiver's ring is stopped if it is
                    // still playing.
                    if(flag && ringtone!=null) {
                        if (ringtone.isPlaying()) {
                            ringtone.stop();
                        }
                    }

                    handler.removeCallbacks(this);

                }
            }
        };
        // runOnUiThread runs the first tick immediately when already on the main thread.
        runOnUiThread(runnable);
    }

    private void showLongToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showShortToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs once the service is bound and the permissions are granted, whichever comes last. The
     * engine is configured and the local preview placed before the call is announced.
     */
    private void initEngineAndJoinChannel() {
        // This is our usual steps for joining
        // a channel and starting a call.
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
        // Only the caller announces the call; the receiver waits for the accept button.
        if(call_type.equals("outgoing")) {
            if(mService.socket.connected()) {
                // The caller creates a random 16-character alphanumeric call id and sends it with
                // the call request. If the socket is down, it only reconnects and sends no request
                // from here.
                new_call_id = RandomStringUtils.randomAlphanumeric(16);
                mService.emitCallAgrUser(call_answer_user, new_call_id);
            }else{
                mService.socket.connect();
            }
        }
    }

    private void initializeEngine() {

        try{
            // The shared engine from InitAppClass is set as a broadcaster in a communication
            // profile, with the microphone unmuted. Any failure here is fatal: a toast is queued
            // and the rethrown exception stops the app.
            mRtcEngine=InitAppClass.getInstance().rtcEngine();
            mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.muteLocalAudioStream(false);

        }catch (Exception e) {

            showLongToast("NEED TO check rtc sdk init fatal error\n");
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setupVideoConfig() {
        // In simple use cases, we only need to enable video capturing
        // and rendering once at the initialization step.
        // Note: audio recording and playing is enabled by default.

        mRtcEngine.enableVideo();

        // Every call uses 640x360 at 15 fps, a bitrate argument of 0, and fixed portrait
        // orientation.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

    }

    private void setupLocalVideo() {
        // This is used to set a local preview.
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        // Draws the preview above the remote video, since both are SurfaceViews.
        mLocalView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalView);
        // uid 0 binds the local user. Face detection feeds onFacePositionChanged.
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        mRtcEngine.enableFaceDetection(true);
    }

    String c_tok;

    /**
     * Both sides meet in one channel named after the receiver. The caller joins "ch-" plus
     * call_answer_user; the receiver joins "ch-" plus its own username after fetching a token.
     */
    private void joinChannel() {

        String accessToken = c_tok;
        // A null or empty c_tok is passed to the engine as null.
        if (TextUtils.isEmpty(accessToken) || TextUtils.equals(accessToken, "")) {
            accessToken = null;
        }

        if(call_type.equals("outgoing")){
            // Integer.parseInt needs a numeric username, which becomes the RTC uid; tokForCall
            // uses the same rule.
            mRtcEngine.joinChannel(accessToken, "ch-"+call_answer_user, "Extra Optional Data", Integer.parseInt(username));
        }else if(call_type.equals("incoming")) {
            tokForCall();
        }


    }

    /**
     * Leaving goes through InitAppClass, which holds the shared engine.
     */
    private void leaveChannel() {
        Log.e("che_state","chanel leave call");
        InitAppClass.getInstance().chLeave();
    }

    public void onLocalAudioMuteClicked(View view) {
        // Each tap flips the mute state and applies it to the outgoing audio stream.
        mMuted = !mMuted;
        mRtcEngine.muteLocalAudioStream(mMuted);
    }

    public void onChatClicked(View view){
        // Opens the chat sheet and, if the message field takes focus, shows the soft keyboard for
        // it.
        if (txtMsgDialog != null) {

            txtMsgDialog.show();

            text_message_edt.clearFocus();

            if (text_message_edt.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text_message_edt, InputMethodManager.SHOW_IMPLICIT);
            }

        }
    }

    public void onSwitchCameraClicked(View view) {
        mRtcEngine.switchCamera();
    }

    RecyclerView recyclerView;

    /**
     * A new gift sheet and adapter are built on every tap. The grid holds five items per row, and
     * the adapter reports the chosen gift to onItemClick.
     */
    public void onGiftClicked(View view){
        final View dialog = getLayoutInflater().inflate(R.layout.dwn_shet_stiker, null);

        recyclerView = dialog.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager2 = new GridLayoutManager(this, 5);

        recyclerView.setLayoutManager(mLayoutManager2);

        recyclerView.addItemDecoration(new AppItemOffsetDecoration(this, R.dimen.space_3));

        dialogGift = new BottomSheetDialog(this);

        dialogGift.setContentView(dialog);

        giftMessageAdpter = new AppStikerAdapter(this, this,dialogGift);

        recyclerView.setAdapter(giftMessageAdpter);

        dialogGift.show();

    }

    /**
     * Toggles between rejoining and ending the call, then shows or hides the mute and camera
     * buttons to match.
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
     * Removes both video views and leaves the channel before finishing. Once the service is
     * bound, the caller's socket is also dropped when the local balance is below 99 coins.
     */
    private void endCall() {
        Log.e("che_state","end call");
        removeLocalVideo();
        removeRemoteVideo();
        leaveChannel();
        if(mService != null && mService.socket.connected() && call_type.equals("outgoing") && coins<99) {
            mService.socket.disconnect();
        }

        mCallEnd=true;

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
     * Left empty, so Back neither closes nor hides the call; the call ends only through the
     * buttons or a callback.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Any status other than "conn" closes the screen; onStop and onDestroy then finish the
     * teardown.
     */
    @Override
    public void onScoConnStatus(String mStatus) {

        if(mStatus.equals("conn")) {
            Log.e("scok_stat","new connected");
        }else{
            Log.e("scok_stat","error connected");
            finish();
            overridePendingTransition(0, 0);
        }
    }

    private final static int PERMISSION_REQ_ID = 22;


    /**
     * Requested together under PERMISSION_REQ_ID, and onRequestPermissionsResult reads the three
     * results in this order.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Drags a view by keeping the finger's offset from its left and top margins. Touching down at
     * raw x 300 with leftMargin 200 stores xDelta 100; moving to 350 sets leftMargin to 250. The
     * view must have RelativeLayout params, and every event is consumed.
     */
    private View.OnTouchListener onTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)
                                v.getLayoutParams();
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

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        layoutParams.leftMargin = X - xDelta;
                        layoutParams.topMargin = Y - yDelta;
                        // Zeroing the right and bottom margins keeps them from pulling against the
                        // new left and top position.
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        v.setLayoutParams(layoutParams);
                        break;
                }
                parent_rel.invalidate();
                return true;
            }
        };
    }



    /**
     * Reports the finished call and opens the follow-up screen, then drops pending handler work
     * and unbinds the service. Nothing is reported unless the call connected and a call charge was
     * attempted.
     */
    private void cleanUps(){

        // s_c is 1 when this user ended the call and 0 when the partner went offline first.
        int s_c=self_call_dis?1:0;

        // Receiver side: reported with 0 as the fifth argument, then the end screen opens with the
        // duration text and the call id; its Continue leads to AppUsrActivity.
        if(!call_type.equals("outgoing") && call_connected && call_log_set){

            GlobalAppFunc.pvtCallDisc(call_answer_user,username,String.valueOf(UpdateTime),s_c,0,call_connected?1:0,new_call_id);

            Intent vpIntent = new Intent(AppPvtProCallActivity.this, AppEndCallActivity.class);
            vpIntent.putExtra("call_duration",call_duration);
            vpIntent.putExtra("call_id",new_call_id);

            startActivity(vpIntent);

        }else{
            // Caller side: reported with 1 as the fifth argument. The rating screen opens only
            // when GlobalAppFunc.IsPremium is 1.
            if(call_connected && call_log_set){
                GlobalAppFunc.pvtCallDisc(call_answer_user,username,String.valueOf(UpdateTime),s_c,1,call_connected?1:0,new_call_id);

                if(GlobalAppFunc.IsPremium==1) {

                    Intent vpIntent = new Intent(AppPvtProCallActivity.this, AppPvtCallRateActivity.class);
                    vpIntent.putExtra("from_pvt", call_duration);
                    vpIntent.putExtra("call_id", new_call_id);

                    startActivity(vpIntent);

                }

            }

        }

        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Guarded by mBound, since unbindService throws for a connection that is not registered.
        if(mBound)
        {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Sends the report as fields queued in AppReqEncrypt, with a per-endpoint token. On status 1,
     * the returned token replaces the stored one and a toast confirms; failures show nothing.
     */
    private void sendReportUsr(String reason){

        AppRetInt apiService= AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("reporting_user",username);
        AppReqEncrypt.AddToList("reported_user",call_answer_user);
        AppReqEncrypt.AddToList("reason",reason);

        // AppReqEncrypt collects fields through static calls, so the AddToList calls must come
        // right before GetData for this request.
        Call<ResponseBody> call=apiService.AppuserReport(GlobalAppFunc.createToken("userReport"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                            String resp = response.body().string();
                            JSONObject jres = new JSONObject(GlobalAppFunc.decryptReply(resp));
                            int status = jres.getInt("status");

                            if(status==1){
                                GlobalAppFunc.setValTok("userReport",jres.getString("token"));
                                showShortToast("Report Submitted");
                            }
                        }
                        catch (Exception ex){
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Called by the gift adapter and ignored until the service is bound. The toast appears at
     * once, before the server answers.
     */
    @Override
    public void onItemClick(String strID) {
        if(mService!=null) {
            sendGift(strID);
            if(dialogGift!=null){
                dialogGift.dismiss();
            }
            showShortToast("Gift has been sent");
        }
    }
    /**
     * On success, the server's points replace the local balance and the gift id is announced over
     * the socket. A failed or rejected request changes neither.
     */
    private void sendGift(String gft_id){
        AppRetInt apiService= AppRetClnt.getClient().create(AppRetInt.class);

        AppReqEncrypt.AddToList("gift_from",username);
        AppReqEncrypt.AddToList("gift_to",call_answer_user);
        AppReqEncrypt.AddToList("gift_id",gft_id);
        Call<ResponseBody> call=apiService.AppsendingGift(GlobalAppFunc.createToken("sendingGift"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                            String resp = response.body().string();
                            JSONObject jres = new JSONObject(GlobalAppFunc.decryptReply(resp));
                            int status = jres.getInt("status");

                            if(status==1){

                                GlobalAppFunc.setValTok("sendingGift",jres.getString("token"));

                                int points=jres.getInt("points");

                                coins=points;
                                UtilSh.putValue("coins",coins);
                                UtilSh.save();

                                // gft_id must be numeric for this emit; a parse failure lands in
                                // the catch below, after the balance is already saved.
                                mService.emitGiftSend(Integer.parseInt(gft_id));

                            }
                        }
                        catch (Exception ex){
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
    /**
     * The call id shared by both sides: taken from the Intent by the receiver, generated in
     * initEngineAndJoinChannel by the caller. It goes with every charge and the final report.
     */
    String new_call_id="";

    /**
     * Stays 1 until the first call charge succeeds, then becomes 0. The server thus sees one start
     * request, then per-minute charges against the same log.
     */
    int calling_start=1;

    /**
     * The server log id from the first successful call charge, sent with each later one. Before it
     * is set, String.valueOf turns the null into the text "null".
     */
    private String log_id;

    /**
     * Marks the call as logged even when it is free, then bills it when chargeable. Status 1
     * updates the balance; any other status, an HTTP error or a network failure closes the screen.
     */
    private void chargeForMtchCall(){

        call_log_set=true;

        if(is_chargeable) {
            AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
            AppReqEncrypt.AddToList("call_id", new_call_id);
            AppReqEncrypt.AddToList("user_id", username);
            AppReqEncrypt.AddToList("profile_id", call_answer_user);
            AppReqEncrypt.AddToList("calling_start", String.valueOf(calling_start));
            AppReqEncrypt.AddToList("log_id", String.valueOf(log_id));
            Call<ResponseBody> call = apiService.AppchargeForMtchCall(GlobalAppFunc.createToken("chargeForMtchCall"), AppReqEncrypt.GetData());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String resp = response.body().string();
                            JSONObject jres = new JSONObject(GlobalAppFunc.decryptReply(resp));
                            int status = jres.getInt("status");

                            if(status==1){

                                GlobalAppFunc.setValTok("chargeForMtchCall",jres.getString("token"));
                                int points=jres.getInt("points");

                                coins=points;
                                UtilSh.putValue("coins",coins);
                                UtilSh.save();

                                // Only the first successful response supplies log_id; later
                                // responses keep the stored one.
                                if(calling_start==1){
                                    log_id=  jres.getString("log_id");
                                }

                                calling_start=0;

                            }else{
                                // A status other than 1 is treated as an empty balance: the screen
                                // closes, and onStop ends the call.
                                showShortToast("Not enough coins");
                                finish();
                            }
                        } catch (Exception ex) {
                        }
                    }else{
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

    boolean matchCalled=false;

    /**
     * Charges the one-time match fee. It uses the same request shape as chargeForMtchCall minus
     * the log fields, and handles the balance and failures the same way.
     */
    private void chargeForMatch(){
        if(is_chargeable) {
            AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
            AppReqEncrypt.AddToList("call_id", new_call_id);
            AppReqEncrypt.AddToList("user_id", username);
            AppReqEncrypt.AddToList("profile_id", call_answer_user);
            Call<ResponseBody> call = apiService.AppchargeForMatch(GlobalAppFunc.createToken("randMtchCl"), AppReqEncrypt.GetData());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String resp = response.body().string();
                            JSONObject jres = new JSONObject(GlobalAppFunc.decryptReply(resp));
                            int status = jres.getInt("status");

                            if(status==1){

                                GlobalAppFunc.setValTok("randMtchCl",jres.getString("token"));
                                int points=jres.getInt("points");

                                coins=points;
                                UtilSh.putValue("coins",coins);
                                UtilSh.save();
                            }else{
                                showShortToast("Not enough coins");
                                finish();
                            }
                        } catch (Exception ex) {
                        }
                    }else{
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


    //TOKEN
    private void tokForCall(){
        // Fetches the receiver's channel token and joins on success. A non-1 status, a parse
        // error or a failure shows a toast and closes the screen.
        AppRetInt apiService= AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id",username);
        Call<ResponseBody> call=apiService.AppgetCallTok(GlobalAppFunc.createToken("getClTkn"),AppReqEncrypt.GetData());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                        String resp = response.body().string();
                        JSONObject jres = new JSONObject(GlobalAppFunc.decryptReply(resp));
                        int status = jres.getInt("status");
                        if(status==1){
                            GlobalAppFunc.setValTok("getClTkn",jres.getString("token"));
                            String tok_val=jres.getString("call_token");
                            // Joins with the token from this response and the stored username,
                            // giving the same "ch-" channel name the caller joins.
                            mRtcEngine.joinChannel(tok_val, "ch-"+UtilSh.getString("username",""), "Extra Optional Data", Integer.parseInt(username));

                        }else{
                            showShortToast("Call Config Error");
                            finish();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        showShortToast("Call Config Error");
                        finish();
                    }
                }else{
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
    //TOKEN

    @Override
    protected void onStop() {
        // Stopping counts as leaving the call. The call is logged locally, the credit refreshed
        // and engine callbacks detached; the peer gets a reject if not already told, and the call
        // is torn down if not already ended.
        super.onStop();
        Log.e("act_stop","Stop");
        GlobalAppFunc.pvt_call_rec=0;

        insertCovEndCall();

        GlobalAppFunc.getUsrCredit();
        InitAppClass.getInstance().removeEventHandler(this);

        // The reject and endCall are each guarded by their own flag, so paths that already ended
        // the call do not repeat them. The reject needs the bound service.
        if(!is_Disconnected && mService != null){
            is_Disconnected=true;
            mService.emitCallReject(call_answer_user);
        }

        if(!mCallEnd){
            mCallEnd=true;
            endCall();
        }

    }

    @Override
    protected void onDestroy(){
        // If the call was never ended, the channel is left here. cleanUps runs in every case to
        // report the call and unbind.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
        Log.e("act_stop","Destroy");

        if(!mCallEnd)
            leaveChannel();

        if(keyguardLock!=null){
            keyguardLock.reenableKeyguard();
        }

        cleanUps();
        if(ringtone!=null){
            ringtone.release();
            ringtone=null;
        }
        if(appProCallAct==this){
            appProCallAct=null;
        }

    }

    /**
     * Used for translated messages: text and translation go out with 1 as the last argument, where
     * the plain send in onClick uses 0.
     */
    public void sendConvertMsg(String text,String trmsg){
        if(trmsg.equals("")){
            trmsg="";
        }
        mService.emitTextMessage(text,trmsg,1);
    }

    /**
     * Writes the finished call into the local chat history: a conversation row for the partner and
     * a type-2 message with the duration and who hung up, such as "1:05 - You Disconnected".
     */
    public void insertCovEndCall(){

        String msg;

        // call_duration stays "00:00" until setDurationCounter first runs, so a call without
        // remote video leaves no history entry.
        if(call_duration.equals("00:00")){
            return;
        }

        JSONObject convObj=new JSONObject();

        try {
            convObj.put("user_id",call_answer_user);
            convObj.put("name",caller_name);
            convObj.put("gender",call_gender);
            // Age, verification and friend status are fixed values, not read from the partner.
            convObj.put("age",18);
            convObj.put("location",caller_location);
            convObj.put("image",caller_image);
            convObj.put("is_verified",1);
            convObj.put("is_friend",0);

            //insert_conversation
            db.insertConversation(convObj);


            JSONObject msgObj=new JSONObject();

            // send_or_receive is 0 for calls this user placed and 1 for calls received.
            if(call_type.equals("outgoing")){
                msgObj.put("send_or_receive",0);
            }else{
                msgObj.put("send_or_receive",1);
            }
            msgObj.put("user_id",call_answer_user);
            msgObj.put("message_type",2);

            // self_call_dis picks the wording; it turns false only in onUserOffline.
            msg=call_duration+" - Partner Disconnected";

            if(self_call_dis){
                msg=call_duration+" - You Disconnected";
            }

            msgObj.put("real_message_or_path",msg);

            msgObj.put("converted_message","");
            msgObj.put("is_converted",0);
            msgObj.put("read_status",1);

            db.insertMessage(msgObj);

        } catch (JSONException e) {

        }
    }

    /**
     * Local database created in onCreate and written by insertCovEndCall.
     */
    AppDataHelp db;

}
