package com.ralrefen.android;

import static com.ralrefen.android.ChatTest.row;
import static com.ralrefen.android.ChatTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.stubserver.Realtime;
import com.ralrefen.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Conversations tab (AppConversationFragment, UserAdapterChat) and chat requests. */
public class ConversationsTest extends AppTest {

    /**
     * The list of stored conversations: pages of 10, a short last page kept whole at the end,
     * unread counts, online dots (chk_on), rows opening the profile or the chat, pull to refresh.
     */
    @Test
    public void listPagesShowsStateOpensAndRefreshes() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        for (int i = 1; i <= 11; i++) {
            deliver(server.store.newUser(new JSONObject().put("name", "User " + i).put("age", 20 + i)).getString("user_id"), "Hello " + i);
        }
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            server.store.friendships.put(lena.id + "|" + me.getString("user_id"), "accepted");
            say(lena, "First");
            say(lena, "Second");
            until("12 conversations stored, Lena's with both messages", () -> stored(2) == 2 && unread(lena.id) == 2);
            click(main, R.id.navigation_more);
            until("first page", () -> rows(main) == 11); // 10 and the loading row
            scrollToEnd(main);
            until("second page", () -> rows(main) == 12 && row(main, "Lena") != null);
            scrollToEnd(main);
            until("end of the list", () -> "No Conversation".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(12, rows(main));
            View lenaRow = row(main, "Lena");
            assertEquals("Second", ((TextView) lenaRow.findViewById(R.id.last_message)).getText().toString());
            assertEquals("2", ((TextView) lenaRow.findViewById(R.id.unread_message_count)).getText().toString());
            until("online dot", () -> dot(row(main, "Lena")) == R.drawable.green_online);
            assertEquals(R.drawable.red_offline, dot(row(main, "User 3")));

            row(main, "User 3").findViewById(R.id.chat_profile_image).performClick();
            Intent profile = shadowOf(app()).getNextStartedActivity();
            assertEquals(AppUsrProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(23, profile.getIntExtra("age", 0));
            row(main, "Lena").findViewById(R.id.conversation_opener).performClick();
            AppChatActivity chat = next(AppChatActivity.class);
            assertTrue(chat.findViewById(R.id.chat_input_row).isShown());

            Thread.sleep(1000); // a newer second than the rest, so it heads the list
            deliver(server.store.newUser(new JSONObject().put("name", "Nora")).getString("user_id"), "Am I new?");
            until("Nora stored", () -> stored(2) == 3);
            assertTrue(row(main, "Nora") == null);
            pullToRefresh(main);
            until("refreshed first page", () -> rows(main) == 11 && row(main, "Nora") != null);
        }
    }

    /** An empty list says so (UserAdapterChat.removeLoading on an empty list). */
    @Test
    public void emptyListSaysNoConversation() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        click(main, R.id.navigation_more);
        until("empty list", () -> "No Conversation".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(main));
    }

    /**
     * A chat request: the other user's app asks the server and says hi; the row opens the chat
     * waiting for an answer; accepting makes both sides friends.
     */
    @Test
    public void chatRequestArrivesAndIsAccepted() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        String my = me.getString("user_id");
        String lena = server.store.newUser(new JSONObject().put("name", "Lena")).getString("user_id");
        assertEquals("requested", api(lena, "manageFriendship", "request_from", lena, "request_to", my).getString("action"));
        api(lena, "sendVbMessage", "sender_user_id", lena, "receiver_user_id", my, "real_msg", "Hi, chat with me?", "message_type", "0");
        AppChatActivity chat = openChat(main, "Lena");
        until("request shown", () -> text(chat, R.id.friend_state_txt).equals("Lena sent you a chat request"));
        assertTrue(chat.findViewById(R.id.friend_btns).isShown());
        assertTrue(!chat.findViewById(R.id.chat_input_row).isShown());
        click(chat, R.id.friend_accept);
        until("friends", () -> chat.findViewById(R.id.chat_input_row).isShown());
        assertEquals(1, new AppDataHelp(app()).selectConversation(new JSONObject().put("user_id", lena)).getJSONObject(0).getInt("is_friend"));
        assertEquals("accepted", api(lena, "manageFriendship", "request_from", lena, "request_to", my).getString("action"));
    }

    /**
     * Friend states on both sides: a pushed request declined here is declined for the asker; a
     * row of someone who never asked sends my request (charged), which waits until they accept.
     */
    @Test
    public void friendStatesFollowBothSides() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira").put("coins", 100));
        String my = me.getString("user_id");
        String ines = server.store.newUser(new JSONObject().put("name", "Ines")).getString("user_id");
        api(ines, "manageFriendship", "request_from", ines, "request_to", my);
        ChatTest.push(server, ines, "Hola");
        AppChatActivity chat = openChat(main, "Ines");
        until("request shown", () -> chat.findViewById(R.id.friend_btns).isShown());
        click(chat, R.id.friend_decline);
        until("declined", () -> text(chat, R.id.friend_state_txt).equals("You declined Ines's chat request."));
        assertTrue(!chat.findViewById(R.id.friend_btns).isShown());
        assertEquals("decline1", api(ines, "manageFriendship", "request_from", ines, "request_to", my).getString("action"));
        ChatTest.back(chat, main);

        String omar = server.store.newUser(new JSONObject().put("name", "Omar")).getString("user_id");
        deliver(omar, "Hello there");
        until("stored", () -> new AppDataHelp(app()).cntMessage(omar) == 1);
        pullToRefresh(main);
        AppChatActivity asked = openChat(main, "Omar");
        until("my request", () -> text(asked, R.id.friend_state_txt).equals("Chat request sent. You can chat once Omar accepts it."));
        assertTrue(!asked.findViewById(R.id.chat_input_row).isShown());
        assertEquals(80, server.store.coins(my));
        assertEquals(80, UtilSh.getInt("coins", 0));
        ChatTest.back(asked, main);
        assertEquals("accepted", api(omar, "manageFriendship", "request_from", omar, "request_to", my, "req_act", "accept").getString("action"));
        AppChatActivity friends = openChat(main, "Omar");
        until("friends", () -> friends.findViewById(R.id.chat_input_row).isShown());
        assertEquals(80, server.store.coins(my));
    }

    /** Messages are unread until their chat is open; those arriving while it is open are read. */
    @Test
    public void readMarkingFollowsTheOpenChat() throws Exception {
        AppUsrActivity main = start(new JSONObject().put("name", "Mira"));
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            server.store.friendships.put(lena.id + "|" + me.getString("user_id"), "accepted");
            say(lena, "One");
            say(lena, "Two");
            until("stored", () -> new AppDataHelp(app()).cntMessage(lena.id) == 2);
            click(main, R.id.navigation_more);
            until("unread count", () -> row(main, "Lena") != null && unread(row(main, "Lena")).equals("2"));
            AppChatActivity chat = openChat(main, "Lena");
            say(lena, "Three");
            until("live", () -> ChatTest.bubbles(chat).contains("Three"));
            ChatTest.back(chat, main);
            say(lena, "Four");
            until("stored", () -> new AppDataHelp(app()).cntMessage(lena.id) == 4);
            pullToRefresh(main);
            until("one unread", () -> row(main, "Lena") != null && unread(row(main, "Lena")).equals("1"));
        }
    }

    // ---- helpers ----

    /** Signed in, the main screen open and its socket connected (the server delivers only to online users). */
    AppUsrActivity start(JSONObject profile) throws Exception {
        AppUsrActivity main = signedIn(profile);
        until("online", () -> server.realtime.isOnline(me.optString("user_id")));
        return main;
    }

    AppChatActivity openChat(AppUsrActivity main, String name) {
        ChatTest.tapRow(main, name, R.id.conversation_opener);
        return ChatTest.covered(main, next(AppChatActivity.class));
    }

    static String unread(View row) {
        TextView t = row.findViewById(R.id.unread_message_count);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Conversations of this page stored by the app. */
    static int stored(int page) {
        JSONObject c = new AppDataHelp(app()).getAllConversations(page);
        return c.has("conv") ? c.optJSONArray("conv").length() : 0;
    }

    /** The unread count of the stored conversation with this user (on the first two pages), or 0. */
    static int unread(String user) {
        for (int page = 1; page <= 2; page++) {
            JSONArray conv = new AppDataHelp(app()).getAllConversations(page).optJSONArray("conv");
            for (int i = 0; conv != null && i < conv.length(); i++) {
                if (user.equals(conv.optJSONObject(i).optString("user_id"))) return conv.optJSONObject(i).optInt("unread_count");
            }
        }
        return 0;
    }

    static int dot(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.conv_user_status)).getDrawable()).getCreatedFromResId();
    }

    void say(Peer p, String text) {
        p.emit("text_msg_user", "send_user", p.id, "receive_user", me.optString("user_id"), "real_msg", text, "type", "text");
    }

    /** The server delivers a text from this user (stored conversation, as in the other user's app). */
    void deliver(String from, String text) throws Exception {
        server.realtime.deliverMessage(me.getString("user_id"), new JSONObject().put("from", from).put("type", 0).put("message", text));
    }

    /** The other user's app calls the server's API, as AppRetInt does (session header, no token yet). */
    static JSONObject api(String as, String action, String... fields) throws Exception {
        JSONObject f = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) f.put(fields[i], fields[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.HOST + ":8090/api/?action_type=" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("user_id", as);
        c.getOutputStream().write(("send_data=" + URLEncoder.encode(Realtime.encrypt(f.toString()), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(Realtime.decrypt(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        assertEquals(reply.optString("message"), 1, reply.getInt("status"));
        return reply;
    }

    /** Scrolls the list's scroll view to its bottom, as a fling to the end does. */
    static void scrollToEnd(AppUsrActivity main) {
        NestedScrollView sv = main.findViewById(R.id.nestedScrollView);
        sv.scrollTo(0, sv.getChildAt(0).getBottom() - sv.getHeight());
        frame("dispatchOnScrollChanged", sv.getViewTreeObserver());
    }

    /**
     * Robolectric draws no frames: this does what drawing the next one would, to the view
     * (onAnimationEnd of its animation) or its tree (dispatchOnScrollChanged).
     */
    static void frame(String call, Object target) {
        try {
            java.lang.reflect.Method m = (target instanceof View ? View.class : target.getClass()).getDeclaredMethod(call);
            m.setAccessible(true);
            m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A downward drag from the top of the list, released: SwipeRefreshLayout's refresh gesture. */
    static void pullToRefresh(AppUsrActivity main) {
        NestedScrollView sv = main.findViewById(R.id.nestedScrollView);
        sv.scrollTo(0, 0);
        ViewGroup srl = main.findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = srl.getWidth() / 2f;
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 400; y += 20) srl.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, 400, 0));
        for (int i = 0; i < srl.getChildCount(); i++) { // the spinner's move ends; its listener refreshes
            if (srl.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) frame("onAnimationEnd", srl.getChildAt(i));
        }
    }
}
