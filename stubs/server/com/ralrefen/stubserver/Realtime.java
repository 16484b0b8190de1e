// Back-end replacement: part of the stand-in for the app's own back end (not in the repository).
// The realtime side WebCallService talks to, on loopback only: socket.io signalling on
// 127.0.0.1:8091 (netty-socketio), the MQTT broker for chat (moquette in-process, tcp 1883 and
// websocket 8083 path /mqtt) and the server end of XMPP chat (Debian's prosody on 127.0.0.1:5222,
// domain localhost, reached with Smack). Payloads use WebCallService's CryptoUtil scheme.
package com.ralrefen.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Realtime {
    public static final String XMPP_DOMAIN = "localhost";
    private static final String XMPP_SERVER_USER = "stubserver", XMPP_SERVER_PASS = "stubserver-loopback";

    private final Store store;
    /** user_id to the socket.io client that sent user_connect. */
    private final Map<String, SocketIOClient> sessions = new ConcurrentHashMap<>();
    /** Both users of a call set up over the socket map to the same Call. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Users waiting for a random partner, with their preferences. */
    private final Map<String, JSONObject> randomQueue = new LinkedHashMap<>();
    private SocketIOServer io;
    private volatile Server broker;
    private XMPPTCPConnection xmpp;

    private static final class Call {
        final String caller, callee;
        boolean answered;
        Call(String caller, String callee) { this.caller = caller; this.callee = callee; }
        String peer(String u) { return u.equals(caller) ? callee : caller; }
    }

    public Realtime(Store store) { this.store = store; }

    // ---- CryptoUtil scheme: AES/ECB/PKCS5Padding, key = MD5 of bytes 0..15, Base64 ----

    private static Cipher cipher(int mode) throws Exception {
        byte[] raw = new byte[16];
        for (int i = 0; i < 16; i++) raw[i] = (byte) i;
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(raw), "AES"));
        return c;
    }

    public static String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return plain;
        }
    }

    /** Returns the input when it is not a CryptoUtil string, as CryptoUtil.decrypt does. */
    public static String decrypt(String b64) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return b64;
        }
    }

    // ---- life cycle ----

    public synchronized void start() {
        if (io != null) return;
        Configuration cfg = new Configuration();
        cfg.setHostname(StubServer.HOST);
        cfg.setPort(8091);
        cfg.setBossThreads(1);
        cfg.setWorkerThreads(2);
        cfg.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(cfg);
        io.addDisconnectListener(this::disconnected);
        listen();
        try {
            io.start();
        } catch (RuntimeException e) { // e.g. port taken: a later start() may try again
            io = null;
            throw e;
        }
        try {
            Properties p = new Properties();
            p.setProperty("host", StubServer.HOST);
            p.setProperty("port", "1883");
            p.setProperty("websocket_port", "8083");
            p.setProperty("websocket_path", "/mqtt");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            broker = new Server();
            broker.startServer(new MemoryConfig(p));
        } catch (Exception e) {
            broker = null;
            System.err.println("[realtime] MQTT broker not started: " + e);
        }
        // paho (1.2.1 on) reads the websocket handshake reply with a 1 s timeout: answer one
        // handshake now, so a client's first one is not held up by the broker's cold start.
        if (broker != null) try (Socket ws = new Socket(StubServer.HOST, 8083)) {
            ws.getOutputStream().write(("GET /mqtt HTTP/1.1\r\nHost: " + StubServer.HOST + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: mqtt\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ws.getInputStream().read();
        } catch (Exception e) {
            System.err.println("[realtime] MQTT websocket warm-up: " + e);
        }
        if (!xmppUp()) System.err.println("[realtime] no XMPP server on 127.0.0.1:5222 (prosody not running); chat falls back to MQTT or socket.io");
    }

    /** Frees the ports; the servers are stopped outside the lock so in-flight events can finish. */
    public void stop() {
        SocketIOServer s;
        Server b;
        XMPPTCPConnection x;
        synchronized (this) {
            s = io;
            b = broker;
            x = xmpp;
            io = null;
            broker = null;
            xmpp = null;
        }
        for (String u : sessions.keySet()) setFlag(u, "online", 0);
        sessions.clear();
        calls.clear();
        synchronized (randomQueue) { randomQueue.clear(); }
        if (x != null) x.disconnect();
        Thread t = b == null ? null : new Thread(b::stopServer); // both take seconds: stop them side by side
        if (t != null) t.start();
        if (s != null) s.stop();
        try {
            if (t != null) t.join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- public API for the HTTP side and tests ----

    public boolean isOnline(String userId) {
        SocketIOClient c = userId == null ? null : sessions.get(userId);
        return c != null && c.isChannelOpen();
    }

    /** Closes the user's socket.io connection from the server side, as a lost connection does. */
    public void disconnect(String userId) {
        SocketIOClient c = userId == null ? null : sessions.get(userId);
        if (c != null) c.disconnect();
    }

    /** Sends the event with the payload CryptoUtil-encrypted; false when the user is offline. */
    public boolean emitTo(String userId, String event, JSONObject payload) {
        return send(userId, event, payload.toString());
    }

    /**
     * Delivers a stored chat message (keys from, type, message or img, converted_message,
     * is_converted) over the transport the settings select: XMPP (xm_on), MQTT (mq_on), else
     * socket.io; a transport that is down hands on to the next.
     */
    public void deliverMessage(String toUser, JSONObject msg) {
        try {
            String from = msg.optString("from");
            if (store.blocked(from, toUser)) return;
            JSONObject u = profile(from);
            Object t = msg.opt("type");
            int type = t instanceof Number ? ((Number) t).intValue() : "image".equals(t) ? 1 : "call_log".equals(t) ? 2 : "gift".equals(t) ? 6 : 0;
            String text = msg.has("message") ? msg.optString("message") : msg.optString("img");
            JSONObject body = new JSONObject().put("sender_id", from).put("sending_user_name", u.optString("name"))
                    .put("sending_user_gender", String.valueOf(u.optInt("gender"))).put("sending_user_age", String.valueOf(u.optInt("age", 18)))
                    .put("sending_user_location", u.optString("location")).put("sending_user_img", image(u))
                    .put("message", text).put("message_type", type).put("is_converted", msg.optInt("is_converted"))
                    .put("converted_message", msg.optString("converted_message"));
            if (store.settings.optInt("xm_on") == 1 && xmppSend(toUser, body.toString())) return;
            Server b = broker;
            if (store.settings.optInt("mq_on") == 1 && b != null) {
                b.internalPublish(MqttMessageBuilders.publish().topicName("/messages/" + toUser).retained(false)
                        .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(body.toString(), StandardCharsets.UTF_8)).build(), XMPP_SERVER_USER);
                return;
            }
            send(toUser, "received_msg", chatPayload(from, text, type == 1 ? "image" : type == 2 ? "call_log" : "text").toString());
        } catch (JSONException e) {
            System.err.println("[realtime] message to " + toUser + ": " + e);
        }
    }

    /** Creates the XMPP account user@localhost, or sets its password if it exists; no-op without prosody. */
    public void ensureXmppAccount(String userId, String password) {
        if (!xmppUp()) return;
        XMPPTCPConnection c = new XMPPTCPConnection(xmppConfig(null, null));
        try {
            c.connect();
            AccountManager am = AccountManager.getInstance(c);
            am.sensitiveOperationOverInsecureConnection(true);
            am.createAccount(Localpart.from(userId), password);
        } catch (XMPPException.XMPPErrorException e) {
            // Existing account (e.g. from an earlier run) or in-band registration closed:
            // prosodyctl register creates the account or overwrites its password.
            try {
                String cfg = System.getenv("PROSODY_CONFIG");
                ProcessBuilder pb = cfg == null ? new ProcessBuilder("prosodyctl", "register", userId, XMPP_DOMAIN, password)
                        : new ProcessBuilder("prosodyctl", "--config", cfg, "register", userId, XMPP_DOMAIN, password);
                if (pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0)
                    System.err.println("[realtime] prosodyctl register " + userId + " failed");
            } catch (Exception ex) {
                System.err.println("[realtime] prosodyctl register " + userId + " failed: " + ex);
            }
        } catch (Exception e) {
            System.err.println("[realtime] XMPP registration of " + userId + " failed: " + e);
        } finally {
            c.disconnect();
        }
    }

    // ---- socket.io events (names and keys as WebCallService emits and listens) ----

    private void listen() {
        on("user_connect", (c, j) -> {
            String u = j.optString("user");
            if (u.isEmpty()) return;
            c.set("user", u);
            sessions.put(u, c);
            setFlag(u, "online", 1);
            send(u, "user_connect_ack", new JSONObject().put("user", u).put("status", 1).toString());
        });
        on("chk_on", (c, j) -> {
            JSONArray in = j.optJSONArray("check_users"), out = new JSONArray();
            for (int i = 0; in != null && i < in.length(); i++) if (isOnline(in.optString(i))) out.put(in.optString(i));
            send(j.optString("user"), "chk_on_results", out.toString());
        });
        on("user_logout", (c, j) -> leave(j.optString("user"), c));
        on("trn_on_cl", (c, j) -> setFlag(j.optString("user"), "take_calls", 1));
        on("trn_off_cl", (c, j) -> setFlag(j.optString("user"), "take_calls", 0));
        on("trn_on_dodis", (c, j) -> setFlag(j.optString("user"), "dnd", 1));
        on("trn_off_dodis", (c, j) -> setFlag(j.optString("user"), "dnd", 0));

        on("direct_call", (c, j) -> setUp(j, "new_call", null));
        on("direct_call_agr", (c, j) -> setUp(j, "new_call_agr", null));
        on("direct_call_mtch", (c, j) -> setUp(j, "new_call_mtch", null));
        on("direct_pre_call", (c, j) -> setUp(j, "new_call_agr_pre", store.callRate(j.optString("calling_user"))));
        on("ring_ack", (c, j) -> send(j.optString("target_user"), "ring_ack_agr", j.toString()));
        on("direct_call_received", (c, j) -> answered(j, "received_call"));
        on("direct_call_received_pre", (c, j) -> answered(j, "received_call"));
        on("direct_call_received_agr", (c, j) -> answered(j, "received_call_agr"));
        on("direct_call_rejected", (c, j) -> {
            String self = j.optString("receiving_user"), peer = j.optString("target_user");
            store.rejects.add(j);
            Call call = calls.get(self);
            if (call == null || !call.peer(self).equals(peer)) return; // stale: never end another call
            end(self, !call.answered && self.equals(call.callee) ? "user_not_interested" : "user_left");
        });
        on("spcl_call", (c, j) -> {
            String me = j.optString("calling_user");
            JSONObject found = new JSONObject().put("user", "");
            for (String u : sessions.keySet()) {
                JSONObject p = store.user(u);
                if (!u.equals(me) && p != null && p.optInt("take_calls") == 1 && p.optInt("dnd") == 0
                        && !calls.containsKey(u) && !store.blocked(me, u) && isOnline(u)) {
                    found = callInfo(u).put("user", u);
                    break;
                }
            }
            send(me, "spcl_match_info", found.toString());
        });
        on("random_call", (c, j) -> randomCall(j.optString("user"), j));
        on("random_call_disconnect", (c, j) -> {
            String u = j.optString("user");
            synchronized (randomQueue) { randomQueue.remove(u); }
            if (calls.containsKey(u)) end(u, "user_left");
        });

        on("text_msg_user_vd", (c, j) -> {
            // Receivers show send_msg: the translation when there is one, else the text itself.
            String conv = j.optString("convert_msg");
            j.put("send_msg", j.optInt("is_convert") == 1 && !conv.isEmpty() ? conv : j.optString("real_msg"));
            j.put("sending_user", j.optString("send_user"));
            send(j.optString("receive_user"), "received_msg_vd", j.toString());
        });
        on("text_msg_user", (c, j) -> { // arrives as a plain JSON object, not encrypted
            String from = j.optString("send_user"), to = j.optString("receive_user"), type = j.optString("type", "text");
            if (store.blocked(from, to)) return;
            store.messages.add(new JSONObject().put("msg_id", store.nextId()).put("from", from).put("to", to)
                    .put("type", "image".equals(type) ? 1 : 0).put("message", j.optString("real_msg")).put("time", System.currentTimeMillis()));
            send(to, "received_msg", chatPayload(from, j.optString("real_msg"), type).toString());
        });
        on("sending_gift", (c, j) -> send(j.optString("receive_user"), "received_gift", j.toString()));
        on("user_like", (c, j) -> send(j.optString("receive_user"), "received_like", j.optString("send_user")));
        on("user_frnd_send", (c, j) -> send(j.optString("receive_user"), "received_friend_request", j.optString("send_user")));
    }

    /** Registers an event whose argument is a CryptoUtil string (or a plain JSON object). */
    private interface Handler {
        void accept(SocketIOClient c, JSONObject j) throws Exception;
    }

    private void on(String event, Handler handler) {
        io.addEventListener(event, Object.class, (client, data, ack) -> {
            try {
                JSONObject j = data instanceof Map ? new JSONObject((Map<?, ?>) data) : new JSONObject(decrypt(String.valueOf(data)));
                handler.accept(client, j);
            } catch (Exception e) {
                System.err.println("[realtime] " + event + ": " + e);
            }
        });
    }

    boolean send(String userId, String event, String plain) {
        SocketIOClient c = userId == null ? null : sessions.get(userId);
        if (c == null || !c.isChannelOpen()) return false;
        c.sendEvent(event, encrypt(plain));
        return true;
    }

    private void disconnected(SocketIOClient c) {
        String u = c.get("user");
        if (u != null) leave(u, c);
    }

    /** Logout or a dropped socket: the user goes offline and a running call ends for the peer. */
    private void leave(String u, SocketIOClient c) {
        if (!sessions.remove(u, c)) return;
        setFlag(u, "online", 0);
        synchronized (randomQueue) { randomQueue.remove(u); }
        if (calls.containsKey(u)) end(u, "user_left");
    }

    // ---- calls ----

    private synchronized void setUp(JSONObject j, String event, Integer rate) throws JSONException {
        String caller = j.optString("calling_user"), callee = j.optString("target_user");
        JSONObject u = store.user(callee);
        if (!isOnline(callee) || u == null || store.blocked(caller, callee)) {
            send(caller, "call_disconnect_reason", "user_not_available");
            return;
        }
        if (calls.containsKey(callee) || u.optInt("dnd") == 1) {
            send(caller, "call_disconnect_reason", "user_busy");
            send(callee, "busy_call", callInfo(caller).toString());
            return;
        }
        if (calls.containsKey(caller)) end(caller, "user_left");
        pair(caller, callee);
        JSONObject info = callInfo(caller).put("call_id", j.optString("call_id"));
        if (rate != null) info.put("call_rate", rate.intValue());
        send(callee, event, info.toString());
    }

    /** The callee joined the media channel: the caller gets the callee's call token to join too. */
    private synchronized void answered(JSONObject j, String event) {
        String self = j.optString("receiving_user"), peer = j.optString("target_user");
        Call call = calls.get(self);
        if (call != null && call.peer(self).equals(peer)) call.answered = true;
        JSONObject u = store.user(self);
        send(peer, event, u == null ? "" : u.optString("call_token"));
    }

    private void pair(String caller, String callee) {
        Call call = new Call(caller, callee);
        calls.put(caller, call);
        calls.put(callee, call);
        setFlag(caller, "in_call", callee);
        setFlag(callee, "in_call", caller);
    }

    /** Ends u's call; the peer hears the reason by call_disconnect_reason. */
    private synchronized void end(String u, String reason) {
        Call call = calls.get(u);
        if (call == null) return;
        String peer = call.peer(u);
        calls.remove(u, call);
        calls.remove(peer, call);
        setFlag(u, "in_call", "");
        setFlag(peer, "in_call", "");
        send(peer, "call_disconnect_reason", reason);
    }

    private void randomCall(String me, JSONObject prefs) throws JSONException {
        synchronized (randomQueue) {
            for (Iterator<Map.Entry<String, JSONObject>> it = randomQueue.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, JSONObject> w = it.next();
                String other = w.getKey();
                if (other.equals(me) || !isOnline(other) || calls.containsKey(other) || store.blocked(me, other)
                        || !fits(prefs, other) || !fits(w.getValue(), me)) continue;
                it.remove();
                pair(other, me);
                send(me, "joined", callInfo(other).put("user", other).toString());
                send(other, "join", callInfo(me).put("user", me).toString());
                return;
            }
            randomQueue.put(me, prefs);
        }
        SocketIOClient c = sessions.get(me);
        if (c != null) c.sendEvent("created");
    }

    /** p_gender "" / "2" and p_location "" mean any. */
    private boolean fits(JSONObject prefs, String uid) {
        JSONObject u = profile(uid);
        String g = prefs.optString("p_gender"), loc = prefs.optString("p_location");
        return (g.isEmpty() || "2".equals(g) || "null".equals(g) || g.equals(String.valueOf(u.optInt("gender"))))
                && (loc.isEmpty() || "null".equals(loc) || loc.equalsIgnoreCase(u.optString("location")));
    }

    // ---- payloads ----

    private JSONObject profile(String uid) {
        JSONObject u = store.user(uid);
        return u == null ? new JSONObject() : u;
    }

    private static String image(JSONObject u) {
        JSONArray a = u.optJSONArray("image_urls");
        if (a != null && a.length() > 0) return a.optJSONObject(0) != null ? a.optJSONObject(0).optString("url") : a.optString(0);
        return u.optString("image");
    }

    /** What new_call* and busy_call listeners read about the caller. */
    private JSONObject callInfo(String uid) throws JSONException {
        JSONObject u = profile(uid);
        return new JSONObject().put("call_user", uid).put("call_name", u.optString("name")).put("call_gender", u.optInt("gender"))
                .put("age", u.optInt("age", 18)).put("call_location", u.optString("location")).put("call_image", image(u))
                .put("lang", u.optString("lang", "en")).put("is_verified", u.optInt("is_verified"));
    }

    /** What the received_msg listener (checkConversationEntry) and call screens read. */
    private JSONObject chatPayload(String from, String text, String msgType) throws JSONException {
        JSONObject u = profile(from);
        return new JSONObject().put("sending_user", from).put("sending_user_name", u.optString("name"))
                .put("sending_user_gender", String.valueOf(u.optInt("gender"))).put("sending_user_age", String.valueOf(u.optInt("age", 18)))
                .put("sending_user_location", u.optString("location")).put("sending_user_img", image(u))
                .put("is_verified", u.optInt("is_verified")).put("send_msg", text).put("msg_type", msgType)
                .put("real_msg", text).put("is_convert", 0);
    }

    private void setFlag(String uid, String key, Object value) {
        JSONObject u = store.user(uid);
        try {
            if (u != null) u.put(key, value);
        } catch (JSONException ignored) {
            // key and value are never null here
        }
    }

    // ---- XMPP ----

    private static boolean xmppUp() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 5222), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static XMPPTCPConnectionConfiguration xmppConfig(String user, String pass) {
        try {
            XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder().setXmppDomain(XMPP_DOMAIN)
                    .setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222).setConnectTimeout(3000)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            if (user != null) b.setUsernameAndPassword(user, pass);
            return b.build();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends body as a chat message from stubserver@localhost; false when XMPP is unavailable. */
    private synchronized boolean xmppSend(String toUser, String body) {
        try {
            if (xmpp == null || !xmpp.isAuthenticated()) {
                if (!xmppUp()) return false;
                ensureXmppAccount(XMPP_SERVER_USER, XMPP_SERVER_PASS);
                xmpp = new XMPPTCPConnection(xmppConfig(XMPP_SERVER_USER, XMPP_SERVER_PASS));
                xmpp.connect().login();
            }
            xmpp.sendStanza(xmpp.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom(toUser + "@" + XMPP_DOMAIN))
                    .ofType(Message.Type.chat).setBody(body).build());
            return true;
        } catch (Exception e) {
            System.err.println("[realtime] XMPP send to " + toUser + " failed: " + e);
            return false;
        }
    }
}
