/*
 * Covers screens about other users that are reached from the signed-in user's profile tab: who
 * liked me, my friends, a friend's profile with like, call, chat, report and block, a live user's
 * stream, and a chat image shown full screen. Most tests begin with myFriendZoe, which signs Tom
 * in, creates Zoe as a connected Peer and an accepted friend, and leaves main on the profile tab;
 * openZoe then reaches her profile through the friends list. Each test closes Zoe's Peer with
 * try-with-resources, so her socket ends with the test. The helpers at the bottom wait for list
 * rows to appear and run the main looper after each click.
 */
package com.ralrefen.android;

import static com.ralrefen.android.ProfileTest.clickText;
import static com.ralrefen.android.ProfileTest.find;
import static com.ralrefen.android.ProfileTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppImgViewActivity;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppUserLikesActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrFriendsActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/** Another user's profile, who liked me and my friends, a chat image full screen. */
public class PeopleTest extends AppTest {
    /**
     * Assigned by myFriendZoe and clicked by openZoe and the tests, so myFriendZoe must run first.
     */
    private AppUsrActivity main;

    @Test
    public void likersAndFriendsAreListedFromMyProfileTab() throws Exception {
        // Ann is only a store record with no socket, since she only has to appear in the likes
        // list.
        JSONObject ann = server.store.newUser(new JSONObject().put("name", "Ann").put("age", 31).put("location", "FR"));
        try (Peer zoe = myFriendZoe()) {
            // Likes are stored as "<liker>|<liked>", so this records Ann liking me.
            server.store.likes.add(ann.getString("user_id") + "|" + me.getString("user_id"));
            click(main, R.id.liked_user);
            clickText(list(next(AppUserLikesActivity.class), R.id.likes_list_rv, "Ann"), "Ann");
            // The likers list opens the profile with the user id and age taken from the row; 31 is
            // Ann's age.
            Intent profile = started(AppUsrProfileActivity.class);
            assertEquals(ann.getString("user_id"), profile.getStringExtra("user_id"));
            assertEquals(31, profile.getIntExtra("age", 0));
            click(main, R.id.friend_list);
            RecyclerView friends = list(next(AppUsrFriendsActivity.class), R.id.friend_list_rv, "Zoe");
            assertEquals(1, friends.getAdapter().getItemCount());
        }
    }

    @Test
    public void profileShowsTheUserAndLikesCallsAndChats() throws Exception {
        try (Peer zoe = myFriendZoe()) {
            // One gift sent to Zoe, which the profile's received-gifts list must show as its
            // single row.
            server.store.giftsSent.add(new JSONObject().put("from", "1").put("to", zoe.id).put("gift_id", "3"));
            AppUsrProfileActivity p = openZoe();
            assertEquals("Zoe", text(p, R.id.profile_name));
            assertEquals("27", text(p, R.id.user_age));
            assertTrue(text(p, R.id.user_location).endsWith("Germany"));
            // The call cost is filled in only after the profile data has come back from the
            // server; 30 is Zoe's call_rate.
            until("profile loaded", () -> text(p, R.id.user_call_cost).equals("30/Min"));
            // Two pages, one for each photo given in myFriendZoe.
            assertEquals(2, ((ViewPager) p.findViewById(R.id.image_pager)).getAdapter().getCount());
            assertEquals(1, ((RecyclerView) p.findViewById(R.id.rv_receive_gift)).getAdapter().getItemCount());
            assertEquals("0", text(p, R.id.user_likes));
            String like = me.getString("user_id") + "|" + zoe.id;
            // The first click likes: Zoe's app gets received_like with my id, and the store gains
            // the "<me>|<Zoe>" pair.
            click(p, R.id.like_user);
            assertEquals(me.getString("user_id"), zoe.await("received_like").getString("value"));
            assertTrue(server.store.likes.contains(like));
            // A second click undoes the like; the removal is polled because it reaches the store
            // asynchronously.
            click(p, R.id.like_user);
            until("unliked", () -> !server.store.likes.contains(like));
            click(p, R.id.direct_video_call);
            // The progress dialog shows first, the cost once the server has answered.
            until("call cost asked", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            button(ShadowDialog.getLatestDialog(), android.R.id.button1); // CONTINUE
            Intent call = started(AppPvtProCallActivity.class);
            assertEquals(zoe.id, call.getStringExtra("call_answer_user"));
            // The rate from the profile is passed on to the call screen in the intent.
            assertEquals(30, call.getIntExtra("call_rate", 0));
            click(p, R.id.send_chat_text);
            assertEquals(zoe.id, next(AppChatActivity.class).getIntent().getStringExtra("user_id"));
        }
    }

    @Test
    public void reportReachesTheServerWithItsReason() throws Exception {
        try (Peer zoe = myFriendZoe()) {
            AppUsrProfileActivity p = openZoe();
            click(p, R.id.report_user_profile);
            // The first dialog is the menu; choosing Report opens a newer dialog, which is why
            // getLatestDialog is read again for the reason.
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Report");
            click(ShadowDialog.getLatestDialog().findViewById(R.id.fakeGen));
            String mine = me.getString("user_id");
            until("report sent", () -> server.store.reports.stream().anyMatch(r -> r.optString("from").equals(mine)));
            JSONObject report = server.store.reports.stream().filter(r -> r.optString("from").equals(mine)).findFirst().get();
            assertEquals(zoe.id, report.getString("user"));
            assertEquals(3, report.getInt("reason")); // "Fake gender"
        }
    }

    @Test
    public void blockFromTheChatListRemovesTheConversation() throws Exception {
        try (Peer zoe = myFriendZoe()) {
            // Zoe's message reaches the app over the socket, and the app keeps it in its local
            // AppDataHelp database, which is polled below.
            zoe.emit("text_msg_user", "send_user", zoe.id, "receive_user", me.getString("user_id"), "real_msg", "hi Tom", "type", "text");
            AppDataHelp db = new AppDataHelp(app());
            until("message kept", () -> db.isConversationAvailable(zoe.id));
            // The chat list opens the profile with the age and gender it keeps.
            click(main, R.id.navigation_more);
            RecyclerView chats = list(main, R.id.rv_list, "Zoe");
            // The row's profile image, not the row itself, is what opens the profile.
            chats.getChildAt(0).findViewById(R.id.chat_profile_image).performClick();
            AppUsrProfileActivity p = next(AppUsrProfileActivity.class);
            assertEquals("27", text(p, R.id.user_age));
            click(p, R.id.report_user_profile);
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Block");
            // Blocking closes the profile, records the block on the server and deletes the local
            // conversation, so the list for page 1 has no "conv" key.
            until("blocked", () -> p.isFinishing());
            assertTrue(server.store.blocked(me.getString("user_id"), zoe.id));
            assertFalse(db.isConversationAvailable(zoe.id));
            assertFalse(db.getAllConversations(1).has("conv"));
        }
    }

    @Test
    public void aLiveUsersProfilePlaysTheirStream() throws Exception {
        try (Peer zoe = myFriendZoe()) {
            // Zoe goes live; her app's engine broadcasts in her live channel.
            server.store.lives.put(zoe.id, new JSONObject().put("host", zoe.id).put("channel", "ch-lv-" + zoe.id).put("token", "lv-tok"));
            // The host engine joins with Zoe's id parsed as the numeric uid, so this test needs
            // numeric user ids; it joins before the profile opens so that a stream is already
            // there.
            RtcEngine host = RtcEngine.create(app(), "app", new IRtcEngineEventHandler() { });
            host.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            host.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            host.enableVideo();
            host.joinChannel("lv-tok", "ch-lv-" + zoe.id, "", Integer.parseInt(zoe.id));
            AppUsrProfileActivity p = openZoe();
            ViewGroup preview = p.findViewById(R.id.vip_user_lv_frame);
            // A preview counts as playing once the frame holds a child view and is shown; the
            // progress bar must be gone by then.
            until("live preview", () -> preview.getChildCount() > 0 && preview.isShown());
            assertFalse(p.findViewById(R.id.simpleProgressBar).isShown());
        }
    }

    @Test
    public void chatImageOpensFullScreen() throws Exception {
        try (Peer zoe = myFriendZoe()) {
            click(openZoe(), R.id.send_chat_text);
            AppChatActivity chat = next(AppChatActivity.class);
            String url = "http://127.0.0.1:8090/files/sunset.jpg";
            // Sending the URL as real_msg with the type "image" makes the chat draw an image
            // bubble instead of a text one.
            zoe.emit("text_msg_user", "send_user", zoe.id, "receive_user", me.getString("user_id"), "real_msg", url, "type", "image");
            RecyclerView rv = chat.findViewById(R.id.chat_msg_list);
            until("image received", () -> image(rv) != null);
            image(rv).performClick();
            // The full-screen viewer receives the same URL in its img_url_vw extra.
            assertEquals(url, next(AppImgViewActivity.class).getIntent().getStringExtra("img_url_vw"));
        }
    }

    // ---- helpers

    /** Signs me in with Zoe (27, DE, two photos, rate 30, her app connected) as my friend; shows my profile tab. */
    private Peer myFriendZoe() throws Exception {
        // Both photos have img_stat 1, and the profile test expects exactly two pages from them.
        JSONArray photos = new JSONArray().put(new JSONObject().put("id", "1").put("url", "http://127.0.0.1/a.jpg").put("img_stat", 1))
                .put(new JSONObject().put("id", "2").put("url", "http://127.0.0.1/b.jpg").put("img_stat", 1));
        // Tom gets 500 coins for the profile call test, which needs the cost dialog and a rate of
        // 30 to go through.
        main = signedIn(new JSONObject().put("name", "Tom").put("coins", 500));
        Peer zoe = new Peer(server, new JSONObject().put("name", "Zoe").put("gender", 1).put("age", 27)
                .put("location", "DE").put("image_urls", photos).put("call_rate", 30));
        // The friendship key is "<my id>|<Zoe's id>", as in the call tests.
        server.store.friendships.put(me.getString("user_id") + "|" + zoe.id, "accepted");
        // The profile tab holds the liked_user and friend_list buttons that the tests and openZoe
        // click.
        click(main, R.id.navigation_profile);
        return zoe;
    }

    private AppUsrProfileActivity openZoe() {
        // Goes through the friends list each time, so it opens whatever profile the Zoe row leads
        // to.
        click(main, R.id.friend_list);
        clickText(list(next(AppUsrFriendsActivity.class), R.id.friend_list_rv, "Zoe"), "Zoe");
        return next(AppUsrProfileActivity.class);
    }

    /** Waits for the list to show a row with this text and returns the list. */
    private static RecyclerView list(Activity a, int id, String text) {
        RecyclerView rv = a.findViewById(id);
        // The list fills asynchronously, so this polls until find sees a row holding the text.
        until(text + " listed", () -> find(rv, text) != null);
        return rv;
    }

    private static void click(View v) {
        v.performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void button(Dialog d, int id) {
        // Dialog buttons use the platform ids; button1 is the positive one.
        click(d.findViewById(id));
    }

    /** The received image bubble of the chat, or null. */
    private static View image(RecyclerView rv) {
        // Rows without an image bubble give null from findViewById, so the first row that has one
        // wins; none at all gives null.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i).findViewById(R.id.text_image_body);
            if (v != null) return v;
        }
        return null;
    }
}
