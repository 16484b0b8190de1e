/*
 * Hosts the app's main screen: a bottom navigation bar that swaps three fragments in one container
 * and launches a VIP screen, plus the glue to a background call service. On each resume it starts
 * and binds that service, refreshes the unread-messages badge and may show a rating dialog; on
 * stop it unbinds again. Once bound, the user's profile, loaded from shared preferences at
 * creation, is copied into the service, and the activity registers itself for call, socket and
 * coin callbacks. When no Firebase token is known yet, it fetches one and posts it to the server
 * together with the last known location and country, which are gathered asynchronously beforehand.
 * It also checks for an immediate in-app update at startup and retries after a failed update
 * result.
 */
package com.ralrefen.android.Activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralrefen.android.Fragment.AppConversationFragment;
import com.ralrefen.android.Fragment.AppProFragment;
import com.ralrefen.android.Fragment.AppVideoConFragment;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.CallInter;
import com.ralrefen.android.Helper.CoinUpInter;
import com.ralrefen.android.Helper.ConnectivityReceiver;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.ScokConnLis;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUsrActivity extends AppCompatActivity implements CallInter, ScokConnLis, CoinUpInter {
    private BottomNavigationView bottom_navigation;
    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult matches on it to tell the
     * update flow's result from any other.
     */
    private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 123;

    private AppUpdateManager appUpdateManager;
    AppProFragment profileFragment;
    AppVideoConFragment chatConfigFragment;
    AppConversationFragment chatListFragment;
    /**
     * Window in milliseconds in which a second back press exits the screen.
     */
    private final static int TIME_INTERVAL = 2000;
    /**
     * Time of the last back press in epoch milliseconds; it starts at 0, so the first press always
     * falls outside the window.
     */
    private long mBackPressed;
    private FrameLayout frameLayout;
    public WebCallService mService;
    /**
     * True while a bind to WebCallService is held or pending; guards every unbindService call and
     * keeps onResume from binding twice.
     */
    boolean mBound = false;
    private BroadcastReceiver ConnectivityReceiver = null;
    FusedLocationProviderClient mFusedLocationClient;
    String username, name, gender, image_url, location, email;
    int age, is_verified;
    ProgressDialog pd;
    AppDataHelp db;
    /**
     * Filled asynchronously by the location callbacks and read by sendFirToke; until a fix
     * arrives, lat, lng and country are empty strings and are sent as such.
     */
    String lat="";
    String lng="";
    String country="";
    String countyCode="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() must run before the navigation listener is set and before any menu item is
        // checked, since both use the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usr);
        init();
        GlobalAppFunc.setCallbacks(this);
        pd = new ProgressDialog(this);
        pd.setMessage("Connecting ..");
        pd.setCancelable(false);
        db = new AppDataHelp(AppUsrActivity.this);
        ConnectivityReceiver = new ConnectivityReceiver();
        bottom_navigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);
        profileFragment = new AppProFragment();
        chatConfigFragment = new AppVideoConFragment();
        chatListFragment = new AppConversationFragment();
        // These isLoaded flags are static, so they outlive a previous instance of this activity;
        // they are reset here because the navigation listener only replaces a fragment when its
        // flag is false.
        AppVideoConFragment.isLoaded = false;
        AppConversationFragment.isLoaded = false;
        AppProFragment.isLoaded = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An intent carrying from_pvt opens the profile tab (menu index 0); any other launch
            // opens the video tab (index 2).
            if (intent.hasExtra("from_pvt")) {
                intent.getStringExtra("from_pvt");
                bottom_navigation.getMenu().getItem(0).setChecked(true);
                openFragment(profileFragment);
            } else {
                bottom_navigation.getMenu().getItem(2).setChecked(true);
                openFragment(chatConfigFragment);
            }
        } else {
            bottom_navigation.getMenu().getItem(2).setChecked(true);
            openFragment(chatConfigFragment);
        }
        // A message notification carries its sender's id (String or int): open that conversation.
        Object notiUser = intent == null || intent.getExtras() == null ? null : intent.getExtras().get(getPackageName() + ".notificationId");
        // The lookup uses db, so the database helper must already exist here; a missing
        // notification id gives an empty array and nothing is opened.
        try {
            JSONArray conv = notiUser == null ? new JSONArray() : db.selectConversation(new JSONObject().put("user_id", notiUser.toString()));
            if (conv.length() > 0) {
                JSONObject c = conv.getJSONObject(0);
                // The chat screen is started on top of this activity, which stays underneath with
                // its default tab.
                startActivity(new Intent(this, AppChatActivity.class).putExtra("user_id", c.getString("user_id")).putExtra("name", c.getString("name"))
                        .putExtra("gender", c.getInt("gender")).putExtra("age", c.getString("age")).putExtra("location", c.getString("location"))
                        .putExtra("image", c.getString("image")).putExtra("is_verified", c.getInt("is_verified")).putExtra("lang", c.getString("lang")));
            }
        } catch (JSONException e) {
        }
        // Profile fields must be loaded here, before onResume binds the service, because
        // onServiceConnected copies them into it.
        initializeUser();
        appUpdateManager = AppUpdateManagerFactory.create(this);
        checkUpdate();

    }

    /**
     * Asks Play for update info; an available update that allows the immediate type, or a
     * developer-triggered update already in progress, starts the blocking update flow, and every
     * other state is only logged.
     */
    private void checkUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startUpdateFlow(info);
            } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // resume an update that was already started
                startUpdateFlow(info);
            } else {
                Log.e("update_error", "updated");
            }
        });
        appUpdateInfoTask.addOnFailureListener(e -> {
            Log.e("update_error", e.getMessage());
        });
    }

    /**
     * Launches the immediate update UI for result, so the outcome comes back to onActivityResult;
     * a SendIntentException is only printed.
     */
    private void startUpdateFlow(AppUpdateInfo info) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    AppUsrActivity.this,
                    FLEXIBLE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancel and success only show a toast; any other result code is treated as a failure and
        // triggers a fresh update check.
        if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Update canceled by user! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkUpdate();
            }
        }
    }

    /**
     * Shows the rating dialog only while the rate_done preference is 0; after the user taps
     * al_done it is never shown again.
     */
    public void upRtInfo(final Context context) {
        int rt_done = UtilSh.getInt("rate_done", 0);
        if (rt_done == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.rate_diag, viewGroup, false);
            builder.setView(dialogView);
            TextView rt_head = dialogView.findViewById(R.id.rt_head);
            // Premium users (IsPremium 1) see the br_rt_coins reward in the heading; everyone else
            // sees fr_rt_coins.
            if (GlobalAppFunc.IsPremium == 1) {
                rt_head.setText("Rate Us and get " + GlobalAppFunc.br_rt_coins + " coins");
            } else {
                rt_head.setText("Rate Us and get " + GlobalAppFunc.fr_rt_coins + " coins");
            }
            TextView rt_tt = dialogView.findViewById(R.id.rt_tt);
            rt_tt.setText(GlobalAppFunc.rt_txt);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Button buttonOk = dialogView.findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the in-memory rt_later flag only; nothing here persists it, so it lasts
                    // as long as the process.
                    GlobalAppFunc.rt_later = 1;
                    alertDialog.dismiss();
                }
            });
            Button al_done = dialogView.findViewById(R.id.al_done);
            al_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilSh.putValue("rate_done", 1);
                    UtilSh.save();
                    alertDialog.dismiss();
                }
            });
            Button sure = dialogView.findViewById(R.id.sure);
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The market: URI opens the store app; when no activity can handle it, the
                    // same listing is opened as an https page instead.
                    String packageName = context.getPackageName();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    alertDialog.dismiss();

                }
            });
            // Every way the dialog closes, including the buttons above, clears rate_fire, so
            // onResume will not show it again until rate_fire is set back to 1.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    UtilSh.putValue("rate_fire", 0);
                    UtilSh.save();

                }
            });
        }
    }

    @Override
    public void setCurCoin(int coin) {
        Log.e("coin_update", coin + "");
        if (AppVideoConFragment.isLoaded) {
            chatConfigFragment.setUpdateCoins();
        }
        if (AppProFragment.isLoaded) {
            profileFragment.setUpdateCoinsPro();
        }
    }

    /**
     * Loads the saved profile from preferences into the fields later handed to the service,
     * publishes the username and device language into GlobalAppFunc, starts an asynchronous
     * location lookup and may offer the free-call dialog.
     */
    private void initializeUser() {
        name = UtilSh.getString("name", "");
        email = UtilSh.getString("email", "");
        username = UtilSh.getString("username", "");
        GlobalAppFunc.mqUser = username;
        GlobalAppFunc.usrLang = Locale.getDefault().getLanguage();
        age = UtilSh.getInt("age", 0);
        gender = UtilSh.getString("gender", "");
        is_verified = UtilSh.getInt("is_verified", 0);
        String imageUrls = UtilSh.getString("image_urls", "");
        image_url = "";
        // image_urls holds a JSON array of {url} objects, and only the first url is used. When it
        // is empty, malformed or has no entries, image_url stays "".
        if (!imageUrls.equals("")) {
            try {
                JSONArray imagArray = new JSONArray(imageUrls);
                if (imagArray.length() > 0) {
                    image_url = imagArray.getJSONObject(0).getString("url");
                }
            } catch (JSONException e) {

            }
        }
        location = UtilSh.getString("location", "");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        getLastLocation();
        int now_coin = UtilSh.getInt("coins", 0);
        // The free-call dialog is offered only to non-premium users holding at least F_CHARGE
        // coins while valid_call_time is still ahead, and only when IsVeri is 0.
        if (GlobalAppFunc.IsPremium == 0 && now_coin >= GlobalAppFunc.F_CHARGE
                && GlobalAppFunc.valid_call_time > System.currentTimeMillis()) {
            if (GlobalAppFunc.IsVeri == 0) {
                // Example: 5,400,000 ms left gives hours = 5,400,000 / 3,600,000 = 1 and minutes =
                // (5,400,000 / 60,000) % 60 = 90 % 60 = 30, shown as 1H : 30M.
                long time_left = GlobalAppFunc.valid_call_time - System.currentTimeMillis();
                long minutes = (time_left / (60 * 1000)) % 60;
                long hours = (time_left / (60 * 60 * 1000));
                GlobalAppFunc.timerFreeCallDiag(AppUsrActivity.this, "You have Free " + now_coin + " Coins", "Coins Expire in " + hours + "H : " + minutes + "M", "Start Calling", "call_offer");
            }
        }
    }

    /**
     * Returns true when any running service has the same fully qualified class name as
     * serviceClass; onResume uses it to start WebCallService only when it is not already running.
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
     * Receives the local binder once bindService succeeds; the service gets this activity as its
     * call and socket listener and a copy of the profile fields as they are at bind time.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            WebCallService.LocalBinder binder = (WebCallService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(AppUsrActivity.this);
            mService.setSocConnCall(AppUsrActivity.this);
            mService.userName = username;
            mService.name = name;
            mService.gender = gender;
            mService.age = age;
            mService.location = location;
            mService.image = image_url;
            mService.is_verified = is_verified;
            // An empty firebaseToken means no token has been accepted by the server yet, so the
            // fetch-and-send sequence runs on this bind.
            if (GlobalAppFunc.firebaseToken.equals("")) {
                setFirebaseConfigs();
            }
            UtilSh.getInt("coins", 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference, so methods that check
            // mService for null still call into it.
            mBound = false;
        }
    };

    public void init() {
        bottom_navigation = findViewById(R.id.bottom_navigation);
        frameLayout = findViewById(R.id.container);
    }

    /**
     * Replaces whatever fragment is in the container with a slide animation; returns false and
     * does nothing for a null fragment.
     */
    private boolean openFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            transaction.replace(R.id.container, fragment);
            transaction.commit();
            return true;
        }
        return false;
    }

    /**
     * Each tab replaces the container only when its fragment's isLoaded flag is false, so
     * reselecting the shown tab does not reload it.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_chat:
                    item.setChecked(true);
                    if (!AppVideoConFragment.isLoaded) {
                        openFragment(chatConfigFragment);
                    }
                    break;
                case R.id.navigation_profile:
                    item.setChecked(true);
                    if (!AppProFragment.isLoaded) {
                        openFragment(profileFragment);
                    }
                    break;
                case R.id.navigation_more:
                    item.setChecked(true);
                    if (!AppConversationFragment.isLoaded) {
                        openFragment(chatListFragment);
                    }
                    break;
                // The VIP entry is made non-checkable so it never stays highlighted; it opens a
                // separate activity and leaves the current fragment in place.
                case R.id.navigation_vip:
                    item.setCheckable(false);
                    startActivity(new Intent(AppUsrActivity.this, AppVipActivity.class));
                    break;
            }
            // Returning true for every item, the VIP one included, tells the navigation view the
            // selection was handled.
            return true;
        }
    };

    /**
     * Forwards the list of user ids to the service for a status check, but only while the
     * conversation list is loaded; otherwise the list is just logged and dropped.
     */
    public void checkUsrId(JSONArray onlines) {
        Log.e("online_u", onlines + "");
        if (AppConversationFragment.isLoaded) {
            mService.emitCheckStatus(onlines);
        }
    }

    @Override
    public void onRemoteHangUp(final String user_id) {
        try {
            // The user_id string is parsed as a JSON array of online users, which the conversation
            // list uses to update statuses; a string that is not such an array is only printed.
            final JSONArray onlines = new JSONArray(user_id);
            if (AppConversationFragment.isLoaded) {
                // The fragment update is posted to the UI thread because it changes views.
                runOnUiThread(() -> chatListFragment.checkStat(onlines));
            } else {
                Log.e("online_re_not_loaded", "conversaion");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedTextMessage(JSONObject json) {

        runOnUiThread(() -> {
            if (AppConversationFragment.isLoaded) {
            }
        });
    }

    @Override
    public void onNewPeerJoined(JSONObject object) {

    }

    @Override
    public void onJoinedRoom(final JSONObject roomInfo) {
    }

    @Override
    public void onCreatedRoom() {

    }

    @Override
    public void onIceCandidateReceived(JSONObject json) {
    }

    @Override
    public void onTryToStart() {
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
    }

    @Override
    public void onOfferReceived(JSONObject data) {
    }

    @Override
    public void onNewCall(JSONObject object) {
    }

    @Override
    public void onReceivedFriendRequest(String s) {
    }

    @Override
    public void onReceivedLike(String s) {
    }

    @Override
    public void onReceivedGift(JSONObject object) {
    }

    /**
     * Registers for connectivity changes; it is called from every onResume and paired with the
     * unregister in onStop.
     */
    public void broadcastIntent() {
        registerReceiver(ConnectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed first so it is not left attached to a destroyed window.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // The receiver was normally unregistered in onStop already; a second unregister throws,
        // which the catch below absorbs.
        try {
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
            }
            if (ConnectivityReceiver != null) {
                unregisterReceiver(ConnectivityReceiver);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
        // The unread count drives the badge on the menu item at index 3.
        int unRead = db.unreadMessage();
        // The badge shows while there are unread messages, and goes when the count drops to 0.
        bottom_navigation.getOrCreateBadge(bottom_navigation.getMenu().getItem(3).getItemId()).setVisible(unRead > 0);
        // For example, 4 unread messages make the badge show 4 on a white-on-colorNoti background.
        if (unRead > 0) {
            int itemId1 = bottom_navigation.getMenu().getItem(3).getItemId();
            BadgeDrawable orCreateBadge = bottom_navigation.getOrCreateBadge(itemId1);
            orCreateBadge.setVisible(true);
            orCreateBadge.setBadgeTextColor(Color.WHITE);
            orCreateBadge.setBackgroundColor(getResources().getColor(R.color.colorNoti));
            orCreateBadge.setNumber(unRead);
        }
        if (AppVideoConFragment.isLoaded) {
            chatConfigFragment.setUpdateCoins();
        }
        // The service is started as well as bound so it keeps running after onStop unbinds it.
        if (!isMyServiceRunning(WebCallService.class)) {
            Intent mservice = new Intent(this, WebCallService.class);
            startService(mservice);
        }
        if (!mBound) {
            Intent intent = new Intent(this, WebCallService.class);
            // mBound takes bindService's return value, so a failed bind leaves it false and the
            // next onResume tries again.
            mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // Another part of the app sets rate_fire to 1 to ask for the rating dialog, which is then
        // shown on the next resume.
        int rate_firi = UtilSh.getInt("rate_fire", 0);
        if (rate_firi == 1) {
            upRtInfo(AppUsrActivity.this);
        }
    }

    @Override
    protected void onStop() {
        // Unbinding on stop means the service connection is rebuilt, and the profile copied again,
        // on every return to the foreground.
        super.onStop();
        try {
            if (ConnectivityReceiver != null) {
                unregisterReceiver(ConnectivityReceiver);
            }
        } catch (Exception e) {

        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t = 10,000 ms with mBackPressed 0 fails 0 + 2000 > 10,000, shows the
        // toast and records 10,000; a press at 11,500 passes 12,000 > 11,500 and exits; a press at
        // 12,500 instead would only show the toast again.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
        } else {
            Toast.makeText(getBaseContext(), "Press again to Exit", Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Hands the image file to the service for upload; nothing happens until a bind has set
     * mService.
     */
    public void sendImageService(File imgUrl) {
        if (mService != null) {
            mService.genImageUpload(imgUrl);
        }
    }

    /**
     * Requests the Firebase instance-id token and, on success, posts it to the server; a failed
     * request is swallowed, leaving firebaseToken empty so the next bind tries again. It also
     * subscribes the device to the notice_app topic, and the outcome of that subscription is
     * ignored.
     */
    public void setFirebaseConfigs() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String refreshedToken = task.getResult().getToken();
                    sendFirToke(refreshedToken);
                } else {
                    try {
                        throw task.getException();
                    } catch (Exception e) {

                    }
                }
            }
        });
        FirebaseMessaging.getInstance().subscribeToTopic("notice_app").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
                task.isSuccessful();
            }
        });
    }

    /**
     * Reverse-geocodes the point to at most one address and returns its country code; it returns
     * null when the geocoder finds no address or throws an IOException, and that null is then
     * stored in country.
     */
    private String getCountryFromLocation(Context context, Location location) {
        String countryCode = null;
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                countryCode = address.getCountryCode();
            }
        } catch (IOException e) {

        }
        return countryCode;
    }

    /**
     * Location counts as enabled when either the GPS or the network provider is on.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Passes the call id to the service's do-not-disturb emit; like the other service helpers it
     * is a no-op before the first bind.
     */
    public void doNotDis(int cid) {
        if (mService != null) {
            mService.emitDoDisCall(cid);
        }
    }

    /**
     * Uses the cached last fix when one exists; a failed task leaves lat, lng and country
     * unchanged, and a null fix falls back to a single fresh request.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        if (isLocationEnabled()) {
            mFusedLocationClient.getLastLocation().addOnCompleteListener(
                    new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<Location> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            Location location = task.getResult();
                            if (location == null) {
                                requestNewLocationData();
                            } else {
                                country = getCountryFromLocation(AppUsrActivity.this, location);
                                lat = String.valueOf(location.getLatitude());
                                lng = String.valueOf(location.getLongitude());
                            }
                        }
                    }
            );
        }
    }

    @SuppressLint("MissingPermission")
    private void requestNewLocationData() {

        // Asks for exactly one high-accuracy fix as soon as possible: both intervals are 0 and the
        // update count is 1, so the request ends itself after one delivery.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Delivery uses the calling thread's looper, which here is the thread that ran the
        // last-location completion listener.
        mFusedLocationClient.requestLocationUpdates(
                mLocationRequest, mLocationCallback,
                Looper.myLooper()
        );
    }

    /**
     * Receives the single requested fix and stores its country code and coordinates just as the
     * cached-location path does.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {

            Location mLastLocation = locationResult.getLastLocation();
            country = getCountryFromLocation(AppUsrActivity.this, mLastLocation);
            lat = String.valueOf(mLastLocation.getLatitude());
            lng = String.valueOf(mLastLocation.getLongitude());
        }

    };

    public void wantRecCall(int cid) {
        if (mService != null) {
            mService.emitRecCall(cid);
        }
    }

    /**
     * Collects user id, token, coordinates, country and language as request pairs in
     * AppReqEncrypt, then sends its GetData() output with a request token created for setFireTok.
     */
    private void sendFirToke(String refreshedToken) {
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        GlobalAppFunc.usrLang = Locale.getDefault().getLanguage();
        AppReqEncrypt.AddToList("user_id", username);
        AppReqEncrypt.AddToList("fir_token", refreshedToken);
        AppReqEncrypt.AddToList("usr_lat", lat);
        AppReqEncrypt.AddToList("usr_lng", lng);
        AppReqEncrypt.AddToList("usr_country", country);
        AppReqEncrypt.AddToList("lang", GlobalAppFunc.usrLang);
        Call<ResponseBody> call = apiService.AppsetFireTok(GlobalAppFunc.createToken("setFireTok"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // The body is decoded with decryptReply before JSON parsing. Any decode or
                        // parse error is swallowed, so the token stays unsent and is retried on
                        // the next bind.
                        String main_resp = response.body().string();
                        String s = GlobalAppFunc.decryptReply(main_resp);
                        JSONObject json = new JSONObject(s);
                        int status = json.getInt("status");
                        // Only status 1 counts as accepted: the reply's token is stored for the
                        // next setFireTok request, the returned coin balance is saved and shown,
                        // and firebaseToken is set so later binds skip the Firebase fetch.
                        if (status == 1) {
                            GlobalAppFunc.setValTok("setFireTok", json.getString("token"));
                            UtilSh.putValue("coins", json.getInt("coins"));
                            UtilSh.save();
                            if (AppVideoConFragment.isLoaded) {
                                chatConfigFragment.setUpdateCoins();
                            }
                            GlobalAppFunc.firebaseToken = refreshedToken;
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

    @Override
    public void onScoConnStatus(String connectStatus) {

    }

    @Override
    public void getConnSoc(final boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!state && mService != null) {
                    mService.socket.connect();
                    if (!isFinishing()) {
                        pd.show();
                    }
                }
            }
        });
    }

    @Override
    public void getConnClose(final boolean conCls) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (conCls && mService != null) {
                    mService.socket.connect();
                    if (!isFinishing()) {
                        pd.show();
                    }
                }
            }
        });
    }

    @Override
    public void getConnEst(final boolean conResume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (conResume && mService != null) {
                    if (!isFinishing()) {
                        pd.dismiss();
                    }
                } else {
                    if (!isFinishing()) {
                        pd.dismiss();
                        Toast.makeText(AppUsrActivity.this, "Please restart your app", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    @Override
    public void onCallReceive(String user_id) {

    }

    @Override
    public void onCallDisconnect(String user_id) {

    }
}
