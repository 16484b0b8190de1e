/*
 * Runs a swipe-to-call screen: a card stack of candidate users fetched from the server, one-tap
 * video calls to the card on top, and a muted live preview for cards flagged as live. Binding
 * WebCallService starts the flow: its socket carries call signalling, chat, likes and gifts, while
 * the shared RtcEngine carries video and reports back through the EventHandler callbacks here.
 * Once the partner's video arrives, RTC stats drive a duration counter that starts a match fee at
 * 3 s, a first call charge at 23 s and one more charge each new minute; a rejected reply or failed
 * request ends the call. Ending a call, a ring timeout or a rejection all lead to moveNext, which
 * resets the view and swipes to the next card, and any pause finishes the activity. Flags such as
 * mCallConf (live-preview mode), call_connected and the ring-timer handler are shared between
 * callbacks that may arrive off the main thread, so most UI changes are posted with runOnUiThread.
 */
package com.ralrefen.android.Activity;

import android.animation.Animator;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Adapter.AppStikerAdapter;
import com.ralrefen.android.Adapter.CardStackAdapter;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppItemOffsetDecoration;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.CallInter;
import com.ralrefen.android.Helper.CardStackCallback;
import com.ralrefen.android.Helper.EventHandler;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.ScokConnLis;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.InitAppClass;
import com.ralrefen.android.Model.ItemModel;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.skyfishjy.library.RippleBackground;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.ClientRoleOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppMatchAgrActivity extends AppCompatActivity implements View.OnClickListener, CallInter, AppStikerAdapter.ItemListener, EventHandler, ScokConnLis {
    private static final String TAG = "MainActivity";
    /**
     * Random 16-character id made each time a call is placed; sent with the call request, with
     * both charge requests and with the disconnect report, so the server can tie all of them to
     * one call attempt.
     */
    String new_call_id;
    /**
     * Ticks left on the ring timer; waitingToConnect resets it to 20 and counts it down once a
     * second while no answer has arrived.
     */
    int waiting_count = 20;
    int match_lst_array = 0;
    private boolean next_call = false;
    /**
     * caller_name, caller_location, caller_image and caller_lang mirror the partner fields of the
     * selected card and feed the call history entry and the chat language check.
     */
    String caller_name;
    String caller_location;
    Intent intent;
    private CardStackAdapter adapter;
    /**
     * Per-minute threshold checked against coins at each new whole minute of a call; a balance
     * below it ends the call instead of sending a charge.
     */
    int call_rate = 0;
    /**
     * True while the engine is joined to a live user's channel as audience for the card preview
     * rather than to a call; onFirstRemoteVideoDecoded, onUserOffline and onRtcStats branch on it,
     * and onLeaveChannel clears it.
     */
    boolean mCallConf = false;
    /**
     * Set once the call channel has been left, so onStop and onDestroy do not leave it a second
     * time; tokForLv clears it when a preview joins, since that join must also be left later.
     */
    private boolean mCallEnd;
    private boolean mMuted;
    private RtcEngine mRtcEngine;
    private FrameLayout mLocalContainer;
    private RelativeLayout mRemoteContainer;
    private RelativeLayout mRemoteContainerLive;
    private SurfaceView mLocalView;
    private SurfaceView mRemoteView;
    private ImageView mCallBtn;
    private ImageView mMuteBtn;
    private ImageView mSwitchCameraBtn;
    private RelativeLayout control_panel;
    int UpdateTime = 0;
    /**
     * Unicode regional indicator symbol for the letter A; together with asciiOffset it maps each
     * letter of a two-letter country code to its flag symbol in setValOnCardSelect.
     */
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    int Seconds = -1, Minutes = 0;
    /**
     * Last duration shown on screen as minutes:seconds; insertCovEndCall writes history only when
     * it differs from this initial "00:00", a string the counter's own format (for example "0:05")
     * never produces.
     */
    String call_duration = "00:00";
    CardStackView cardStackView;
    private BroadcastReceiver ConnectivityReceiver = null;
    RelativeLayout match_call_rel;
    private LinearLayout call_accept_btm;
    private LinearLayout exit_random_call;
    private int mRootWidth;
    private int mRootHeight;
    /**
     * Offsets between the touch point and the preview's margins at ACTION_DOWN; keeping them
     * during ACTION_MOVE lets the preview move with the finger without jumping to it.
     */
    private int mXDelta = 0;
    private int mYDelta = 0;
    ProgressBar progressBar;
    RippleBackground rippleBackground;
    String location, gender, preferred_location, preferred_gender, call_answer_user, c_tok,
            partner_name, partner_image, partner_location, partner_gender, partner_lang, partner_call_rate,
            username, caller_lang, caller_image, partner_username;
    /**
     * Billing log id returned by the first per-minute charge of a call and sent back with every
     * later charge of that call.
     */
    private String log_id;

    int is_verified = 0;
    int partner_age;
    /**
     * Highest whole minute already handled in the current call; reset to 0 when the partner's
     * first frame arrives, so each call starts counting minutes afresh.
     */
    int minute_track = 0;
    boolean mBound = false;
    /**
     * Gate for the per-minute charge requests; when false they still set call_log_set but send
     * nothing.
     */
    boolean is_chargeable = true;
    /**
     * Local copy of the coin balance; replaced by the points in each successful server reply,
     * raised by received gifts, and saved to preferences each time.
     */
    int coins;
    ImageView report_user, like_user;
    ArrayList<Integer> items = new ArrayList<>();
    TextView accept_friend_request, item_conn_type, call_rate_info, call_status, remaing_time_deduct,
            call_duration_text, target_user_name, target_user_location, target_user_age;
    /**
     * Most recent instance, handed out by getInstance and cleared in onDestroy only when it still
     * points at the instance being destroyed.
     */
    static AppMatchAgrActivity mainActivity;
    int snap_taken = 0;
    ImageView target_user_pic;
    private CardStackLayoutManager manager;
    private int curCardPos;
    WebCallService mService;
    int call_gender = 0;
    /**
     * Written as 1 for every selected card and stored with the partner's record and friend
     * requests.
     */
    int partner_is_verified;
    ImageView connecting_text_front;
    ImageView send_friend_request;
    /**
     * Set by every charge attempt; endCallAfterConn sends the disconnect report only when the call
     * connected and at least one charge was attempted.
     */
    boolean call_log_set = false;
    /**
     * Whether this side ended the call; chooses between "You Disconnected" and "Partner
     * Disconnected" in the history and gives the flag sent in the disconnect report.
     */
    boolean self_call_dis = true;
    /**
     * Marks that the partner has already been told the call is over, so onStop does not emit
     * another reject.
     */
    boolean is_Disconnected = false;
    /**
     * True from the partner's acceptance in onCallReceive until endCallAfterConn resets it; the
     * ring timer stops on it and moveNext ends the call first while it is set.
     */
    boolean call_connected = false;
    /**
     * 1 until a per-minute charge succeeds and returns a log id, then 0; sent with each charge and
     * reset to 1 whenever a call ends or a ring is abandoned.
     */
    int calling_start = 1;
    /**
     * Minimum media, in milliseconds, that the preview player tries to keep buffered; the fields
     * below give setUpPlayer its other buffer limits.
     */
    private int MIN_BUFFER_DURATION = 2000;
    // Maximum duration for which the player buffers media in millisecond
    private int MAX_BUFFER_DURATION = 5000;
    // Minimum duration for audio and video to start playing after seek or new play request in millisec
    private int MIN_PLAYBACK_START_BUFFER = 100;
    // Minimum duration for audio and video to start playing after player
    // has re-buffered in millisecond
    private int MIN_PLAYBACK_RESUME_BUFFER = 2000;
    /**
     * Muted, looping video view shown on cards whose user has a vd_url.
     */
    PlayerView vip_user_vw;
    Runnable runnable;
    /**
     * Posts the once-a-second ring ticks; it is emptied and set to null when a call ends or a ring
     * is cancelled, and the accept path creates a new one, so stale ticks never survive into the
     * next call.
     */
    Handler handler;
    ImageView send_chat_text;
    private SimpleExoPlayer player;
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    BottomSheetDialog reportDialog;
    private long playbackPosition = 0;
    /**
     * Set on the first back press and cleared 2 seconds later by onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Once-per-call flags: matchCalled for the 3 s match fee and firstCallCalled for the 23 s
     * first charge; both are cleared when the next call's first frame arrives.
     */
    boolean matchCalled = false;
    boolean firstCallCalled = false;
    RecyclerView recyclerView;
    /**
     * Display density used to turn the dp sizes of chat bubbles into pixels.
     */
    float scale;
    LinearLayout call_information, friend_request_ll, chat_message_container;
    TextView gift_coin_received;
    ImageView gift_received, back_match;
    EditText text_message_edt;
    BottomSheetDialog txtMsgDialog;
    AppStikerAdapter giftMessageAdpter;
    BottomSheetDialog dialogGift;
    ProgressDialog pd;
    AppDataHelp db;
    View txtMsgDialogView;

    long MillisecondTime, StartTime, TimeBuff;

    Button btn_ring_accept, btn_ring_end;
    FrameLayout call_ring_fram;
    Button btn_end_rand_call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every id looked up in initUI and in the card and call handlers,
        // since none of the lookups is checked for null.
        setContentView(R.layout.activity_app_match_agr);

        if (Build.VERSION.SDK_INT >= 11) {
            // FLAG_SECURE keeps the call screen out of screenshots and screen recordings.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }


        db = new AppDataHelp(this);
        handler = new Handler();
        // The match list starts empty so card callbacks and getUserForAr can read its length
        // before the first fetch returns.
        matchUsrArray = new JSONArray();
        gender = UtilSh.getString("gender", "");
        username = UtilSh.getString("username", "");
        coins = UtilSh.getInt("coins", 0);
        is_verified = UtilSh.getInt("is_verified", 0);
        location = UtilSh.getString("location", "");
        preferred_location = UtilSh.getString("p_location", "");
        preferred_gender = UtilSh.getString("p_gender", "");
        initUI();
        mainActivity = this;
        // Registered here and removed again in onStop, so engine events reach this screen only
        // while it is in use.
        InitAppClass.getInstance().registerEventHandler(this);

        int free_charge = UtilSh.getInt("coins", 0);
        // The free-coin offer shows only for a user with IsPremium 0 and IsVeri 0 who holds at
        // least F_CHARGE coins while valid_call_time is still ahead.
        if (GlobalAppFunc.IsPremium == 0 && free_charge >= GlobalAppFunc.F_CHARGE
                && GlobalAppFunc.valid_call_time > System.currentTimeMillis() && GlobalAppFunc.IsVeri == 0) {
            long remainingTime = GlobalAppFunc.valid_call_time - System.currentTimeMillis();
            // Example: 5,430,000 ms remaining gives 5,430,000 / 60,000 = 90 minutes, 90 % 60 = 30,
            // and 5,430,000 / 3,600,000 = 1 hour, shown as "1H : 30M".
            long minutes = (remainingTime / (1000 * 60)) % 60;
            long hours = remainingTime / (1000 * 60 * 60);
            GlobalAppFunc.timerFreeCallDiag(this, "You have Free " + free_charge + " Coins", "Coins Expire in " + hours + "H : " + minutes + "M", "Start Calling", "call_offer");
        }

        pd = new ProgressDialog(this);
        pd.setMessage("Connecting ..");
        // Not cancelable, so only getConnEst or onDestroy dismisses it.
        pd.setCancelable(false);
    }

    /**
     * Returns the instance set in onCreate, or null once that instance has been destroyed.
     */
    public static AppMatchAgrActivity getInstance() {
        return mainActivity;
    }

    /**
     * Compares each running service's class name with the given class; connCheckingMethod starts
     * WebCallService only when this finds no match.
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
     * Looks up the call screen's views, hides the call controls and puts the screen into its
     * searching state with the ripple and connecting image.
     */
    private void initUI() {
        match_call_rel = findViewById(R.id.match_call_rel);
        mLocalContainer = findViewById(R.id.local_video_view_container);
        mRemoteContainer = findViewById(R.id.remote_video_view_container);
        mRemoteContainerLive = findViewById(R.id.vip_user_lv_frame);
        progressBar = findViewById(R.id.simpleProgressBar);
        call_accept_btm = findViewById(R.id.call_accept_btm);
        exit_random_call = findViewById(R.id.exit_random_call);
        mCallBtn = findViewById(R.id.btn_call);
        mMuteBtn = findViewById(R.id.btn_mute);
        mSwitchCameraBtn = findViewById(R.id.btn_switch_camera);
        control_panel = findViewById(R.id.control_panel);
        control_panel.setVisibility(View.GONE);

        // The root size can only be read after the first layout pass, since getWidth returns 0
        // before it; the drag listener clamps the local preview to this size.
        match_call_rel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself after one pass, so the size is taken once.
                    match_call_rel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                mRootWidth = match_call_rel.getWidth();
                mRootHeight = match_call_rel.getHeight();
            }
        });

        mLocalContainer.setOnTouchListener(mOnTouchListener);
        remaing_time_deduct = findViewById(R.id.remaing_time_deduct);
        connecting_text_front = findViewById(R.id.connecting_text_front);
        accept_friend_request = findViewById(R.id.accept_friend_request);
        friend_request_ll = findViewById(R.id.friend_request_ll);
        like_user = findViewById(R.id.like_user);
        send_friend_request = findViewById(R.id.send_friend_request);
        send_friend_request.setOnClickListener(this);
        accept_friend_request.setOnClickListener(this);
        like_user.setOnClickListener(this);
        gift_coin_received = findViewById(R.id.gift_coin_received);
        gift_received = findViewById(R.id.gift_received);
        report_user = findViewById(R.id.report_user);
        report_user.setOnClickListener(this);
        scale = getResources().getDisplayMetrics().density;
        chat_message_container = findViewById(R.id.chat_message_container);
        // The chat sheet is inflated once and reused for every message; its send button goes
        // through onClick like the screen's own buttons.
        txtMsgDialogView = getLayoutInflater().inflate(R.layout.btm_chat_sheet, null);
        text_message_edt = txtMsgDialogView.findViewById(R.id.text_message_edt);
        send_chat_text = txtMsgDialogView.findViewById(R.id.send_chat_text);
        send_chat_text.setOnClickListener(this);
        txtMsgDialog = new BottomSheetDialog(this, R.style.DialogStyle);
        txtMsgDialog.setContentView(txtMsgDialogView);
        call_ring_fram = findViewById(R.id.call_ring_fram);
        call_information = findViewById(R.id.call_information);
        call_information.setVisibility(View.GONE);
        call_accept_btm.setVisibility(View.GONE);
        connecting_text_front.setVisibility(View.VISIBLE);
        exit_random_call.setVisibility(View.GONE);
        rippleBackground = findViewById(R.id.content);
        rippleBackground.startRippleAnimation();

        btn_ring_end = findViewById(R.id.btn_ring_end);
        btn_ring_accept = findViewById(R.id.btn_ring_accept);
        // The accept button's background must be an AnimationDrawable, or this cast throws at
        // startup.
        AnimationDrawable backgroundAnimation = (AnimationDrawable) btn_ring_accept.getBackground();
        backgroundAnimation.setEnterFadeDuration(4000);
        backgroundAnimation.setExitFadeDuration(4000);
        backgroundAnimation.start();
        vip_user_vw = findViewById(R.id.vip_user_vw);
        // This first player is released and replaced straight away by setUpPlayer, which builds
        // one with custom buffering.
        player = new SimpleExoPlayer.Builder(this).build();
        setUpPlayer(vip_user_vw);
        btn_end_rand_call = findViewById(R.id.btn_end_rand_call);
        btn_end_rand_call.setVisibility(View.GONE);
        call_duration_text = findViewById(R.id.call_duration_text);
        call_status = findViewById(R.id.call_status);
        target_user_name = findViewById(R.id.target_user_name);
        target_user_location = findViewById(R.id.target_user_location);
        target_user_age = findViewById(R.id.target_user_age);
        call_rate_info = findViewById(R.id.call_rate_info);
        btn_ring_end.setOnClickListener(this);
        btn_ring_accept.setOnClickListener(this);
        btn_end_rand_call.setOnClickListener(this);
    }

    /**
     * Builds the card stack once, on the first successful fetch; later fetches only append users
     * and paginate.
     */
    private void cardInitUi() {
        cardStackView = findViewById(R.id.card_stack_view);
        manager = new CardStackLayoutManager(this, new CardStackListener() {
            @Override
            public void onCardDragging(Direction direction, float ratio) {
                Log.d(TAG, "onCardDragging: d=" + direction.name() + " ratio=" + ratio);
            }

            @Override
            public void onCardSwiped(Direction direction) {

                Log.d(TAG, "onCardSwiped: p=" + manager.getTopPosition() + " d=" + direction);
                // When the last card in the adapter has just reached the top, another page is
                // requested; with 10 cards this fires when the top position is 9, that is 10 - 1.
                if (manager.getTopPosition() == adapter.getItemCount() - 1) {
                    getMatchForCall(0);
                    paginate();
                }
            }

            @Override
            public void onCardRewound() {
                Log.d(TAG, "onCardRewound: " + manager.getTopPosition());
            }

            @Override
            public void onCardCanceled() {
                Log.d(TAG, "onCardRewound: " + manager.getTopPosition());
            }

            @Override
            public void onCardAppeared(View view, int position) {
                // item_conn_type is pointed at the card now on top, so later status text such as
                // "Ringing .." and "Connecting.." lands on that card.
                TextView item_lv = view.findViewById(R.id.item_lv);
                item_conn_type = view.findViewById(R.id.item_conn_type);
                try {
                    Log.d(TAG, "onCardAppeared: " + position
                            + ", nama: "
                            + matchUsrArray.getJSONObject(position).getString("name"));
                    // Live users get a preview stream while their card is shown.
                    if (matchUsrArray.getJSONObject(position).getInt("is_lv") == 1) {
                        tokForLv(matchUsrArray.getJSONObject(position).getString("user_id"));
                    }

                    // Loads this card's partner into the fields that the call, chat, gift, like
                    // and report actions all read.
                    setValOnCardSelect(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCardDisappeared(View view, int position) {
                TextView tv = view.findViewById(R.id.item_name);

                Log.d(TAG, "onCardAppeared: " + position
                        + ", nama: "
                        + tv.getText());
                // A live preview still joined for the leaving card is torn down before the next
                // card can start its own.
                if (mCallConf)
                    endLv();
            }
        });
        // Three cards are stacked from the bottom; a drag past 30% of the width counts as a swipe,
        // and only horizontal swipes are allowed.
        manager.setStackFrom(StackFrom.Bottom);
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.9f);
        manager.setSwipeThreshold(0.3f);
        manager.setMaxDegree(20.0f);
        manager.setDirections(Direction.HORIZONTAL);
        manager.setCanScrollHorizontal(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        manager.setOverlayInterpolator(new LinearInterpolator());
        // The adapter starts with one ItemModel per user already in matchUsrArray.
        adapter = new CardStackAdapter(this, addList());
        cardStackView.setLayoutManager(manager);
        cardStackView.setAdapter(adapter);
        cardStackView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Diffs the adapter's current items against a list rebuilt from matchUsrArray and dispatches
     * only the changes, so appending users does not reset the card that is on top.
     */
    private void paginate() {
        List<ItemModel> old = adapter.getItems();
        List<ItemModel> newItems = new ArrayList<>(addList());
        CardStackCallback callback = new CardStackCallback(old, newItems);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    /**
     * Builds one ItemModel per user in matchUsrArray, in the same order.
     */
    private List<ItemModel> addList() {
        List<ItemModel> items = new ArrayList<>();

        for (int j = 0; j < matchUsrArray.length(); j++) {
            try {
                // The bare read of "name" makes an entry without a name fail before any other
                // field is read; any entry missing a key is skipped after printing its stack
                // trace.
                matchUsrArray.getJSONObject(j).getString("name");
                items.add(new ItemModel(matchUsrArray.getJSONObject(j).getString("profile_image")
                        , matchUsrArray.getJSONObject(j).getString("name"),
                        String.valueOf(matchUsrArray.getJSONObject(j).getInt("call_rate")),
                        matchUsrArray.getJSONObject(j).getString("location"),
                        matchUsrArray.getJSONObject(j).getInt("is_lv"),
                        matchUsrArray.getJSONObject(j).getString("user_id"),
                        matchUsrArray.getJSONObject(j).getInt("age")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }


    /**
     * Copies the selected card's JSON into the partner_* and caller_* fields, then updates the
     * call panel on the UI thread. Any exception is dropped, so fields after a missing key keep
     * the previous card's values.
     */
    private void setValOnCardSelect(int position) {
        try {
            curCardPos = position;
            partner_username = matchUsrArray.getJSONObject(position).getString("user_id");
            call_answer_user = partner_username;
            partner_name = matchUsrArray.getJSONObject(position).getString("name");
            caller_name = partner_name;
            partner_gender = matchUsrArray.getJSONObject(position).getString("gender");
            // gender must be an integer string; the parsed value becomes call_gender for the
            // history entry.
            call_gender = Integer.parseInt(partner_gender);
            partner_location = matchUsrArray.getJSONObject(position).getString("location");
            caller_location = partner_location;
            partner_image = matchUsrArray.getJSONObject(position).getString("profile_image");
            caller_image = partner_image;
            String vd_url = matchUsrArray.getJSONObject(position).getString("vd_url");
            partner_call_rate = matchUsrArray.getJSONObject(position).getString("call_rate");
            partner_lang = matchUsrArray.getJSONObject(position).getString("lang");
            caller_lang = partner_lang;
            partner_age = matchUsrArray.getJSONObject(position).getInt("age");
            partner_is_verified = 1;
            // The view work is posted because card callbacks and network replies can reach this
            // method while layout is in progress.
            runOnUiThread(() -> {
                // Example: with a call_rate of 60 and an F_CHARGE of 10, the banner reads "50
                // coins will be charged, after 25 sec".
                remaing_time_deduct.setText(Integer.parseInt(partner_call_rate) - GlobalAppFunc.F_CHARGE + " coins will be charged, after 25 sec");
                // The accept button's tag carries the partner's gender string, which onClick
                // checks before placing a call.
                btn_ring_accept.setTag(partner_gender);
                item_conn_type.setText("");

                if (!vd_url.equals("")) {
                    // A card with a video URL gets a fresh player before its media item is set
                    // further down.
                    setUpPlayer(vip_user_vw);
                }

                ImageView partner_image_inside = findViewById(R.id.partner_image_inside);
                TextView partner_name_inside = findViewById(R.id.partner_name_inside);
                TextView partner_location_inside = findViewById(R.id.partner_location_inside);
                String country_code_inside = partner_location;
                Locale loc_inside = new Locale("", country_code_inside);
                // A locale made from only a country code gives that country's name in the device
                // language; for example "US" shows as "United States" on an English device.
                String country_name_inside = loc_inside.getDisplayCountry();
                // Turn the two-letter country code into a flag emoji.
                int first = (Character.codePointAt(partner_location, 0)) - asciiOffset + flagOffset;
                // Each letter is moved from 'A' to the regional indicator base: 'I' (0x49) gives
                // 0x49 - 0x41 + 0x1F1E6 = 0x1F1EE. The location must hold at least two uppercase
                // letters, or this step throws inside the posted block.
                int second = (Character.codePointAt(partner_location, 1)) - asciiOffset + flagOffset;
                String flag = (new String(Character.toChars(first)))
                        + (new String(Character.toChars(second)));

                String flag_cont_inside = flag + " " + country_name_inside;

                call_rate_info.setText(partner_call_rate + "/Min");

                target_user_name.setText(partner_name);
                partner_name_inside.setText(partner_name);
                target_user_location.setVisibility(View.GONE);
                target_user_location.setText(flag_cont_inside);
                partner_location_inside.setText(flag_cont_inside);
                target_user_age.setText(partner_age + "");
                // The male icon is set first and swapped for the female icon below when the gender
                // string is "1".
                target_user_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male_outline, 0, 0, 0);
                UtilSh.getString("p_gender", "1");
                if (partner_gender.equals("1")) {
                    target_user_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female_outline, 0, 0, 0);
                }

                // Three display cases: no photo and no video shows a placeholder picked by gender;
                // a photo alone loads it over that placeholder; a video URL plays it muted in a
                // loop.
                if (partner_image.equals("") && vd_url.equals("")) {
                    vip_user_vw.setVisibility(View.GONE);
                    if (partner_gender.equals("1")) {
                        Glide.with(this).load(R.drawable.ic_girl).circleCrop().into(partner_image_inside);
                    } else {
                        Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(partner_image_inside);
                    }

                } else if (!partner_image.equals("") && vd_url.equals("")) {
                    vip_user_vw.setVisibility(View.GONE);
                    if (partner_gender.equals("1")) {
                        Glide.with(this).load(partner_image).placeholder(R.drawable.ic_girl).circleCrop().into(partner_image_inside);
                    } else {
                        Glide.with(this).load(partner_image).placeholder(R.drawable.ic_boy).into(partner_image_inside);
                    }
                } else {

                    vip_user_vw.setVisibility(View.VISIBLE);
                    MediaItem mediaItem = MediaItem.fromUri(vd_url);
                    player.setMediaItem(mediaItem);
                    // Volume 0 keeps the preview silent, and REPEAT_MODE_ALL loops it for as long
                    // as the card stays on top.
                    player.setVolume(0);
                    player.setRepeatMode(Player.REPEAT_MODE_ALL);
                    player.setPlayWhenReady(playWhenReady);
                    player.prepare();

                    // The card's controls appear only once the video actually plays; the listener
                    // is added to the player that setUpPlayer has just built for this card.
                    player.addListener(new Player.Listener() {
                                           @Override
                                           public void onIsPlayingChanged(boolean isPlaying) {
                                               if (isPlaying) {
                                                   rippleBackground.stopRippleAnimation();
                                                   connecting_text_front.setVisibility(View.GONE);
                                                   call_information.setVisibility(View.VISIBLE);
                                                   exit_random_call.setVisibility(View.GONE);
                                                   call_accept_btm.setVisibility(View.VISIBLE);
                                               }
                                           }

                                       }
                    );

                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * Handles the first decoded frame from a remote user, and acts only when the reported width
     * equals 1. Outside preview mode it marks the call as live: billing can start through
     * remotevDStart, the ring frame gives way to the local preview and call controls, and the
     * partner is saved to the local database. In preview mode it only swaps the spinner for the
     * live stream.
     */
    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (width == 1 && !mCallConf) {
                    remotevDStart = true;
                    // StartTime records the moment the call went live.
                    StartTime = SystemClock.uptimeMillis();

                    btn_end_rand_call.setVisibility(View.GONE);
                    mLocalContainer.setVisibility(View.VISIBLE);
                    call_ring_fram.setVisibility(View.GONE);
                    control_panel.setVisibility(View.VISIBLE);
                    rippleBackground.stopRippleAnimation();
                    remaing_time_deduct.setVisibility(View.GONE);
                    call_connected = true;
                    // Resets the per-call state so that the next call bills its 3 s, 23 s and
                    // minute steps again, and can be hung up or left like the first.
                    matchCalled = false;
                    firstCallCalled = false;
                    call_log_set = false;
                    minute_track = 0;
                    mCallEnd = false;
                    is_Disconnected = false;
                    try {
                        slideLeft(remaing_time_deduct);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The service is given the current partner's id before any chat, like or gift
                    // is sent during this call.
                    mService.pairUsername = call_answer_user;
                    setupRemoteVideo(uid);
                    // Global flag for an active private random call; every disconnect path in this
                    // class sets it back to 0.
                    GlobalAppFunc.pvt_call_rec = 1;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("user_id", partner_username);
                        jsonObject.put("name", partner_name);
                        jsonObject.put("gender", Integer.parseInt(partner_gender));
                        jsonObject.put("age", partner_age);
                        jsonObject.put("location", partner_location);
                        jsonObject.put("image", partner_image);
                        jsonObject.put("is_verified", partner_is_verified);
                        // The partner record is stored once per connected call; a JSON error skips
                        // only this insert.
                        db.insertData(jsonObject);
                    } catch (JSONException e) {

                    }

                } else if (width == 1 && mCallConf) {
                    progressBar.setVisibility(View.GONE);
                    setupRemoteVideoLv(uid);
                }
            }
        });
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.e("match_act", "leave");
        if (mCallConf) {
            mCallConf = false;
        }

    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.e("match_act", "join");
    }

    /**
     * In call mode, a partner going offline ends the call as a remote hang-up, so self_call_dis is
     * false and the history reads "Partner Disconnected". In preview mode only the preview is
     * cleared and the spinner shown.
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("match_act", "user offline");
                if (!mCallConf) {
                    remotevDStart = false;
                    self_call_dis = false;
                    GlobalAppFunc.pvt_call_rec = 0;
                    endCallAfterConn();
                } else {
                    mCallConf = false;
                    onRemoteUserLeftLv();
                    mRemoteContainerLive.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onConnectionStateChanged(int stat, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Connection_Sate", stat + " " + reason);
            }
        });
    }

    /**
     * Set when the partner's first frame arrives and cleared when the partner goes offline;
     * onRtcStats feeds the duration counter only while it is set.
     */
    private boolean remotevDStart = false;

    /**
     * The engine reports stats periodically; in call mode they drive the timer and billing, in
     * preview mode they cap how long a preview lasts.
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mCallConf) {
                    if (remotevDStart) {
                        setDurationCounter(stats.totalDuration);
                    }

                } else {

                    // Example: totalDuration 16 gives 16 % 60 = 16, which is over 15, so a preview
                    // ends about 16 seconds after it joined.
                    if ((stats.totalDuration % 60) > 15) {
                        endLv();
                    }
                }

            }
        });

    }

    /**
     * Turns the engine's call duration into the on-screen timer and starts billing. The branches
     * are checked in order, so at most one charge starts per update: a new whole minute first,
     * then the 23 s first charge, then the 3 s match fee. Example: 75 s gives Minutes 1 and
     * "1:15"; with minute_track 0 the minute branch charges, or ends the call when coins is below
     * call_rate. If updates jump from 2 s to 23 s, the 23 s charge goes first and the match fee
     * follows on the next update.
     */
    private void setDurationCounter(int total_durtation) {
        call_duration_text.setVisibility(View.VISIBLE);
        UpdateTime = total_durtation;
        Minutes = UpdateTime / 60;
        int seconds = UpdateTime % 60;
        call_duration = Minutes + ":" + String.format("%02d", seconds);
        if (Minutes > minute_track) {
            minute_track = Minutes;
            if (coins < call_rate) {
                showLongToast("Not enough coins");
                endCall();
            } else {
                chargeForMtchCall();
            }

        } else if (Minutes == 0 && seconds >= 23 && firstCallCalled == false) {
            // The charge banner slides away once the first call charge is sent.
            slideRight(remaing_time_deduct);
            firstCallCalled = true;
            chargeForMtchCall();
        } else if (Minutes == 0 && seconds >= 3 && matchCalled == false) {
            matchCalled = true;
            chargeForMatch();
        }

        call_duration_text.setText(call_duration);
    }

    /**
     * Adds one renderer per remote uid; if a child already carries that uid as its tag, the view
     * exists and nothing is created. The new view becomes mRemoteView, which removeRemoteVideo
     * later detaches.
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
        // RENDER_MODE_HIDDEN fills the container and crops the video rather than letterboxing it.
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mRemoteView.setTag(uid);
    }

    /**
     * Leaves the preview channel, drops its view and puts the engine back in broadcaster role for
     * a real call. Callers either clear mCallConf themselves or rely on onLeaveChannel to do it.
     */
    private void endLv() {
        mRtcEngine.leaveChannel();
        onRemoteUserLeftLv();
        mRemoteContainerLive.setVisibility(View.GONE);
        mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
    }


    /**
     * Same uid lookup as setupRemoteVideo, but inside the live preview container.
     */
    private void setupRemoteVideoLv(int uid) {
        int count = mRemoteContainerLive.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = mRemoteContainerLive.getChildAt(i);
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == uid) {
                view = v;
            }
        }

        if (view != null) {
            return;
        }

        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        mRemoteContainerLive.addView(mRemoteView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mRemoteView.setTag(uid);
    }

    /**
     * mRemoteView is shared by the call and preview containers and is cleared either way, so only
     * one remote view is tracked at a time.
     */
    private void onRemoteUserLeftLv() {
        if (mRemoteView != null) {
            mRemoteContainerLive.removeView(mRemoteView);
        }
        mRemoteView = null;
    }

    private void onRemoteUserLeft() {
        removeRemoteVideo();
    }

    /**
     * Detaches the current remote view from the call container; calling it with no view only
     * resets the field.
     */
    private void removeRemoteVideo() {
        if (mRemoteView != null) {
            mRemoteContainer.removeView(mRemoteView);
        }
        mRemoteView = null;
    }

    /**
     * Can be called from any thread; the toast is always shown on the UI thread.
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
     * Runs when the service binds: sets the engine up for calls and fetches the first page of
     * users. No channel is joined here; joinChannel runs only after the partner accepts.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        getMatchForCall(0);
    }

    /**
     * The engine comes from the application object and is set here for a two-party call with the
     * microphone on. Any error is turned into a RuntimeException, which stops the screen instead
     * of letting it run without video.
     */
    private void initializeEngine() {
        try {
            mRtcEngine = InitAppClass.getInstance().rtcEngine();
            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.muteLocalAudioStream(false);
            mRtcEngine.enableFaceDetection(true);
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Sends 640x360 video at 15 frames per second, locked to portrait.
     */
    private void setupVideoConfig() {
        mRtcEngine.enableVideo();
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ));
    }

    /**
     * The local preview is drawn above the remote view by setZOrderMediaOverlay; each call adds a
     * new view, which removeLocalVideo takes away again at the end of the call.
     */
    private void setupLocalVideo() {

        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        mLocalView.setZOrderMediaOverlay(true);
        mLocalContainer.addView(mLocalView);
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }

    /**
     * Joins the call channel named after the partner's id with the token received in
     * onCallReceive; an empty token is passed as null. The numeric uid is parsed from username,
     * which must therefore be an integer string. Example: partner "1234" gives channel "ch-1234".
     */
    private void joinChannel() {
        String accessToken = c_tok;
        if (TextUtils.isEmpty(accessToken) || TextUtils.equals(accessToken, "")) {
            accessToken = null;
        }
        mRtcEngine.joinChannel(accessToken, "ch-" + call_answer_user, "Extra Optional Data", Integer.parseInt(username));
    }

    /**
     * Hang-up button: with mCallEnd set it starts the call again; otherwise it reports a caller
     * disconnect to the server and to the partner over the socket, then tears the call down as a
     * local hang-up.
     */
    public void onCallClicked(View view) {
        if (mCallEnd) {
            startCall();
            mCallEnd = false;
        } else {
            self_call_dis = true;
            is_Disconnected = true;
            GlobalAppFunc.pvt_call_rec = 0;

            GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
            mService.emitCallReject(call_answer_user);
            endCallAfterConn();
        }
    }

    /**
     * Single teardown path for a call: stops ring ticks, leaves the channel, writes the history
     * entry, swipes to the next card and, if the call connected and billing had started, reports
     * its length to the server. call_connected and calling_start are reset only after the report
     * has read them.
     */
    public void endCallAfterConn() {
        // Captured before teardown; 1 means this side hung up.
        int conrtCls = self_call_dis ? 1 : 0;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Nulling the handler drops pending ring ticks; the accept path makes a new one for
            // the next call.
            handler = null;
        }

        endCall();
        mCallEnd = true;
        insertCovEndCall();
        call_ring_fram.setVisibility(View.VISIBLE);
        preSetNetCard();
        int is_call_conn = call_connected ? 1 : 0;
        if (is_call_conn != 0 && call_log_set) {
            // UpdateTime holds the last reported duration in seconds; the report is tied to the
            // call by new_call_id.
            GlobalAppFunc.pvtRandCallDisc(call_answer_user, username, String.valueOf(UpdateTime), conrtCls, 1, is_call_conn, new_call_id);
        }
        call_connected = false;
        calling_start = 1;
    }

    /**
     * Sends a friend request to the partner currently on top, with the details taken from their
     * card.
     */
    public void onFrindReq() {
        getFriendRequest(partner_username, username, partner_name, partner_gender, String.valueOf(partner_age), partner_location
                , partner_image, partner_is_verified);
    }

    /**
     * Clearing focus before requesting it again brings up the keyboard even when the field already
     * had focus.
     */
    public void onChatClicked(View view) {

        if (txtMsgDialog != null) {
            txtMsgDialog.show();
            text_message_edt.clearFocus();
            if (text_message_edt.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(text_message_edt, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }


    /**
     * Inflates a new sheet on each tap with a five-column sticker grid; a pick comes back through
     * onItemClick.
     */
    public void onGiftClicked(View view) {
        View viewGift = getLayoutInflater().inflate(R.layout.dwn_shet_stiker, null);
        recyclerView = viewGift.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManagerVer = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(gridLayoutManagerVer);
        AppItemOffsetDecoration itemOffsetDecoration = new AppItemOffsetDecoration(this, R.dimen.space_3);
        recyclerView.addItemDecoration(itemOffsetDecoration);
        dialogGift = new BottomSheetDialog(this);
        dialogGift.setContentView(viewGift);
        giftMessageAdpter = new AppStikerAdapter(this, this, dialogGift);
        recyclerView.setAdapter(giftMessageAdpter);
        dialogGift.show();
    }

    /**
     * Adds the local preview and then joins the call channel.
     */
    private void startCall() {
        setupLocalVideo();
        joinChannel();
    }

    /**
     * Removes both video views and leaves the channel; call flags are left to endCallAfterConn and
     * onStop.
     */
    private void endCall() {

        removeLocalVideo();
        removeRemoteVideo();
        leaveChannel();
    }

    /**
     * Stops ring ticks, then swipes to the next card. A call that connected ends as a whole first
     * (reported, its state reset), as when the partner leaves the channel.
     */
    private void moveNext() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);

            handler = null;
        }
        if (call_connected) {
            endCallAfterConn();
            return;
        }

        // Resetting calling_start makes the next call's first charge ask for a new log id.
        if (calling_start == 0) {
            calling_start = 1;
        }
        preSetNetCard();
    }

    /**
     * prepareView queues the reset of the screen first and this block second; runOnUiThread runs
     * at once on the UI thread and otherwise posts in order, so the swipe always follows the
     * reset. Swiping is re-enabled before swipe(), since the accept path locks it.
     */
    public void preSetNetCard() {

        prepareView();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connecting_text_front.setVisibility(View.GONE);
                rippleBackground.stopRippleAnimation();
                call_accept_btm.setVisibility(View.VISIBLE);
                manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
                cardStackView.swipe();

            }
        });

    }

    /**
     * Detaches the local preview if one is present and forgets it.
     */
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
     * Binds to the service on each resume until mBound is set; the match flow starts in
     * onServiceConnected, not here.
     */
    @Override
    protected void onResume() {
        connCheckingMethod();
        super.onResume();

    }

    /**
     * Ends the session when the screen stops: unregisters from engine events, clears the global
     * call flag, refreshes the credit and, if the partner has not already been told, sends a
     * reject for a connected call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("match_act", "Stop");
        InitAppClass.getInstance().removeEventHandler(this);
        GlobalAppFunc.pvt_call_rec = 0;
        GlobalAppFunc.getUsrCredit();
        if (!is_Disconnected) {
            if (call_connected) {
                mService.emitCallReject(call_answer_user);
            }
        }

        // A connected call ends as a hang-up does (history and disconnect report). Otherwise the
        // channel is left once; mCallEnd guards against onDestroy doing it again.
        if (call_connected) {
            endCallAfterConn();
        } else if (!mCallEnd) {
            mCallEnd = true;
            endCall();
        }
        overridePendingTransition(0, 0);


    }

    /**
     * Finishing on pause means any interruption, even a brief one, closes this screen and, through
     * onStop, ends the call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("match_act", "pause");
        finish();


    }

    /**
     * Dismisses the dialog before the window goes away, leaves the channel unless that already
     * happened, unbinds from the service and releases the player.
     */
    @Override
    protected void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
        Log.e("match_act", "Destroy");
        if (!mCallEnd) {
            leaveChannel();
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        if (player != null) {
            // The playback state is copied into fields just before the player is released.
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
        // The static instance is cleared only if a newer instance has not already replaced it.
        if (mainActivity == this) {
            mainActivity = null;
        }


    }

    /**
     * Starts the signalling service when it is not running and binds to it; binding completes
     * later in mConnection.
     */
    private void connCheckingMethod() {
        if (!isMyServiceRunning(WebCallService.class)) {
            startService(new Intent(this, WebCallService.class));
        }
        if (!mBound) {
            bindService(new Intent(this, WebCallService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On a lost socket, reconnects and shows the blocking dialog until getConnEst reports back;
     * isFinishing keeps the dialog off a window that is closing.
     */
    @Override
    public void getConnSoc(boolean connected) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!connected) {

                    if (mService != null) {
                        mService.socket.connect();
                        if (!isFinishing()) {
                            pd.show();
                        }
                    }
                }

            }
        });
    }

    /**
     * Same reconnect as getConnSoc, but here it runs when connResume is true.
     */
    @Override
    public void getConnClose(boolean connResume) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connResume) {
                    if (mService != null) {
                        mService.socket.connect();
                        if (!isFinishing()) {
                            pd.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Any report dismisses the dialog; with connResume false or no service it also asks the user
     * to restart the app.
     */
    @Override
    public void getConnEst(boolean connResume) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connResume && mService != null) {
                    if (!isFinishing()) {
                        pd.dismiss();
                    }
                } else {
                    if (!isFinishing()) {
                        pd.dismiss();
                        Toast.makeText(AppMatchAgrActivity.this, "Please restart your app", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }

    /**
     * Binding completes asynchronously, and only from here on is mService set; the screen
     * registers itself for call and socket callbacks and then starts the engine and first fetch.
     * Handlers that use mService rely on this having run.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            WebCallService.LocalBinder localBinder = (WebCallService.LocalBinder) service;
            mService = localBinder.getService();
            mBound = true;
            mService.setCallbacks(AppMatchAgrActivity.this);
            mService.setSocConnCall(AppMatchAgrActivity.this);
            initEngineAndJoinChannel();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Leaves the channel through InitAppClass rather than through mRtcEngine directly.
     */
    private void leaveChannel() {
        Log.e("che_state", "chanel leave call");
        InitAppClass.getInstance().chLeave();
    }

    /**
     * Routes every button tap on this screen and in the chat sheet.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each option in the report sheet dismisses it and sends its own reason code, "0" for
            // other through "4".
            case R.id.report_user:
                View viewRp = getLayoutInflater().inflate(R.layout.btm_report_sheet, null);
                TextView porno = viewRp.findViewById(R.id.porno);
                TextView fakeGen = viewRp.findViewById(R.id.fakeGen);
                TextView spamUsr = viewRp.findViewById(R.id.spamUsr);
                TextView langUsr = viewRp.findViewById(R.id.langUsr);
                TextView other = viewRp.findViewById(R.id.other);
                BottomSheetDialog dialog = new BottomSheetDialog(this);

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
                dialog.setContentView(viewRp);
                dialog.show();
                break;
            case R.id.like_user:
                // The like button hides after one tap; the like is sent to the partner over the
                // socket and recorded on the server.
                like_user.setVisibility(View.GONE);
                mService.emitUserLike();
                likePartner();

                break;
            case R.id.btn_ring_accept:
                if (handler == null) {
                    handler = new Handler();
                }
                // The tag set in setValOnCardSelect holds the partner's gender string; only "1"
                // leads to a call, and any other value is treated as the user having left.
                if (view.getTag().equals("1")) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupLocalVideo();
                            call_accept_btm.setVisibility(View.GONE);
                            // Swiping is locked while the call rings, so the top card, and with it
                            // call_answer_user, cannot change.
                            manager.setSwipeableMethod(SwipeableMethod.None);
                            try {
                                // At least F_CHARGE coins are needed to ring; otherwise the store
                                // screen opens and this one finishes.
                                if (coins >= GlobalAppFunc.F_CHARGE) {
                                    call_status.setText("Please wait..");
                                    if (mService.socket.connected()) {
                                        Log.e("scok_stat", "connected");
                                        // A fresh id for every attempt ties the call request, its
                                        // charges and its disconnect report together.
                                        new_call_id = RandomStringUtils.randomAlphanumeric(16);
                                        mService.emitCallMtchUser(call_answer_user, new_call_id);
                                        exit_random_call.setVisibility(View.VISIBLE);
                                        if (handler == null) {
                                            handler = new Handler();
                                        }
                                        // A live preview still joined is left, so the engine is
                                        // free for the call channel.
                                        if (mCallConf) {
                                            mCallConf = false;
                                            endLv();
                                        }
                                        // Starts the 20-second ring timer; an acceptance arrives
                                        // through onCallReceive and a refusal through
                                        // onCallDisconnect.
                                        waitingToConnect(false);

                                    } else {
                                        Log.e("scok_stat", "not connected");

                                        // With the socket down only a reconnect is attempted and
                                        // no call is placed.
                                        mService.socket.connect();
                                    }

                                } else {
                                    call_accept_btm.setVisibility(View.VISIBLE);
                                    showLongToast("You dont have enough coins ..");
                                    startActivity(new Intent(AppMatchAgrActivity.this, AppStrActivity.class));
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    showLongToast("User Left");
                    moveNext();
                }

                break;
            case R.id.btn_ring_end:
                // Declining the ring skips to the next card.
                moveNext();
                break;
            case R.id.btn_end_rand_call:
                // Cancels a ringing call: re-enables swiping, tells the partner, and moves to the
                // next card.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (cardStackView != null) {
                            manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
                        }
                        exit_random_call.setVisibility(View.GONE);
                        mService.emitCallReject(call_answer_user);
                        moveNext();
                    }
                });
                break;
            case R.id.send_chat_text:
                String chat_text_send = text_message_edt.getText().toString();
                // Blank text is ignored. When the partner's language differs from the user's,
                // GlobalAppFunc.submit_tt_glb takes over sending and filling the inflated bubble;
                // otherwise a plain bubble is built here and the text is sent unconverted.
                if (!chat_text_send.trim().equals("")) {
                    if (!GlobalAppFunc.usrLang.equals(caller_lang)) {
                        text_message_edt.setText("");
                        View chatbox_c = getLayoutInflater().inflate(R.layout.vd_chat_msg_send, null);
                        GlobalAppFunc.submit_tt_glb(chat_text_send, caller_lang, this, chatbox_c, chat_message_container, "rand_pvt_call");
                        InputMethodManager calling = (InputMethodManager)
                                this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (this.getCurrentFocus() != null) {
                            calling.hideSoftInputFromWindow(chatbox_c.getWindowToken(), 0);

                        }
                        if (txtMsgDialog != null) {
                            txtMsgDialog.dismiss();
                        }
                    } else {
                        text_message_edt.setText("");
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


                        TextView tvp = new TextView(this);
                        // dp to px: 10 dp at density 2.0 gives 10 * 2 + 0.5 = 20.5, cast to 20 px;
                        // adding 0.5 before the cast rounds to the nearest pixel.
                        lp.setMargins(0, 0, 0, (int) ((10 * scale) + 0.5f));
                        tvp.setLayoutParams(lp);
                        tvp.setMaxWidth((int) ((220 * scale) + 0.5f));
                        tvp.setMaxLines(3);
                        tvp.setPadding((int) ((8 * scale) + 0.5f), (int) ((8 * scale) + 0.5f), (int) ((8 * scale) + 0.5f),
                                (int) ((8 * scale) + 0.5f));
                        tvp.setText(chat_text_send);
                        tvp.setTextColor(Color.WHITE);
                        tvp.setBackgroundResource(R.drawable.rnd_call_chat_bck2);
                        chat_message_container.addView(tvp);
                        mService.emitTextMessage(chat_text_send, "", 0);

                        InputMethodManager calling = (InputMethodManager)
                                this.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Sent bubbles are removed after 15 seconds, as received ones are.
                        tvp.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chat_message_container.removeView(tvp);
                                tvp.removeCallbacks(null);
                            }
                        }, 15000);
                        if (this.getCurrentFocus() != null) {
                            calling.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        }
                        if (txtMsgDialog != null) {
                            txtMsgDialog.dismiss();
                        }
                    }
                }
                break;
            case R.id.send_friend_request:
            case R.id.accept_friend_request:
                onFrindReq();
                break;
            default:
                break;
        }
    }

    /**
     * Any status other than "conn" closes the screen, since calls cannot be placed without the
     * socket.
     */
    @Override
    public void onScoConnStatus(String status) {
        if (status.equals("conn")) {
            Log.e("scok_stat", "new connected");
        } else {
            Log.e("scok_stat", "error connected");
            showShortToast("Unable to connect");
            finish();
        }
    }

    /**
     * Ring timer: the runnable runs once now and then reposts itself every second through handler,
     * which the accept path has just created. Example: with 20 ticks and no answer, after about 20
     * seconds it sends ring_time_out, rejects, clears the video views and moves to the next card.
     * Once call_connected is set, the next tick stops it.
     */
    public void waitingToConnect(boolean ret) {
        waiting_count = 20;
        this.runOnUiThread(runnable = new Runnable() {
            @Override
            public void run() {
                // The countdown continues only while the partner has not yet accepted.
                if (!call_connected) {
                    waiting_count--;
                    if (waiting_count == 0) {
                        GlobalAppFunc.sendMessageToServer("ring_time_out", 0, "", 2, call_answer_user);
                        mService.emitCallReject(call_answer_user);
                        removeLocalVideo();
                        removeRemoteVideo();
                        Toast.makeText(AppMatchAgrActivity.this, "Unable To answer", Toast.LENGTH_SHORT).show();
                        handler.removeCallbacks(this);
                        btn_end_rand_call.setVisibility(View.GONE);
                        moveNext();

                    } else {
                        btn_end_rand_call.setVisibility(View.VISIBLE);
                        handler.postDelayed(this, 1000);
                    }

                } else {
                    handler.removeCallbacks(this);
                }
            }
        });


    }

    /**
     * A picked sticker is sent only once the service is bound; the sheet closes and a toast
     * confirms at once, before the server replies.
     */
    @Override
    public void onItemClick(String gift_id) {
        if (mService != null) {
            sendGift(gift_id);
            if (dialogGift != null) {
                dialogGift.dismiss();
            }
            showShortToast("Gift has been sent");
        }

    }

    /**
     * Marks the top card as ringing once the partner's side reports the incoming call.
     */
    @Override
    public void onOfferReceived(JSONObject remote_sdp) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                item_conn_type.setText("Ringing ..");
            }
        });


    }

    @Override
    public void onCreatedRoom() {

    }

    @Override
    public void onJoinedRoom(JSONObject jsonObject) {

    }

    @Override
    public void onNewPeerJoined(JSONObject remoteJSON) {

    }

    @Override
    public void onNewCall(JSONObject callUserJSON) {

    }

    @Override
    public void onTryToStart() {

    }

    /**
     * Partner-side end of a ring or call: shows why, reports busy and offline cases to the server,
     * stops the ring ticks and moves on, which also ends a connected call.
     */
    @Override
    public void onCallDisconnect(final String str) {
        this.runOnUiThread(() -> {

            self_call_dis = false;
            is_Disconnected = true;
            GlobalAppFunc.pvt_call_rec = 0;
            if (str.equals("user_busy")) {
                Toast.makeText(this, "User busy on another call", Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_busy", 0, "", 2, call_answer_user);
            } else if (str.equals("user_not_available")) {
                Toast.makeText(this, "User is offline", Toast.LENGTH_LONG).show();
                GlobalAppFunc.sendMessageToServer("user_not_available", 0, "", 2, call_answer_user);
            } else if (str.equals("user_not_interested")) {
                Toast.makeText(this, "User Rejected", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "User Left", Toast.LENGTH_LONG).show();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            moveNext();
        });


    }

    /**
     * The partner accepted: the channel token comes with the acceptance, call_connected makes the
     * ring timer stop on its next tick, and the channel is joined at once. Billing waits for the
     * partner's first frame.
     */
    @Override
    public void onCallReceive(String c_tk) {
        this.runOnUiThread(() -> {

            c_tok = c_tk;
            call_connected = true;
            call_status.setText("Connecting ..");
            item_conn_type.setText("Connecting..");
            joinChannel();
        });

    }

    @Override
    public void onReceivedFriendRequest(String from) {
        // Records the current partner, not the from id, as a conversation with is_friend 0.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", partner_username);
            jsonObject.put("name", partner_name);
            jsonObject.put("gender", partner_gender);
            jsonObject.put("age", partner_age);
            jsonObject.put("location", partner_location);
            jsonObject.put("image", partner_image);
            jsonObject.put("is_verified", partner_is_verified);
            jsonObject.put("is_friend", 0);
            db.insertConversation(jsonObject);

            // A type 3 placeholder message is added only when no message exists for this user yet.
            if (db.cntMessage(partner_username) == 0) {
                JSONObject jsonObjectMsg = new JSONObject();
                jsonObjectMsg.put("user_id", partner_username);
                jsonObjectMsg.put("send_or_receive", 0);
                jsonObjectMsg.put("message_type", 3);
                jsonObjectMsg.put("real_message_or_path", "");
                jsonObjectMsg.put("converted_message", "");
                jsonObjectMsg.put("is_converted", 0);
                jsonObjectMsg.put("read_status", 1);
                db.insertMessage(jsonObjectMsg);
            }

        } catch (JSONException e) {

        }

    }

    @Override
    public void onAnswerReceived(JSONObject data) {

    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {

    }

    /**
     * With is_convert 0, send_msg is shown alone; with 1, real_msg is shown with the converted
     * text beneath it when that is non-empty. Any JSON error drops the message.
     */
    @Override
    public void onReceivedTextMessage(JSONObject data) {
        this.runOnUiThread(() -> {
            try {
                String msg_real = data.getString("real_msg");
                String msg_converted = data.getString("send_msg");
                int is_conv = data.getInt("is_convert");
                String final_msg = "";
                if (is_conv == 0) {
                    final_msg = msg_converted;
                } else {
                    final_msg = msg_real;
                }


                View inflate = getLayoutInflater().inflate(R.layout.vd_chat_msg_rec, null);
                TextView recmsg = inflate.findViewById(R.id.text_message_body);
                TextView receive_tt_msg = inflate.findViewById(R.id.converted_text_message_body);
                View converted_separator = inflate.findViewById(R.id.converted_separator);

                recmsg.setText(final_msg);
                receive_tt_msg.setVisibility(View.GONE);
                converted_separator.setVisibility(View.GONE);
                if (is_conv == 1 && !msg_converted.equals("")) {
                    receive_tt_msg.setText(msg_converted);
                    receive_tt_msg.setVisibility(View.VISIBLE);

                    converted_separator.setVisibility(View.VISIBLE);
                }
                InputMethodManager calling = (InputMethodManager)
                        AppMatchAgrActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                chat_message_container.addView(inflate);
                // Received bubbles are removed after 15 seconds so the overlay does not fill up.
                inflate.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chat_message_container.removeView(inflate);
                    }
                }, 15000);

            } catch (Exception e) {

            }
        });

    }

    /**
     * Two chained zoom animations play, the heart and then the spark, and both are hidden 200 ms
     * after the second one ends.
     */
    @Override
    public void onReceivedLike(String from) {
        this.runOnUiThread(() -> {
            findViewById(R.id.liked_show).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn).duration(300).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    findViewById(R.id.like_spark).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.ZoomIn).duration(200).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            // The handler field is null between calls, so this hide step is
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

    /**
     * Looks the gift up by id; an unknown id, where pos is below 0, shows nothing. The drawable is
     * found by name, "gft_" followed by the gift's id.
     */
    @Override
    public void onReceivedGift(JSONObject data) {
        this.runOnUiThread(() -> {
            try {

                int fet_gift = data.getInt("gift_id");
                int pos = GlobalAppFunc.getGiftId(fet_gift);
                if (pos >= 0) {
                    String gift_real_id = GlobalAppFunc.GIFT_LIST.getJSONObject(pos).getString("id");
                    int gift_coin = GlobalAppFunc.GIFT_LIST.getJSONObject(pos).getInt("c");
                    String path = getPackageName() + ":drawable/gft_" + gift_real_id;
                    // The receiver keeps 60% of the gift's coin value.
                    double cvt = gift_coin;
                    // Example: a gift worth 50 coins gives 50 - 0.40 * 50 = 30, which is added to
                    // the balance, saved and shown as "30 Gift coin Received".
                    cvt = cvt - (0.40 * cvt);
                    coins = coins + (int) cvt;
                    UtilSh.putValue("coins", coins);
                    UtilSh.save();

                    int imageResource = getResources().getIdentifier(path, null, null);
                    ImageView gift_rec_image = findViewById(R.id.gift_received);
                    gift_rec_image.setImageResource(imageResource);

                    gift_rec_image.setVisibility(View.VISIBLE);
                    gift_coin_received.setText((int) cvt + " Gift coin Received");
                    YoYo.with(Techniques.ZoomIn).duration(3000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            YoYo.with(Techniques.ZoomOut).duration(1000).delay(1000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    gift_rec_image.setVisibility(View.INVISIBLE);
                                }
                            }).playOn(gift_rec_image);
                        }
                    }).playOn(gift_rec_image);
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

    private void chargeForCall() {
        call_log_set = true;
        if (is_chargeable) {
            AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
            AppReqEncrypt.AddToList("user_id", username);
            AppReqEncrypt.AddToList("profile_id", call_answer_user);
            AppReqEncrypt.AddToList("calling_start", String.valueOf(calling_start));
            AppReqEncrypt.AddToList("log_id", String.valueOf(log_id));
            appRetInt.AppchargeForCall(GlobalAppFunc.createToken("chargeForCall"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        String result = null;
                        JSONObject jsonObject = null;
                        try {
                            result = response.body().string();


                            String data = GlobalAppFunc.decryptReply(result);
                            jsonObject = new JSONObject(data);

                            if (jsonObject.getInt("status") == 1) {
                                GlobalAppFunc.setValTok("chargeForCall", jsonObject.getString("token"));
                                coins = jsonObject.getInt("points");
                                UtilSh.putValue("coins", coins);
                                UtilSh.save();
                                if (calling_start == 1) {
                                    log_id = jsonObject.getString("log_id");
                                }
                                calling_start = 0;
                            } else {

                                showShortToast("Not enough coins");
                                self_call_dis = true;
                                is_Disconnected = true;
                                GlobalAppFunc.pvt_call_rec = 0;
                                GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
                                mService.emitCallReject(call_answer_user);
                                endCallAfterConn();

                            }
                        } catch (Exception ex) {

                        }
                    } else {
                        showShortToast("Something went to wrong");
                        self_call_dis = true;
                        is_Disconnected = true;
                        GlobalAppFunc.pvt_call_rec = 0;
                        GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
                        mService.emitCallReject(call_answer_user);
                        endCallAfterConn();
                    }


                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    showShortToast("Something went to wrong");
                    self_call_dis = true;
                    is_Disconnected = true;
                    GlobalAppFunc.pvt_call_rec = 0;
                    GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
                    mService.emitCallReject(call_answer_user);
                    endCallAfterConn();
                }
            });
        }
    }

    /**
     * Charges for the call so far. The first charge of a call, with calling_start 1, returns the
     * log id that every later charge sends back, and calling_start then drops to 0. A status other
     * than 1, an HTTP error or a network failure all hang up as a local disconnect. A successful
     * reply also replaces the coin balance.
     */
    private void chargeForMtchCall() {
        call_log_set = true;
        if (is_chargeable) {
            AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
            AppReqEncrypt.AddToList("call_id", new_call_id);
            AppReqEncrypt.AddToList("user_id", username);
            AppReqEncrypt.AddToList("profile_id", call_answer_user);
            AppReqEncrypt.AddToList("calling_start", String.valueOf(calling_start));
            // Before the first reply log_id is still null, and String.valueOf sends it as the text
            // "null".
            AppReqEncrypt.AddToList("log_id", String.valueOf(log_id));
            appRetInt.AppchargeForMtchCall(GlobalAppFunc.createToken("chargeForMtchCall"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        String result = null;
                        JSONObject jsonObject = null;
                        try {
                            result = response.body().string();


                            String data = GlobalAppFunc.decryptReply(result);
                            jsonObject = new JSONObject(data);

                            if (jsonObject.getInt("status") == 1) {
                                GlobalAppFunc.setValTok("chargeForMtchCall", jsonObject.getString("token"));
                                coins = jsonObject.getInt("points");
                                UtilSh.putValue("coins", coins);
                                UtilSh.save();
                                if (calling_start == 1) {
                                    log_id = jsonObject.getString("log_id");
                                }
                                calling_start = 0;
                            } else {

                                showShortToast("Not enough coins");
                                self_call_dis = true;
                                is_Disconnected = true;
                                GlobalAppFunc.pvt_call_rec = 0;
                                GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
                                mService.emitCallReject(call_answer_user);
                                endCallAfterConn();

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        showShortToast("Something went to wrong");
                        self_call_dis = true;
                        is_Disconnected = true;
                        GlobalAppFunc.pvt_call_rec = 0;
                        GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
                        mService.emitCallReject(call_answer_user);
                        endCallAfterConn();
                    }


                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    showShortToast("Something went to wrong");
                    self_call_dis = true;
                    is_Disconnected = true;
                    GlobalAppFunc.pvt_call_rec = 0;
                    GlobalAppFunc.sendMessageToServer("caller_disconnect", 0, "", 2, call_answer_user);
                    mService.emitCallReject(call_answer_user);
                    endCallAfterConn();
                }
            });
        }
    }


    /**
     * One-off match fee, sent 3 seconds into a call with the call id but no log id; a successful
     * reply replaces the coin balance and stores the new endpoint token.
     */
    private void chargeForMatch() {
        call_log_set = true;
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("call_id", new_call_id);
        AppReqEncrypt.AddToList("user_id", username);
        AppReqEncrypt.AddToList("profile_id", call_answer_user);
        appRetInt.AppchargeForMatch(GlobalAppFunc.createToken("randMtchCl"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = null;
                    JSONObject jsonObject = null;
                    try {
                        result = response.body().string();


                        String data = GlobalAppFunc.decryptReply(result);
                        jsonObject = new JSONObject(data);

                        // A rejected match fee ends the call in progress and moves to the next card.
                        if (jsonObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("randMtchCl", jsonObject.getString("token"));
                            coins = jsonObject.getInt("points");
                            UtilSh.putValue("coins", coins);
                            UtilSh.save();

                        } else {

                            showShortToast("Not enough coins");
                            moveNext();
                        }
                    } catch (Exception ex) {

                    }
                } else {
                    // HTTP errors and network failures also move to the next card, which ends a
                    // connected call first.
                    showShortToast("Something went to wrong");
                    moveNext();
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showShortToast("Something went to wrong");
                moveNext();
            }
        });
    }

    /**
     * Puts the screen back into its searching state: local preview, call panel, exit and accept
     * buttons hidden, ripple on, status text cleared.
     */
    private void prepareView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocalContainer.setVisibility(View.GONE);
                call_ring_fram.setVisibility(View.VISIBLE);
                connecting_text_front.setVisibility(View.VISIBLE);
                rippleBackground.startRippleAnimation();
                call_information.setVisibility(View.GONE);
                exit_random_call.setVisibility(View.GONE);
                call_accept_btm.setVisibility(View.GONE);
                vip_user_vw.setVisibility(View.GONE);
                like_user.setVisibility(View.GONE);
                call_status.setText("");
                if (item_conn_type != null) {
                    item_conn_type.setText("");
                }

                // The friend button is reset to its "add" state for the next partner.
                send_friend_request.setClickable(true);
                send_friend_request.setImageTintList(ContextCompat.getColorStateList(AppMatchAgrActivity.this, R.color.colorWt));
                send_friend_request.setImageResource(R.drawable.ic_person_add_outline);
                friend_request_ll.setVisibility(View.GONE);
                slideRight(friend_request_ll);
                remaing_time_deduct.setVisibility(View.GONE);
                like_user.setVisibility(View.GONE);
                // Any keyboard still open from the chat sheet is closed.
                GlobalAppFunc.hideKeyboard(AppMatchAgrActivity.this);
            }
        });

    }

    private void showBottom() {
        findViewById(R.id.fm_bottom_view).setVisibility(View.VISIBLE);
        findViewById(R.id.cv_bottom_serach).setVisibility(View.VISIBLE);
    }

    private void hideBottom() {
        findViewById(R.id.fm_bottom_view).setVisibility(View.GONE);
        findViewById(R.id.cv_bottom_serach).setVisibility(View.GONE);
    }

    /**
     * Resets to searching and, one second later, shows the accept buttons if users are loaded or
     * fetches again; since a successful fetch calls back here, an empty list keeps retrying about
     * once a second plus request time.
     */
    private void getUserForAr() {
        try {
            prepareView();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (matchUsrArray.length() > 0) {

                        try {
                            AppMatchAgrActivity.this.runOnUiThread(() -> {
                                connecting_text_front.setVisibility(View.GONE);
                                rippleBackground.stopRippleAnimation();
                                call_accept_btm.setVisibility(View.VISIBLE);

                            });
                        } catch (Exception e) {
                        }
                    } else {
                        getMatchForCall(0);
                    }

                }
            }, 1000);

        } catch (Exception e) {

        }
    }

    /**
     * Fetches candidates for the preferred gender, "1" when none is stored. The first page creates
     * the card stack, and later pages are appended to matchUsrArray and repaginated on the UI
     * thread. A status other than 1, an HTTP error or a network failure finishes the screen.
     */
    private void getMatchForCall(int last_id) {
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", username);

        // Parameters are added with AddToList and the request body is taken from GetData, and
        // every request in this class is built the same way.
        AppReqEncrypt.AddToList("data_ty", UtilSh.getString("p_gender", "1"));
        AppReqEncrypt.AddToList("last_id", String.valueOf(last_id));

        appRetInt.getMatchForCall(GlobalAppFunc.createToken("matchForCall"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    String result = null;
                    JSONObject jsonObject = null;
                    try {
                        result = response.body().string();

                        String data = GlobalAppFunc.decryptReply(result);
                        jsonObject = new JSONObject(data);

                        if (jsonObject.getInt("status") == 1) {

                            // Each endpoint has its own named token, and a successful reply stores
                            // the next one under the same name.
                            GlobalAppFunc.setValTok("matchForCall", jsonObject.getString("token"));

                            coins = jsonObject.getInt("points");
                            UtilSh.putValue("coins", coins);
                            UtilSh.save();
                            // A null card view means no page has been shown yet, so this reply
                            // creates the stack instead of appending.
                            if (cardStackView == null) {
                                matchUsrArray = jsonObject.getJSONArray("users");
                                Log.e("rand_aray", "" + matchUsrArray);
                                cardInitUi();
                            } else {
                                for (int i = 0; i < jsonObject.getJSONArray("users").length(); i++) {
                                    try {
                                        matchUsrArray.put(jsonObject.getJSONArray("users").getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        paginate();
                                    }
                                });
                            }
                            getUserForAr();

                        } else {
                            showShortToast("Something went to wrong");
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


    /**
     * Sends a chat message together with its converted text, with the converted flag set to 1; an
     * empty conversion is sent as an empty string.
     */
    public void sendConvertMsg(String msg, String convert_msg) {

        String msg_cvt_fnl = "";
        if (convert_msg.equals("")) {
            msg_cvt_fnl = "";
        } else {
            msg_cvt_fnl = convert_msg;
        }

        mService.emitTextMessage(msg, msg_cvt_fnl, 1);
    }

    // Lets the local preview be dragged around inside the call layout.
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // The offset is taken against the margins current at touch-down.
                    mXDelta = X - lParams.leftMargin;
                    mYDelta = Y - lParams.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Margins are clamped so the preview stays inside the root: with a root 1080
                    // px wide and a view 300 px wide, a target of 900 becomes min(780, 900) = 780,
                    // and a negative target becomes 0.
                    layoutParams.leftMargin = Math.max(0, Math.min(mRootWidth - view.getWidth(), X - mXDelta));
                    layoutParams.topMargin = Math.max(0, Math.min(mRootHeight - view.getHeight(), Y - mYDelta));
                    view.setLayoutParams(layoutParams);
                    break;
            }
            // Returning true keeps the gesture, so the MOVE events keep coming.
            return true;
        }
    };


    /**
     * Writes a history entry for the finished call: the partner as a conversation, then a type 2
     * message such as "1:15 - You Disconnected" or "1:15 - Partner Disconnected". Age 18 and
     * is_verified 1 are fixed values here.
     */
    public void insertCovEndCall() {
        Log.e("call_du", "" + call_duration);
        if (!call_duration.equals("00:00")) {
            Log.e("call_du", call_duration + " inside");
            JSONObject receive_Data;
            JSONObject call_hs_txt = new JSONObject();
            try {
                call_hs_txt.put("user_id", call_answer_user);
                call_hs_txt.put("name", caller_name);
                call_hs_txt.put("gender", call_gender);
                call_hs_txt.put("age", 18);
                call_hs_txt.put("location", caller_location);
                call_hs_txt.put("image", caller_image);
                call_hs_txt.put("is_verified", 1);
                call_hs_txt.put("is_friend", 0);
                db.insertConversation(call_hs_txt);
                receive_Data = new JSONObject();
                receive_Data.put("send_or_receive", 0);
                receive_Data.put("user_id", call_answer_user);
                receive_Data.put("message_type", 2);
                String str_other_not = call_duration + " - Partner Disconnected";
                receive_Data.put("real_message_or_path", self_call_dis ? call_duration + " - You Disconnected" : str_other_not);
                receive_Data.put("converted_message", "");
                receive_Data.put("is_converted", 0);
                receive_Data.put("read_status", 1);
                db.insertMessage(receive_Data);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Builds a player with a short buffer window, 2 s to 5 s with 0.1 s to start and 2 s to
     * resume, that goes by time rather than byte limits, after releasing the previous player. The
     * view gets no on-screen controller.
     */
    private void setUpPlayer(PlayerView player_vw) {
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, 16))
                .setBufferDurationsMs(MIN_BUFFER_DURATION,
                        MAX_BUFFER_DURATION,
                        MIN_PLAYBACK_START_BUFFER,
                        MIN_PLAYBACK_RESUME_BUFFER)
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true).build();

        DefaultTrackSelector tr = new DefaultTrackSelector(this);
        player_vw.setUseController(false);
        if (player != null) {
            player.release();
        }
        player_vw.setPlayer(player = new SimpleExoPlayer.Builder(AppMatchAgrActivity.this)
                .setTrackSelector(tr).setLoadControl(loadControl).build());
        player_vw.setRepeatToggleModes(Player.REPEAT_MODE_ALL);
    }

    /**
     * The server answers with an action that sets the stored friendship state: requested 2,
     * waiting 0, accepted 1, decline1 3, decline2 4. Only requested and waiting add the
     * placeholder message when none exists, and only requested notifies the partner and updates
     * the stored coins. The button is disabled on any reply with status 1.
     */
    private void getFriendRequest(String request_to, String request_from, String name,
                                  String gender, String age, String location
            , String image, int is_verified) {
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("request_from", request_from);
        AppReqEncrypt.AddToList("request_to", request_to);
        AppReqEncrypt.AddToList("from_act", "video_main");
        appRetInt.AppmanageFriendship(GlobalAppFunc.createToken("manageFriendship"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = null;
                    JSONObject jsonObject = null;
                    try {
                        result = response.body().string();
                        String data = GlobalAppFunc.decryptReply(result);
                        jsonObject = new JSONObject(data);
                        if (jsonObject.getInt("status") == 1) {
                            send_friend_request.setClickable(false);
                            send_friend_request.setImageTintList(null);
                            send_friend_request.setImageResource(R.drawable.ic_man);
                            GlobalAppFunc.setValTok("manageFriendship", jsonObject.getString("token"));
                            String status = jsonObject.getString("action");
                            String user_lan = jsonObject.getString("lang");
                            if (status.equals("requested")) {
                                UtilSh.putValue("coins", jsonObject.getInt("coins"));
                                UtilSh.save();
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", request_to);
                                newConv.put("name", name);
                                newConv.put("gender", gender);
                                newConv.put("age", age);
                                newConv.put("location", location);
                                newConv.put("image", image);
                                newConv.put("is_verified", is_verified);
                                newConv.put("is_friend", 2);
                                newConv.put("lang", user_lan);
                                db.insertConversation(newConv);
                                showLongToast("Request Sent");
                                mService.emitFriendRequest();
                                if (db.cntMessage(request_to) == 0) {
                                    JSONObject jsonObjectMsg = new JSONObject();
                                    jsonObjectMsg.put("user_id", request_to);
                                    jsonObjectMsg.put("send_or_receive", 0);
                                    jsonObjectMsg.put("message_type", 3);
                                    jsonObjectMsg.put("real_message_or_path", "");
                                    jsonObjectMsg.put("converted_message", "");
                                    jsonObjectMsg.put("is_converted", 0);
                                    jsonObjectMsg.put("read_status", 1);
                                    db.insertMessage(jsonObjectMsg);
                                }
                            } else if (status.equals("waiting")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", request_to);
                                newConv.put("name", name);
                                newConv.put("gender", gender);
                                newConv.put("age", age);
                                newConv.put("location", location);
                                newConv.put("image", image);
                                newConv.put("is_verified", is_verified);
                                newConv.put("is_friend", 0);
                                newConv.put("lang", user_lan);
                                db.insertConversation(newConv);
                                showLongToast("Request Waiting");
                                if (db.cntMessage(request_to) == 0) {
                                    JSONObject jsonObjectMsg = new JSONObject();
                                    jsonObjectMsg.put("user_id", request_to);
                                    jsonObjectMsg.put("send_or_receive", 0);
                                    jsonObjectMsg.put("message_type", 3);
                                    jsonObjectMsg.put("real_message_or_path", "");
                                    jsonObjectMsg.put("converted_message", "");
                                    jsonObjectMsg.put("is_converted", 0);
                                    jsonObjectMsg.put("read_status", 1);
                                    db.insertMessage(jsonObjectMsg);
                                }

                            } else if (status.equals("accepted")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", request_to);
                                newConv.put("name", name);
                                newConv.put("gender", gender);
                                newConv.put("age", age);
                                newConv.put("location", location);
                                newConv.put("image", image);
                                newConv.put("is_verified", is_verified);
                                newConv.put("is_friend", 1);
                                newConv.put("lang", user_lan);
                                db.insertConversation(newConv);
                                showLongToast("Already Request Accepted");
                            } else if (status.equals("decline1")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", request_to);
                                newConv.put("name", name);
                                newConv.put("gender", gender);
                                newConv.put("age", age);
                                newConv.put("location", location);
                                newConv.put("image", image);
                                newConv.put("is_verified", is_verified);
                                newConv.put("is_friend", 3);
                                newConv.put("lang", user_lan);
                                db.insertConversation(newConv);
                            } else if (status.equals("decline2")) {
                                JSONObject newConv = new JSONObject();
                                newConv.put("user_id", request_to);
                                newConv.put("name", name);
                                newConv.put("gender", gender);
                                newConv.put("age", age);
                                newConv.put("location", location);
                                newConv.put("image", image);
                                newConv.put("is_verified", is_verified);
                                newConv.put("is_friend", 4);
                                newConv.put("lang", user_lan);
                                db.insertConversation(newConv);
                            }
                        }

                    } catch (Exception ex) {

                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showShortToast("Network Failure");
            }
        });
    }

    /**
     * The server is asked first; only a reply with status 1 updates the coins and tells the
     * partner over the socket, so a refused gift produces no message.
     */
    private void sendGift(String gift_id) {
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("gift_from", username);
        AppReqEncrypt.AddToList("gift_to", partner_username);
        AppReqEncrypt.AddToList("gift_id", gift_id);
        appRetInt.AppsendingGift(GlobalAppFunc.createToken("sendingGift"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = null;
                    JSONObject jsonObject = null;
                    try {
                        result = response.body().string();
                        String data = GlobalAppFunc.decryptReply(result);
                        jsonObject = new JSONObject(data);

                        if (jsonObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("sendingGift", jsonObject.getString("token"));
                            coins = jsonObject.getInt("points");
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

    /**
     * Reports the partner on top with the chosen reason code; a toast confirms only when the
     * server accepts the report.
     */
    private void sendReportUsr(String reason) {
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("reporting_user", username);
        AppReqEncrypt.AddToList("reported_user", call_answer_user);
        AppReqEncrypt.AddToList("reason", reason);
        appRetInt.AppuserReport(GlobalAppFunc.createToken("userReport"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = null;
                    JSONObject jsonObject = null;
                    try {
                        result = response.body().string();
                        String data = GlobalAppFunc.decryptReply(result);
                        jsonObject = new JSONObject(data);

                        if (jsonObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("userReport", jsonObject.getString("token"));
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

    /**
     * Makes the view visible and slides it in from one view width to the right back to its place;
     * fillAfter keeps the end position.
     */
    public void slideLeft(View view) {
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

    /**
     * Slides the view one width to the right and holds it there; its visibility is left unchanged.
     */
    public void slideRight(View view) {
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
     * Records the like on the server; only the endpoint token is taken from the reply.
     */
    private void likePartner() {
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("like_from", username);
        AppReqEncrypt.AddToList("like_to", partner_username);
        AppReqEncrypt.AddToList("from_act", "video_main");
        appRetInt.AppupdateUserLike(GlobalAppFunc.createToken("updateUserLike"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                String result = null;
                JSONObject jsonObject = null;
                try {
                    result = response.body().string();
                    String data = GlobalAppFunc.decryptReply(result);
                    jsonObject = new JSONObject(data);

                    if (jsonObject.getInt("status") == 1) {
                        GlobalAppFunc.setValTok("updateUserLike", jsonObject.getString("token"));

                    }


                } catch (Exception ex) {

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * A first back press only warns; a second press within 2 seconds exits.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        showShortToast("Please click BACK again to exit");

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }

    /**
     * All users fetched so far, in card order; card positions from the stack index into it.
     */
    JSONArray matchUsrArray;

    /**
     * Joins a live user's channel as a low-latency audience for the card preview, on channel
     * "ch-lv-" plus the profile id. Setting mCallConf and clearing mCallEnd before joining sends
     * the following engine callbacks to their preview branches. A refused token hides the preview.
     */
    private void tokForLv(String profile_id) {
        String user_id = UtilSh.getString("username", "");
        AppRetInt appRetInt = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", user_id);
        AppReqEncrypt.AddToList("profile_id", profile_id);
        appRetInt.getLvTok(GlobalAppFunc.createToken("getLvTkn"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = null;
                    JSONObject jsonObject = null;
                    try {
                        result = response.body().string();
                        String data = GlobalAppFunc.decryptReply(result);
                        jsonObject = new JSONObject(data);
                        String token = "";
                        if (jsonObject.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("getLvTkn", jsonObject.getString("token"));
                            token = jsonObject.getString("call_token");
                            mCallEnd = false;
                            mCallConf = true;
                            mRemoteContainerLive.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            ClientRoleOptions clientRoleOptions = new ClientRoleOptions();
                            clientRoleOptions.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
                            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE, clientRoleOptions);
                            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
                            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE, clientRoleOptions);
                            mRtcEngine.joinChannel(token, "ch-lv-" + profile_id, "Extra Optional Data", Integer.parseInt(user_id));
                        } else {
                            mCallConf = false;
                            mRemoteContainerLive.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    showShortToast("Something went to wrong");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showShortToast("Something went to wrong");
            }

        });
    }

    /**
     * Closes the screen.
     */
    public void onActMtchCls(View view) {
        finish();
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats remoteVideoStats) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult lastmileProbeResult) {

    }

    @Override
    public void onNetworkQuality(int i, int i1, int i2) {

    }

    @Override
    public void onLastmileQuality(int i) {

    }

    @Override
    public void onWarning(int warn) {

    }

    @Override
    public void onRemoteHangUp(String sender) {

    }

    @Override
    public void onError(int err) {

    }

    @Override
    public void onFacePositionChanged(int i, int i1, IRtcEngineEventHandler.AgoraFacePositionInfo[] agoraFacePositionInfos) {

    }

    @Override
    public void onUserJoined(int i, int i1) {

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats remoteAudioStats) {

    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats s) {

    }
}
