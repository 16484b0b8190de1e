/*
 * Drives the free-credits screen, reached from the profile tab, and the daily-reward week grid,
 * reached from free credits. Each test signs in a user through the app, acts on the screen, then
 * checks both the shown counters and the record in the stub server's store. The helpers `credits`
 * and `rewards` must be called in that order, because the reward grid only opens from a
 * free-credits screen. The reward tests rely on the server and the app's local preferences
 * agreeing on `reward_day` and `last_reward_time`.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppFreeCreditsActivity;
import com.ralrefen.android.Activity.AppRewActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.UtilSh;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Free credits and daily rewards. */
public class CreditsTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Test
    public void freeCreditsFromAdsOfferwallAndInvites() throws Exception {
        AppFreeCreditsActivity fc = credits(signedIn(new JSONObject().put("coins", 70)));
        String id = me.getString("user_id");
        click(fc, R.id.watch_video);
        // The user starts with no stars, so the 5 shown are exactly what one video earns.
        until("stars for the video", () -> text(fc, R.id.user_stars).equals("5"));
        assertEquals(5, server.store.user(id).getInt("stars"));

        server.store.addCoins(id, 20); // what an offer completed in the offerwall earns on the server
        click(fc, R.id.daily_offer_wall_btn);
        // The offerwall button makes the screen refresh its counters from the server: 70 at
        // sign-in plus the 20 added on the server gives 90.
        until("coins after the offerwall", () -> text(fc, R.id.user_coins).equals("90"));

        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.example.share";
        share.activityInfo.name = "Share";
        // Gives an ACTION_SEND text/plain intent a resolvable target in the shadow package
        // manager, so the invite's share can be started and recorded.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
        click(fc, R.id.daily_reward); // the invite card
        // A one-element array, because the lambda passed to `until` can only capture effectively
        // final locals.
        Intent[] sent = new Intent[1];
        until("share", () -> (sent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        String text = sent[0].getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is a message followed by the link; everything from the first "http"
        // onward is parsed as the URL.
        Uri link = Uri.parse(text.substring(text.indexOf("http")));
        assertEquals(app().getPackageName(), link.getQueryParameter("apn"));
        // The invite link nests a second URL in its `link` parameter, and that inner URL carries
        // the inviting user's id as `invitedby`.
        assertEquals(id, Uri.parse(link.getQueryParameter("link")).getQueryParameter("invitedby"));
    }

    @Test
    public void starsTurnIntoCoinsOnlyFromTheMinimum() throws Exception {
        AppFreeCreditsActivity fc = credits(signedIn(new JSONObject().put("coins", 70).put("stars", 99)));
        String id = me.getString("user_id");
        // At 99 stars the conversion is refused, one short of the minimum of 100.
        click(fc, R.id.start_to_coin_btn);
        toast("You need to earn min 100 stars");
        click(fc, R.id.watch_video);
        // 99 stars plus the 5 for a video gives 104, which passes the minimum.
        until("stars for the video", () -> text(fc, R.id.user_stars).equals("104"));
        click(fc, R.id.start_to_coin_btn);
        toast("SuccessFully Convert");
        // 70 coins plus 10 gives 80; the 4 stars above the 100 converted stay as stars.
        assertEquals("80", text(fc, R.id.user_coins)); // 104 stars at 0.1 a star: 10 coins for 100 stars
        assertEquals("4", text(fc, R.id.user_stars));
        assertEquals(80, server.store.coins(id));
    }

    @Test
    public void dailyRewardGridClaimsToday() throws Exception {
        AppRewActivity rew = rewards(credits(signedIn(new JSONObject())));
        RecyclerView grid = rew.findViewById(R.id.rv_gifts);
        // Seven cells, one for each day of the week.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("10", text(grid.getChildAt(0), R.id.btn_item_rew));
        grid.getChildAt(0).findViewById(R.id.reward_item).performClick();
        toast("You got 10 stars");
        assertEquals("10", text(rew, R.id.reward_duration));
        assertEquals(1, server.store.user(me.getString("user_id")).getInt("reward_day"));
    }

    @Test
    public void rewardIsOncePerDayAndAMissedDayRestartsTheWeek() throws Exception {
        AppFreeCreditsActivity fc = credits(signedIn(new JSONObject()));
        JSONObject u = server.store.user(me.getString("user_id"));
        AppRewActivity rew = rewards(fc);
        RecyclerView grid = rew.findViewById(R.id.rv_gifts);
        // Day 1 is claimed first, which stamps the reward time used for the 24-hour check.
        grid.getChildAt(0).findViewById(R.id.reward_item).performClick();
        toast("You got 10 stars");
        grid.getChildAt(1).findViewById(R.id.reward_item).performClick();
        toast("Try after 24 hours from your previous Reward time");
        // Only the first claim paid out: 10 stars, not 20.
        assertEquals(10, u.getInt("stars"));

        // Three days later, on day 3 of the week: the streak is broken.
        long then = System.currentTimeMillis() - 3 * DAY;
        u.put("reward_day", 3).put("last_reward_time", then);
        // The app keeps its own copy of the reward state, so the local preferences are set to
        // match the server and then saved.
        UtilSh.putValue("reward_day", 3);
        UtilSh.putValue("last_reward_time", then);
        UtilSh.save();
        // The first grid is closed so that `rewards` opens a new screen, which reads the backdated
        // state when it starts.
        rew.finish();
        AppRewActivity again = rewards(fc);
        toast("You missed 3 day(s), so the reward will start from day 1");
        RecyclerView week = again.findViewById(R.id.rv_gifts);
        week.getChildAt(0).findViewById(R.id.reward_item).performClick();
        // Day 1 pays 10 stars again, on top of the 10 from before: 20 in all, with the day counter
        // back at 1.
        until("day 1 again", () -> u.optInt("reward_day") == 1 && u.optInt("stars") == 20);
    }

    /** Opens free credits from the profile tab's daily-reward entry. */
    private AppFreeCreditsActivity credits(AppUsrActivity main) {
        click(main, R.id.navigation_profile);
        click(main, R.id.daily_reward);
        AppFreeCreditsActivity fc = next(AppFreeCreditsActivity.class);
        // An empty stars label means the counters have not loaded yet.
        until("counters", () -> !text(fc, R.id.user_stars).isEmpty());
        return fc;
    }

    /** The daily reward card: an interstitial first, then the week grid. */
    private AppRewActivity rewards(AppFreeCreditsActivity fc) {
        click(fc, R.id.daily_reward_btn);
        AppRewActivity rew = next(AppRewActivity.class);
        until("week grid", () -> {
            RecyclerView grid = rew.findViewById(R.id.rv_gifts);
            // At least two cells must be laid out, since the tests click children 0 and 1 of the
            // grid.
            return grid.getAdapter() != null && grid.getChildCount() > 1;
        });
        return rew;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        // Waits until a toast with exactly this text has been shown at some point, not only as the
        // latest toast.
        until("toast " + text, () -> ShadowToast.showedToast(text));
    }
}
