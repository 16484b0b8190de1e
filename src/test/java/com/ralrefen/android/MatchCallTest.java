/*
 * Robolectric tests drive the app's match tab and its match calls against a stub server held by
 * the shared support class, with simulated peers that emit and await socket events. The server
 * outlives a single test, so each test copies the server settings before it runs, then removes any
 * window still attached and writes the copy back afterwards. Outgoing calls follow one path.
 * matching puts only two women online, signs a man in and opens the match screen. call then rings
 * the top card, lets that peer acknowledge, join its channel and report receipt, and waits for the
 * timer's first tick. clock steps time a second at a time, so each charge checkpoint can be
 * checked at an exact timer reading.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrefen.android.Activity.AppCallHistoryActivity;
import com.ralrefen.android.Activity.AppGoLvChkActivity;
import com.ralrefen.android.Activity.AppMatchAgrActivity;
import com.ralrefen.android.Activity.AppRandPvtCallAgr;
import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.stubserver.Store;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;

/** The match tab, and match calls on both sides with their charges. */
public class MatchCallTest extends CallTestSupport {
    /**
     * Set by matching. top maps the name on the top card to one of them, so both stay null in
     * tests that never call matching.
     */
    private Peer ada, bea;
    /**
     * The signed-in main screen. startMatching clicks its start button, so it must be assigned
     * before that is called.
     */
    private AppUsrActivity main;

    /**
     * Deep copy of the server settings taken before each test: reparsing the JSON text means later
     * Store.set calls on the live object leave it unchanged.
     */
    private JSONObject settings;

    @Before
    public void keepSettings() throws Exception {
        settings = new JSONObject(server.store.settings.toString());
    }

    @After
    public void processEnds() throws Exception {
        // Windows are detached first, then each saved key is written back. A key a test added that
        // was not in the snapshot keeps the value the test set.
        windowsGone();
        for (Iterator<String> k = settings.keys(); k.hasNext(); ) {
            String key = k.next();
            Store.set(server.store.settings, key, settings.get(key)); // the server outlives the test
        }
    }

    /** The process ends with the test: no window of a screen left open is laid out in the next one. */
    static void windowsGone() {
        // Every stage except DESTROYED is visited, so created, started, resumed, paused and
        // stopped activities all lose their decor view if it is still attached.
        for (Stage s : Stage.values()) {
            if (s == Stage.DESTROYED) continue;
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(s)) {
                View decor = a.getWindow().getDecorView();
                // The attachment check keeps removeViewImmediate away from a decor that is not
                // attached.
                if (decor.isAttachedToWindow()) a.getWindowManager().removeViewImmediate(decor);
            }
        }
    }

    /** Runs the app's clock (and the engine's stats) on a second at a time until the call timer shows this. */
    static void clock(Activity a, String shown) {
        // Capped at 200 one-second steps: if the timer never reaches the text, the assertion below
        // fails and shows the last value. Example: from 0:01, asking for 0:12 takes eleven steps.
        for (int i = 0; i < 200 && !text(a, R.id.call_duration_text).equals(shown); i++) secs(1);
        assertEquals(shown, text(a, R.id.call_duration_text));
    }

    /** A view of the bottom sheet showing now (chat, gifts, report). */
    static View sheet(int id) {
        // Only the most recent dialog Robolectric recorded is searched, so this finds the view
        // only while the sheet is the latest dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * A man signed in, two women online (only they: users of earlier tests go off line) and the
     * match screen showing their cards.
     */
    AppMatchAgrActivity matching(int coins) throws Exception {
        // With every stored user offline and the lives cleared, only the two peers made below can
        // appear as cards.
        for (JSONObject u : server.store.users.values()) Store.set(u, "online", 0);
        server.store.lives.clear();
        UtilSh.putValue("match_guid", "1");
        // The coins set the starting balance that the charge tests count down from, such as 500 or
        // 5 below.
        main = signedIn(new JSONObject().put("name", "Omar").put("coins", coins));
        ada = peer(new JSONObject().put("name", "Ada").put("gender", 1));
        bea = peer(new JSONObject().put("name", "Bea").put("gender", 1));
        return startMatching();
    }

    /**
     * main must already be set. This returns once the accept button of a card is on screen.
     */
    AppMatchAgrActivity startMatching() {
        click(main, R.id.start_call);
        AppMatchAgrActivity m = next(AppMatchAgrActivity.class);
        until("cards", () -> m.findViewById(R.id.call_accept_btm).isShown());
        return m;
    }

    /**
     * On the last card the app loads more, and their arrival resets the screen to the ring view:
     * a person taps once it has settled, so a call never starts under that reset.
     */
    static void settled(AppMatchAgrActivity m) {
        RecyclerView stack = m.findViewById(R.id.card_stack_view);
        // Waits while the top card is the last item. With 2 items the top position must be 0; once
        // more cards load, the count grows and the condition holds again.
        until("more cards", () -> ((CardStackLayoutManager) stack.getLayoutManager()).getTopPosition() < stack.getAdapter().getItemCount() - 1);
    }

    Peer top(AppMatchAgrActivity m) {
        // Any name other than Ada maps to bea, so this relies on the only cards being the two
        // peers made by matching.
        return text(m, R.id.target_user_name).equals("Ada") ? ada : bea;
    }

    /** Rings the top card; its peer's app answers (ring_ack, joins its channel, call received). */
    String call(AppMatchAgrActivity m, Peer p) throws Exception {
        // Order matters: the peer's events are cleared before the tap, so await sees the
        // new_call_mtch of this ring and not one from an earlier call.
        settled(m);
        p.events.clear();
        click(m, R.id.btn_ring_accept);
        // charged and log look up this call id on the server.
        String callId = p.await("new_call_mtch").getString("call_id");
        p.emit("ring_ack", "calling_user", p.id, "target_user", id());
        engine(p, "ch-" + p.id, null);
        p.emit("direct_call_received_agr", "receiving_user", p.id, "target_user", id());
        // Connection is detected by the ring frame no longer being shown.
        until("connected", () -> !m.findViewById(R.id.call_ring_fram).isShown());
        clock(m, "0:01"); // the timer still shows the end of an earlier call until the first tick
        return callId;
    }

    // ---- the match tab ----

    /** The dialog showing now that holds a view with this id, or null. */
    static Dialog shownWith(int id) {
        // The isShowing check skips dialogs that were shown earlier but are no longer on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }

    /** The next activity start the app asked for with this action. */
    static Intent started(String action) {
        // A one-element array lets the lambda store the match, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        until(action, () -> {
            // Each poll takes one recorded start off the queue, so starts with other actions are
            // dropped while searching.
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null && action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void discoverGoesThroughTheVersionCheck() throws Exception {
        main = signedIn(new JSONObject().put("name", "Omar").put("coins", 120));
        assertFalse(main.findViewById(R.id.select_gender).isShown());
        // 120 at sign-in plus 30 here is the 150 the balance shows once the guide is up.
        server.store.addCoins(id(), 30);
        // The first time, the match guide comes first; either of its buttons goes on to matching.
        click(main, R.id.start_call);
        until("guide", () -> shownWith(R.id.under_stand_match) != null);
        assertEquals("150", text(main, R.id.coins_balance));
        shownWith(R.id.under_stand_match).findViewById(R.id.under_stand_match).performClick();
        next(AppMatchAgrActivity.class);
        click(main, R.id.start_call);
        next(AppMatchAgrActivity.class);
        assertNull(shownWith(R.id.under_stand_match));
        click(main, R.id.chat_history);
        next(AppCallHistoryActivity.class);
        click(main, R.id.coins_balance);
        next(AppStrActivity.class);
        // An app older than the server's minimum gets the update notice; OK opens the link and closes.
        Store.set(server.store.settings, "min_version", 99);
        UtilSh.putValue("use_ver_name", "1");
        UtilSh.save();
        click(main, R.id.start_call);
        until("notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started(Intent.ACTION_VIEW).getDataString().endsWith("/pages/support.html"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void partnerFilterShowsTheChargesAndTheStore() throws Exception {
        // Only users of neither gender 0 (picker hidden) nor 1 (picker refused) can open it.
        main = signedIn(new JSONObject().put("name", "Sam").put("gender", 2).put("coins", 75));
        click(main, R.id.select_gender);
        // Found by one of its own views, since no other shown dialog holds the female price.
        Dialog d = shownWith(R.id.coins_for_female);
        assertEquals("Free", ((TextView) d.findViewById(R.id.coins_for_male)).getText().toString());
        assertEquals("10", ((TextView) d.findViewById(R.id.coins_for_female)).getText().toString());
        assertEquals("75", ((TextView) d.findViewById(R.id.user_coins_balance)).getText().toString());
        d.findViewById(R.id.ll_gender_female).performClick();
        assertFalse(d.isShowing());
        assertEquals("Female", text(main, R.id.select_gender));
        // Reopened after the choice; the purchase button inside leads to the store.
        click(main, R.id.select_gender);
        shownWith(R.id.pur_btn_click).findViewById(R.id.pur_btn_click).performClick();
        next(AppStrActivity.class);
    }

    @Test
    public void freeCallsAreCountedByTheServer() throws Exception {
        // The first count comes from the sign-in data. After the server value drops to 1, tapping
        // the label shows the new count.
        main = signedIn(new JSONObject().put("name", "Omar").put("free_calls", 3));
        assertEquals("3 Free Calls", text(main, R.id.free_cl_tt));
        Store.set(me, "free_calls", 1);
        click(main, R.id.free_cl_tt);
        until("count", () -> text(main, R.id.free_cl_tt).equals("1 Free Calls"));
    }

    @Test
    public void doNotDisturbAndPrimeTimePanel() throws Exception {
        // Prime hours from 0 to 24 cover the whole day, so the panel shows whatever time the test
        // runs.
        Store.set(server.store.settings, "prime_start_hour", 0);
        Store.set(server.store.settings, "prime_end_hour", 24);
        main = signedIn(new JSONObject().put("name", "Lena").put("gender", 1).put("is_verified", 1));
        until("prime time", () -> text(main, R.id.prime_time_recv_rate_tv).equals("Call Received Rate : 100%"));
        assertEquals("Missed Calls Today : 0", text(main, R.id.prime_time_missed_calls_tv));
        assertTrue(text(main, R.id.verified_connection_status_tv).startsWith("It's PRIME TIME.\nPRIME TIME will end in "));
        secs(1);
        assertTrue(text(main, R.id.prime_time_timer_tv).startsWith("5 Prime Time Coins will be added after 09 Min"));
        // Do not disturb, turned on in the profile tab: the match tab offers to reconnect.
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.navigation_profile);
        // Idling the main looper lets the tab switch finish before the profile's switch is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.do_not_dis_swt);
        until("dnd on", () -> me.optInt("dnd") == 1);
        nav.setSelectedItemId(R.id.navigation_chat);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", text(main, R.id.verified_connection_status_btn));
        assertFalse(main.findViewById(R.id.prime_time_info).isShown());
        click(main, R.id.go_lv);
        assertEquals("Please turn off Do Not Disturb in your profile", ShadowToast.getTextOfLatestToast());
        // A missed call meanwhile brings the receive rate below the minimum.
        server.store.messages.add(new JSONObject().put("type", 2).put("from", "1").put("to", id())
                .put("message", "ring_time_out").put("time", System.currentTimeMillis()));
        // The disconnected button turns do not disturb off on the server. The reloaded panel then
        // counts the missed call, and with no call received the rate reads 0%.
        click(main, R.id.verified_connection_status_btn);
        until("dnd off", () -> me.optInt("dnd") == 0);
        until("not eligible", () -> text(main, R.id.prime_time_recv_rate_tv).equals("Call Received Rate : 0%"));
        assertEquals("You are not eligible for PRIME TIME coins due to lower call Receive Rate. Minimum Call Receive Rate is 50%",
                text(main, R.id.verified_connection_status_tv));
        click(main, R.id.go_lv);
        next(AppGoLvChkActivity.class);
    }

    @Test
    public void theSeventhMatchTabResumeRaisesTheRatingPrompt() throws Exception {
        // A stored launch count of six and a first launch four days back. After sign-in rate_fire
        // is 1, but the prompt waits for the resume below.
        UtilSh.putValue("rate_launch_count", 6L);
        UtilSh.putValue("rate_first_launch", System.currentTimeMillis() - 4 * 86400000L);
        main = signedIn(new JSONObject().put("name", "Omar"));
        assertEquals(1, UtilSh.getInt("rate_fire", 0));
        assertNull(shownWith(R.id.rt_head));
        // Resume is invoked by hand because the prompt appears on resume, not at sign-in.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(shownWith(R.id.rt_head).isShowing());
    }

    // ---- match calls ----

    @Test
    public void matchCallFromTheCardStack() throws Exception {
        AppMatchAgrActivity m = matching(500);
        Peer skipped = top(m);
        // A finger swipes the top card away.
        View stack = m.findViewById(R.id.card_stack_view);
        // All four events share one timestamp. x moves 20, 80, 300 at y 100, a 280-pixel drag to
        // the right, then the finger lifts.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 100, 0));
        }
        until("next card", () -> top(m) != skipped);
        ringsOut(m);
        // A short call that paid its fee and that the partner ends is reported with its duration.
        Peer r = top(m);
        String shortCall = call(m, r);
        clock(m, "0:12");
        // Twelve seconds has passed only the first checkpoint, so the charge is 10. The charge
        // test below shows 10 from 3 s and 30 from 23 s.
        charged(shortCall, 10);
        r.emit("direct_call_rejected", "receiving_user", r.id, "target_user", id());
        until("short report", () -> log(shortCall).optInt("duration") == 12);
        // The call ended as a whole: the next card rings out as the first did.
        ringsOut(m);
        Peer p = top(m);
        String callId = call(m, p);
        clock(m, "0:24");
        charged(callId, 30);
        // The friend-request button sends the request the screen writes.
        click(m, R.id.send_friend_request);
        until("request", () -> "requested".equals(server.store.friendships.get(id() + "|" + p.id)));
        p.await("received_friend_request");
        click(m, R.id.btn_call);
        assertEquals("user_left", p.await("call_disconnect_reason").getString("value"));
        until("report", () -> log(callId).optInt("duration") == 24);
        assertEquals(id(), log(callId).optString("ended_by"));
        // The screen moves to the next card, which can be called and hung up the same way.
        until("next card", () -> m.findViewById(R.id.call_accept_btm).isShown());
        Peer q = top(m);
        String second = call(m, q);
        clock(m, "0:24");
        charged(second, 30);
        click(m, R.id.btn_call);
        until("second report", () -> log(second).optInt("duration") == 24);
        assertEquals(410, server.store.coins(id()));
    }

    /** Rings the top card, which nobody answers: after 20 s the screen gives up and moves on. */
    void ringsOut(AppMatchAgrActivity m) throws Exception {
        Peer p = top(m);
        // The time-out count is read before ringing, so the wait below can require exactly one
        // more.
        long timeOuts = timeOuts();
        p.events.clear();
        ShadowToast.reset();
        click(m, R.id.btn_ring_accept);
        p.await("new_call_mtch");
        // Twenty seconds with no answer: the app shows the toast, tells the peer it left and
        // records a ring_time_out message from this user.
        secs(20);
        assertEquals("Unable To answer", ShadowToast.getTextOfLatestToast());
        assertEquals("user_left", p.await("call_disconnect_reason").getString("value"));
        until("time-out sent", () -> timeOuts() == timeOuts + 1);
        until("next card", () -> m.findViewById(R.id.call_accept_btm).isShown());
    }

    long timeOuts() {
        // Holds the list's lock while streaming it, so adds made under the same lock cannot
        // interleave with the count.
        synchronized (server.store.messages) {
            // Only time-outs sent by this user are counted.
            return server.store.messages.stream().filter(j -> j.optString("from").equals(id()) && j.optString("message").equals("ring_time_out")).count();
        }
    }

    @Test
    public void matchChargesRepeatOnEveryCallOfTheScreen() throws Exception {
        AppMatchAgrActivity m = matching(500);
        // The same schedule runs on two calls of one screen: nothing at 2 s, 10 from 3 s, 30 from
        // 23 s and 60 at one minute. The first call ends by hanging up, the second by closing the
        // screen.
        for (int n = 0; n < 2; n++) {
            Peer p = top(m);
            String callId = call(m, p);
            clock(m, "0:02");
            assertNull(log(callId));
            clock(m, "0:03");
            charged(callId, 10);
            clock(m, "0:22");
            assertEquals(10, log(callId).optInt("charged"));
            clock(m, "0:23");
            charged(callId, 30);
            clock(m, "0:59");
            assertEquals(30, log(callId).optInt("charged"));
            clock(m, "1:00");
            charged(callId, 60);
            if (n == 0) {
                click(m, R.id.btn_call);
                until("next card", () -> m.findViewById(R.id.call_accept_btm).isShown());
            } else {
                // Leaving the screen mid-call ends the call for the partner and reports it.
                closed(m);
                assertEquals("user_left", p.await("call_disconnect_reason").getString("value"));
                until("report", () -> log(callId).optInt("duration") == 60);
            }
        }
        // Each call reaches a total charge of 60 by one minute, so two calls take 120 of the 500
        // coins, leaving 380.
        assertEquals(380, server.store.coins(id()));
    }

    @Test
    public void matchCallsNeedCoinsAndARefusedChargeEndsTheCall() throws Exception {
        // Five coins are too few to ring, so the tap opens the store and finishes the match
        // screen.
        AppMatchAgrActivity m = matching(5);
        click(m, R.id.btn_ring_accept);
        next(AppStrActivity.class);
        assertTrue(m.isFinishing());
        closed(m);
        // 5 plus 40 makes 45. Paying the 30 due at 23 s leaves 15, which cannot cover the 30 more
        // due at one minute, so the call ends there with 15 coins left.
        server.store.addCoins(id(), 40);
        AppMatchAgrActivity m2 = startMatching();
        Peer p = top(m2);
        String callId = call(m2, p);
        clock(m2, "0:59");
        charged(callId, 30);
        clock(m2, "1:00");
        assertEquals("user_left", p.await("call_disconnect_reason").getString("value"));
        until("report", () -> log(callId).optInt("duration") == 60);
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        assertEquals(15, server.store.coins(id()));
        assertEquals(30, log(callId).optInt("charged"));
    }

    @Test
    public void matchCallFromAPeerIsAnswered() throws Exception {
        grant();
        // Here the app's user is the woman who receives the call.
        signedIn(new JSONObject().put("name", "Ada").put("gender", 1).put("coins", 100));
        until("online", () -> server.realtime.isOnline(id()));
        Peer omar = peer(new JSONObject().put("name", "Omar").put("location", "GB"));
        // The peer starts the call with id m1, which the call report is looked up by at the end.
        omar.emit("direct_call_mtch", "calling_user", omar.id, "target_user", id(), "call_id", "m1");
        omar.await("ring_ack_agr");
        AppRandPvtCallAgr c = next(AppRandPvtCallAgr.class);
        assertEquals("Omar", text(c, R.id.target_user_name));
        click(c, R.id.btn_ring_accept);
        omar.await("received_call_agr");
        engine(omar, "ch-" + id(), null);
        until("connected", () -> c.findViewById(R.id.control_panel).isShown());
        // In-call text both ways.
        omar.emit("text_msg_user_vd", "receive_user", id(), "send_user", omar.id, "real_msg", "Hello", "convert_msg", "", "is_convert", 0);
        ViewGroup bubbles = c.findViewById(R.id.chat_message_container);
        until("bubble", () -> bubbles.getChildCount() == 1);
        assertEquals("Hello", ((TextView) bubbles.getChildAt(0).findViewById(R.id.text_message_body)).getText().toString());
        desc(c, "Chat").performClick();
        ((TextView) sheet(R.id.text_message_edt)).setText("Hi Omar");
        sheet(R.id.send_chat_text).performClick();
        assertEquals("Hi Omar", omar.await("received_msg_vd").getString("send_msg"));
        // A gift from the list the server handed out, and one received.
        desc(c, "Gift").performClick();
        RecyclerView gifts = (RecyclerView) sheet(R.id.recyclerView);
        // Waits until all eight gift rows are laid out, so the child index below is a real row.
        until("gift list", () -> gifts.getChildCount() == 8);
        // Tapping the second row sends gift 2 and takes the balance from 100 to 80.
        gifts.getChildAt(1).performClick();
        assertEquals(2, omar.await("received_gift").getInt("gift_id"));
        assertEquals(80, server.store.coins(id()));
        omar.emit("sending_gift", "receive_user", id(), "send_user", omar.id, "gift_id", 3);
        until("gift received", () -> text(c, R.id.gift_coin_received).equals("18 Gift coin Received"));
        // Report, then the friend request.
        click(c, R.id.report_user);
        // The server records this choice as reason 4.
        sheet(R.id.porno).performClick();
        until("report", () -> server.store.reports.stream().anyMatch(r -> r.optString("from").equals(id())
                && r.optString("user").equals(omar.id) && r.optInt("reason") == 4));
        click(c, R.id.send_friend_request);
        until("request", () -> "requested".equals(server.store.friendships.get(id() + "|" + omar.id)));
        // Hanging up after 13 s reports the call from the receiving side.
        clock(c, "0:13");
        click(c, R.id.btn_call);
        closed(c);
        assertTrue(keyguardOn());
        assertEquals("user_left", omar.await("call_disconnect_reason").getString("value"));
        until("call report", () -> log("m1") != null && log("m1").optInt("duration") == 13);
        assertEquals(id(), log("m1").optString("callee"));
        next(AppUsrActivity.class);
    }

    @Test
    public void matchCallInTheBackgroundIsAnsweredFromTheNotification() throws Exception {
        grant();
        signedIn(new JSONObject().put("name", "Ada").put("gender", 1));
        until("online", () -> server.realtime.isOnline(id()));
        Peer omar = peer(new JSONObject().put("name", "Omar"));
        // With the app in the background, the incoming match call is checked through a
        // notification instead of a call screen.
        PrivateCallTest.background();
        omar.emit("direct_call_mtch", "calling_user", omar.id, "target_user", id(), "call_id", "m2");
        Notification n = PrivateCallTest.notification();
        assertEquals("Omar", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's second action answers: sending its PendingIntent opens the call
        // screen, which then connects like a call answered on screen.
        n.actions[1].actionIntent.send();
        AppRandPvtCallAgr c = next(AppRandPvtCallAgr.class);
        omar.await("received_call_agr");
        engine(omar, "ch-" + id(), null);
        until("connected", () -> c.findViewById(R.id.control_panel).isShown());
    }
}
