// Back-end replacement: stands in for the app's own server (not in the repository). The HTTP side:
// POST /api/?action_type=X with field send_data (CryptoUtil scheme), uploaded files at /files/,
// small pages at /pages/, and the one-time code log at /otp/ for a person running it.
package com.ralrefen.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Api {
    private static final long DAY = 86400000L;
    private final Store store;
    private final Realtime realtime;
    private final Path files;
    private final Map<String, Op> ops = new HashMap<>();

    interface Op { JSONObject run(Req r) throws Exception; }

    /** Ends an operation with status 0 and the message the app shows. */
    static final class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    /** One decoded request: the send_data fields, headers and uploaded files. */
    static final class Req {
        String action, hUser, hToken, host;
        final JSONObject f = new JSONObject();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String s(String k) {
            String v = f.optString(k, "").trim();
            return "null".equals(v) ? "" : v;
        }

        int i(String k, int d) {
            try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return d; }
        }
    }

    Api(Store store, Realtime realtime) throws IOException {
        this.store = store;
        this.realtime = realtime;
        this.files = Files.createTempDirectory("stubserver-files");
        files.toFile().deleteOnExit();
        register();
    }

    void mount(HttpServer http) {
        http.createContext("/api/", ex -> serve(ex, () -> api(ex)));
        http.createContext("/files/", ex -> serve(ex, () -> file(ex)));
        http.createContext("/pages/", ex -> serve(ex, () -> page(ex)));
        http.createContext("/otp/", ex -> serve(ex, () -> otp(ex)));
    }

    // ---------------------------------------------------------------- codec (CryptoUtil scheme)

    private static Cipher cipher(int mode) throws Exception {
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) k[i] = (byte) i;
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(k), "AES"));
        return c;
    }

    static String encrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String b64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(b64.trim())), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Body { byte[][] get() throws Exception; } // {content type, bytes}

    private void serve(HttpExchange ex, Body body) throws IOException {
        int code = 200;
        byte[][] out;
        try {
            out = body.get();
            if (out == null) { code = 404; out = new byte[][]{"text/plain".getBytes(), "Not found".getBytes()}; }
        } catch (Exception e) {
            code = 500;
            out = new byte[][]{"text/plain".getBytes(), String.valueOf(e).getBytes(StandardCharsets.UTF_8)};
        }
        ex.getResponseHeaders().set("Content-Type", new String(out[0], StandardCharsets.UTF_8));
        ex.sendResponseHeaders(code, out[1].length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out[1]); }
    }

    private static byte[][] text(String type, String s) {
        return new byte[][]{type.getBytes(), s.getBytes(StandardCharsets.UTF_8)};
    }

    private byte[][] api(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) return null;
        Req r = new Req();
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&"))
            if (kv.startsWith("action_type=")) r.action = URLDecoder.decode(kv.substring(12), StandardCharsets.UTF_8);
        r.hUser = ex.getRequestHeaders().getFirst("user_id");
        r.hToken = ex.getRequestHeaders().getFirst("token");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? StubServer.HOST + ":8090" : host;
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject out;
        try {
            if (type != null && type.startsWith("multipart/")) multipart(r, type, raw);
            else form(r, new String(raw, StandardCharsets.UTF_8));
            out = handle(r);
        } catch (Fail e) {
            out = new JSONObject().put("status", 0).put("message", e.getMessage());
        }
        return text("text/plain", encrypt(out.toString()));
    }

    private static void sendData(Req r, String value) throws Exception {
        try {
            JSONObject j = new JSONObject(decrypt(value));
            for (java.util.Iterator<String> k = j.keys(); k.hasNext(); ) { String key = k.next(); r.f.put(key, j.get(key)); }
        } catch (Exception e) {
            throw new Fail("Bad request");
        }
    }

    private static void form(Req r, String body) throws Exception {
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            String k = URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            if (k.equals("send_data")) sendData(r, v); else r.f.put(k, v);
        }
    }

    private static void multipart(Req r, String type, byte[] raw) throws Exception {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep), body = part.substring(sep + 4);
            if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                r.files.put(name.group(1), body.getBytes(StandardCharsets.ISO_8859_1));
                r.fileNames.put(name.group(1), file.group(1));
            } else {
                String v = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (name.group(1).equals("send_data")) sendData(r, v); else r.f.put(name.group(1), v);
            }
        }
    }

    /** Runs one operation: token rule, the work, then a fresh token on success. */
    JSONObject handle(Req r) throws Exception {
        JSONObject out;
        String key = (r.hUser == null ? "" : r.hUser) + "|" + r.action;
        String last = store.tokens.get(key);
        try {
            Op op = ops.get(r.action);
            if (op == null) throw new Fail("Unknown action");
            // Two requests of one action may be in flight at once (both rank tabs open together):
            // the token the last one replaced is still taken.
            if (r.hToken != null && !r.hToken.isEmpty() && last != null && !last.equals(r.hToken)
                    && !r.hToken.equals(store.tokens.get(key + "|previous")))
                throw new Fail("Session expired");
            out = op.run(r);
        } catch (Fail e) {
            out = new JSONObject().put("status", 0).put("message", e.getMessage());
        } catch (Exception e) {
            out = new JSONObject().put("status", 0).put("message", "Server error: " + e.getMessage());
        }
        if (out.optInt("status") == 1) {
            String t = Store.randomToken();
            out.put("token", t);
            if (r.hToken != null) synchronized (store.tokens) {
                String replaced = store.tokens.put(key, t);
                if (replaced != null) store.tokens.put(key + "|previous", replaced);
            }
        }
        return out;
    }

    private byte[][] file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path p = files.resolve(name).normalize();
        if (name.isEmpty() || !p.startsWith(files) || !Files.isRegularFile(p)) return null;
        String type = Files.probeContentType(p);
        return new byte[][]{(type == null ? "application/octet-stream" : type).getBytes(), Files.readAllBytes(p)};
    }

    private static final Map<String, String[]> PAGES = Map.of(
            "privacy.html", new String[]{"Privacy Policy", "This local server keeps accounts, messages and files in memory only, on this machine, and deletes them when it stops."},
            "terms.html", new String[]{"Terms of Use", "Be respectful. Coins are spent on calls and gifts at the rates shown in the app; purchases are credited once paid."},
            "support.html", new String[]{"Support", "Write to the team running this server. Reports and blocks you send from the app are kept with your account."},
            "help.html", new String[]{"Help Centre and Earnings", "Verified users earn points for calls and gifts they receive; rankings show them. Prime time adds coins to users who take calls."});

    private byte[][] page(HttpExchange ex) {
        String[] p = PAGES.get(ex.getRequestURI().getPath().substring("/pages/".length()));
        return p == null ? null : text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p[0]
                + "</title></head><body><h1>" + p[0] + "</h1><p>" + p[1] + "</p></body></html>");
    }

    private byte[][] otp(HttpExchange ex) {
        String phone = ex.getRequestURI().getPath().substring("/otp/".length()).trim();
        if (phone.isEmpty()) {
            synchronized (store.otpLog) { return text("text/plain", String.join("\n", store.otpLog) + "\n"); }
        }
        String code = store.otps.get(phone);
        return code == null ? null : text("text/plain", code);
    }

    // ---------------------------------------------------------------- shared helpers

    private static JSONObject ok() throws Exception { return new JSONObject().put("status", 1); }

    private JSONObject user(Req r, String field) throws Exception {
        JSONObject u = store.user(r.s(field));
        if (u == null) throw new Fail("Unknown user");
        return u;
    }

    private String link(Req r, String page) { return "http://" + r.host + "/pages/" + page; }

    private static String image(JSONObject u) throws Exception {
        JSONArray a = u.optJSONArray("image_urls");
        return a != null && a.length() > 0 ? a.optJSONObject(0).optString("url") : "";
    }

    private static boolean live(Store s, String id) { return s.lives.containsKey(id); }

    /** A user as the list screens read one. */
    private JSONObject card(JSONObject u) throws Exception {
        String id = u.optString("user_id");
        return new JSONObject().put("user_id", id).put("name", u.optString("name")).put("gender", u.optInt("gender"))
                .put("age", u.optInt("age")).put("location", u.optString("location")).put("profile_image", image(u))
                .put("is_verified", u.optInt("is_verified")).put("call_rate", store.callRate(id)).put("lang", u.optString("lang"))
                .put("online", live(store, id) ? 2 : u.optInt("online")).put("is_lv", live(store, id) ? 1 : 0).put("vd_url", "")
                .put("joining", u.optLong("created") / 1000);
    }

    private List<JSONObject> others(String self, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : store.users.values()) {
            String id = u.optString("user_id");
            if (!id.equals(self) && !store.blocked(self, id) && keep.test(u)) out.add(u);
        }
        return out;
    }

    private JSONArray page(List<JSONObject> list, int page, int size) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, page - 1) * size; i < list.size() && a.length() < size; i++) a.put(card(list.get(i)));
        return a;
    }

    private static String today() { return LocalDate.now().toString(); }

    /** A per-day counter kept on the user (reset when the day changes). */
    private static int daily(JSONObject u, String name) throws Exception {
        if (!today().equals(u.optString(name + "_day"))) u.put(name + "_day", today()).put(name, 0);
        return u.optInt(name);
    }

    private static int ageOf(String dob) {
        try {
            String[] p = dob.split("/");
            LocalDate d = LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            return java.time.Period.between(d, LocalDate.now()).getYears();
        } catch (Exception e) {
            return 18;
        }
    }

    private String saveFile(Req r, String user) throws Exception {
        if (r.files.isEmpty()) throw new Fail("No file");
        String part = r.files.keySet().iterator().next();
        String orig = r.fileNames.getOrDefault(part, "file");
        String ext = orig.contains(".") ? orig.substring(orig.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : "";
        String name = user + "_" + store.nextId() + "_" + Store.randomToken().substring(0, 8) + ext;
        Files.write(files.resolve(name), r.files.get(part));
        return "http://" + r.host + "/files/" + name;
    }

    // ---------------------------------------------------------------- settings and sign-in replies

    private JSONArray rewardValues() throws Exception {
        JSONArray a = new JSONArray();
        for (int p : new int[]{10, 20, 30, 40, 50, 60, 100}) a.put(new JSONObject().put("points", p));
        return a;
    }

    private static final Object[][] PACKS = { // transaction_id, coins, USD, INR, first_buy
            {"coins_offer_150", 150, "0.49", "39", 1}, {"coins_100", 100, "0.99", "79", 0}, {"coins_550", 550, "4.99", "399", 0},
            {"coins_1200", 1200, "9.99", "799", 0}, {"coins_2600", 2600, "19.99", "1599", 0}};
    private static final Object[][] PLANS = {{"vip_7", "2.99", "Weekly VIP", 7}, {"vip_30", "9.99", "Monthly VIP", 30}};
    private static final Object[][] RZR = {{"rzr_coins_120", 120, "79"}, {"rzr_coins_650", 650, "399"}, {"rzr_coins_1400", 1400, "799"}};

    private JSONArray coinList(JSONObject u) throws Exception {
        JSONArray a = new JSONArray();
        JSONArray bought = u.optJSONArray("bought");
        for (Object[] p : PACKS) {
            boolean used = (int) p[4] == 1 && bought != null && bought.toString().contains("\"" + p[0] + "\"");
            a.put(new JSONObject().put("transaction_id", p[0]).put("coins", p[1]).put("total_price", p[2]).put("inr_price", p[3])
                    .put("first_buy", p[4]).put("offer", (int) p[4] == 1 ? "50% extra" : "").put("offer_buy", p[4])
                    .put("offer_buy_eligibility", used ? 0 : 1).put("offer_buy_message", used ? "You have already used this offer" : ""));
        }
        return a;
    }

    private static JSONArray memPlans() throws Exception {
        JSONArray a = new JSONArray();
        for (Object[] p : PLANS) a.put(new JSONObject().put("transaction_id", p[0]).put("price", p[1]).put("title", p[2]).put("days", p[3]));
        return a;
    }

    private static JSONObject subStatus(JSONObject u) throws Exception {
        boolean on = u.optLong("mem_exp") > System.currentTimeMillis();
        return new JSONObject().put("has_mem", on ? 1 : 0).put("mem_exp", on ? u.optLong("mem_exp") : 0L);
    }

    private JSONObject ext(Req r) throws Exception {
        return new JSONObject().put("ext_prch", 1).put("discount", "20").put("url", link(r, "support.html"))
                .put("method", store.settings.optString("str_method", "r")); // "r" Razorpay, "g" Play
    }

    private JSONObject appUpdate(Req r) throws Exception {
        boolean old = r.i("cur_usr_v", Integer.MAX_VALUE) < store.settings.optInt("min_version");
        return new JSONObject().put("update", old ? 1 : 0).put("notice", old ? "Please update the app to go on." : "")
                .put("link", link(r, "support.html"));
    }

    /** The reply of every sign-in (checkGAccount, checkFbAccount, userInfoPut*, userInfoGet, submitOtp). */
    private JSONObject session(JSONObject u, Req r) throws Exception {
        String id = u.optString("user_id");
        realtime.ensureXmppAccount(id, u.optString("xm_pass"));
        JSONObject st = store.settings;
        return ok().put("user_type", "old").put("user_id", id).put("coins", store.coins(id)).put("time_spend", u.optInt("time_spend"))
                .put("age", u.optInt("age")).put("is_verified", u.optInt("is_verified"))
                .put("gender_fully_verified", u.optInt("gender_fully_verified")).put("gender", String.valueOf(u.optInt("gender")))
                .put("country", u.optString("location")).put("birthday", u.optString("dob")).put("name", u.optString("name"))
                .put("email", u.optString("email")).put("reward_values", rewardValues()).put("images", u.optJSONArray("image_urls"))
                .put("support", link(r, "support.html")).put("help_centr", link(r, "help.html"))
                .put("privacy", link(r, "privacy.html")).put("terms", link(r, "terms.html"))
                .put("mtch_cl_open", 1).put("free_valid", u.optLong("created") + DAY)
                .put("mq_on", st.optInt("mq_on")).put("mq_ps", st.optString("mq_ps")).put("coin_list", coinList(u))
                .put("mem_plans", memPlans()).put("sub_status", subStatus(u)).put("gifts", Store.giftList())
                .put("chrg", new JSONObject().put("m", st.optInt("chrg_m")).put("f", st.optInt("chrg_f")))
                .put("trans_limit", st.optInt("trans_limit")).put("is_premium", u.optInt("is_premium"))
                .put("is_spcl", u.optInt("gender") == 1 && u.optInt("is_verified") == 1 ? 1 : 0)
                .put("fr_cl_on", u.optInt("take_calls")).put("fr_cl", u.optInt("free_calls"))
                .put("agr_cl_open", 1).put("agr_id", "stub-agora-app")
                .put("xm_on", st.optInt("xm_on")).put("xm_host", st.optString("xm_host"))
                .put("xm_port", String.valueOf(st.optInt("xm_port"))).put("xm_pass", u.optString("xm_pass"))
                .put("ext_prch_det", ext(r)).put("app_update", appUpdate(r));
    }

    private JSONObject signIn(String account, Req r) throws Exception {
        String id = account == null ? null : store.accounts.get(account);
        JSONObject u = store.user(id);
        if (u == null) return new JSONObject().put("status", 2).put("message", "New user, please sign up");
        if (!r.s("device_uuid").isEmpty()) u.put("device", r.s("device_uuid"));
        return session(u, r);
    }

    /** Sign-up (userInfoPutGoogle / userInfoPutFb / userInfoPut): the account id decides who signs up. */
    private JSONObject signUp(Req r, String prefix, String field) throws Exception {
        String device = r.s("device_uuid");
        String account = r.s(field).isEmpty() ? null : prefix + r.s(field);
        String phone = !r.s("phone").isEmpty() ? r.s("phone") : store.phoneByDevice.get(device);
        if (account == null && phone != null) account = "ph:" + phone;
        if (account == null) throw new Fail("Sign in first");
        JSONObject u;
        synchronized (store) {
            u = store.user(store.accounts.get(account));
            if (u == null) {
                JSONObject p = new JSONObject().put("name", r.s("name").isEmpty() ? "Guest" : r.s("name"))
                        .put("email", r.s("mail_id")).put("gender", r.i("sex", 0) == 1 ? 1 : 0).put("dob", r.s("dob"))
                        .put("age", ageOf(r.s("dob"))).put("location", r.s("country").toUpperCase())
                        .put("lat", r.s("lat")).put("lng", r.s("long")).put("device", device);
                String img = r.s("profile_image");
                JSONArray imgs = new JSONArray();
                if (img.startsWith("http")) imgs.put(new JSONObject().put("id", String.valueOf(store.nextId())).put("url", img).put("img_stat", 1));
                p.put("image_urls", imgs);
                u = store.newUser(p);
                store.accounts.put(account, u.optString("user_id"));
                if (phone != null && account.startsWith("ph:")) store.phoneByDevice.remove(device);
                if (!r.s("ref_id").isEmpty()) referral(u, r.s("ref_id"));
            }
        }
        return session(u, r);
    }

    /** Links u to the inviter named by code (user id or referral code); both get the referral coins. */
    private boolean referral(JSONObject u, String code) throws Exception {
        String me = u.optString("user_id");
        JSONObject inviter = store.user(code);
        if (inviter == null)
            for (JSONObject x : store.users.values()) if (x.optString("referral_code").equalsIgnoreCase(code)) inviter = x;
        if (inviter == null || inviter.optString("user_id").equals(me) || u.has("ref_by")) return false;
        u.put("ref_by", inviter.optString("user_id"));
        int c = store.settings.optInt("referral_coins");
        store.addCoins(me, c);
        store.addCoins(inviter.optString("user_id"), c);
        return true;
    }

    // ---------------------------------------------------------------- coins for calls and gifts

    /** The call log entry of call_id (new if unknown). */
    private JSONObject callLog(String callId, String caller, String callee, String kind) throws Exception {
        synchronized (store.calls) {
            String key = callId.isEmpty() ? caller + ">" + callee + "@" + System.currentTimeMillis() : callId;
            JSONObject c = store.calls.get(key);
            if (c == null) {
                c = new JSONObject().put("log_id", String.valueOf(store.nextId())).put("call_id", key).put("caller", caller)
                        .put("callee", callee).put("kind", kind).put("fee", 0).put("charged", 0).put("duration", 0)
                        .put("connected", 0).put("time", System.currentTimeMillis());
                store.calls.put(key, c);
                store.callLogs.add(c);
            }
            return c;
        }
    }

    private JSONObject logById(String logId) throws Exception {
        synchronized (store.callLogs) {
            for (JSONObject c : store.callLogs) if (c.optString("log_id").equals(logId)) return c;
        }
        return null;
    }

    /** Takes amount from payer for a call or gift; the receiver earns points (rankings). */
    private void pay(String payer, String receiver, int amount) throws Exception {
        if (!store.charge(payer, amount)) throw new Fail("Not enough coins");
        synchronized (store) {
            JSONObject p = store.user(payer), q = store.user(receiver);
            p.put("spent", p.optInt("spent") + amount);
            if (q != null) q.put("earned", q.optInt("earned") + amount);
        }
    }

    /** chargeForMtchCall / chargeForCall / chargeForPreCall / chargeForRandom: one minute of a call. */
    private JSONObject chargeMinute(Req r, String kind) throws Exception {
        String payer = user(r, "user_id").optString("user_id"), peer = r.s("profile_id");
        if (store.user(peer) == null) throw new Fail("Unknown user");
        int rate = store.callRate(peer);
        JSONObject log = r.i("calling_start", 0) == 1 || logById(r.s("log_id")) == null
                ? callLog(r.s("call_id"), kind.equals("pre") ? peer : payer, kind.equals("pre") ? payer : peer, kind)
                : logById(r.s("log_id"));
        int amount = r.i("calling_start", 0) == 1 ? Math.max(0, rate - log.optInt("fee")) : rate;
        pay(payer, peer, amount);
        log.put("charged", log.optInt("charged") + amount).put("connected", 1);
        return ok().put("points", store.coins(payer)).put("coins", store.coins(payer)).put("log_id", log.optString("log_id"));
    }

    /** callDiscnt / callDiscntMtch / callPreDiscnt / matchDiscnt: one side reports the end of a call. */
    private JSONObject callEnd(Req r, String kind) throws Exception {
        String self = user(r, "user_id").optString("user_id"), peer = r.s("profile_id");
        boolean caller = r.i("is_caller", 1) == 1;
        JSONObject log = callLog(r.s("call_id"), caller ? self : peer, caller ? peer : self, kind);
        int secs = Math.max(0, r.i("duration", 0));
        synchronized (store) {
            if (secs > log.optInt("duration")) {
                for (String u : new String[]{self, peer}) {
                    JSONObject x = store.user(u);
                    if (x != null) x.put("time_spend", x.optInt("time_spend") + secs - log.optInt("duration"));
                }
                log.put("duration", secs);
            }
            if (r.i("is_connected", 0) == 1) log.put("connected", 1);
            log.put("ended_by", r.i("self_disc", 0) == 1 ? self : log.optString("ended_by", peer));
        }
        return ok().put("coins", store.coins(self)).put("log_id", log.optString("log_id"));
    }

    /** Stores a chat message and hands it to realtime for live delivery. */
    private JSONObject message(String from, String to, int type, String text, int isConv, String conv) throws Exception {
        if (store.user(from) == null || store.user(to) == null) throw new Fail("Unknown user");
        if (store.blocked(from, to)) throw new Fail("You can not message this user");
        JSONObject m = new JSONObject().put("msg_id", store.nextId()).put("from", from).put("to", to).put("type", type)
                .put("message", text).put("is_converted", isConv).put("converted_message", conv).put("time", System.currentTimeMillis());
        store.messages.add(m);
        realtime.deliverMessage(to, m);
        return m;
    }

    private JSONObject gift(Req r, boolean asMessage) throws Exception {
        String from = user(r, "gift_from").optString("user_id"), to = r.s("gift_to"), id = r.s("gift_id");
        int price = Store.giftCoins(id);
        if (price < 0) throw new Fail("Unknown gift");
        if (store.user(to) == null) throw new Fail("Unknown user");
        if (store.blocked(from, to)) throw new Fail("You can not send gifts to this user");
        pay(from, to, price);
        store.addCoins(to, price * 60 / 100); // the receiver's app adds 60 % of the value too
        store.giftsSent.add(new JSONObject().put("from", from).put("to", to).put("gift_id", id).put("coins", price)
                .put("time", System.currentTimeMillis()));
        JSONObject out = ok().put("points", store.coins(from)).put("coins", store.coins(from));
        if (asMessage) out.put("msg_id", message(from, to, 6, id, 0, "").optInt("msg_id"));
        return out;
    }

    // ---------------------------------------------------------------- purchases

    /**
     * Parses Play purchase data; only a purchased state (0) of a known product, signed by Play,
     * counts as paid.
     */
    private JSONObject playPaid(Req r) throws Exception {
        JSONObject p;
        try { p = new JSONObject(r.s("p_data")); } catch (Exception e) { throw new Fail("Invalid purchase data"); }
        if (p.optInt("purchaseState", -1) != 0 || !signedByPlay(r.s("p_data"), r.s("sign"))) throw new Fail("Purchase is not paid");
        String order = p.optString("orderId", p.optString("purchaseToken"));
        if (order.isEmpty()) throw new Fail("Invalid purchase data");
        if (!store.credited.add("play:" + order)) throw new Fail("Purchase already credited");
        return p;
    }

    /**
     * Play signs purchase data with the app's key (SHA1withRSA). Its public half is the setting
     * play_public_key (Base64, X.509); with none set, no signature is taken.
     */
    private boolean signedByPlay(String data, String sign) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(store.settings.getString("play_public_key")))));
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    /** Credits product sku (coin pack or VIP plan) to u. */
    private void credit(JSONObject u, String sku) throws Exception {
        String id = u.optString("user_id");
        int coins = -1;
        for (Object[] p : PACKS) if (p[0].equals(sku)) coins = (int) p[1];
        for (Object[] p : RZR) if (p[0].equals(sku)) coins = (int) p[1];
        for (Object[] p : PLANS)
            if (p[0].equals(sku)) {
                long from = Math.max(System.currentTimeMillis(), u.optLong("mem_exp"));
                u.put("mem_exp", from + (int) p[3] * DAY);
                coins = 0;
            }
        if (coins < 0) throw new Fail("Unknown product");
        store.addCoins(id, coins);
        synchronized (store) {
            JSONArray bought = u.optJSONArray("bought");
            if (bought == null) u.put("bought", bought = new JSONArray());
            if (bought.length() == 0 && u.has("ref_by")) store.addCoins(u.optString("ref_by"), store.settings.optInt("ref_buy_coins"));
            bought.put(sku);
            u.put("is_premium", 1);
        }
        store.purchases.add(new JSONObject().put("user_id", id).put("sku", sku).put("coins", coins).put("time", System.currentTimeMillis()));
    }

    // ---------------------------------------------------------------- friendship

    private String friendState(String me, String other) {
        String mine = store.friendships.get(me + "|" + other), theirs = store.friendships.get(other + "|" + me);
        if ("accepted".equals(mine) || "accepted".equals(theirs)) return "accepted";
        if ("declined".equals(mine)) return "decline1";   // the other declined my request
        if ("declined".equals(theirs)) return "decline2"; // I declined the other's request
        if ("requested".equals(theirs)) return "waiting"; // their request waits for my answer
        if ("requested".equals(mine)) return "requested";
        return null;
    }

    private JSONArray friendsOf(String me, String state) throws Exception {
        List<JSONObject> list = others(me, u -> state.equals(friendState(me, u.optString("user_id"))));
        return page(list, 1, Integer.MAX_VALUE);
    }

    // ---------------------------------------------------------------- prime time

    private long primeAt(int hour) {
        return LocalDateTime.of(LocalDate.now(), LocalTime.of(Math.min(hour, 23), hour > 23 ? 59 : 0))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private JSONObject prime(JSONObject u) throws Exception {
        String id = u.optString("user_id");
        long since = System.currentTimeMillis() - DAY;
        int missed = 0, taken = 0;
        synchronized (store.messages) {
            for (JSONObject m : store.messages)
                if (m.optInt("type") == 2 && id.equals(m.optString("to")) && m.optLong("time") > since
                        && List.of("ring_time_out", "user_busy", "user_not_available", "caller_disconnect").contains(m.optString("message"))) missed++;
        }
        synchronized (store.callLogs) {
            for (JSONObject c : store.callLogs)
                if (id.equals(c.optString("callee")) && c.optInt("connected") == 1 && c.optLong("time") > since) taken++;
        }
        JSONObject st = store.settings;
        return ok().put("coins", store.coins(id)).put("prime_coins", daily(u, "prime_coins")).put("missed_calls_today", missed)
                .put("call_receive_rate", missed + taken == 0 ? 100 : taken * 100 / (missed + taken))
                .put("banned_type", 0).put("unbanned_time", 0L).put("prime_time_feature_enabled", 1)
                .put("prime_time_feature_coins", st.optInt("prime_coins")).put("prime_time_feature_duration", st.optInt("prime_minutes"))
                .put("prime_time_feature_receive_rate", st.optInt("prime_rate"))
                .put("prime_time_feature_start_time", primeAt(st.optInt("prime_start_hour")))
                .put("prime_time_feature_end_time", primeAt(st.optInt("prime_end_hour")));
    }

    // ---------------------------------------------------------------- the operations

    private void op(String name, Op op) { ops.put(name, op); }

    private void register() {
        // Accounts and sign-in.
        op("checkGAccount", r -> signIn(r.s("google_id").isEmpty() ? null : "g:" + r.s("google_id"), r));
        op("checkFbAccount", r -> signIn(r.s("fb_id").isEmpty() ? null : "fb:" + r.s("fb_id"), r));
        op("userInfoPutGoogle", r -> signUp(r, "g:", "google_id"));
        op("userInfoPutFb", r -> signUp(r, "fb:", "fb_id"));
        op("userInfoPut", r -> {
            if (store.user(r.s("user_id")) == null) return signUp(r, "ph:", "phone");
            JSONObject u = user(r, "user_id");
            if (!r.s("name").isEmpty()) u.put("name", r.s("name"));
            if (!r.s("dob").isEmpty()) u.put("dob", r.s("dob")).put("age", ageOf(r.s("dob")));
            if (!r.s("country").isEmpty()) u.put("location", r.s("country").toUpperCase());
            return session(u, r);
        });
        op("userInfoGet", r -> {
            JSONObject u = user(r, "user_id");
            if (!r.s("device_uuid").isEmpty()) u.put("device", r.s("device_uuid"));
            return session(u, r);
        });
        op("verifyPhone", r -> {
            String phone = r.s("phone");
            if (!phone.matches("\\+?[0-9]{6,16}")) throw new Fail("Invalid phone number");
            String code = String.valueOf(10000 + Store.RND.nextInt(90000));
            store.otps.put(phone, code);
            String line = java.time.LocalTime.now().withNano(0) + " one-time code for " + phone + ": " + code;
            store.otpLog.add(line);
            System.out.println("[stubserver] " + line);
            return ok();
        });
        op("submitOtp", r -> {
            String phone = r.s("phone");
            if (r.s("otp").isEmpty() || !r.s("otp").equals(store.otps.get(phone))) throw new Fail("Invalid OTP");
            store.otps.remove(phone);
            JSONObject u = store.user(store.accounts.get("ph:" + phone));
            if (u != null) return session(u, r);
            store.phoneByDevice.put(r.s("device_uuid"), phone);
            return ok().put("user_type", "new");
        });
        op("submitReferralCode", r -> {
            JSONObject u = user(r, "user_id");
            synchronized (store) {
                if (!referral(u, r.s("referral_code"))) throw new Fail("Invalid referral code");
            }
            return ok().put("total_coins", store.coins(u.optString("user_id")));
        });
        op("setFireTok", r -> {
            JSONObject u = user(r, "user_id");
            u.put("fir_token", r.s("fir_token"));
            if (!r.s("lang").isEmpty()) u.put("lang", r.s("lang"));
            if (!r.s("usr_lat").isEmpty()) u.put("lat", r.s("usr_lat")).put("lng", r.s("usr_lng"));
            if (!r.s("usr_country").isEmpty()) u.put("country", r.s("usr_country"));
            return ok().put("coins", store.coins(u.optString("user_id")));
        });
        op("setBgStatus", r -> {
            user(r, "user_id").put("bg_status", r.i("bg_status", 0));
            return ok();
        });
        op("vrsnChk", r -> {
            JSONObject u = user(r, "user_id");
            return ok().put("coins", store.coins(u.optString("user_id"))).put("is_verified", u.optInt("is_verified"))
                    .put("urls", new JSONArray().put(link(r, "help.html"))).put("agr_cl_open", 1).put("mtch_cl_open", 1)
                    .put("app_update", appUpdate(r));
        });
        op("getCnctUrls", r -> ok().put("support", link(r, "support.html")).put("help_centr", link(r, "help.html"))
                .put("privacy", link(r, "privacy.html")).put("terms", link(r, "terms.html")));
        op("genderConnect", r -> {
            JSONObject u = user(r, "user_id");
            String g = !r.s("p_gender").isEmpty() ? r.s("p_gender") : r.s("mode");
            u.put("p_gender", g);
            return ok().put("coins", store.coins(u.optString("user_id")));
        });

        // Profile and photos.
        op("updateName", r -> {
            String name = r.s("name");
            if (name.length() < 3 || name.length() > 15) throw new Fail("Name must have 3 to 15 characters");
            user(r, "user_id").put("name", name);
            return ok();
        });
        op("uploadProfileImage", r -> {
            JSONObject u = user(r, "user_id");
            String url = saveFile(r, u.optString("user_id"));
            synchronized (store) {
                JSONArray imgs = u.getJSONArray("image_urls");
                for (int i = 0; i < imgs.length(); i++)
                    if (!r.s("img_id").isEmpty() && imgs.getJSONObject(i).optString("id").equals(r.s("img_id"))) {
                        imgs.getJSONObject(i).put("url", url);
                        return ok().put("image", imgs.getJSONObject(i));
                    }
                if (imgs.length() >= 6) throw new Fail("No free photo slot");
                JSONObject img = new JSONObject().put("id", String.valueOf(store.nextId())).put("url", url).put("img_stat", 1);
                imgs.put(img);
                return ok().put("image", img).put("images", imgs);
            }
        });
        op("removeUsrImg", r -> {
            JSONObject u = user(r, "user_id");
            synchronized (store) {
                JSONArray imgs = u.getJSONArray("image_urls");
                for (int i = 0; i < imgs.length(); i++)
                    if (imgs.getJSONObject(i).optString("id").equals(r.s("img_id"))) {
                        imgs.remove(i);
                        return ok().put("images", imgs);
                    }
            }
            throw new Fail("Photo not found");
        });
        op("faceUploads", r -> {
            JSONObject u = user(r, "user_id");
            String url = saveFile(r, u.optString("user_id"));
            synchronized (store) {
                JSONArray faces = u.optJSONArray("faces");
                if (faces == null) u.put("faces", faces = new JSONArray());
                faces.put(url);
            }
            return ok();
        });
        op("requestToVerify", r -> {
            JSONObject u = user(r, "user_id");
            String code = r.s("token"), dev = u.optString("device"), token = "";
            if (!dev.isEmpty()) { // apiv: SHA-256 hex of reverse(device id chars picked by the code's digits + code + action)
                try {
                    for (char c : code.toCharArray()) token += dev.charAt(c - '1');
                } catch (Exception e) {
                    throw new Fail("Invalid request");
                }
                byte[] h = MessageDigest.getInstance("SHA-256").digest(new StringBuilder(token + code + "requestToVerify")
                        .reverse().toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : h) hex.append(String.format("%02x", b));
                if (!hex.toString().equals(r.s("apiv"))) throw new Fail("Invalid request");
            }
            u.put("verify_video", saveFile(r, u.optString("user_id")));
            if (u.optInt("is_verified") != 1) u.put("is_verified", 2); // pending until someone reviews the video
            return ok().put("is_verified", u.optInt("is_verified"));
        });
        op("otherUserInfo", r -> {
            String me = user(r, "user_id").optString("user_id");
            JSONObject p = user(r, "profile_id");
            String pid = p.optString("user_id");
            if (store.blocked(me, pid)) throw new Fail("User not available");
            JSONArray imgs = new JSONArray();
            JSONArray src = p.optJSONArray("image_urls");
            for (int i = 0; src != null && i < src.length(); i++)
                if (src.getJSONObject(i).optInt("img_stat") == 1) imgs.put(src.getJSONObject(i).optString("url"));
            Map<String, Integer> counts = new LinkedHashMap<>();
            synchronized (store.giftsSent) {
                for (JSONObject g : store.giftsSent) if (pid.equals(g.optString("to"))) counts.merge(g.optString("gift_id"), 1, Integer::sum);
            }
            JSONArray gifts = new JSONArray();
            for (Map.Entry<String, Integer> g : counts.entrySet()) gifts.put(new JSONObject().put("gift_id", g.getKey()).put("quantity", g.getValue()));
            int likes = 0;
            for (String l : store.likes) if (l.endsWith("|" + pid)) likes++;
            return ok().put("images", imgs).put("gifts", gifts).put("has_liked", store.likes.contains(me + "|" + pid) ? 1 : 0)
                    .put("total_likes", likes).put("cl_rt", store.callRate(pid)).put("profile", card(p));
        });

        // Likes, friends, blocks, reports.
        op("updateUserLike", r -> {
            String from = user(r, "like_from").optString("user_id"), to = user(r, "like_to").optString("user_id");
            if (from.equals(to)) throw new Fail("You can not like yourself");
            String key = from + "|" + to;
            boolean liked;
            if (r.s("from_act").isEmpty() && store.likes.contains(key)) { store.likes.remove(key); liked = false; }
            else { store.likes.add(key); liked = true; realtime.send(to, "received_like", from); }
            return ok().put("has_liked", liked ? 1 : 0);
        });
        op("getLikers", r -> {
            String me = user(r, "user_id").optString("user_id");
            return ok().put("users", page(others(me, u -> store.likes.contains(u.optString("user_id") + "|" + me)), 1, 100));
        });
        op("getUserLikes", r -> {
            String me = user(r, "user_id").optString("user_id");
            JSONArray a = page(others(me, u -> store.likes.contains(u.optString("user_id") + "|" + me)), 1, 100);
            return ok().put("users", a).put("total_likes", a.length());
        });
        op("manageFriendship", r -> {
            String me = user(r, "request_from").optString("user_id");
            JSONObject other = user(r, "request_to");
            String to = other.optString("user_id");
            if (me.equals(to) || store.blocked(me, to)) throw new Fail("User not available");
            String state;
            synchronized (store) {
                state = friendState(me, to);
                String answer = r.s("req_act"); // the chat screen's Accept / Decline
                if ("waiting".equals(state) && answer.equals("accept")) store.friendships.put(to + "|" + me, state = "accepted");
                else if ("waiting".equals(state) && answer.equals("decline")) { store.friendships.put(to + "|" + me, "declined"); state = "decline2"; }
                else if (state == null) {
                    if (!store.charge(me, store.settings.optInt("friend_coins"))) state = "coins_low";
                    else { store.friendships.put(me + "|" + to, "requested"); state = "requested"; }
                }
            }
            return ok().put("action", state).put("lang", other.optString("lang")).put("mq_on", store.settings.optInt("mq_on"))
                    .put("xm_on", store.settings.optInt("xm_on")).put("coins", store.coins(me));
        });
        op("manageFriendList", r -> ok().put("users", friendsOf(user(r, "user_id").optString("user_id"), "accepted")));
        op("userBlock", r -> {
            String me = user(r, "blocking_user").optString("user_id"), other = user(r, "blocked_user").optString("user_id");
            if (r.i("blocked", 1) == 1) store.blocks.add(me + "|" + other); else store.blocks.remove(me + "|" + other);
            return ok();
        });
        op("blockList", r -> {
            String me = user(r, "user_id").optString("user_id");
            JSONArray a = new JSONArray();
            for (String b : store.blocks)
                if (b.startsWith(me + "|") && store.user(b.substring(me.length() + 1)) != null) a.put(card(store.user(b.substring(me.length() + 1))));
            return ok().put("users", a);
        });
        op("userReport", r -> {
            String me = user(r, "reporting_user").optString("user_id"), other = user(r, "reported_user").optString("user_id");
            store.reports.add(new JSONObject().put("from", me).put("user", other).put("reason", r.i("reason", 0))
                    .put("time", System.currentTimeMillis()));
            return ok();
        });

        // Messages, gifts, translation.
        Op send = r -> {
            String from = user(r, "sender_user_id").optString("user_id");
            JSONObject m = message(from, r.s("receiver_user_id"), r.i("message_type", 0), r.s("real_msg"),
                    r.i("is_convert", 0), r.s("converted_msg"));
            return ok().put("msg_id", m.optInt("msg_id")).put("time", m.optLong("time"));
        };
        op("sendConvData", send);
        op("sendVbMessage", send);
        op("spclMsgLog", send);
        op("sendConvImg", r -> {
            String from = user(r, !r.s("sender_user_id").isEmpty() ? "sender_user_id" : "user_id").optString("user_id");
            String to = !r.s("receiver_user_id").isEmpty() ? r.s("receiver_user_id") : r.s("profile_id");
            String url = saveFile(r, from);
            JSONObject m = message(from, to, 1, url, 0, "");
            return ok().put("url", url).put("img", url).put("msg_id", m.optInt("msg_id")).put("time", m.optLong("time"));
        });
        op("sendingGift", r -> gift(r, false));
        op("sendingGiftMsg", r -> gift(r, true));
        op("getConvTxt", r -> {
            user(r, "user_id");
            String lang = r.s("lang").isEmpty() ? "en" : r.s("lang");
            return ok().put("txt", "[" + lang + "] " + r.s("txt"));
        });

        // Coins, stores, purchases.
        Op balance = r -> {
            JSONObject u = user(r, "user_id");
            return ok().put("coins", store.coins(u.optString("user_id"))).put("stars", u.optInt("stars"))
                    .put("coin_list", coinList(u)).put("sub_status", subStatus(u)).put("ext_prch_det", ext(r));
        };
        op("currentPoints", balance);
        op("getCurrentCoins", balance);
        op("getPrcLstRzr", r -> {
            JSONObject u = user(r, "user_id");
            JSONArray list = new JSONArray();
            for (Object[] p : RZR)
                list.put(new JSONObject().put("transaction_id", p[0]).put("coins", p[1]).put("total_price", p[2]).put("offer", "")
                        .put("offer_buy", 0).put("offer_buy_eligibility", 1).put("offer_buy_message", ""));
            return ok().put("key_id", "rzp_stub_local").put("list", list).put("crnc", "INR").put("coins", store.coins(u.optString("user_id")));
        });
        op("purComplete", r -> {
            JSONObject u = user(r, "user_id");
            credit(u, playPaid(r).optString("productId"));
            return ok().put("coins", store.coins(u.optString("user_id"))).put("sub_status", subStatus(u)).put("coin_list", coinList(u));
        });
        op("purCompleteRzr", r -> {
            JSONObject u = user(r, "user_id");
            String sku = r.s("product_id");
            if (r.s("method").equals("g")) {
                JSONObject p = playPaid(r);
                credit(u, p.optString("productId", sku));
            } else {
                String pay;
                try { pay = new JSONObject(r.s("p_data")).optString("razorpay_payment_id"); } catch (Exception e) { pay = r.s("p_data"); }
                int price = -1;
                for (Object[] p : RZR) if (p[0].equals(sku)) price = Integer.parseInt((String) p[2]) * 100;
                Integer paid = store.razorpayCaptured.get(pay);
                if (price < 0) throw new Fail("Unknown product");
                if (paid == null || paid < price) throw new Fail("Payment is not captured");
                if (!store.credited.add("rzp:" + pay)) throw new Fail("Purchase already credited");
                credit(u, sku);
            }
            return ok().put("coins", store.coins(u.optString("user_id")));
        });
        op("sbmtRstrCns", r -> {
            JSONObject u = user(r, "user_id");
            String order = r.s("order_id");
            if (store.credited.contains("play:" + order) || store.credited.contains("rzp:" + order))
                return ok().put("message", "This purchase was already credited");
            store.restoreRequests.add(new JSONObject().put("user_id", u.optString("user_id")).put("order_id", order)
                    .put("local_id", r.s("local_id")).put("str_id", r.s("str_id")).put("time", System.currentTimeMillis()));
            return ok().put("message", "Request received: coins are added once the purchase is confirmed paid");
        });

        // Free credits: daily rewards, ads, stars, referral numbers.
        op("getRewardStatus", r -> {
            JSONObject u = user(r, "user_id");
            JSONObject st = store.settings;
            int day = u.optInt("reward_day");
            if (day >= 7 || System.currentTimeMillis() - u.optLong("last_reward_time") > 2 * DAY) day = 0; // streak over
            return ok().put("num_day", day).put("last_reward_time", day == 0 ? 0L : u.optLong("last_reward_time"))
                    .put("stars", u.optInt("stars")).put("reward_values", rewardValues())
                    .put("min_stars", st.optInt("min_stars")).put("conv_ratio", st.optDouble("conv_ratio"));
        });
        op("checkDailyRewards", r -> {
            JSONObject u = user(r, "user_id");
            synchronized (store) {
                long now = System.currentTimeMillis(), last = u.optLong("last_reward_time");
                if (now - last < DAY) throw new Fail("Try after 24 hours from your previous Reward time");
                int day = u.optInt("reward_day");
                if (day >= 7 || now - last > 2 * DAY) day = 0;
                int pts = rewardValues().getJSONObject(day).getInt("points");
                u.put("reward_day", day + 1).put("last_reward_time", now);
                store.addStars(u.optString("user_id"), pts);
                return ok().put("message", "You got " + pts + " stars").put("reward_points", pts).put("reward_day", day + 1)
                        .put("stars", u.optInt("stars"));
            }
        });
        op("getViewStatus", r -> {
            JSONObject u = user(r, "user_id");
            JSONObject st = store.settings;
            return ok().put("remain_vws", Math.max(0, st.optInt("ads_per_day") - daily(u, "ads"))).put("ref_on", 1)
                    .put("ref_join", st.optInt("referral_coins")).put("ref_buy", st.optInt("ref_buy_coins"))
                    .put("stars", u.optInt("stars")).put("min_stars", st.optInt("min_stars")).put("vdo_stars", st.optInt("ad_stars"))
                    .put("conv_ratio", st.optDouble("conv_ratio")).put("coins", store.coins(u.optString("user_id")));
        });
        op("sbmtAdVwPnt", r -> {
            JSONObject u = user(r, "user_id");
            synchronized (store) {
                int seen = daily(u, "ads");
                if (seen >= store.settings.optInt("ads_per_day")) throw new Fail("No more videos today");
                u.put("ads", seen + 1);
                store.addStars(u.optString("user_id"), store.settings.optInt("ad_stars"));
                return ok().put("points", store.coins(u.optString("user_id"))).put("stars", u.optInt("stars"))
                        .put("remain_vws", store.settings.optInt("ads_per_day") - seen - 1);
            }
        });
        op("convertStarsToCoins", r -> {
            JSONObject u = user(r, "user_id");
            String id = u.optString("user_id");
            synchronized (store) {
                int stars = u.optInt("stars");
                double ratio = store.settings.optDouble("conv_ratio");
                if (stars < store.settings.optInt("min_stars")) throw new Fail("You need to earn min " + store.settings.optInt("min_stars") + " stars");
                int coins = (int) Math.floor(stars * ratio);
                int used = (int) Math.ceil(coins / ratio - 1e-9);
                store.addStars(id, -used);
                store.addCoins(id, coins);
                return ok().put("coins", store.coins(id)).put("stars", u.optInt("stars"));
            }
        });

        // Lists of people.
        op("vipBoxUsersNew", r -> {
            JSONObject me = user(r, "user_id");
            String order = r.s("order_by"), cn = r.s("sel_cn");
            List<JSONObject> list = others(me.optString("user_id"), u -> u.optInt("gender") != me.optInt("gender")
                    && (!order.equals("in") || u.optString("location").equals("IN")));
            JSONArray countries = new JSONArray().put("All");
            list.stream().map(u -> u.optString("location")).filter(c -> !c.isEmpty()).distinct().sorted().forEach(countries::put);
            list.removeIf(u -> !cn.isEmpty() && !cn.equals("All") && !cn.equalsIgnoreCase(u.optString("location")));
            Comparator<JSONObject> byOnline = Comparator.comparingInt(u -> live(store, u.optString("user_id")) ? -2 : -u.optInt("online"));
            list.sort(order.equals("new") ? Comparator.comparingLong(u -> -u.optLong("created"))
                    : byOnline.thenComparingInt(u -> store.callRate(u.optString("user_id"))));
            return ok().put("is_open", 1).put("users", page(list, r.i("last_value", 1), 10))
                    .put("countries", countries);
        });
        op("rankUsers", r -> {
            String me = user(r, "user_id").optString("user_id");
            String by = r.s("rank_type").equals("1") ? "earned" : "spent";
            List<JSONObject> list = new ArrayList<>(store.users.values());
            list.removeIf(u -> u.optInt(by) <= 0);
            list.sort(Comparator.comparingInt(u -> -u.optInt(by)));
            JSONArray a = page(list, r.i("last_value", 1), 10);
            for (int i = 0; i < a.length(); i++) a.getJSONObject(i).put("points", String.valueOf(store.user(a.getJSONObject(i).optString("user_id")).optInt(by)));
            return ok().put("users", a).put("my_rank", list.indexOf(store.user(me)) + 1);
        });
        op("nwUsrs", r -> {
            String me = user(r, "user_id").optString("user_id");
            List<JSONObject> list = others(me, u -> u.optLong("created") > System.currentTimeMillis() - 7 * DAY);
            list.sort(Comparator.comparingLong(u -> -u.optLong("created")));
            if (list.isEmpty()) throw new Fail("No User Found");
            return ok().put("users", page(list, 1, 50));
        });
        op("matchForCall", r -> {
            JSONObject me = user(r, "user_id");
            String g = r.s("data_ty");
            List<JSONObject> list = others(me.optString("user_id"), u -> (g.isEmpty() || g.equals("2") || g.equals(String.valueOf(u.optInt("gender"))))
                    && (u.optInt("online") == 1 || live(store, u.optString("user_id"))) && u.optInt("dnd") == 0
                    && u.optString("in_call").isEmpty());
            Collections.shuffle(list, Store.RND);
            return ok().put("points", store.coins(me.optString("user_id"))).put("users", page(list, 1, 20));
        });

        // Calls.
        op("getCallRateInfo", r -> {
            JSONObject me = user(r, "user_id"), p = user(r, "profile_id");
            String id = me.optString("user_id"), pid = p.optString("user_id");
            if (store.blocked(id, pid)) throw new Fail("User not available");
            boolean willGet = me.optInt("gender") == 1 && p.optInt("gender") == 0 && store.friends(id, pid);
            int rate = willGet ? store.callRate(id) : store.callRate(pid);
            return ok().put("call_rate", rate).put("coins", store.coins(id)).put("lang", p.optString("lang")).put("will_get", willGet ? 1 : 0)
                    .put("message", willGet ? "You will get " + rate + " coins per minute of this call, paid by " + p.optString("name") + "."
                            : "This call costs " + rate + " coins per minute.");
        });
        op("getClTkn", r -> {
            JSONObject u = user(r, "user_id");
            String tok = "rtc-ch-" + u.optString("user_id") + "-" + Store.randomToken().substring(0, 12);
            u.put("call_token", tok);
            return ok().put("call_token", tok).put("channel", "ch-" + u.optString("user_id"));
        });
        op("randMtchCl", r -> {
            String me = user(r, "user_id").optString("user_id");
            JSONObject p = user(r, "profile_id");
            int fee = store.settings.optInt(p.optInt("gender") == 1 ? "chrg_f" : "chrg_m");
            JSONObject log = callLog(r.s("call_id"), me, p.optString("user_id"), "match");
            synchronized (log) {
                if (log.optInt("fee") == 0 && fee > 0) {
                    pay(me, p.optString("user_id"), fee);
                    log.put("fee", fee).put("charged", log.optInt("charged") + fee);
                }
            }
            return ok().put("points", store.coins(me)).put("p_gender", String.valueOf(p.optInt("gender"))).put("log_id", log.optString("log_id"));
        });
        op("chargeForMtchCall", r -> chargeMinute(r, "match"));
        op("chargeForCall", r -> chargeMinute(r, "private"));
        op("chargeForPreCall", r -> chargeMinute(r, "pre"));
        op("chargeForRandom", r -> chargeMinute(r, "random"));
        op("callDiscnt", r -> callEnd(r, "private"));
        op("callDiscntMtch", r -> callEnd(r, "match"));
        op("callPreDiscnt", r -> callEnd(r, "pre"));
        op("matchDiscnt", r -> callEnd(r, "match"));
        op("callExp", r -> {
            String me = user(r, "user_id").optString("user_id");
            int v = r.i("exp_val", 0);
            if (v < 1 || v > 5) throw new Fail("Rating must be 1 to 5");
            JSONObject log = logById(r.s("log_id"));
            if (log == null) log = store.calls.get(r.s("log_id")); // the rating screens send the app's call id
            if (log == null) throw new Fail("Call not found");
            log.put("rating_" + me, v);
            return ok();
        });
        // Free ("special") calls of male users with users who take free calls.
        op("chkSpclLmt", r -> ok().put("rm_call", user(r, "user_id").optInt("free_calls")));
        op("chkSpclCall", r -> {
            JSONObject u = user(r, "user_id");
            if (u.optInt("free_calls") <= 0) throw new Fail("No free calls left");
            return ok().put("rm_call", u.optInt("free_calls"));
        });
        op("spclDiscnt", r -> {
            JSONObject u = user(r, "user_id");
            synchronized (store) {
                if (u.optInt("free_calls") > 0) u.put("free_calls", u.optInt("free_calls") - 1);
            }
            callEnd(r, "free");
            return ok().put("rm_call", u.optInt("free_calls"));
        });
        op("spclLog", r -> {
            callEnd(r, "free");
            return ok().put("rm_call", user(r, "user_id").optInt("free_calls"));
        });
        op("primeTimeControl", r -> {
            JSONObject u = user(r, "user_id");
            if (r.s("mode").equals("add")) {
                synchronized (store) {
                    JSONObject now = prime(u);
                    long t = System.currentTimeMillis();
                    if (t < now.getLong("prime_time_feature_start_time") || t > now.getLong("prime_time_feature_end_time"))
                        throw new Fail("It is not prime time");
                    if (u.optInt("dnd") == 1 || now.getInt("call_receive_rate") < now.getInt("prime_time_feature_receive_rate"))
                        throw new Fail("Not eligible for prime time coins");
                    if (t - u.optLong("prime_last") < now.getInt("prime_time_feature_duration") * 60000L - 5000)
                        throw new Fail("Prime time coins are not due yet");
                    int c = now.getInt("prime_time_feature_coins");
                    u.put("prime_last", t).put("prime_coins", daily(u, "prime_coins") + c);
                    store.addCoins(u.optString("user_id"), c);
                }
            }
            return prime(u);
        });

        // Live.
        op("chkLvAlw", r -> {
            JSONObject u = user(r, "user_id");
            boolean alw = u.optInt("gender") == 1 && u.optInt("is_verified") == 1;
            JSONObject st = store.settings;
            return ok().put("points", store.coins(u.optString("user_id"))).put("is_alw", alw ? 1 : 0)
                    .put("lv_duration", st.optInt("live_seconds"))
                    .put("lv_info", alw ? "Go live for up to " + st.optInt("live_seconds") / 60 + " minutes. Keep your face in view."
                            : "Live broadcast is open to verified female users.")
                    .put("lv_coins", alw ? "You earn " + st.optInt("live_coins") + " coins for every 30 seconds live" : "");
        });
        op("goUsrLv", r -> {
            JSONObject u = user(r, "user_id");
            String id = u.optString("user_id");
            JSONObject out = ok();
            switch (r.s("mode")) {
                case "1": {
                    if (u.optInt("gender") != 1 || u.optInt("is_verified") != 1) throw new Fail("You are not eligible for live broadcast");
                    String tok = "rtc-ch-lv-" + id + "-" + Store.randomToken().substring(0, 12);
                    store.lives.put(id, new JSONObject().put("host", id).put("channel", "ch-lv-" + id).put("token", tok)
                            .put("started", System.currentTimeMillis()).put("last_credit", System.currentTimeMillis()));
                    out.put("call_token", tok);
                    break;
                }
                case "2": {
                    JSONObject lv = store.lives.get(id);
                    if (lv == null) throw new Fail("Live Session has been ended");
                    lv.put("reports", lv.optInt("reports") + 1);
                    long now = System.currentTimeMillis();
                    if (now - lv.getLong("started") > store.settings.optInt("live_seconds") * 1000L + 30000) {
                        store.lives.remove(id);
                        throw new Fail("Live Session has been ended");
                    }
                    if (now - lv.getLong("last_credit") >= 25000) {
                        lv.put("last_credit", now);
                        store.addCoins(id, store.settings.optInt("live_coins"));
                        u.put("earned", u.optInt("earned") + store.settings.optInt("live_coins"));
                    }
                    break;
                }
                case "0": case "3":
                    store.lives.remove(id); // stopped, or the host took a viewer's call
                    break;
                default:
                    throw new Fail("Unknown mode");
            }
            return out.put("points", store.coins(id));
        });
        op("getLvTkn", r -> {
            String me = user(r, "user_id").optString("user_id");
            JSONObject lv = store.lives.get(r.s("profile_id"));
            if (lv == null || store.blocked(me, r.s("profile_id"))) throw new Fail("User is not live");
            return ok().put("call_token", lv.optString("token")).put("channel", lv.optString("channel"));
        });
    }

    int operations() { return ops.size(); }
}
