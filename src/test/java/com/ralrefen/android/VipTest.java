/*
 * Tests the VIP users grid and the two ranking lists against the test server, using users created
 * directly in the server store. Because the server outlives a test, @Before clears its users so
 * each list holds what the test adds. The lists load in pages as they scroll. scrollEnd therefore
 * scrolls to the last row until the count is reached, then keeps scrolling 1.5 seconds more to
 * show that no extra page arrives. fragment, count, name and text read what the screens show, and
 * pull fires a refresh the way a swipe would.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrefen.android.Activity.AppRankUsrActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Activity.AppVipActivity;
import com.ralrefen.android.Fragment.AppBuyRankFragment;
import com.ralrefen.android.Fragment.AppRankFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

/** VIP users list and rankings. */
public class VipTest extends AppTest {
    private static final String[] CN = {"US", "GB", "DE", "FR"};

    /** The server outlives a test: these lists show every user, so only this test's users stay. */
    @Before
    public void onlyTheseUsers() {
        server.store.users.clear();
    }

    @Test
    public void vipListOrdersFiltersPagesAndRefreshes() throws Exception {
        long t = System.currentTimeMillis();
        // i % 4 gives GB to F1, F5, F9, DE to F2, F6, F10, FR to F3, F7, F11 and US to F4, F8,
        // F12. call_rate falls and created rises with i, so F12 is both the cheapest and the
        // newest.
        for (int i = 1; i <= 12; i++)
            server.store.newUser(new JSONObject().put("name", "F" + i).put("gender", 1).put("location", CN[i % 4])
                    .put("call_rate", 100 - i).put("created", t - 1000L * (20 - i)));
        AppVipActivity vip = vipBox(signedIn(new JSONObject().put("name", "Mira")));
        RecyclerView grid = vip.findViewById(R.id.vip_box_rv);
        // The first page holds 10 of the 12 users.
        until("users on entry", () -> count(grid) == 10);
        assertEquals("F12", name(grid, 0)); // the VIP order: cheapest call first
        scrollEnd(grid, 12);

        click(vip, R.id.discover_new);
        // The count drops back to 10 because the list reloads from page one in the new order; F12
        // leads as the newest.
        until("newest first", () -> count(grid) > 0 && "F12".equals(name(grid, 0)) && count(grid) == 10);
        scrollEnd(grid, 12); // the new order pages on, though the last one ended

        click(vip, R.id.earth_loc_img);
        RecyclerView flags = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.rec_vip_flag);
        until("countries", () -> flags.getChildCount() == 5);
        flags.getChildAt(3).performClick(); // All, DE, FR, GB, US: the countries of the users listed
        // F9 leads the three GB users F1, F5 and F9, being both the newest and the cheapest at
        // call rate 91.
        until("GB only", () -> count(grid) == 3 && name(grid, 0).equals("F9"));
        scrollEnd(grid, 3);

        server.store.newUser(new JSONObject().put("name", "F13").put("gender", 1).put("location", "GB"));
        pull(vip.findViewById(R.id.swipeRefresh));
        // With F13 added, the refreshed list holds four GB users and F13 comes first.
        until("refreshed", () -> count(grid) == 4 && name(grid, 0).equals("F13"));

        grid.getChildAt(0).findViewById(R.id.img_vip_user).performClick();
        Intent profile = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppUsrProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened with the user's country as its location extra.
        assertEquals("GB", profile.getStringExtra("location"));
    }

    @Test
    public void rankingsShowEarnersAndTheSpendersPodium() throws Exception {
        for (int i = 1; i <= 21; i++)
            server.store.newUser(new JSONObject().put("name", "E" + i).put("gender", 1).put("earned", 3000 - i * 10).put("location", i == 1 ? "" : "US"));
        for (int i = 1; i <= 13; i++)
            if (i != 3) server.store.newUser(new JSONObject().put("name", "S" + i).put("spent", 1400 - i * 100));
        AppVipActivity vip = vipBox(signedIn(new JSONObject().put("name", "Mira").put("spent", 1100)));
        click(vip, R.id.top_rank_user);
        AppRankUsrActivity rank = next(AppRankUsrActivity.class);

        RecyclerView faces = fragment(rank, AppRankFragment.class).findViewById(R.id.rv_rank);
        View spenders = fragment(rank, AppBuyRankFragment.class);
        // Both fragments load on their own, so the wait covers the first page of earners and the
        // spenders' podium together.
        until("first pages", () -> count(faces) >= 10 && "S1".equals(text(spenders, R.id.img_rank1_name)));
        scrollEnd(faces, 21); // pages 2 and 3 are added below page 1
        assertEquals("E1", text(faces.getChildAt(0), R.id.rank_user_name));
        // Earners are ranked from 1 by amount earned, so E1 is first.
        assertEquals("1", text(faces.getChildAt(0), R.id.user_rank_pos));

        assertEquals("S2", text(spenders, R.id.img_rank2_name));
        assertEquals("Mira", text(spenders, R.id.img_rank3_name));
        // Mira's own place in the spenders' ranking is shown as 3.
        assertEquals("3", text(spenders, R.id.cur_user_pos));
        RecyclerView rest = spenders.findViewById(R.id.rv_rank);
        scrollEnd(rest, 10); // ranks 4 to 13: page 2 goes below page 1, the podium stays
        assertEquals("4", text(rest.getChildAt(0), R.id.user_rank_pos));
        assertEquals("S4", text(rest.getChildAt(0), R.id.rank_user_name));
        // Paging the rest of the list leaves the podium unchanged.
        assertEquals("S1", text(spenders, R.id.img_rank1_name));

        spenders.findViewById(R.id.img_rank3).performClick(); // my own place opens nothing
        assertNull(shadowOf(app()).getNextStartedActivity());
        faces.getChildAt(0).performClick(); // E1 signed up without a country
        assertEquals("E1", text(next(AppUsrProfileActivity.class), R.id.profile_name));

        spenders.findViewById(R.id.img_rank1).performClick();
        Intent profile = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppUsrProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("S1", profile.getStringExtra("name"));
    }

    private AppVipActivity vipBox(AppUsrActivity main) {
        click(main, R.id.navigation_vip);
        return next(AppVipActivity.class);
    }

    private static View fragment(AppRankUsrActivity a, Class<? extends Fragment> cls) {
        Fragment[] f = new Fragment[1];
        until(cls.getSimpleName(), () -> {
            // If several fragments of this class have views, the last one in the manager's list is
            // used.
            for (Fragment x : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(x) && x.getView() != null) f[0] = x;
            return f[0] != null;
        });
        return f[0].getView();
    }

    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    private static String name(RecyclerView grid, int pos) {
        View v = grid.getChildAt(pos);
        // An empty name when no child is laid out at pos lets the until conditions keep waiting
        // instead of throwing.
        return v == null ? "" : text(v, R.id.user_vip_name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Scrolls to the end of the list until it holds this many rows, and on a while past it. */
    private static void scrollEnd(RecyclerView rv, int rows) {
        until(rows + " rows", () -> {
            // Each pass scrolls to the last item so that the next page loads. A count that passes
            // rows without equalling it never ends this wait.
            rv.scrollToPosition(count(rv) - 1);
            return count(rv) == rows;
        });
        // Scrolling goes on for 1.5 seconds so that any further page has time to arrive and fail
        // the count check below.
        long end = System.currentTimeMillis() + 1500;
        until("end of list", () -> {
            rv.scrollToPosition(count(rv) - 1);
            return System.currentTimeMillis() > end;
        });
        assertEquals(rows, count(rv));
        // Back to the top, so that reading child 0 afterwards reads the first row.
        rv.scrollToPosition(0);
        until("top", () -> true);
    }

    /**
     * Pull to refresh: SwipeRefreshLayout calls its listener when the spinner's view animation ends,
     * and Robolectric runs no view animations, so the listener is called as the layout would.
     */
    private static void pull(View v) throws Exception {
        // mListener is SwipeRefreshLayout's private field holding the refresh listener, so
        // onRefresh is called directly on the listener the screen set.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
    }
}
