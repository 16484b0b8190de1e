/*
 * Drives the friend call in which the receiver pays the caller's rate, with the signed-in app on
 * one side and a Peer on its own socket on the other, while time is moved on by secs and clock.
 * The first test places the call from a profile, lets one ring time out, then has Omar answer and
 * hang up, and checks the ring time-out message, the single reject and the call log. The other two
 * tests sign the app in as the receiver through receive, which leaves the calling Peer in lena,
 * and then step the call clock to check when coins are charged and what ends the call.
 */
package com.ralrefen.android;

import static com.ralrefen.android.MatchCallTest.clock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ralrefen.android.Activity.AppPvtCallRateActivity;
import com.ralrefen.android.Activity.AppPvtCallRec;
import com.ralrefen.android.Activity.AppUsrActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The paid friend call, where the receiver pays the caller's rate (AppPvtCallRec). */
public class PaidCallTest extends CallTestSupport {
    /**
     * Set only by receive, so a test must call receive before it reads lena.
     */
    private Peer lena;

    @After
    public void processEnds() {
        MatchCallTest.windowsGone();
    }

    @Test
    public void friendCallFromAProfileThatTheFriendPays() throws Exception {
        grant();
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Lena").put("gender", 1));
        Peer omar = peer(new JSONObject().put("name", "Omar"));
        // Friendships are keyed "<caller id>|<callee id>" with the value "accepted", the same form
        // the other call tests use to make the profile call possible.
        server.store.friendships.put(id() + "|" + omar.id, "accepted");
        // Unanswered: the ring times out, sending the reject once.
        AppPvtCallRec c = callFromProfile(main, AppPvtCallRec.class);
        // The announcement Omar receives carries the rate he, as receiver, would pay per minute.
        assertEquals(30, omar.await("new_call_agr_pre").getInt("call_rate"));
        // 21 s is one second past the 20 s ring limit, so by now the calling screen must be
        // finishing.
        secs(21);
        assertTrue(c.isFinishing());
        closed(c);
        assertEquals("user_left", omar.await("call_disconnect_reason").getString("value"));
        until("ring_time_out", () -> server.store.conversation(id(), omar.id).stream().anyMatch(m -> m.optString("message").equals("ring_time_out")));
        // Exactly one reject for this caller shows that the time-out sent it once, not once for
        // the time-out and again when the screen closed.
        assertEquals(1, server.store.rejects.stream().filter(j -> j.optString("receiving_user").equals(id())).count());
        // Answered: Omar's app rings, joins his channel and the call connects.
        omar.events.clear();
        AppPvtCallRec c2 = callFromProfile(main, AppPvtCallRec.class);
        String callId = omar.await("new_call_agr_pre").getString("call_id");
        omar.emit("ring_ack", "calling_user", omar.id, "target_user", id());
        until("ringing", () -> text(c2, R.id.call_status).equals("Ringing .."));
        // Omar joins "ch-<Omar id>", the channel named after the receiver, before telling the app
        // he has taken the call.
        engine(omar, "ch-" + omar.id, null);
        omar.emit("direct_call_received_agr", "receiving_user", omar.id, "target_user", id());
        until("connected", () -> c2.findViewById(R.id.control_panel).isShown());
        clock(c2, "0:06");
        // Omar hangs up; the caller's side reports the call.
        omar.emit("direct_call_rejected", "receiving_user", omar.id, "target_user", id());
        until("ended", c2::isFinishing);
        closed(c2);
        // The report is polled because it arrives after the screen closes; a duration of at least
        // 6 matches the 0:06 the call reached.
        until("report", () -> log(callId) != null && log(callId).optInt("duration") >= 6);
        assertEquals(id(), log(callId).optString("caller"));
        assertEquals(omar.id, log(callId).optString("ended_by"));
        next(AppUsrActivity.class);
    }

    /** Omar, with these coins, receives Lena's friend call, accepts it and it connects. */
    AppPvtCallRec receive(int coins) throws Exception {
        // Runs the whole receiving side for the paid-call tests and returns the connected screen,
        // with the coin balance set by the caller of this helper.
        grant();
        signedIn(new JSONObject().put("name", "Omar").put("coins", coins));
        // Lena's direct_pre_call is sent only once the server sees the app online.
        until("online", () -> server.realtime.isOnline(id()));
        lena = peer(new JSONObject().put("name", "Lena").put("gender", 1));
        // The call id "p-<receiver id>" is rebuilt by the tests to look up the call log.
        lena.emit("direct_pre_call", "calling_user", lena.id, "target_user", id(), "call_id", "p-" + id());
        lena.await("ring_ack_agr");
        AppPvtCallRec c = next(AppPvtCallRec.class);
        assertEquals("Lena", text(c, R.id.target_user_name));
        click(c, R.id.btn_ring_accept);
        lena.await("received_call_agr");
        // Lena joins the receiver's channel "ch-<receiver id>", the same naming as when Omar
        // received in the first test.
        engine(lena, "ch-" + id(), null);
        until("connected", () -> c.findViewById(R.id.control_panel).isShown());
        return c;
    }

    @Test
    public void receiverPaysAt5sAndEachMinuteUntilCoinsFallBelowTheRate() throws Exception {
        // Worked through with 70 coins at rate 30: 30 is charged at 0:05, leaving 40, and 30 more
        // at 1:00, leaving 10. At 2:00, 10 is below 30, so the call ends with no third charge: 60
        // charged in all and 10 left.
        AppPvtCallRec c = receive(70);
        String callId = "p-" + id();
        clock(c, "0:04");
        // No log exists for the call before 5 s, so nothing has been charged yet.
        assertNull(log(callId));
        clock(c, "0:05");
        charged(callId, 30);
        clock(c, "0:59");
        // The total stays 30 through 0:59; the next charge comes only at the full minute.
        assertEquals(30, log(callId).optInt("charged"));
        clock(c, "1:00");
        charged(callId, 60);
        // 10 coins left, below the rate of 30: the next minute ends the call without a charge.
        clock(c, "2:00");
        assertTrue(c.isFinishing());
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        closed(c);
        assertTrue(keyguardOn());
        assertEquals("user_left", lena.await("call_disconnect_reason").getString("value"));
        // The duration is exactly 120 because the call ended at the 2:00 check.
        until("report", () -> log(callId).optInt("duration") == 120);
        assertEquals(60, log(callId).optInt("charged"));
        assertEquals(10, server.store.coins(id()));
        next(AppPvtCallRateActivity.class);
    }

    @Test
    public void aRefusedChargeEndsTheReceiversCall() throws Exception {
        // With 200 coins, 30 is charged at 0:05, leaving 170; taking away 150 leaves 20, below the
        // rate, so the server refuses the 1:00 charge. The total stays 30 and the balance stays
        // 20.
        AppPvtCallRec c = receive(200);
        String callId = "p-" + id();
        clock(c, "0:05");
        charged(callId, 30);
        // The coins go elsewhere meanwhile; the server refuses the minute charge.
        server.store.addCoins(id(), -150);
        clock(c, "1:00");
        // Polled because the end follows the server's refusal, not the clock step itself.
        until("refused", c::isFinishing);
        closed(c);
        assertEquals("user_left", lena.await("call_disconnect_reason").getString("value"));
        until("report", () -> log(callId).optInt("duration") >= 60);
        assertEquals(30, log(callId).optInt("charged"));
        assertEquals(20, server.store.coins(id()));
    }
}
