// Back-end replacement: stands in for the app's own server (not in the repository). In-memory state
// shared by the HTTP API (Api) and the realtime part (Realtime).
package com.ralrefen.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
    public static final SecureRandom RND = new SecureRandom();
    /** Profiles keyed by user_id: user_id, name, email, gender (0 male / 1 female), age, location,
     *  lang, image_urls [{url}], coins, stars, is_verified, vip, referral_code, xm_pass, created, and
     *  the realtime flags online, take_calls, dnd. */
    public final ConcurrentHashMap<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Sign-in ids ("g:", "fb:", "ph:" + id) to user_id. */
    public final ConcurrentHashMap<String, String> accounts = new ConcurrentHashMap<>();
    /** Phone number to its pending one-time code; the log keeps every code handed out. */
    public final ConcurrentHashMap<String, String> otps = new ConcurrentHashMap<>();
    public final List<String> otpLog = Collections.synchronizedList(new ArrayList<>());
    /** Last token issued, keyed user_id + "|" + action; the one before it under the key + "|previous". */
    public final ConcurrentHashMap<String, String> tokens = new ConcurrentHashMap<>();
    /** Messages (text, image, gift, call log) in order; each holds from, to, msg_id, time. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    /** Friendship state keyed "from|to" (from asked to): requested, accepted, declined. */
    public final ConcurrentHashMap<String, String> friendships = new ConcurrentHashMap<>();
    /** "from|to" pairs. */
    public final Set<String> likes = ConcurrentHashMap.newKeySet();
    public final Set<String> blocks = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    /** Call rejects received over the socket (direct_call_rejected payloads), in order. */
    public final List<JSONObject> rejects = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> callLogs = Collections.synchronizedList(new ArrayList<>());
    /** Gifts sent: from, to, gift_id, coins, time. */
    public final List<JSONObject> giftsSent = Collections.synchronizedList(new ArrayList<>());
    /** Live sessions keyed by host user_id: host, channel, token, started, last_credit, reports (mode-2 count). */
    public final ConcurrentHashMap<String, JSONObject> lives = new ConcurrentHashMap<>();
    /** Call log entries (also in callLogs) keyed by the app's call_id: log_id, caller, callee, kind,
     *  fee, charged, duration, connected, rating. */
    public final ConcurrentHashMap<String, JSONObject> calls = new ConcurrentHashMap<>();
    /** Phone verified on a device (device_uuid to phone) whose sign-up is still to come. */
    public final ConcurrentHashMap<String, String> phoneByDevice = new ConcurrentHashMap<>();
    /** Razorpay's record of captured payments: payment id to amount in paise. Only whoever plays
     *  Razorpay (a test) writes here; purCompleteRzr credits nothing without such a record. */
    public final ConcurrentHashMap<String, Integer> razorpayCaptured = new ConcurrentHashMap<>();
    /** Purchase ids (Play orderId / purchaseToken, Razorpay payment id) already credited. */
    public final Set<String> credited = ConcurrentHashMap.newKeySet();
    /** Restore requests for purchases whose credit the app could not confirm (sbmtRstrCns). */
    public final List<JSONObject> restoreRequests = Collections.synchronizedList(new ArrayList<>());
    /** Settings the sign-in replies carry; tests may change them (e.g. mq_on / xm_on to "1"). */
    public final JSONObject settings = new JSONObject();
    // Ids start at a random base so servers of parallel runs don't share XMPP accounts.
    private final AtomicInteger seq = new AtomicInteger(100000 + RND.nextInt(800000) * 1000);

    public Store() {
        try {
        // xm_host is the app's XMPP domain as well as its host, hence "localhost" (see Realtime).
        settings.put("mq_on", 0).put("xm_on", 0).put("xm_host", "localhost").put("xm_port", 5222)
                .put("mq_ps", "mqpass").put("call_rate_m", 20).put("call_rate_f", 30)
                .put("chrg_m", 0).put("chrg_f", 10).put("friend_coins", 20).put("min_stars", 100)
                .put("conv_ratio", 0.1).put("referral_coins", 50).put("ref_buy_coins", 20)
                .put("sign_up_coins", 100).put("ad_stars", 5).put("ads_per_day", 10).put("free_calls", 3)
                .put("trans_limit", 50).put("live_seconds", 3600).put("live_coins", 2)
                .put("prime_start_hour", 18).put("prime_end_hour", 23).put("prime_coins", 5)
                .put("prime_minutes", 10).put("prime_rate", 50).put("min_version", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSONObject.put without the checked JSONException of Android's org.json (keys are never null). */
    public static JSONObject set(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int nextId() { return seq.incrementAndGet(); }

    public static String randomToken() {
        byte[] b = new byte[12];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public JSONObject user(String id) { return id == null ? null : users.get(id); }

    public synchronized int coins(String id) {
        JSONObject u = user(id);
        return u == null ? 0 : u.optInt("coins");
    }

    /** Adds delta (may be negative) and returns the new balance. */
    public synchronized int addCoins(String id, int delta) {
        JSONObject u = user(id);
        if (u == null) return 0;
        int c = u.optInt("coins") + delta;
        set(u, "coins", c);
        return c;
    }

    /** Takes amount if the balance covers it; false (nothing taken) otherwise. */
    public synchronized boolean charge(String id, int amount) {
        JSONObject u = user(id);
        if (u == null || u.optInt("coins") < amount) return false;
        set(u, "coins", u.optInt("coins") - amount);
        return true;
    }

    public synchronized int addStars(String id, int delta) {
        JSONObject u = user(id);
        if (u == null) return 0;
        int s = u.optInt("stars") + delta;
        set(u, "stars", s);
        return s;
    }

    /** Per-minute rate of a call to user id: the user's own call_rate, else the rate of its gender. */
    public int callRate(String calleeId) {
        JSONObject u = user(calleeId);
        if (u != null && u.has("call_rate")) return u.optInt("call_rate");
        return settings.optInt(u != null && u.optInt("gender") == 1 ? "call_rate_f" : "call_rate_m");
    }

    public boolean blocked(String a, String b) { return blocks.contains(a + "|" + b) || blocks.contains(b + "|" + a); }

    public boolean friends(String a, String b) {
        return "accepted".equals(friendships.get(a + "|" + b)) || "accepted".equals(friendships.get(b + "|" + a));
    }

    /** Creates a user with the given profile keys and default values for the rest. */
    public synchronized JSONObject newUser(JSONObject p) throws JSONException {
        String id = String.valueOf(nextId());
        JSONObject u = new JSONObject();
        u.put("user_id", id).put("name", "").put("email", "").put("gender", 0).put("age", 18)
                .put("location", "US").put("lang", "en").put("image_urls", new JSONArray())
                .put("coins", settings.optInt("sign_up_coins")).put("stars", 0).put("is_verified", 0)
                .put("gender_fully_verified", 0).put("dob", "").put("has_mem", 0).put("mem_exp", 0L)
                .put("is_premium", 0).put("referral_code", "R" + id).put("xm_pass", randomToken().substring(0, 10))
                .put("created", System.currentTimeMillis()).put("online", 0).put("take_calls", 1).put("dnd", 0)
                .put("free_calls", settings.optInt("free_calls")).put("earned", 0).put("spent", 0).put("time_spend", 0)
                .put("reward_day", 0).put("last_reward_time", 0L);
        for (java.util.Iterator<String> k = p.keys(); k.hasNext(); ) { String key = k.next(); u.put(key, p.get(key)); }
        u.put("user_id", id);
        users.put(id, u);
        return u;
    }

    public static final String[][] GIFTS = {{"1", "Rose", "10"}, {"2", "Heart", "20"}, {"3", "Kiss", "30"},
            {"4", "Teddy", "50"}, {"5", "Cake", "80"}, {"6", "Ring", "100"}, {"7", "Crown", "200"}, {"8", "Car", "500"}};

    public static int giftCoins(String giftId) {
        for (String[] g : GIFTS) if (g[0].equals(giftId)) return Integer.parseInt(g[2]);
        return -1;
    }

    /** The gift list as the app reads it (GIFT_LIST: id, c). */
    public static JSONArray giftList() throws JSONException {
        JSONArray a = new JSONArray();
        for (String[] g : GIFTS) a.put(new JSONObject().put("id", g[0]).put("name", g[1]).put("c", Integer.parseInt(g[2])));
        return a;
    }

    public List<JSONObject> conversation(String a, String b) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (messages) {
            for (JSONObject m : messages) {
                String f = m.optString("from"), t = m.optString("to");
                if ((f.equals(a) && t.equals(b)) || (f.equals(b) && t.equals(a))) out.add(m);
            }
        }
        return out;
    }
}
