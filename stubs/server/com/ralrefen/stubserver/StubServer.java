// Back-end replacement: stands in for the app's own server (not in the repository). Loopback only:
// HTTP API, uploaded files and pages on 127.0.0.1:8090 (Api); socket.io, MQTT and XMPP via Realtime.
package com.ralrefen.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** The loopback address to serve on: the app's server_host setting (SERVER_HOST at build time). */
    public static final String HOST = System.getenv().getOrDefault("SERVER_HOST", "127.0.0.1");
    private static StubServer instance;
    public final Store store = new Store();
    public final Realtime realtime;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver-http");
        t.setDaemon(true);
        return t;
    });

    private StubServer() throws Exception {
        realtime = new Realtime(store);
        http = HttpServer.create(new InetSocketAddress(HOST, 8090), 50);
        new Api(store, realtime).mount(http);
        http.setExecutor(pool);
        http.start();
        try {
            realtime.start();
        } catch (RuntimeException e) {
            http.stop(0); // free the port for a later start()
            pool.shutdownNow();
            throw e;
        }
    }

    /** Starts the server once per JVM and returns it (tests and main share this). */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance == null) return;
        instance.http.stop(0);
        instance.pool.shutdownNow();
        instance.realtime.stop();
        instance = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stubserver] API http://" + HOST + ":8090/api/ ; one-time codes are printed here"
                + " and served at http://" + HOST + ":8090/otp/<phone> (all: /otp/)");
        Thread.currentThread().join();
    }
}
