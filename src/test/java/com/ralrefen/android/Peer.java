package com.ralrefen.android;

import com.ralrefen.android.Helper.CryptoUtil;
import com.ralrefen.stubserver.StubServer;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;

/**
 * The other party of a job, played by a test: a user of the back-end replacement with a socket.io
 * connection of its own, as that user's app would have. Events are CryptoUtil-encrypted both ways.
 */
public class Peer implements AutoCloseable {
    private static final String[] EVENTS = {"user_connect_ack", "chk_on_results", "new_call", "new_call_agr",
            "new_call_agr_pre", "new_call_mtch", "ring_ack_agr", "received_call", "received_call_agr",
            "call_disconnect_reason", "busy_call", "received_msg", "received_msg_vd", "received_gift",
            "received_like", "received_friend_request", "spcl_match_info"};
    public final String id;
    public final JSONObject user;
    public final List<String[]> events = new CopyOnWriteArrayList<>();
    private final Socket socket;

    /** Creates a user on the server with these profile keys and connects it. */
    public Peer(StubServer server, JSONObject profile) throws Exception {
        user = server.store.newUser(profile);
        id = user.getString("user_id");
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        // The user's own phone: its connections don't wait in line behind the app's (OkHttp
        // runs at most 5 calls to a host at once, and an open websocket holds one).
        OkHttpClient phone = new OkHttpClient();
        opts.callFactory = phone;
        opts.webSocketFactory = phone;
        socket = IO.socket("http://" + StubServer.HOST + ":8091", opts);
        for (String e : EVENTS) {
            socket.on(e, args -> events.add(new String[]{e, args.length == 0 ? "" : CryptoUtil.decrypt(String.valueOf(args[0]))}));
        }
        socket.on(Socket.EVENT_CONNECT, args -> emit("user_connect", "user", id));
        socket.connect();
        AppTest.until("peer connected", () -> received("user_connect_ack") != null);
    }

    /** Emits an event with the given key/value pairs as its JSON payload. */
    public void emit(String event, Object... keyValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
            socket.emit(event, CryptoUtil.encrypt(o.toString()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The payload of the latest event of this name, or null. */
    public String received(String event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(event)) return events.get(i)[1];
        }
        return null;
    }

    /** Waits (running the app's main looper) for an event of this name and returns its payload. */
    public JSONObject await(String event) throws Exception {
        AppTest.until(id + " receiving " + event, () -> received(event) != null);
        String p = received(event);
        return p.startsWith("{") ? new JSONObject(p) : new JSONObject().put("value", p);
    }

    @Override
    public void close() {
        socket.disconnect();
        socket.close();
    }
}
