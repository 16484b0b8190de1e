/*
 * Robolectric tests drive the chat screen against the stub server and its peer clients, covering
 * text over the socket, MQTT and XMPP links, Firebase pushes, photos, gifts, translation and the
 * partner menu. Each test signs in through start, which waits until the server counts the user
 * online, then opens a chat from the conversations tab with tapRow and covered. It then polls with
 * until until the screen or the server's store shows the expected state. Helpers such as back,
 * covered and giveGift replay the lifecycle calls and window changes that Robolectric does not
 * make by itself, and ConversationsTest reuses the static helpers.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.MsgFireService;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.stubserver.StubServer;

import org.eclipse.paho.android.service.MqttService;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Chat (AppChatActivity): one conversation with a partner, over the link the server's settings choose. */
public class ChatTest extends AppTest {

    @After
    public void transportsOff() throws Exception {
        // Both link flags go back to 0 after each test, so a test that turned MQTT or XMPP on does
        // not leave it on in the server's settings for the next one.
        server.store.settings.put("mq_on", 0).put("xm_on", 0);
    }

    /**
     * Socket: a message to a closed chat is a notification, the open chat shows history and live
     * messages, a reply goes out on the socket, and all of it is back after the app restarts.
     */
    @Test
    public void textGoesBothWaysOverTheSocketAndStays() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            befriend(lena.id);
            say(lena, "Hi Mira");
            // The chat is not open yet, so the first text must surface as a system notification
            // titled with the sender's name.
            until("notification", () -> notified("New Message from Lena"));
            AppChatActivity chat = openChat(main, "Lena");
            until("history", () -> bubbles(chat).contains("Hi Mira"));
            send(chat, "Hello Lena");
            assertEquals("Hello Lena", lena.await("received_msg").getString("send_msg"));
            say(lena, "How are you?");
            until("live message", () -> bubbles(chat).contains("How are you?"));
            back(chat, main);
            launch(null);
            AppChatActivity again = openChat(next(AppUsrActivity.class), "Lena");
            // The exact list, in order, shows that the reopened chat rebuilds its history from
            // stored messages, both received and sent, and not from the views of the first chat.
            until("history after restart", () -> bubbles(again).equals(List.of("Hi Mira", "Hello Lena", "How are you?")));
        }
    }

    /** MQTT (mq_on): the server publishes on /messages/<me>; text is sent through sendConvData. */
    @Test
    public void mqttCarriesMessagesToTheOpenConversation() throws Exception {
        server.store.settings.put("mq_on", 1);
        // Android binds the paho MqttService that MqttAndroidClient asks for.
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        Intent bind = new Intent().setClassName(app(), MqttService.class.getName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mqtt.onBind(bind));
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        String lena = partner("Lena");
        // A one-element array lets the polling lambda update the last send time, because locals
        // captured by a lambda must be effectively final.
        long[] sent = {0};
        until("MQTT subscription", () -> { // published again each second until the app has subscribed
            if (System.currentTimeMillis() - sent[0] > 1000) {
                sent[0] = System.currentTimeMillis();
                deliver(lena, "Hi over MQTT");
            }
            // Success is judged by the app's stored message count for Lena, not by the screen,
            // because no chat is open yet.
            return new AppDataHelp(app()).cntMessage(lena) > 0;
        });
        AppChatActivity chat = openChat(main, "Lena");
        deliver(lena, "Still there?");
        until("MQTT message in the open chat", () -> bubbles(chat).contains("Still there?"));
        send(chat, "Yes");
        // mine returns my latest message record on the server, or an empty object, so optString
        // gives "" until the send arrives.
        until("sendConvData", () -> mine(server.store.messages).optString("message").equals("Yes"));
        assertEquals(lena, mine(server.store.messages).getString("to"));
    }

    /** XMPP (xm_on): messages come from the server's account; the chat writes straight to the partner's. */
    @Test
    public void xmppCarriesMessagesToTheOpenConversation() throws Exception {
        server.store.settings.put("xm_on", 1);
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        // The partner is only messaged once the app's service reports XMPP state 1, which this
        // test takes as logged in.
        until("XMPP login", () -> service().XmppStatConn == 1);
        String lena = partner("Lena");
        JSONObject l = server.store.user(lena);
        // The account is made on the server's XMPP side with the password stored for Lena, so the
        // peer's login below succeeds.
        server.realtime.ensureXmppAccount(lena, l.getString("xm_pass"));
        // The peer logs in as Lena on the local server at port 5222 with security disabled, so no
        // TLS setup is needed.
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHost("127.0.0.1").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(lena, l.getString("xm_pass")).build());
        // The listener appends on Smack's thread while until reads on the test thread, hence a
        // list that is safe to use from both.
        List<String> got = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(s -> got.add(((Message) s).getBody()), StanzaTypeFilter.MESSAGE);
        peer.connect().login();
        try {
            deliver(lena, "Hi over XMPP");
            AppChatActivity chat = openChat(main, "Lena");
            deliver(lena, "Still there?");
            until("XMPP message in the open chat", () -> bubbles(chat).contains("Still there?"));
            send(chat, "Yes");
            // The chat writes a JSON body straight to the partner's account, so the check looks
            // for the serialized field "message":"Yes".
            until("XMPP reply", () -> got.stream().anyMatch(b -> b != null && b.contains("\"message\":\"Yes\"")));
            until("sent row", () -> bubbles(chat).contains("Yes"));
        } finally {
            // Disconnecting in finally closes the peer's connection even when an assertion above
            // fails.
            peer.disconnect();
        }
    }

    /** A photo from the system picker is shown, uploaded (sendConvImg) and delivered as an image. */
    @Test
    public void sendsAPickedPhoto() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            befriend(lena.id);
            say(lena, "Send a photo");
            AppChatActivity chat = openChat(main, "Lena");
            File photo = new File(app().getCacheDir(), "beach.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A real 40x30 PNG sits in the cache directory, so the app can decode and upload
                // what the faked picker returns.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            click(chat, R.id.chat_img_pick);
            // The pick button must start an activity for a result; the shadow records that intent
            // so its action can be checked and answered.
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // This plays the system picker returning the photo's file URI with RESULT_OK.
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            JSONObject got = lena.await("received_msg");
            assertEquals("image", got.getString("msg_type"));
            // The delivered real_msg must contain "/files/", which shows the app sent the server's
            // upload path and not the local file.
            assertTrue(got.getString("real_msg").contains("/files/"));
            until("photo bubble", () -> chat.findViewById(R.id.send_image_view) != null);
        }
    }

    /** The gift keyboard (over the soft keyboard) sends a gift; the server charges its coins. */
    @Test
    @Config(shadows = Keyboard.class)
    public void sendsAGiftFromTheGiftKeyboard() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira").put("coins", 100));
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            befriend(lena.id);
            say(lena, "Hi");
            AppChatActivity chat = openChat(main, "Lena");
            giveGift(chat, "20"); // Heart, 20 coins
            until("charged", () -> UtilSh.getInt("coins", 0) == 80);
            // Starting from 100 coins, the 20-coin gift leaves 80 both in the app's stored balance
            // and on the server.
            assertEquals(80, server.store.coins(me.getString("user_id")));
            JSONObject gift = mine(server.store.giftsSent);
            // The 20-coin Heart is gift id "2" in the server's gift list.
            assertEquals("2", gift.getString("gift_id"));
            assertEquals(lena.id, gift.getString("to"));
            until("gift bubble", () -> chat.findViewById(R.id.send_gift_view) != null);
        }
    }

    /** Coins are checked by the app (no call when its balance is short) and by the server (its own balance). */
    @Test
    @Config(shadows = Keyboard.class)
    public void giftCoinsAreCheckedByAppAndServer() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira").put("coins", 15));
        String my = me.getString("user_id");
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            befriend(lena.id);
            say(lena, "Hi");
            AppChatActivity chat = openChat(main, "Lena");
            // The server now holds 115 coins while the app still shows 15, so the first 20-coin
            // gift must be refused by the app alone, and the server keeps 115.
            server.store.addCoins(my, 100); // bought elsewhere; the app still shows 15
            giveGift(chat, "20");
            assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
            assertEquals(115, server.store.coins(my));
            UtilSh.putValue("coins", 500); // the app believes in more coins than the server holds
            UtilSh.save();
            // The app now shows 500 while the server holds 115 - 105 = 10, so the next 20-coin
            // gift passes the app's check and must be refused by the server.
            server.store.addCoins(my, -105);
            // Clearing the toasts keeps the earlier "Not enough coins" toast from satisfying the
            // wait below straight away.
            ShadowToast.reset();
            giveGift(chat, "20");
            until("server refusal", () -> "Not enough coins".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(10, server.store.coins(my));
            // mine returns an empty object when no gift of mine was recorded, so a missing gift_id
            // means the refused gift left no record.
            assertTrue(!mine(server.store.giftsSent).has("gift_id"));
            giveGift(chat, "10");
            // A 10-coin gift on 10 server coins leaves 0, and the app's balance must also become 0
            // rather than 500 - 10 = 490, so the app takes the server's balance.
            until("charged", () -> server.store.coins(my) == 0 && UtilSh.getInt("coins", -1) == 0);
        }
    }

    /** A partner of another language: received text offers "Tap to translate" (getConvTxt). */
    @Test
    public void translatesAReceivedMessage() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena").put("lang", "de"))) {
            befriend(lena.id);
            say(lena, "Guten Morgen");
            AppChatActivity chat = openChat(main, "Lena");
            // A one-element array lets the polling lambda hand the found view out for the click
            // that follows.
            TextView[] tr = new TextView[1];
            until("translate offer", () -> (tr[0] = chat.findViewById(R.id.converted_text_message_body)) != null
                    && tr[0].getText().toString().equals("Tap to translate"));
            tr[0].performClick();
            // The expected "[en] " prefix is how the stub server marks its translation into the
            // app's language.
            until("translation", () -> text(chat, R.id.converted_text_message_body).equals("[en] Guten Morgen"));
        }
    }

    /** The partner's menu: report with a reason, block (on the server, and the conversation goes), delete the conversation. */
    @Test
    public void partnerMenuReportsBlocksAndDeletes() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        String my = me.getString("user_id");
        // A second partner lets the delete step be checked on a conversation the block did not
        // touch.
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"));
             Peer ines = new Peer(server, new JSONObject().put("name", "Ines"))) {
            befriend(lena.id);
            befriend(ines.id);
            say(lena, "Hi");
            say(ines, "Hola");
            AppChatActivity chat = openChat(main, "Lena");
            menu(chat, "Report");
            ShadowDialog.getLatestDialog().findViewById(R.id.spamUsr).performClick();
            until("report", () -> mine(server.store.reports).has("reason"));
            // The spam choice in the report dialog must reach the server as reason 2, with Lena as
            // the reported user.
            assertEquals(2, mine(server.store.reports).getInt("reason"));
            assertEquals(lena.id, mine(server.store.reports).getString("user"));
            menu(chat, "Block");
            // Blocking must be recorded on the server and also close the chat.
            until("blocked", () -> server.store.blocked(my, lena.id) && chat.isFinishing());
            back(chat, main);
            AppChatActivity other = openChat(main, "Ines");
            menu(other, "Delete");
            // button1 is the dialog's positive button, which confirms the delete.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            until("deleted", other::isFinishing);
            assertTrue(new AppDataHelp(app()).selectConversation(new JSONObject().put("user_id", lena.id)).length() == 0);
            assertEquals(0, new AppDataHelp(app()).cntMessage(ines.id));
            // After the block removed Lena's conversation and the delete removed Ines's, page 1
            // holds no conversations, so "conv" is absent.
            assertTrue(!new AppDataHelp(app()).getAllConversations(1).has("conv"));
        }
    }

    /** A pushed message (MsgFireService "pm") is stored and shows in the open conversation. */
    @Test
    public void pushedMessageLandsInTheOpenConversation() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        String lena = partner("Lena");
        // This push arrives before the chat is open, so it must show as stored history; the second
        // one arrives while the chat is open and must show live.
        push(server, lena, "Hi by push");
        AppChatActivity chat = openChat(main, "Lena");
        until("pushed history", () -> bubbles(chat).contains("Hi by push"));
        push(server, lena, "Another push");
        until("push in the open chat", () -> bubbles(chat).contains("Another push"));
    }

    // ---- the other party and Android's part ----

    /** Signed in, the main screen open and its socket connected (the server delivers only to online users). */
    AppUsrActivity start(JSONObject profile) throws Exception {
        AppUsrActivity main = signedIn(profile);
        // The server delivers only to online users, so returning earlier would let the first say
        // or deliver be dropped.
        until("online", () -> server.realtime.isOnline(me.optString("user_id")));
        return main;
    }

    void befriend(String id) {
        // The server stores a friendship under the key "friendId|myId".
        server.store.friendships.put(id + "|" + me.optString("user_id"), "accepted");
    }

    /** A server user who is already a friend of mine. */
    String partner(String name) throws Exception {
        // This user exists only in the server's store, with no socket peer, so it can only send
        // through deliver or push.
        String id = server.store.newUser(new JSONObject().put("name", name)).getString("user_id");
        befriend(id);
        return id;
    }

    /** The peer's app sends a text over its socket (text_msg_user), as WebCallService does. */
    void say(Peer p, String text) {
        // emit takes alternating keys and values, forming the text_msg_user payload from the peer
        // to me.
        p.emit("text_msg_user", "send_user", p.id, "receive_user", me.optString("user_id"), "real_msg", text, "type", "text");
    }

    /** Firebase delivers a "pm" push from this server user, as the back end sends it. */
    static void push(StubServer server, String from, String text) throws Exception {
        JSONObject u = server.store.user(from);
        Map<String, String> data = new HashMap<>();
        data.put("type", "pm");
        data.put("sender_id", from);
        data.put("sending_user_name", u.getString("name"));
        data.put("sending_user_gender", "0");
        data.put("sending_user_age", "18");
        data.put("sending_user_location", "US");
        data.put("sending_user_img", "");
        data.put("is_verified", "0");
        data.put("real_msg", text);
        data.put("msg_type", "0");
        data.put("is_convert", "0");
        data.put("converted_msg", "");
        // The Firebase service is built by Robolectric and called directly with a RemoteMessage
        // holding the data map, so no Firebase connection is involved.
        Robolectric.buildService(MsgFireService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
    }

    /** The server delivers a text from this user over the link its settings choose. */
    void deliver(String from, String text) {
        try {
            // Type 0 marks a plain text message.
            server.realtime.deliverMessage(me.getString("user_id"), new JSONObject().put("from", from).put("type", 0).put("message", text));
        } catch (Exception e) {
            // Checked exceptions are wrapped, so this can be called inside until lambdas such as
            // the MQTT resend loop.
            throw new AssertionError(e);
        }
    }

    /** The latest of these server records (messages, gifts, reports) made by me. */
    JSONObject mine(List<JSONObject> records) {
        JSONObject last = new JSONObject();
        // Iteration holds the list's lock, so it does not race with records appended under the
        // same lock.
        synchronized (records) {
            // Every match overwrites the last one, so the result is the latest record from me.
            for (JSONObject r : records) if (me.optString("user_id").equals(r.optString("from"))) last = r;
        }
        return last;
    }

    static boolean notified(String title) {
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // never matches.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    /** Opens the conversations tab and taps the row of this partner; the app asks manageFriendship first. */
    AppChatActivity openChat(AppUsrActivity main, String name) {
        tapRow(main, name, R.id.conversation_opener);
        return covered(main, next(AppChatActivity.class));
    }

    static void tapRow(AppUsrActivity main, String name, int part) {
        click(main, R.id.navigation_more);
        View[] row = new View[1];
        // A one-element array keeps the last refresh time writable from inside the polling lambda.
        long[] pulled = {System.currentTimeMillis()};
        until("row of " + name, () -> {
            if ((row[0] = row(main, name)) != null) return true;
            // While the row is missing, the list is pulled to refresh at most once a second,
            // because a row can be stored after the list was loaded.
            if (System.currentTimeMillis() - pulled[0] > 1000) { // not there yet: pull to refresh
                pulled[0] = System.currentTimeMillis();
                ConversationsTest.pullToRefresh(main);
            }
            return false;
        });
        // part picks which view of the row gets the tap, such as the chat opener or the profile
        // image.
        row[0].findViewById(part).performClick();
    }

    static View row(AppUsrActivity main, String name) {
        ViewGroup list = main.findViewById(R.id.rv_list);
        // The list can be null before the tab's views exist, and the loop then finds nothing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.chat_name);
            // The whole row is returned, not its name label, so callers can reach its other views.
            if (n != null && n.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    static void send(AppChatActivity chat, String text) {
        type(chat, R.id.chat_msg_edt, text);
        click(chat, R.id.chat_send);
    }

    /** Android stops the main screen once the chat covers it. */
    static AppChatActivity covered(AppUsrActivity main, AppChatActivity chat) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Pause comes before stop, the order in which Android delivers these callbacks to a
        // covered screen.
        i.callActivityOnPause(main);
        i.callActivityOnStop(main);
        return chat;
    }

    /** Leaving the chat (finish() or Back): it is stopped and destroyed, and the main screen resumes. */
    static void back(AppChatActivity chat, AppUsrActivity main) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(chat);
        i.callActivityOnStop(chat);
        i.callActivityOnDestroy(chat);
        // The main screen is restarted, started and resumed in Android's order, then the main
        // looper runs whatever those callbacks posted.
        i.callActivityOnRestart(main);
        i.callActivityOnStart(main);
        i.callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(AppChatActivity chat, String option) {
        click(chat, R.id.chat_menu);
        // The options dialog must be showing after the menu click; idling lets its option rows
        // fill in before they are read.
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.chat_options);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView t = options.getChildAt(i).findViewById(R.id.option_name);
            // Each row whose label matches is clicked; there is no break, so duplicate labels
            // would each be tapped.
            if (t.getText().toString().equals(option)) options.getChildAt(i).performClick();
        }
        // Idling runs the work the option's click posted, such as opening a dialog or finishing
        // the chat.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With the soft keyboard up, taps the gift button and the gift of this price on the gift keyboard. */
    static void giveGift(AppChatActivity chat, String coins) {
        // A 300-pixel keyboard is faked through the Keyboard shadow; the relayout and idle let the
        // chat's layout listeners see the smaller visible frame.
        Keyboard.height = 300;
        chat.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow shown = shadowOf(app()).getLatestPopupWindow();
        // The gift button is tapped only when no popup is showing, so a gift pad left open by an
        // earlier gift is reused.
        if (shown == null || !shown.isShowing()) click(chat, R.id.chat_key_gift);
        View pad = shadowOf(app()).getLatestPopupWindow().getContentView();
        View[] gift = new View[1];
        until("gift keyboard", () -> (gift[0] = find(pad, coins)) != null);
        gift[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String coins) {
        // The price label's parent is returned, since that container is the gift item that gets
        // tapped.
        if (v.getId() == R.id.tv_coin_item && ((TextView) v).getText().toString().equals(coins)) return (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), coins);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Robolectric's window is always the whole display; this plays the soft keyboard covering its
     * bottom, as the chat's root layout sees it.
     */
    @Implements(LinearLayout.class)
    public static class Keyboard extends ShadowLinearLayout {
        /**
         * The height is static, so it applies to every shadowed LinearLayout and stays set after
         * giveGift returns.
         */
        static int height;

        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect r) {
            super.getWindowVisibleDisplayFrame(r);
            // Shrinking the frame's bottom by height makes the root layout measure the visible
            // area as cut by a keyboard of that height.
            r.bottom -= height;
        }
    }

    static int rows(AppUsrActivity main) {
        ViewGroup list = main.findViewById(R.id.rv_list);
        // Every child is counted, including a loading row when one is shown, and 0 is returned
        // before the list exists.
        return list == null ? 0 : list.getChildCount();
    }

    static List<String> bubbles(AppChatActivity chat) {
        List<String> out = new ArrayList<>();
        ViewGroup list = chat.findViewById(R.id.chat_msg_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a text body, such as photo or gift bubbles, are skipped, so only
            // text messages are listed.
            TextView t = list.getChildAt(i).findViewById(R.id.text_message_body);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }
}
