/*
 * Tests feed Firebase Cloud Messaging data maps straight into MsgFireService and check what
 * changes: conversation rows read through AppDataHelp, values in UtilSh and GlobalAppFunc,
 * notifications in the shadow NotificationManager, and the activities their pending intents start.
 * push turns alternating key/value arguments into a data map, and pushMessage builds the "pm" chat
 * payload from a server user. The last test moves the process to the background, makes a live Peer
 * place a call, then drives CallNotificationService by hand with the intent the app asked to start
 * it with. It then declines the call from the notification and checks what the caller and the
 * server see.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Process;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.CallNotificationService;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.MsgFireService;
import com.ralrefen.android.Helper.UtilSh;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Push messages (MsgFireService) and the notifications they and incoming calls raise. */
public class PushTest extends AppTest {

    /** The process ends with the test: no socket callback of this service may reach the next test. */
    /** Delivers an FCM data message to the app's messaging service, as Google Play services does. */
    static void push(String... keyValues) {
        // Arguments alternate key, value: push("type", "verified", "value", "1") gives
        // {type=verified, value=1}; an odd count throws at keyValues[i + 1].
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // Each push creates a new service instance.
        MsgFireService service = Robolectric.buildService(MsgFireService.class).create().get();
        // onMessageReceived runs synchronously on the test thread, so its effects can be asserted
        // right after the call.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
    }

    /** A chat message from this user as the server pushes it ("pm"). */
    static void pushMessage(JSONObject from, int type, String text) {
        // FCM data values are strings, so numbers are sent as text; msg_type carries the message
        // kind, and the tests use 0 for a text and 2 for a call notice.
        push("type", "pm", "sender_id", from.optString("user_id"), "sending_user_name", from.optString("name"),
                "sending_user_gender", String.valueOf(from.optInt("gender")), "sending_user_age", String.valueOf(from.optInt("age")),
                "sending_user_location", from.optString("location"), "sending_user_img", "", "is_verified", "0",
                "real_msg", text, "msg_type", String.valueOf(type));
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static JSONObject conversation(String userId) throws Exception {
        // Returns the first stored conversation with this user id, or null when there is none.
        return new AppDataHelp(app()).selectConversation(new JSONObject().put("user_id", userId)).optJSONObject(0);
    }

    @Test
    public void messagePushIsStoredAndItsNotificationOpensTheConversation() throws Exception {
        signedIn(new JSONObject().put("name", "Mira"));
        JSONObject lena = server.store.newUser(new JSONObject().put("name", "Lena").put("gender", 1).put("age", 23));
        // The message is pushed, not sent through the chat screen.
        pushMessage(lena, 0, "Hi Mira");

        assertEquals("Lena", conversation(lena.getString("user_id")).getString("name"));
        // The notification id is the sender's user id parsed as an int, so each sender has one
        // notification slot.
        Notification n = shadowOf(notifications()).getNotification(Integer.parseInt(lena.getString("user_id")));
        assertEquals("New Message from Lena", shadowOf(n).getContentTitle().toString());
        assertEquals("Hi Mira", shadowOf(n).getContentText().toString());
        assertTrue("clears when tapped", (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the pending intent opens the main screen first, then the conversation.
        n.contentIntent.send();
        next(AppUsrActivity.class);
        AppChatActivity chat = next(AppChatActivity.class);
        // The chat title joins the sender's name and age.
        assertEquals("Lena, 23", text(chat, R.id.chat_user_name));
    }

    @Test
    public void pushKindsChangeWhatTheAppHolds() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("gender", 0));
        JSONObject omar = server.store.newUser(new JSONObject().put("name", "Omar"));
        String omarId = omar.getString("user_id");
        // The message stores a conversation row for this user, which the block and unblock pushes
        // later change.
        pushMessage(omar, 0, "hello");

        // A verified push writes the value both to storage and to GlobalAppFunc.IsVeri.
        push("type", "verified", "value", "1");
        assertEquals(1, UtilSh.getInt("is_verified", 0));
        assertEquals(1, GlobalAppFunc.IsVeri);
        click(main, R.id.navigation_profile);
        // Once verified, the do-not-disturb row on the profile tab is gone.
        assertEquals(View.GONE, main.findViewById(R.id.do_not_dis_ll).getVisibility());
        click(main, R.id.navigation_chat); // the match tab reads is_verified back
        assertTrue(main.findViewById(R.id.start_call).isShown());

        // The gender push stores the new gender as a string and resets gender_fully_verified and
        // GenVeri to 0.
        push("type", "gender", "value", "1");
        assertEquals("1", UtilSh.getString("gender", ""));
        assertEquals(0, UtilSh.getInt("gender_fully_verified", -1));
        assertEquals(0, GlobalAppFunc.GenVeri);

        // face_upload resets this counter: 3 becomes 0.
        UtilSh.putValue("f_upload_count", 3);
        push("type", "face_upload");
        assertEquals(0, UtilSh.getInt("f_upload_count", -1));

        // rt_shw sets rate_fire to 1.
        push("type", "rt_shw");
        assertEquals(1, UtilSh.getInt("rate_fire", 0));

        // block sets the conversation's is_friend to 5; unblock sets it back to 0.
        push("type", "block", "user_id", omarId);
        assertEquals(5, conversation(omarId).getInt("is_friend"));
        push("type", "unblock", "user_id", omarId);
        assertEquals(0, conversation(omarId).getInt("is_friend"));
    }

    @Test
    public void noticePushesPostNotifications() throws Exception {
        signedIn(new JSONObject());
        JSONObject omar = server.store.newUser(new JSONObject().put("name", "Omar"));
        // msg_type 2 raises a "Call Alert" notification under the sender's id.
        pushMessage(omar, 2, "Missed Call");
        Notification call = shadowOf(notifications()).getNotification(Integer.parseInt(omar.getString("user_id")));
        assertEquals("Call Alert", shadowOf(call).getContentTitle().toString());

        push("type", "notification", "title", "Weekend offer", "body", "Double coins today");
        // The notice's id is not known here, so it is found by title.
        Notification notice = latest("Weekend offer");
        assertEquals("Double coins today", shadowOf(notice).getContentText().toString());
        assertTrue((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The notice's content intent opens the main activity.
        assertEquals(AppUsrActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // A purchase the store could not confirm is confirmed by the server's "phr" push.
        AppDataHelp db = new AppDataHelp(app());
        // The insert returns the local row id of a purchase stored with pur_status 0.
        long row = db.insertPurDataNetworkFailure(new JSONObject().put("price", "0.99").put("buy_pack", "100")
                .put("str_id", "coins_100").put("str_tok", "tok-1").put("pur_status", 0));
        // local_id carries that row id, which is how the push finds the purchase.
        push("type", "phr", "title", "Purchase complete", "body", "100 coins added", "local_id", String.valueOf(row));
        assertNotNull(latest("Purchase complete"));
        // The stored purchase now reads back with pur_status 1.
        assertEquals(1, db.getPurData(1).getJSONObject(0).getInt("pur_status"));
    }

    /**
     * Scans every posted notification and returns the first whose title equals this text;
     * String.valueOf turns a missing title into "null" instead of throwing.
     */
    private static Notification latest(String title) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) return n;
        }
        return null;
    }

    @Test
    public void incomingCallNotificationInTheBackgroundDeclines() throws Exception {
        signedIn(new JSONObject());
        // The user leaves the app: its process is no longer in the foreground.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
                Process.myPid(), null);
        // IMPORTANCE_CACHED marks the app's process as not in the foreground.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The shadow ActivityManager now reports only this process entry.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));

        // try-with-resources closes the peer's connection when the block ends.
        try (Peer caller = new Peer(server, new JSONObject().put("name", "Lena").put("gender", 1))) {
            // The call is emitted only once the server sees the app online, since before that the
            // app would not receive it.
            until("app connected", () -> server.realtime.isOnline(me.optString("user_id")));
            caller.emit("direct_call_agr", "calling_user", caller.id, "target_user", me.getString("user_id"), "call_id", "c-1");
            caller.await("ring_ack_agr");
            Intent[] started = new Intent[1];
            // Polls started services until CallNotificationService appears; other services started
            // before it are consumed.
            until("ringing service start", () -> (started[0] = shadowOf(app()).getNextStartedService()) != null
                    && started[0].getComponent().getClassName().equals(CallNotificationService.class.getName()));
            // Android's part: the foreground service is created and started with that intent.
            ServiceController<CallNotificationService> controller = Robolectric.buildService(CallNotificationService.class,
                    started[0]).create().startCommand(0, 1);
            // controller keeps the service so it can be started again.
            CallNotificationService ringing = controller.get();
            // Another start while ringing, as for another call, releases the first ringtone.
            MediaPlayer first = ringtone(ringing);
            // startId 2 for the second start; the player captured above must then be in END, i.e.
            // released.
            controller.startCommand(0, 2);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
            // The notification passed to startForeground carries the caller's name and two
            // actions, Decline at index 0 and Accept at index 1.
            Notification n = shadowOf(ringing).getLastForegroundNotification();
            assertEquals("Lena", shadowOf(n).getContentTitle().toString());
            assertEquals("Decline", n.actions[0].title.toString());
            assertEquals("Accept", n.actions[1].title.toString());

            // The full-screen intent opens the call screen with the caller's id in
            // call_answer_user.
            n.fullScreenIntent.send();
            Intent[] screen = new Intent[1];
            until("incoming call screen", () -> (screen[0] = shadowOf(app()).getNextStartedActivity()) != null
                    && screen[0].getComponent().getClassName().equals(AppPvtProCallActivity.class.getName()));
            assertEquals(caller.id, screen[0].getStringExtra("call_answer_user"));

            // Decline tells the caller "user_not_interested" and clears the caller from the
            // server's in_call for this user.
            n.actions[0].actionIntent.send();
            assertEquals("user_not_interested", caller.await("call_disconnect_reason").getString("value"));
            assertNotEquals(caller.id, server.store.user(me.getString("user_id")).optString("in_call"));
        }
        // A sticky restart brings no call data: nothing can be shown, so the service stops ringing.
        assertTrue(shadowOf(Robolectric.buildService(CallNotificationService.class).create().startCommand(0, 1).get())
                .isStoppedBySelf());
    }

    /**
     * Reads the service's private mediaPlayer field, so it returns whichever player is current at
     * the time of the call.
     */
    private static MediaPlayer ringtone(CallNotificationService s) throws Exception {
        Field f = CallNotificationService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(s);
    }
}
