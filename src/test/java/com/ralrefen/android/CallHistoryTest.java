/*
 * Drives two history screens end to end against the stub server. The first test covers the match
 * tab's call history, filled by a real match call and by rows stored ahead, together with its
 * paging and the three actions of a row. The second covers the new-users list, where a first
 * message reaches the other user, is stored locally and removes that user's row.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppCallHistoryActivity;
import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppMatchAgrActivity;
import com.ralrefen.android.Activity.AppNewCallActivity;
import com.ralrefen.android.Activity.AppPvtProCallActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Helper.AppDataHelp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Call history (match tab), new users (the match tab's free calls). */
public class CallHistoryTest extends CallTestSupport {

    @Test
    public void matchCallListedWithPagingAndRowActions() throws Exception {
        grant();
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 500));
        AppDataHelp db = new AppDataHelp(app());
        // Ten older partners plus Zoe make eleven rows, one more than the first page of ten
        // checked below, so scrolling has a second page to load.
        for (int i = 0; i < 10; i++) // partners of earlier match calls, as the match screen stores them
            db.insertData(new JSONObject().put("user_id", "9" + i).put("name", "Old").put("gender", 0).put("age", 30)
                    .put("location", "DE").put("image", "").put("is_verified", 0));
        // Backdated by an hour so that Zoe's call, stored later, is the newest and heads the list.
        db.getWritableDatabase().execSQL("UPDATE chat_history SET created = created - 3600"); // an hour ago
        // A call rate of 0 is what the row's call button relies on at the end of the test.
        Peer zoe = peer(new JSONObject().put("name", "Zoe").put("gender", 1).put("call_rate", 0));
        click(main, R.id.start_call);
        until("guide", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.under_stand_match) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.under_stand_match).performClick();
        AppMatchAgrActivity match = next(AppMatchAgrActivity.class);
        // Any card that is not Zoe's is ended so the next one loads; an empty name means no card
        // has arrived yet.
        until("Zoe's card", () -> {
            if (text(match, R.id.target_user_name).equals("Zoe")) return true;
            if (!text(match, R.id.target_user_name).isEmpty()) click(match, R.id.btn_ring_end); // someone else: next card
            return false;
        });
        // Accepting sends over the realtime link, so the link must be connected first.
        until("app online", () -> server.realtime.isOnline(me.optString("user_id")));
        click(match, R.id.btn_ring_accept);
        // Zoe's side of the call: she receives the match ring, acknowledges it, gets a call token
        // from the server, joins the media channel and confirms receipt.
        zoe.await("new_call_mtch");
        zoe.emit("ring_ack", "calling_user", zoe.id, "target_user", me.getString("user_id"));
        server.store.user(zoe.id).put("call_token", "tok-" + zoe.id);
        engine(zoe, "ch-" + zoe.id, "tok-" + zoe.id);
        zoe.emit("direct_call_received_agr", "receiving_user", zoe.id, "target_user", me.getString("user_id"));
        // The call counts as made once the app has stored Zoe in its local history.
        until("in history", () -> db.isDataAvailable(zoe.id));
        // The two back presses leave the call and then the match screen; close waits for the
        // screen to finish.
        match.onBackPressed();
        match.onBackPressed();
        close(match);

        click(main, R.id.chat_history);
        AppCallHistoryActivity history = next(AppCallHistoryActivity.class);
        View top = row(history, R.id.chat_his_list, 0);
        assertEquals("Zoe", ((TextView) top.findViewById(R.id.chat_name)).getText().toString());
        RecyclerView list = history.findViewById(R.id.chat_his_list);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        // Scrolling to the last row fetches the next page, which holds the one remaining row.
        until("page 2", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(0);
        // The row is fetched again after scrolling back, because the earlier view may have been
        // recycled.
        top = row(history, R.id.chat_his_list, 0);

        top.findViewById(R.id.chat_profile_image).performClick();
        assertEquals(zoe.id, started(AppUsrProfileActivity.class).getStringExtra("user_id"));
        top.performClick();
        Intent chat = started(AppChatActivity.class);
        assertEquals(zoe.id, chat.getStringExtra("user_id"));
        // Opening a chat from a row also sends a friend request, stored under the key made of the
        // user's id and the partner's id.
        assertEquals("requested", server.store.friendships.get(me.getString("user_id") + "|" + zoe.id));
        top.findViewById(R.id.user_call_act).performClick(); // Zoe takes free calls
        Intent call = started(AppPvtProCallActivity.class);
        assertEquals(zoe.id, call.getStringExtra("call_answer_user"));
        assertEquals(1, call.getIntExtra("caller_gender", 0));
        assertEquals("en", call.getStringExtra("caller_lang"));
    }

    @Test
    public void newUsersGetAFirstMessage() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Ravi"));
        Peer nia = peer(new JSONObject().put("name", "Nia").put("gender", 1));
        click(main, R.id.free_cl_tt);
        AppNewCallActivity users = next(AppNewCallActivity.class);
        View first = row(users, R.id.new_usr_call_lst, 0);
        assertEquals("Nia", ((TextView) first.findViewById(R.id.call_user_name)).getText().toString());
        RecyclerView list = users.findViewById(R.id.new_usr_call_lst);
        // Counted before sending, so the removal shows as exactly one fewer row.
        int n = list.getAdapter().getItemCount();
        first.findViewById(R.id.call_new_usr).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.send_msg_user)).setText("Welcome Nia");
        d.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("Welcome Nia", nia.await("received_msg").getString("real_msg"));
        until("row removed", () -> list.getAdapter().getItemCount() == n - 1);
        // The sent message is stored locally, and the conversation list then names Nia.
        assertEquals(1, new AppDataHelp(app()).cntMessage(nia.id));
        assertTrue(new AppDataHelp(app()).getAllConversations(0).toString().contains("Nia"));
    }
}
