/*
 * Covers the signed-in main screen: its tabs, the realtime service's connection and reconnection,
 * message delivery over the optional MQTT and XMPP transports, online dots, the profile switches
 * mirrored on the server, push-token registration with location, badges and prompts. Tests sign in
 * through the app and then observe three things: its views, the dialogs recorded by Robolectric,
 * and the stub server's record for the user in `me`. Several tests change shared server settings
 * or register lifecycle callbacks before signing in, so the app picks them up while starting.
 * `texts` and `dialogWith` are also used to find prompts by their visible text.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrefen.android.Activity.AppChatActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppVipActivity;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.stubserver.StubServer;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The main screen, its realtime service, online states, switches and prompts. */
public class MainScreenTest extends AppTest {

    /** The process ends with the test: no socket callback of this service may reach the next test. */
    /** Every text shown in the view tree, joined. */
    static String texts(View v) {
        // A TextView contributes its text and a newline; a ViewGroup contributes its children's
        // texts, depth first; any other view contributes nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The latest shown dialog that shows this text, or null. */
    static Dialog dialogWith(String text) {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Newest first, so the most recently shown matching dialog wins.
        Collections.reverse(shown);
        for (Dialog d : shown) {
            // Dialogs that have been dismissed are skipped even when their text matches.
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    @Test
    public void tabsShowTheSignedInUser() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Mira").put("age", 24).put("coins", 70));
        assertTrue(main.findViewById(R.id.start_call).isShown());
        // The update check ran against the served Play Core library (no Play Store here: no update).
        until("update check", () -> !ShadowLog.getLogsForTag("update_error").isEmpty());

        click(main, R.id.navigation_profile);
        assertEquals("Mira", text(main, R.id.profile_name));
        assertEquals("24", text(main, R.id.user_age));
        assertEquals("70", text(main, R.id.tvcoin));
        assertEquals(me.getString("user_id"), text(main, R.id.profile_id));

        click(main, R.id.navigation_more);
        assertTrue(main.findViewById(R.id.rv_list).isShown());

        click(main, R.id.navigation_vip);
        next(AppVipActivity.class);

        // A call screen returns here with from_pvt: the profile tab opens.
        main.startActivity(new Intent(main, AppUsrActivity.class).putExtra("from_pvt", "0:42"));
        AppUsrActivity back = next(AppUsrActivity.class);
        assertTrue(back.findViewById(R.id.profile_name).isShown());
    }

    @Test
    public void realtimeServiceConnectsAndRecoversALostConnection() throws Exception {
        // The photo is served by the stub server, so the service can be checked for the exact URL.
        String photo = "http://" + StubServer.HOST + ":8090/files/mira.jpg";
        signedIn(new JSONObject().put("image_urls", new JSONArray().put(new JSONObject().put("url", photo))));
        String id = me.getString("user_id");
        // user_connect_ack makes the app report its foreground state to the server.
        until("acknowledged", () -> me.has("bg_status") && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.realtime.isOnline(id));
        assertEquals(photo, service().image);

        // The count is taken before the disconnect, so any dialog shown afterwards shows up as a
        // larger count.
        int shown = ShadowDialog.getShownDialogs().size();
        server.realtime.disconnect(id);
        until("Connecting ..", () -> ShadowDialog.getShownDialogs().size() > shown);
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting ..", shadowOf(pd).getMessage().toString());
        until("reconnected", () -> server.realtime.isOnline(id) && !pd.isShowing());
        // Another start of the running service keeps its one connection.
        Object socket = service().socket;
        // Calls onStartCommand directly with a new start id, as a second start of the service
        // would.
        service().onStartCommand(null, 0, 2);
        assertSame(socket, service().socket);
    }

    /** A message the server sends over the transport the sign-in reply switched on reaches the app. */
    private void messageArrivesOver(String setting) throws Exception {
        JSONObject lena = server.store.newUser(new JSONObject().put("name", "Lena")
                .put("image_urls", new JSONArray().put(new JSONObject().put("url", "android.resource://" + app().getPackageName() + "/" + R.drawable.lg_round_img))));
        // The transport is switched on in the server settings before sign-in, so the sign-in reply
        // enables it.
        server.store.settings.put(setting, 1);
        try {
            signedIn(new JSONObject());
            JSONObject msg = new JSONObject().put("from", lena.getString("user_id")).put("type", 0).put("message", "over " + setting);
            long[] sent = {0};
            until("message over " + setting, () -> {
                // The message is sent again every 2 seconds until it lands; `sent` starts at 0, so
                // the first pass sends at once.
                if (System.currentTimeMillis() - sent[0] > 2000) { // until the app has subscribed / logged in
                    sent[0] = System.currentTimeMillis();
                    server.realtime.deliverMessage(me.optString("user_id"), msg);
                }
                // Notifications are keyed by the sender's numeric user id.
                return shadowOf(PushTest.notifications()).getNotification(Integer.parseInt(lena.optString("user_id"))) != null;
            });
        } finally {
            // The setting is reset even on failure, because the server is shared with the other
            // tests.
            server.store.settings.put(setting, 0);
        }
        Notification n = shadowOf(PushTest.notifications()).getNotification(Integer.parseInt(lena.getString("user_id")));
        assertEquals("over " + setting, shadowOf(n).getContentText().toString());
        // The auto-cancel bit means tapping the notification dismisses it.
        assertTrue("clears when tapped", (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Lena", PushTest.conversation(lena.getString("user_id")).getString("name"));
    }

    @Test
    public void mqttConnectsWhenSwitchedOn() throws Exception {
        // Android's part for paho's MqttService, which MqttAndroidClient binds.
        ServiceController<MqttService> mqtt = Robolectric.buildService(MqttService.class).create();
        Intent bind = new Intent().setClassName(app(), MqttService.class.getName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mqtt.get().onBind(bind));
        try {
            messageArrivesOver("mq_on");
        } finally {
            // Destroyed even on failure, so the service does not outlive the test.
            mqtt.destroy();
        }
    }

    @Test
    public void xmppLogsInWhenSwitchedOn() throws Exception {
        messageArrivesOver("xm_on");
    }

    @Test
    public void conversationsShowWhoIsOnline() throws Exception {
        JSONObject omar = server.store.newUser(new JSONObject().put("name", "Omar"));
        // Closing the peer at the end of the try block takes Lena offline again.
        try (Peer lena = new Peer(server, new JSONObject().put("name", "Lena"))) {
            PushTest.pushMessage(omar, 0, "hi");
            PushTest.pushMessage(lena.user, 0, "hello");
            AppUsrActivity main = signedIn(new JSONObject());
            // Waiting for the user to be online ensures the service is connected before the list
            // asks for states.
            until("service bound", () -> server.realtime.isOnline(me.optString("user_id")));
            click(main, R.id.navigation_more);
            until("Lena online", () -> dot(main, "Lena") == R.drawable.green_online);
            assertEquals(R.drawable.red_offline, dot(main, "Omar"));
        }
    }

    private static int dot(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.chat_name).equals(name)) {
                // Reads back the resource id the status icon's drawable was created from.
                return shadowOf(((ImageView) row.findViewById(R.id.conv_user_status)).getDrawable()).getCreatedFromResId();
            }
        }
        // 0 means no row with that name is laid out.
        return 0;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void takeCallsSwitchChangesTheServersState() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("gender", 1).put("is_verified", 1));
        click(main, R.id.navigation_profile);
        CompoundButton takeCalls = main.findViewById(R.id.free_call_swt);
        // A verified woman sees the switch, and it starts on.
        assertTrue(takeCalls.isShown() && takeCalls.isChecked());
        click(main, R.id.free_call_swt);
        until("take_calls off", () -> me.optInt("take_calls") == 0);
        click(main, R.id.free_call_swt);
        until("take_calls on", () -> me.optInt("take_calls") == 1);
    }

    @Test
    public void doNotDisturbSwitchChangesTheServersState() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject());
        click(main, R.id.navigation_profile);
        click(main, R.id.do_not_dis_swt);
        until("dnd on", () -> me.optInt("dnd") == 1);
        click(main, R.id.do_not_dis_swt);
        until("dnd off", () -> me.optInt("dnd") == 0);
    }

    /** A fix in Paris. */
    private static Location fix() {
        return fix(48.85, 2.35, "FR");
    }

    private static LocationManager locations() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The permission is granted and GPS enabled, but no fix is set here; callers decide when
        // one arrives.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** Runs r once the main screen has been created (before it binds the service). */
    private static void whenMainScreenCreated(Runnable r) {
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Runs r after onCreate of every later main screen, not just the first, since the
            // callback stays registered.
            @Override public void onActivityPostCreated(Activity a, Bundle b) { if (a instanceof AppUsrActivity) r.run(); }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    @Test
    public void pushTokenGoesToTheServerWithLocation() throws Exception {
        shadowOf(locations()).simulateLocation(fix());
        // Coins credited after the session was restored: the token reply brings the new balance.
        whenMainScreenCreated(() -> server.store.addCoins(me.optString("user_id"), 5));
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 40));
        until("token registered", () -> me.has("fir_token"));
        assertEquals("48.85", me.getString("lat"));
        assertEquals("2.35", me.getString("lng"));
        assertEquals("FR", me.getString("country"));
        // The language sent is the device's default locale.
        assertEquals(Locale.getDefault().getLanguage(), me.getString("lang"));
        until("coins shown", () -> "45".equals(text(main.findViewById(android.R.id.content), R.id.coins_balance)));
    }

    @Test
    public void aFreshLocationFixReachesTheTokenRegistration() throws Exception {
        LocationManager lm = locations(); // on, but no fix known yet
        // The fix arrives right after the main screen asks for one.
        whenMainScreenCreated(() -> new Handler(Looper.getMainLooper()).post(() -> shadowOf(lm).simulateLocation(fix())));
        signedIn(new JSONObject());
        until("token registered", () -> me.has("fir_token"));
        assertEquals("FR", me.optString("country"));
        assertEquals("48.85", me.optString("lat"));
    }

    @Test
    public void unreadMessagesShowOnTheConversationsItem() throws Exception {
        JSONObject omar = server.store.newUser(new JSONObject().put("name", "Omar"));
        PushTest.pushMessage(omar, 0, "one");
        PushTest.pushMessage(omar, 0, "two");
        AppUsrActivity main = signedIn(new JSONObject());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Two unread messages from Omar give a badge of 2.
        assertEquals(2, nav.getBadge(R.id.navigation_more).getNumber());
        // Reading the last unread conversation clears the badge when the main screen is back.
        ChatTest.tapRow(main, "Omar", R.id.conversation_opener);
        ChatTest.back(ChatTest.covered(main, next(AppChatActivity.class)), main);
        assertFalse(nav.getBadge(R.id.navigation_more).isVisible());
    }

    @Test
    public void aVerifiedUsersAppInTheBackgroundTurnsDoNotDisturbOn() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("is_verified", 1));
        CallTestSupport.stop(main); // Home: the app's last screen is stopped
        until("dnd on", () -> me.optInt("dnd") == 1);
    }

    @Test
    public void ratePromptFromPushOpensTheMarketAndEndsWhenDone() throws Exception {
        PushTest.push("type", "rt_shw");
        AppUsrActivity main = signedIn(new JSONObject());
        Dialog rate = dialogWith("Rate Us");
        rate.findViewById(R.id.sure).performClick();
        // Runs the work posted by the click, so the market intent and the preference write take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
        assertFalse(rate.isShowing());
        // -1 as the default tells an unset value apart from the 0 the "sure" button writes.
        assertEquals(0, UtilSh.getInt("rate_fire", -1));

        PushTest.push("type", "rt_shw");
        main.startActivity(new Intent(main, AppUsrActivity.class));
        next(AppUsrActivity.class);
        // The second prompt is closed with the done button, which records that rating is finished.
        dialogWith("Rate Us").findViewById(R.id.al_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UtilSh.getInt("rate_done", 0));
        PushTest.push("type", "rt_shw");
        main.startActivity(new Intent(main, AppUsrActivity.class));
        next(AppUsrActivity.class);
        // Once rate_done is set, a further push shows no prompt.
        assertNull(dialogWith("Rate Us"));
    }

    @Test
    public void freeCoinOfferShowsTheTimeLeft() throws Exception {
        signedIn(new JSONObject().put("coins", 70).put("created", System.currentTimeMillis()));
        Dialog offer = dialogWith("You have Free 70 Coins");
        assertNotNull(offer);
        // Created just now, so about 24 hours remain and the offer shows 23H : 59M.
        assertTrue(texts(offer.getWindow().getDecorView()).contains("Coins Expire in 23H : 59M"));
    }

    @Test
    public void backTwiceExits() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject());
        // The first press only warns; the second, which follows right after, closes the screen.
        main.onBackPressed();
        assertEquals("Press again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
