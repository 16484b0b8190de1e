package com.ralrefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrFriendsActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.UtilSh;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/** What the call tests share: the device's part around call screens, the other party's engine. */
public abstract class CallTestSupport extends AppTest {
    /** What the other party's engine saw. */
    final List<String> media = new CopyOnWriteArrayList<>();
    private final List<Peer> peers = new ArrayList<>();

    /** Another user, online until the test ends. */
    Peer peer(JSONObject profile) throws Exception {
        Peer p = new Peer(server, profile);
        peers.add(p);
        return p;
    }

    @After
    public void offline() {
        for (Peer p : peers) p.close();
    }

    String id() {
        return me.optString("user_id");
    }

    /** The call log the server keeps for this call id (null before the first charge or report). */
    JSONObject log(String callId) {
        return server.store.calls.get(callId);
    }

    /** Waits for the server to have charged this much for the call, and the app to have its reply. */
    void charged(String callId, int coins) {
        until("charged " + coins, () -> log(callId) != null && log(callId).optInt("charged") == coins
                && UtilSh.getInt("coins", 0) == server.store.coins(id()));
    }

    /** Main screen → profile tab → friends → the friend's profile → video call → the dialog's OK: the call screen. */
    <T extends Activity> T callFromProfile(AppUsrActivity main, Class<T> screen) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_profile);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.friend_list);
        AppUsrFriendsActivity friends = next(AppUsrFriendsActivity.class);
        row(friends, R.id.friend_list_rv, 0).performClick();
        AppUsrProfileActivity profile = next(AppUsrProfileActivity.class);
        click(profile, R.id.direct_video_call);
        button(DialogInterface.BUTTON_POSITIVE);
        T call = next(screen);
        stop(profile); // covered by the call screen
        return call;
    }

    /** Waits for the app to start an activity of this class; its intent (the screen is not opened). */
    static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        until("start of " + cls.getSimpleName(), () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    RtcEngine engine(Peer p, String channel, String token) {
        RtcEngine e = RtcEngine.create(app(), "peer", new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                media.add("joined " + uid);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                media.add("offline " + uid);
            }
        });
        e.enableVideo();
        e.joinChannel(token, channel, "", Integer.parseInt(p.id));
        return e;
    }

    /**
     * Waits for the server to hold these coins after a charge, and the app to have its reply: the
     * next charge sends the token that reply carries.
     */
    void held(String what, String id, int coins) {
        until(what, () -> server.store.coins(id) == coins && UtilSh.getInt("coins", 0) == coins);
    }

    static int count(Peer p, String event) {
        int n = 0;
        for (String[] e : p.events) if (e[0].equals(event)) n++;
        return n;
    }

    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Whether the device's keyguard is on, as a call screen must leave it once it is gone. */
    static boolean keyguardOn() {
        return shadowOf(((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled();
    }

    static void secs(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    static View row(Object screen, int list, int pos) {
        RecyclerView rv = screen instanceof Dialog ? ((Dialog) screen).findViewById(list) : ((Activity) screen).findViewById(list);
        until("row " + pos, () -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static View desc(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Waits for the app to finish the screen, then plays Android's part (pause, stop, destroy). */
    static void close(Activity a) {
        until("finish", a::isFinishing);
        closed(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Android's part when another screen covers this one: pause, stop. */
    static void stop(Activity a) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(a);
    }

    static void button(int which) {
        until("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }}
