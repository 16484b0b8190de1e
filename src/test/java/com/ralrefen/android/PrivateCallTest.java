/*
 * Exercises the private video call screen from both ends, with Peers playing the other party over
 * their own sockets and engines. Outgoing tests place the call from a friend's profile through
 * friend and callFromProfile, and answer plays the callee's part; incoming tests use ring, which
 * waits until the app is online before the peer calls. Time is moved on with secs while held
 * checks the coin balance, covering the match fee, the first and per-minute charges and both ways
 * a call is cut off. background and notification cover a call that arrives while the app is not in
 * front, as a foreground-service notification.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrefen.android.Activity.AppEndCallActivity;
import com.ralrefen.android.Activity.AppPvtCallRateActivity;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.CallNotificationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import io.agora.rtc.RtcEngine;

/** Private video calls, both sides. */
public class PrivateCallTest extends CallTestSupport {
    @Test
    public void outgoingCallFromProfileIsChargedAndRated() throws Exception {
        grant();
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Ravi").put("coins", 500).put("is_premium", 1));
        String id = me.getString("user_id");
        Peer lena = friend();
        AppPvtProCallActivity call = callFromProfile(main, AppPvtProCallActivity.class);
        String callId = lena.await("new_call_agr").getString("call_id");
        answer(lena, call);
        // Female callee: rate 30, match fee 10 at 3 s, the rest of the first minute at 23 s, 30 each minute.
        secs(4);
        // 500 less the match fee of 10 gives 490 just after 3 s.
        held("fee", id, 490);
        secs(20);
        // The first-minute charge is the rate less the fee, 30 − 10 = 20, so 490 becomes 470 by 24
        // s; at 61 s a full minute of 30 brings it to 440.
        held("first charge", id, 470);
        secs(37);
        held("minute charge", id, 440);
        // 61 s shows as 1:0x on the call timer.
        assertTrue(text(call, R.id.call_duration_text).startsWith("1:0"));

        desc(call, "Chat").performClick();
        // The chat opens as a dialog, so it is the latest dialog.
        Dialog chat = ShadowDialog.getLatestDialog();
        ((TextView) chat.findViewById(R.id.text_message_edt)).setText("hello Lena");
        chat.findViewById(R.id.send_chat_text).performClick();
        assertEquals("hello Lena", lena.await("received_msg_vd").getString("send_msg"));
        desc(call, "Gift").performClick();
        // The first gift row carries gift_id 1, and the balance drops from 440 to 430 when it is
        // sent.
        row(ShadowDialog.getLatestDialog(), R.id.recyclerView, 0).findViewById(R.id.gift_item_holder).performClick();
        assertEquals(1, lena.await("received_gift").getInt("gift_id"));
        assertEquals(430, server.store.coins(id));
        click(call, R.id.btn_mute); // the layout's onClick handlers run (the stand-in carries no media)
        click(call, R.id.btn_switch_camera);

        // btn_call hangs up from the caller's side.
        click(call, R.id.btn_call);
        close(call);
        lena.await("call_disconnect_reason");
        // The media log gets "offline <id>" once the app has left the channel.
        until("left", () -> media.contains("offline " + id));
        JSONObject log = server.store.calls.get(callId);
        until("report", () -> log.optInt("duration") >= 60);
        // 60 charged is the fee 10, the first-minute 20 and one minute of 30.
        assertEquals(60, log.getInt("charged"));
        AppPvtCallRateActivity rate = next(AppPvtCallRateActivity.class);
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(4);
        click(rate, R.id.submit_rating);
        // Ratings are kept on the call log under "rating_<rater id>".
        until("rated", () -> log.optInt("rating_" + id) == 4);
    }

    @Test
    public void incomingCallAnsweredThenEndScreen() throws Exception {
        grant();
        signedIn(new JSONObject().put("name", "Mia").put("gender", 1));
        String id = me.getString("user_id");
        Peer raj = peer(new JSONObject().put("name", "Raj"));
        // The call id is "c<caller id>", made by ring.
        String callId = ring(raj);
        AppPvtProCallActivity call = next(AppPvtProCallActivity.class);
        raj.await("ring_ack_agr");
        assertEquals("Raj", text(call, R.id.target_user_name));
        click(call, R.id.btn_ring_accept);
        // The app joins its own channel "ch-<Mia id>" as receiver, and the token Raj's engine uses
        // comes from the value of received_call_agr.
        RtcEngine engine = engine(raj, "ch-" + id, raj.await("received_call_agr").getString("value"));
        until("connected", () -> call.findViewById(R.id.control_panel).getVisibility() == View.VISIBLE);
        // 26 s makes the end screen show 0:2x and the reported duration at least 25.
        secs(26);
        engine.leaveChannel();
        raj.emit("direct_call_rejected", "receiving_user", raj.id, "target_user", id);
        close(call);
        assertTrue(keyguardOn());
        AppEndCallActivity end = next(AppEndCallActivity.class);
        assertTrue(text(end, R.id.call_duration).startsWith("0:2"));
        until("reported", () -> server.store.calls.get(callId).optInt("duration") >= 25);
        // The first tap does not leave the screen: a countdown runs on the button. Once its last
        // second has passed, it reads "Continue" and a tap goes to the main screen.
        click(end, R.id.continue_btn);
        assertFalse(end.isFinishing());
        until("last second", () -> text(end, R.id.continue_btn).equals("Continue in 1 Secs"));
        secs(2);
        assertEquals("Continue", text(end, R.id.continue_btn));
        click(end, R.id.continue_btn);
        next(AppUsrActivity.class);
    }

    @Test
    public void incomingCallInBackgroundAnsweredFromNotification() throws Exception {
        grant();
        signedIn(new JSONObject().put("name", "Mia").put("gender", 1));
        String id = me.getString("user_id");
        Peer raj = peer(new JSONObject().put("name", "Raj"));
        // The process is put in the background before the call arrives, so the app posts a
        // notification instead of opening the screen.
        background();
        ring(raj);
        Notification n = notification();
        assertEquals("Raj", n.extras.getString(Notification.EXTRA_TITLE));
        // actions[1] is Accept; rejectsAndTimeOuts uses actions[0] to decline.
        assertEquals("Accept", n.actions[1].title);
        n.actions[1].actionIntent.send();
        AppPvtProCallActivity call = next(AppPvtProCallActivity.class);
        engine(raj, "ch-" + id, raj.await("received_call_agr").getString("value"));
        until("connected", () -> call.findViewById(R.id.control_panel).getVisibility() == View.VISIBLE);
        assertTrue(media.contains("joined " + id));
    }

    @Test
    public void outgoingCallAnnouncedOnceWhenPermissionsWereAsked() throws Exception {
        // grant is not called first, so the screen asks for permissions; the test grants them and
        // delivers the result by hand, with three 0 codes, which is PERMISSION_GRANTED.
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 500));
        Peer lena = friend();
        AppPvtProCallActivity call = callFromProfile(main, AppPvtProCallActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(call).getLastRequestedPermission();
        grant();
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        lena.await("new_call_agr");
        lena.emit("ring_ack", "calling_user", lena.id, "target_user", me.getString("user_id"));
        until("ringing", () -> text(call, R.id.call_status).equals("Ringing .."));
        // One new_call_agr and no busy_call show the call was announced once, after the
        // permissions, and not also before them.
        assertEquals(1, count(lena, "new_call_agr"));
        assertEquals(0, count(lena, "busy_call"));
        assertFalse(call.isFinishing());
    }

    @Test
    public void chargesStopWhenCoinsRunOut() throws Exception {
        grant();
        // With 40 coins: the fee of 10 leaves 30, and the first charge of 20 leaves 10. At the
        // minute, 10 is below the rate of 30, so the app ends the call without charging and 10
        // remain.
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 40));
        String id = me.getString("user_id");
        // The app's own check: at the minute, 10 coins left are less than the rate of 30.
        Peer lena = friend();
        AppPvtProCallActivity call = callFromProfile(main, AppPvtProCallActivity.class);
        lena.await("new_call_agr");
        RtcEngine engine = answer(lena, call);
        secs(4);
        held("fee", id, 30);
        secs(20);
        held("first charge", id, 10);
        secs(37);
        until("cut off", call::isFinishing);
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        close(call);
        assertEquals(10, server.store.coins(id));
        // Lena's engine leaves so the second call starts from an empty channel.
        engine.leaveChannel();
        // The server's refusal: after the fee the balance went elsewhere, so the 23 s charge is refused.
        server.store.addCoins(id, 30);
        // Cleared so await reads the second call's announcement, not the first's.
        lena.events.clear();
        call = callFromProfile(main, AppPvtProCallActivity.class);
        lena.await("new_call_agr");
        answer(lena, call);
        secs(4);
        held("fee", id, 30);
        server.store.addCoins(id, -25);
        secs(20);
        until("refused", call::isFinishing);
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        assertEquals(5, server.store.coins(id));
    }

    @Test
    public void rejectsAndTimeOuts() throws Exception {
        grant();
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 500));
        String id = me.getString("user_id");
        // Unanswered outgoing call: after 20 s of ringing the app gives up and tells both.
        Peer lena = friend();
        AppPvtProCallActivity call = callFromProfile(main, AppPvtProCallActivity.class);
        lena.await("new_call_agr");
        lena.emit("ring_ack", "calling_user", lena.id, "target_user", id);
        // One second past the 20 s ring limit.
        secs(21);
        until("time-out", call::isFinishing);
        assertEquals("user_left", lena.await("call_disconnect_reason").getString("value"));
        assertEquals("ring_time_out", lena.await("received_msg").getString("real_msg"));
        close(call);
        // Declined on the incoming screen.
        Peer raj = peer(new JSONObject().put("name", "Raj"));
        ring(raj);
        call = next(AppPvtProCallActivity.class);
        // Declining sends user_not_interested as the reason and receiver_disconnect as the
        // message.
        click(call, R.id.btn_ring_end);
        assertEquals("user_not_interested", raj.await("call_disconnect_reason").getString("value"));
        assertEquals("receiver_disconnect", raj.await("received_msg").getString("real_msg"));
        close(call);
        // The caller gives up while it rings here.
        Peer sam = peer(new JSONObject().put("name", "Sam"));
        ring(sam);
        AppPvtProCallActivity ringing = next(AppPvtProCallActivity.class);
        // The caller's direct_call_rejected while the screen is still ringing closes it.
        sam.emit("direct_call_rejected", "receiving_user", sam.id, "target_user", id);
        until("closed", ringing::isFinishing);
        close(ringing);
        // Declined from the notification while the app is in the background.
        Peer tom = peer(new JSONObject().put("name", "Tom"));
        background();
        ring(tom);
        // actions[0] declines straight from the notification, with the same reason as the
        // on-screen decline.
        notification().actions[0].actionIntent.send();
        assertEquals("user_not_interested", tom.await("call_disconnect_reason").getString("value"));
    }

    /** A woman who is the signed-in user's friend, online: the profile's call button calls her at 30 a minute. */
    Peer friend() throws Exception {
        // Gender 1 is what gives the rate of 30 and the 10 fee that the charge tests count on.
        Peer p = peer(new JSONObject().put("name", "Lena").put("gender", 1));
        server.store.friendships.put(me.getString("user_id") + "|" + p.id, "accepted");
        return p;
    }

    /** The peer calls the signed-in user (direct_call_agr) once the app is online; returns the call id. */
    String ring(Peer caller) throws Exception {
        String id = me.getString("user_id");
        // Waits for the server to see the app online before the peer calls.
        until("app online", () -> server.realtime.isOnline(id));
        caller.emit("direct_call_agr", "calling_user", caller.id, "target_user", id, "call_id", "c" + caller.id);
        return "c" + caller.id;
    }

    /** The app goes to the background as after the Home button. */
    static void background() {
        // Robolectric's ActivityManager then reports the app's only process as cached, which the
        // app reads as not being in front.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    /** Plays Android's part for CallNotificationService started in the foreground; its notification. */
    static Notification notification() {
        Intent[] started = new Intent[1];
        // Polls the started services, skipping any other service, until a CallNotificationService
        // intent turns up.
        until("call notification", () -> {
            Intent i = shadowOf(app()).getNextStartedService();
            if (i != null && CallNotificationService.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            return started[0] != null;
        });
        // Runs onCreate and then onStartCommand with flags 0 and startId 1, so the foreground
        // notification the service posts is recorded by its shadow.
        CallNotificationService s = Robolectric.buildService(CallNotificationService.class, started[0]).create().startCommand(0, 1).get();
        return shadowOf(s).getLastForegroundNotification();
    }

    /** The callee answers as its app does: ring_ack, its channel "ch-<callee>", then direct_call_received_agr. */
    RtcEngine answer(Peer p, Activity call) throws Exception {
        // ring_ack first; the screen shows "Ringing .." before the callee joins.
        p.emit("ring_ack", "calling_user", p.id, "target_user", me.getString("user_id"));
        until("ringing", () -> text(call, R.id.call_status).equals("Ringing .."));
        // The callee's call_token is stored so that the app and her engine use the same token
        // "tok-<callee>".
        server.store.user(p.id).put("call_token", "tok-" + p.id);
        RtcEngine e = engine(p, "ch-" + p.id, "tok-" + p.id);
        // Announcing the answer only after joining means that the app, on connecting, finds her
        // already in "ch-<callee>".
        p.emit("direct_call_received_agr", "receiving_user", p.id, "target_user", me.getString("user_id"));
        until("connected", () -> call.findViewById(R.id.control_panel).getVisibility() == View.VISIBLE);
        return e;
    }
}
