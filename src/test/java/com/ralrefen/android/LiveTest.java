/*
 * Exercises the host side of a live stream: the go-live check against server settings,
 * broadcasting, the session's periodic reports, the automatic stops, and a viewer's call that
 * replaces the stream. Where another user's app would be, the test creates a second Agora engine
 * through `Engine` and joins the same channel, so video and departures can be observed from
 * outside the app. Time-driven behaviour is reached by advancing Robolectric's main-looper clock
 * with `idle`. Results are checked in the app's views and globals and in the stub server's
 * live-session and call records, which the tests also edit to steer the app.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralrefen.android.Activity.AppBrodCallActivity;
import com.ralrefen.android.Activity.AppGoLvChkActivity;
import com.ralrefen.android.Activity.AppHstLvActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Activity.AppVipActivity;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.stubserver.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/** Going live, the live stream, watching it and a viewer's call to the host. */
public class LiveTest extends AppTest {

    /** A second Agora engine, as another user's app runs it: records whose video it sees and who leaves. */
    static class Engine extends IRtcEngineEventHandler {
        final RtcEngine rtc = RtcEngine.create(app(), "", this);
        /**
         * Thread-safe lists, because the engine calls its handler off the test thread while the
         * test reads these lists.
         */
        final List<Integer> seen = new CopyOnWriteArrayList<>(), gone = new CopyOnWriteArrayList<>();

        Engine(int profile, int role) {
            rtc.setChannelProfile(profile);
            rtc.setClientRole(role);
            rtc.enableVideo();
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // The uid is recorded only when its remote video starts, so a uid present in `seen`
            // means frames from that user are arriving.
            if (state == Constants.REMOTE_VIDEO_STATE_STARTING) seen.add(uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            gone.add(uid);
        }
    }

    private String id() {
        // `optString` gives an empty string rather than throwing when no user is signed in yet.
        return me.optString("user_id");
    }

    /** A verified woman, whom the server lets go live. */
    private AppUsrActivity host() throws Exception {
        return signedIn(new JSONObject().put("name", "Lena").put("gender", 1).put("is_verified", 1).put("location", "DE"));
    }

    private AppGoLvChkActivity goLiveCheck(AppUsrActivity main) {
        click(main, R.id.go_lv);
        return next(AppGoLvChkActivity.class);
    }

    /** From the match tab through the go-live check into the live stream, until the channel is joined. */
    private AppHstLvActivity goLive(AppUsrActivity main) {
        AppGoLvChkActivity check = goLiveCheck(main);
        until("go-live check", () -> check.findViewById(R.id.go_live).isShown());
        click(check, R.id.go_live);
        AppHstLvActivity live = next(AppHstLvActivity.class);
        // The stream's timer reading 0:01 is taken as proof that the stream has started and its
        // clock is running.
        until("live", () -> text(live, R.id.vw_time).equals("0:01"));
        return live;
    }

    /** Moves the app's clock on (the engine's once-a-second stats with it). */
    private static void idle(int seconds) {
        // Runs every main-looper task that falls due within that span, in order of due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Plays Android's part for a screen that finished: pause, stop, destroy. */
    @Test
    public void goLiveCheckFollowsTheServer() throws Exception {
        Store.set(server.store.settings, "live_seconds", 600);
        AppUsrActivity main = host();
        AppGoLvChkActivity check = goLiveCheck(main);
        until("go-live check", () -> check.findViewById(R.id.go_live).isShown());
        // 600 seconds, as the check shows it: 600 / 60 = 10 minutes.
        assertEquals(600, GlobalAppFunc.lv_duration);
        assertEquals("Go live for up to 10 minutes. Keep your face in view.", text(check, R.id.go_lv_info));
        assertFalse(check.findViewById(R.id.not_alw_info).isShown());
        // The server withdraws the verification: the next check refuses with its message.
        click(check, R.id.btn_back_set_lv);
        Store.set(me, "is_verified", 0);
        AppGoLvChkActivity refused = goLiveCheck(main);
        until("refusal", () -> refused.findViewById(R.id.not_alw_info).isShown());
        assertEquals("Live broadcast is open to verified female users.", text(refused, R.id.go_lv_info));
        assertFalse(refused.findViewById(R.id.go_live).isShown());
    }

    @Test
    public void hostBroadcastsUntilLeaving() throws Exception {
        AppHstLvActivity live = goLive(host());
        // The numeric user id doubles as the host's Agora uid, which is how `viewer.seen` can
        // recognise her.
        int uid = Integer.parseInt(id());
        JSONObject session = server.store.lives.get(id());
        Engine viewer = new Engine(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, Constants.CLIENT_ROLE_AUDIENCE);
        // The live channel is named "ch-lv-" plus the host's id; the viewer takes an arbitrary uid
        // of 555 that cannot collide with the host's.
        viewer.rtc.joinChannel(session.getString("token"), "ch-lv-" + id(), "", 555);
        until("host's video", () -> viewer.seen.contains(uid));
        // The global flag is 1 while broadcasting and goes back to 0 once the stream has been
        // left.
        assertEquals(1, GlobalAppFunc.live_mode_act);
        assertEquals(String.valueOf(server.store.coins(id())), text(live, R.id.lv_cons));
        live.onBackPressed();
        assertTrue(live.isFinishing());
        closed(live);
        // Leaving the stream removes the session from the server and drops the host from the
        // channel, as seen by the viewer's engine.
        until("live stopped", () -> !server.store.lives.containsKey(id()));
        until("host gone", () -> viewer.gone.contains(uid));
        assertEquals(0, GlobalAppFunc.live_mode_act);
    }

    @Test
    public void viewerSeesTheLivePreviewOnTheHostsProfile() throws Exception {
        JSONObject host = server.store.newUser(new JSONObject().put("name", "Vera").put("gender", 1).put("is_verified", 1));
        String hostId = host.getString("user_id");
        // The session is placed in the server directly, so the app sees her as live without any
        // host app running.
        server.store.lives.put(hostId, new JSONObject().put("host", hostId).put("channel", "ch-lv-" + hostId).put("token", "t-lv"));
        Engine hostRtc = new Engine(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, Constants.CLIENT_ROLE_BROADCASTER);
        // Joins as broadcaster with the session's token and her user id as uid, so the viewer's
        // app has video to preview.
        hostRtc.rtc.joinChannel("t-lv", "ch-lv-" + hostId, "", Integer.parseInt(hostId));
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Tom").put("gender", 0));
        click(main, R.id.navigation_vip);
        AppVipActivity vip = next(AppVipActivity.class);
        RecyclerView list = vip.findViewById(R.id.vip_box_rv);
        // Other tests' users share the server: the host's card is found by her name.
        View[] card = new View[1];
        until("host's card in the VIP list", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.user_vip_name);
                // Names are matched by prefix, because the card's label need not be the name
                // alone.
                if (name != null && name.getText().toString().startsWith("Vera")) card[0] = list.getChildAt(i);
            }
            return card[0] != null;
        });
        card[0].findViewById(R.id.img_vip_user).performClick();
        AppUsrProfileActivity profile = next(AppUsrProfileActivity.class);
        View preview = profile.findViewById(R.id.vip_user_lv_frame);
        View spinner = profile.findViewById(R.id.simpleProgressBar);
        until("live preview", () -> preview.isShown() && !spinner.isShown());
        // Two children means the host's video view was added next to the spinner.
        assertEquals(2, ((ViewGroup) preview).getChildCount()); // the spinner and the host's video
        assertTrue(hostRtc.seen.isEmpty()); // watching as audience: the host sees no one
        // After 14 seconds the preview is still up, and by 17 seconds it has been hidden, so it
        // lasts between those two marks.
        idle(14);
        assertTrue(preview.isShown());
        idle(3);
        assertFalse(preview.isShown());
    }

    @Test
    public void viewerCallsTheLiveHost() throws Exception {
        CallTestSupport.grant();
        AppHstLvActivity live = goLive(host());
        Peer viewer = new Peer(server, new JSONObject().put("name", "Tom").put("location", "GB"));
        // Arguments are alternating key/value pairs for the event's payload.
        viewer.emit("direct_call_agr", "calling_user", viewer.id, "target_user", id(), "call_id", "lv-call-1");
        until("incoming call", () -> live.findViewById(R.id.call_information_live).isShown());
        assertEquals("Tom", text(live, R.id.name));
        click(live, R.id.btnAns);
        // Answering finishes the stream screen before the call screen takes over.
        until("live left for the call", live::isFinishing);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Follows Android's order of events: the old screen pauses, the new one starts, then the
        // old one stops and is destroyed.
        android.callActivityOnPause(live);
        AppBrodCallActivity call = next(AppBrodCallActivity.class);
        android.callActivityOnStop(live);
        android.callActivityOnDestroy(live);
        // The viewer's app joins the host's call channel with the token the server passes on.
        String token = viewer.await("received_call_agr").getString("value");
        Engine viewerRtc = new Engine(Constants.CHANNEL_PROFILE_COMMUNICATION, Constants.CLIENT_ROLE_BROADCASTER);
        // Call channels use "ch-" plus the host's id, unlike the "ch-lv-" live channels; the
        // viewer joins with the token from the server and his own id as uid.
        viewerRtc.rtc.joinChannel(token, "ch-" + id(), "", Integer.parseInt(viewer.id));
        until("connected", () -> call.findViewById(R.id.control_panel).isShown());
        assertTrue(viewerRtc.seen.contains(Integer.parseInt(id())));
        // Text and gifts, both ways.
        call.onChatClicked(null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.text_message_edt)).setText("Hello Tom");
        sheet.findViewById(R.id.send_chat_text).performClick();
        assertEquals("Hello Tom", viewer.await("received_msg_vd").getString("send_msg"));
        call.onGiftClicked(null);
        RecyclerView gifts = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Waits until the first gift's row has been bound before clicking it.
        until("gift sheet", () -> gifts.findViewHolderForAdapterPosition(0) != null);
        gifts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gift_item_holder).performClick();
        assertEquals(1, viewer.await("received_gift").getInt("gift_id"));
        viewer.emit("text_msg_user_vd", "receive_user", id(), "send_user", viewer.id, "real_msg", "Hi Lena", "convert_msg", "", "is_convert", 0);
        ViewGroup bubbles = call.findViewById(R.id.chat_message_container);
        // The newest bubble is the last child of the container.
        until("viewer's text", () -> "Hi Lena".equals(text(bubbles.getChildAt(bubbles.getChildCount() - 1))));
        viewer.emit("sending_gift", "receive_user", id(), "send_user", viewer.id, "gift_id", 2);
        until("viewer's gift", () -> text(call, R.id.gift_coin_received).equals("12 Gift coin Received"));
        // The viewer hangs up after 13 s: the host is back on the main screen and the call is logged.
        idle(13);
        viewer.emit("direct_call_rejected", "receiving_user", viewer.id, "target_user", id());
        viewerRtc.rtc.leaveChannel();
        until("call ended", call::isFinishing);
        closed(call);
        assertTrue(CallTestSupport.keyguardOn());
        AppUsrActivity main = next(AppUsrActivity.class);
        until("call logged", () -> server.store.calls.containsKey("lv-call-1") && server.store.calls.get("lv-call-1").optInt("duration") >= 12);
        // The goUsrLv token chain survives the call: the host can go live again.
        click(main, R.id.navigation_chat);
        goLive(main);
    }

    /** Text of a chat bubble: the sent TextView itself or the received layout's body. */
    private static String text(View bubble) {
        View body = bubble.findViewById(R.id.text_message_body);
        // `findViewById` returns the view itself when its own id matches, so a bubble that holds
        // no body view is read as the text itself.
        return ((TextView) (body != null ? body : bubble)).getText().toString();
    }

    @Test
    public void liveReportsEveryThirtySecondsAndStopsWhenTheServerEndsIt() throws Exception {
        AppHstLvActivity live = goLive(host());
        JSONObject session = server.store.lives.get(id());
        session.put("last_credit", 0L); // due for a credit at the first report
        int coins = server.store.coins(id());
        // About 28 seconds into the stream, counting the second `goLive` waits for, no report has
        // been sent yet.
        idle(27);
        assertEquals(0, session.optInt("reports"));
        idle(3);
        // The report due at 30 seconds credits the host: 2 coins more than before.
        until("first report", () -> text(live, R.id.lv_cons).equals(String.valueOf(coins + 2)));
        assertEquals(1, session.optInt("reports"));
        // About 58 seconds in, still one report: reports come every 30 seconds, not on each tick.
        idle(28);
        assertEquals(1, session.optInt("reports"));
        // The server has ended the session meanwhile: the next report ends the live stream.
        server.store.lives.remove(id());
        // The report at about 61 seconds finds no session on the server and ends the stream.
        idle(3);
        until("live ended", live::isFinishing);
        assertEquals("Live Session has been ended", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveReportsAThirtySecondMarkThatTheStatsStepOver() throws Exception {
        AppHstLvActivity live = goLive(host());
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        // The stats jump straight from 29 to 31, so the 30-second mark is never hit exactly.
        stats.totalDuration = 31; // the engine's stats come every 2 s: 29, then 31
        live.onRtcStats(stats);
        // The report needs no further tick of the app's clock, which would pass 30 by itself.
        for (int i = 0; i < 100 && server.store.lives.get(id()).optInt("reports") == 0; i++) Thread.sleep(50);
        assertEquals(1, server.store.lives.get(id()).optInt("reports"));
    }

    @Test
    public void liveEndsAtTheDurationCapOfTheCheck() throws Exception {
        Store.set(server.store.settings, "live_seconds", 45);
        AppHstLvActivity live = goLive(host());
        // About 43 seconds in, counting the second `goLive` waits for, the 45-second cap is not
        // yet reached.
        idle(42);
        assertFalse(live.isFinishing());
        idle(3);
        assertTrue(live.isFinishing());
        closed(live);
        until("live stopped", () -> !server.store.lives.containsKey(id()));
    }

    @Test
    public void liveEndsAfterTwoMinutesWithoutAFace() throws Exception {
        AppHstLvActivity live = goLive(host());
        // The camera loses the face: the engine reports no faces from now on.
        InitAppClass.getInstance().rtcEngine().enableFaceDetection(false);
        // An empty face array is how a lost face is reported; this shows the warning and starts
        // the countdown.
        live.onFacePositionChanged(640, 360, new IRtcEngineEventHandler.AgoraFacePositionInfo[0]);
        assertTrue(live.findViewById(R.id.face_not_dec).isShown());
        // At 118 seconds the stream is still running; by 122 it has ended, so the limit is two
        // minutes.
        idle(118);
        assertFalse(live.isFinishing());
        idle(4);
        assertTrue(live.isFinishing());
    }
}
