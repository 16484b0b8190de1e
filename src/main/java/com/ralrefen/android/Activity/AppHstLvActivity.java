/*
 * Runs a host's live video broadcast that ends on a timer or on face loss, and lets the host
 * answer or decline calls that arrive meanwhile. onCreate sets up the shared RTC engine with local
 * preview and starts and binds the call service. The channel is joined only after the server
 * returns a token. Engine callbacks drive the timer, face-loss and teardown logic, while service
 * callbacks show the incoming-call panel. Answering a call leaves the channel; onLeaveChannel then
 * opens the call screen from the stored call data. Leaving the screen by pause, back or the end
 * button tears the session down and finishes.
 */
package com.ralrefen.android.Activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets RTC engine events through EventHandler (registered with InitAppClass) and call-service
 * events through CallInter (registered via the service binder).
 */
public class AppHstLvActivity extends AppCompatActivity implements CallInter, EventHandler {

    /**
     * Set only once the binding connects, so the decline button is used only after
     * onServiceConnected has run.
     */
    WebCallService mService;
    private RtcEngine mRtcEngine;
    private FrameLayout mLocalContainer;
    private RelativeLayout mRemoteContainer;
    private TextView vw_time, lv_cons, name;
    Button btnDec, btnAns;
    ImageView photo;
    JSONObject newCallArrived;
    /**
     * UpdateTime holds the last reported session length in seconds, and Minutes holds its
     * whole-minute part for the timer label.
     */
    int UpdateTime = 0, Minutes = 0;
    String call_duration = "00:00";
    private VideoCanvas mLocalVideo, mRemoteVideo;
    private RelativeLayout face_not_dec, call_information_live;
    /**
     * True while the last face report saw a face, and false after a report with no faces.
     * onRtcStats uses it to choose between running the timer and counting face-loss time.
     */
    boolean faceDec = true;
    boolean mBound = false;
    /**
     * Empty until answer is pressed, when it takes the incoming call's data. A non-empty object is
     * the signal onLeaveChannel uses to open the call screen.
     */
    String new_call_id = "";
    /**
     * last_face_not_dec is the stats duration when face loss was first seen; 0 means not yet
     * recorded.
     */
    private int last_face_not_dec = 0, prev_face_not_dec = 0;
    /**
     * The last 30-second mark (elapsed seconds / 30) that was reported to the server. Mark 0,
     * the start of the session, needs no report.
     */
    private int last_report_mark = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the no-title and fullscreen
        // setup comes before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_hst_lv);


        // Must be looked up before initializeEngine, which adds the local preview surface to this
        // container.
        mLocalContainer = findViewById(R.id.local_vw_cont);
        face_not_dec = findViewById(R.id.face_not_dec);
        call_information_live = findViewById(R.id.call_information_live);
        name = findViewById(R.id.name);
        photo = findViewById(R.id.photo);
        btnDec = findViewById(R.id.btnDec);
        btnAns = findViewById(R.id.btnAns);
        face_not_dec.setVisibility(View.GONE);
        vw_time = findViewById(R.id.vw_time);
        // Starts the preview and sends the join token request. The reply arrives through an
        // asynchronous callback, so lv_cons is assigned before the reply can set it.
        initializeEngine();
        call_information_live.setVisibility(View.GONE);
        lv_cons = findViewById(R.id.lv_cons);

        // Starting the service as well as binding it keeps it running when this activity unbinds
        // in onDestroy.
        if (!isMyServiceRunning(WebCallService.class)) {
            startService(new Intent(this, WebCallService.class));
        }
        if (!mBound) {
            bindService(new Intent(this, WebCallService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        // Marks live mode as active for code that reads this global. onDestroy resets it to 0.
        GlobalAppFunc.live_mode_act = 1;
        newCallArrived = new JSONObject();
        // Engine callbacks reach this activity only while it is registered. onStop and onDestroy
        // unregister it.
        InitAppClass.getInstance().registerEventHandler(this);
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        // Non-empty only after answer was pressed. A leave caused by back, pause or the end button
        // does nothing here, because mkOffAndCls already finishes the activity.
        if (newCallArrived.length() > 0) {
            try {
                Intent call_act=null;
                if(newCallArrived.getString("call_type_mode").equals("match_call")){
                    call_act= new Intent(getApplicationContext(), AppBrodCallActivity.class);
                }else{
                    call_act=  new Intent(getApplicationContext(), AppBrodCallActivity.class);
                }
                // Both branches build the same intent. A missing key in the stored call data
                // throws, and the catch then skips the launch and the finish.
                call_act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                call_act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                call_act.putExtra("call_type", "incoming");
                call_act.putExtra("call_answer_user", newCallArrived.getString("call_user"));
                call_act.putExtra("caller_name", newCallArrived.getString("call_name"));
                call_act.putExtra("caller_gender", newCallArrived.getInt("call_gender"));
                call_act.putExtra("caller_age", newCallArrived.getInt("age"));
                call_act.putExtra("caller_location", newCallArrived.getString("call_location"));
                call_act.putExtra("caller_image", newCallArrived.getString("call_image"));
                call_act.putExtra("caller_lang", newCallArrived.getString("lang"));
                call_act.putExtra("call_id", newCallArrived.getString("call_id"));
                call_act.putExtra("message_id",0);
                startActivity(call_act);
                finish();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // Face reports start only after the channel is joined, so onFacePositionChanged cannot
        // change faceDec before this point.
        mRtcEngine.enableFaceDetection(true);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
    }

    @Override
    public void onUserOffline(int uid, int reason) {
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only logs the state and reason; the session does not react to connection
                // changes.
                Log.e("Connection_Sate", state + " " + reason);
            }
        });
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on each stats report. While a face is seen, the face-loss mark resets, the
                // timer updates, and the session ends once totalDuration reaches
                // GlobalAppFunc.lv_duration.
                if (faceDec == true) {
                    last_face_not_dec = 0;
                    setDurationCounter(stats.totalDuration);
                    if (stats.totalDuration >= GlobalAppFunc.lv_duration) {

                        finish();
                    }
                } else {
                    // end the session once no face has been detected for 120 seconds
                    if (last_face_not_dec != 0) {
                        if ((stats.totalDuration - last_face_not_dec) >= 120) {
                            finish();
                        }
                    } else {
                        // The first report after face loss records the start. Example: loss
                        // noticed at totalDuration 200 stores 200, and the report at 320 gives 120
                        // and finishes. If loss starts at 0, the stored 0 still reads as unset, so
                        // the next report records again.
                        last_face_not_dec = stats.totalDuration;
                    }
                }
            }
        });
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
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
    public void onWarning(int warn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onError(int err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onFacePositionChanged(int imageWidth, int imageHeight, IRtcEngineEventHandler.AgoraFacePositionInfo[] faces) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each branch changes state only on a visibility flip. Repeated reports with no
                // face leave faceDec false and the overlay unchanged.
                if (faces.length == 0) {
                    if (face_not_dec.getVisibility() == View.GONE) {
                        faceDec = false;
                        face_not_dec.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (face_not_dec.getVisibility() == View.VISIBLE) {
                        faceDec = true;
                        face_not_dec.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Formats seconds as minutes and zero-padded seconds, e.g. 125 gives 2 and 05, shown as
     * "2:05".
     */
    private void setDurationCounter(int sec) {
        UpdateTime = sec;
        Minutes = UpdateTime / 60;
        String seconds = String.format("%02d", (UpdateTime % 60));
        call_duration = Minutes + ":" + seconds;
        vw_time.setText(call_duration);
        // report to the server every 30 seconds
        if (UpdateTime / 30 > last_report_mark) {
            // Reports once each time a new 30-second mark is reached, even if the stats skip the
            // exact second. Example: 91 after 89 reaches mark 3, so mode "2" is sent with sec 91.
            last_report_mark = UpdateTime / 30;
            tokForCall("2", UpdateTime);
        }
    }

    private void showLongToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initializeEngine() {
        try {
            // The engine is shared through InitAppClass, not created here. Any failure in this
            // setup is rethrown as a RuntimeException, which ends the app.
            mRtcEngine = InitAppClass.getInstance().rtcEngine();
            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            mRtcEngine.enableVideo();
            // Encodes at 640x360 and 15 fps, locked to portrait.
            mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
            SurfaceView mLocalSurfaceView = RtcEngine.CreateRendererView(getBaseContext());
            // Makes the preview surface draw above other surfaces in the window.
            mLocalSurfaceView.setZOrderMediaOverlay(true);
            mLocalContainer.addView(mLocalSurfaceView);
            mLocalVideo = new VideoCanvas(mLocalSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            mRtcEngine.setupLocalVideo(mLocalVideo);
            mRtcEngine.enableVideo();
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            mRtcEngine.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
            mRtcEngine.startPreview();
            // Starts with local audio muted, so only video is sent. onStop unmutes it again.
            mRtcEngine.muteLocalAudioStream(true);
            // Does not join directly. It asks the server for a token, and the join happens in that
            // response.
            joinChannel();
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setChannelProfile() {
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
    }

    /**
     * Selects the broadcaster role when true and the audience role otherwise.
     */
    private void setClientRole(boolean isBroadcaster) {
        if (isBroadcaster) {
            mRtcEngine.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
        } else {
            mRtcEngine.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE);
        }
    }

    private void setupLocalVideo() {
        SurfaceView mLocalSurfaceView = RtcEngine.CreateRendererView(getBaseContext());
        mLocalSurfaceView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalSurfaceView);
        VideoCanvas mLocalVideo = new VideoCanvas(mLocalSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, 0);
        mRtcEngine.setupLocalVideo(mLocalVideo);
    }

    private void joinChannel() {
        tokForCall("1", 0);
    }

    private void setupRemoteVideo(int uid) {
        // Uses the local container instead when the local preview view already sits in the remote
        // container. The remote surface is set as a media overlay only in that case, so it draws
        // above the local one.
        ViewGroup parent = mRemoteContainer;
        if (parent.indexOfChild(mLocalVideo.view) > -1) {
            parent = mLocalContainer;
        }
        // Returns without adding a view when a remote canvas is already stored, so at most one
        // remote surface is created this way.
        if (mRemoteVideo != null) {
            return;
        }
        SurfaceView mRemoteSurfaceView = RtcEngine.CreateRendererView(getBaseContext());
        mRemoteSurfaceView.setZOrderMediaOverlay(parent == mLocalContainer);
        parent.addView(mRemoteSurfaceView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteSurfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        // Tags the surface with the uid so the view can be matched to its user.
        mRemoteSurfaceView.setTag(uid);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("act_stop_h", "stop");
        // Unmutes local audio on the shared engine, reversing the mute from initializeEngine.
        mRtcEngine.muteLocalAudioStream(false);
        InitAppClass.getInstance().removeEventHandler(this);
        // Mode "0" reports the end of the live session to the server. The response handling may
        // call finish, which has no further effect if the activity is already finishing.
        tokForCall("0", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("act_stop_h", "destroy");
        // mkOffAndCls sets mLocalVideo to null after leaving the channel, so this second leave
        // runs only when the activity was destroyed without that teardown.
        if (mRtcEngine != null && mLocalVideo != null) {
            mRtcEngine.leaveChannel();
            mRtcEngine.stopPreview();
        }
        GlobalAppFunc.live_mode_act = 0;
        // Unbinds only when onServiceConnected has set mBound. Unbinding a connection that was
        // never bound would throw.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        InitAppClass.getInstance().removeEventHandler(this);
    }

    @Override
    protected void onPause() {
        Log.e("act_stop_h", "pause");
        super.onPause();
        // Any pause, including switching apps, ends the live session and closes the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mkOffAndCls();
            }
        });
    }

    /**
     * Detaches the canvas view from its parent and returns that parent. Returns null for a null
     * canvas or a view with no parent.
     */
    private ViewGroup rmvFrmCanvas(VideoCanvas canvas) {
        if (canvas != null) {
            ViewParent parent = canvas.view.getParent();
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(canvas.view);
                return group;
            }
        }
        return null;
    }

    /**
     * The views are removed before leaving the channel. The canvas fields are set to null so
     * onDestroy does not leave a second time.
     */
    private void mkOffAndCls() {
        rmvFrmCanvas(mLocalVideo);
        mLocalVideo = null;
        rmvFrmCanvas(mRemoteVideo);
        mRemoteVideo = null;
        leaveChannel();
    }

    /**
     * Finishes in both branches. With no engine there is nothing to leave.
     */
    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
            mRtcEngine.stopPreview();
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the session is torn down before the activity
        // closes.
        mkOffAndCls();
    }

    @Override
    public void onTryToStart() {
    }

    @Override
    public void onCreatedRoom() {
    }

    @Override
    public void onJoinedRoom(JSONObject peer) {
    }

    @Override
    public void onNewPeerJoined(JSONObject peer) {
    }

    @Override
    public void onCallReceive(String to) {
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
    public void onRemoteHangUp(String msg) {
    }


    @Override
    public void onReceivedTextMessage(JSONObject message) {
    }

    @Override
    public void onReceivedGift(JSONObject data) {
    }

    @Override
    public void onReceivedLike(String value) {
    }

    @Override
    public void onReceivedFriendRequest(String value) {
    }

    @Override
    public void onLastmileQuality(int quality) {
    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
    }

    /**
     * Sends one live-session request. Mode "1" gets the join token, mode "2" is the periodic
     * report with sec, and mode "0" reports the stop. Every reply that succeeds updates the stored
     * coin balance and the coin label.
     */
    private void tokForCall(String mode, int sec) {
        final String tokUser = UtilSh.getString("username", "");
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // The fields are added to AppReqEncrypt before GetData is called, which collects them into
        // the request body.
        AppReqEncrypt.AddToList("user_id", tokUser);
        AppReqEncrypt.AddToList("mode", mode);
        if (mode.equals("2")) {
            AppReqEncrypt.AddToList("sec", String.valueOf(sec));
        }
        // The session token is created under the key "goUsrLv", and a successful reply stores the
        // new token under the same key for the next request.
        apiService.gotLvTok(GlobalAppFunc.createToken("goUsrLv"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String rw_data = response.body().string();
                        String decrypted = GlobalAppFunc.decryptReply(rw_data);
                        JSONObject jsonRootObject = new JSONObject(decrypted);
                        // A status other than 1 means the server refuses to continue, so the
                        // session ends with a toast.
                        if (jsonRootObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("goUsrLv", jsonRootObject.getString("token"));
                            final int points = jsonRootObject.getInt("points");
                            UtilSh.putValue("coins", points);
                            UtilSh.save();
                            lv_cons.setText(String.valueOf(points));
                            if (mode.equals("1")) {
                                String call_token = jsonRootObject.getString("call_token");
                                // The channel name and the numeric uid both come from the stored
                                // username. A username that is not a number makes parseInt throw,
                                // and the catch ends the session.
                                String channelName = "ch-lv-" + UtilSh.getString("username", "");
                                mRtcEngine.joinChannel(call_token, channelName, "Extra Optional Data", Integer.parseInt(tokUser));
                            }
                        } else {
                            showLongToast("Live Session has been ended");
                            finish();
                        }
                    } catch (Exception e) {
                        // Any error while decrypting or parsing the reply, or a missing field,
                        // ends the session with a message.
                        showLongToast("Something went to wrong");
                        finish();
                    }
                } else {
                    showLongToast("Something went to wrong");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showLongToast("Something went to wrong");
                finish();
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler, and ends the session the same way as back.
     */
    public void onCallClickedLv(View v) {
        mkOffAndCls();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast works only because WebCallService returns a LocalBinder from its binding.
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Lets the service deliver onNewCall, onCallDisconnect and onScoConnStatus to this
            // activity.
            mService.setCallbacks(AppHstLvActivity.this); // register
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag. mService keeps its last reference.
            mBound = false;
        }
    };

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against every running service that the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onScoConnStatus(String state) {
        // Any state other than "conn" counts as a failure, and the screen closes with no
        // transition animation.
        if (state.equals("conn")) {
            Log.e("scok_stat", "new connected");
        } else {
            Log.e("scok_stat", "error connected");
            showShortToast("Unable to connect");
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onCallDisconnect(String call_id) {
        // Hides the incoming-call panel. The live session keeps running.
        runOnUiThread(() -> call_information_live.setVisibility(View.GONE));
    }

    private void showShortToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onNewCall(JSONObject call_data) {

        runOnUiThread(() -> {
            try {
                final String call_ans_usr;

                // Any missing key in call_data throws before the panel is shown, and the empty
                // catch drops that call silently.
                name.setText(call_data.getString("call_name"));
                String img_url = call_data.getString("call_image");

                call_ans_usr = call_data.getString("call_user");
                int gender = call_data.getInt("call_gender");
                call_data.getString("call_type_mode");

                call_information_live.setVisibility(RelativeLayout.VISIBLE);

                // With no image URL, the drawable for the gender is shown: 1 gives ic_girl and
                // anything else gives ic_boy. With a URL, that same drawable is the placeholder
                // until the image loads.
                if (img_url.equals("")) {
                    if (gender == 1) {
                        Glide
                                .with(this)
                                .load(R.drawable.ic_girl)
                                .circleCrop()
                                .into(photo);
                    } else {
                        Glide
                                .with(this)
                                .load(R.drawable.ic_boy)
                                .circleCrop()
                                .into(photo);
                    }
                } else {
                    if (gender == 1) {
                        Glide
                                .with(this)
                                .load(img_url)
                                .placeholder(R.drawable.ic_girl)
                                .circleCrop()
                                .into(photo);
                    } else {
                        Glide
                                .with(this)
                                .load(img_url)
                                .placeholder(R.drawable.ic_boy)
                                .circleCrop()
                                .into(photo);
                    }
                }


                // The listeners are replaced on every new call, so the buttons always act on the
                // latest caller shown.
                btnDec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only rejects the caller through the service. The live session continues.
                        mService.emitCallReject(call_ans_usr);
                        call_information_live.setVisibility(View.GONE);
                    }
                });
                btnAns.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // the incoming call is opened from onLeaveChannel, so it is stored first
                            newCallArrived = call_data;
                            // Ends the broadcast without finishing the activity, so it stays alive
                            // until onLeaveChannel runs.
                            rmvFrmCanvas(mLocalVideo);
                            mLocalVideo = null;
                            rmvFrmCanvas(mRemoteVideo);
                            mRemoteVideo = null;
                            mRtcEngine.leaveChannel();
                            mRtcEngine.stopPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
            }

        });
    }
}
