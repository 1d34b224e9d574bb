/*
 * Static helpers shared by the tests. They provide one lazily started ConfigServer for the JVM,
 * Robolectric shadow switches for connectivity and storage permission, a polling wait that runs
 * the main looper, and a small local HTTP server. waitFor underlies the config wait in
 * MainActivityTest and WebServer.awaitAnswered. The switches change the Robolectric application,
 * so they act on whatever activity is built next or re-checks the state.
 */
package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixvoro.allvideo.downloader.stubs.ConfigServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** What the tests share: the config stand-in, the network and permission switches, waiting. */
final class Support {
    /**
     * Started on the first call and never stopped, so all tests share one server and its request
     * log.
     */
    private static ConfigServer configServer;

    /** The config stand-in, reached through the JVM's HTTPS proxy setting. */
    static ConfigServer configServer() throws Exception {
        if (configServer == null) {
            configServer = ConfigServer.start();
            configServer.useAsHttpsProxy();
        }
        return configServer;
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Otherwise a connected Wi-Fi network is reported.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once; each pass runs the looper, checks the condition, then
        // sleeps.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the tasks queued on the main thread, so results posted by background
            // work are delivered before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked at least once before the deadline can fail the test.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A web server on 127.0.0.1 for the tests: each served path answers its type and bytes, others 404. */
    static final class WebServer implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, String> types = new ConcurrentHashMap<>();
        private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        /** The User-Agent of each request answered in full, in order. */
        final List<String> answered = Collections.synchronizedList(new ArrayList<>());

        WebServer() throws IOException {
            // Port 0 lets the system pick a free port; url reads back the actual one.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets concurrent requests be answered without queueing behind each
            // other.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = bodies.get(path);
                if (body == null) {
                    // -1 sends no body at all.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", types.get(path));
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
                // Recorded only after the exchange is closed, so a count seen by awaitAnswered
                // means the response was fully sent. 404 answers count too.
                answered.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            });
            server.start();
        }

        /**
         * Returns this so that several paths can be chained. Registering a path again replaces its
         * type and body.
         */
        WebServer serve(String path, String type, byte[] body) {
            types.put(path, type);
            bodies.put(path, body);
            return this;
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /** Waits until count requests were answered, and a little longer for the app to handle them. */
        void awaitAnswered(int count) throws InterruptedException {
            waitFor(() -> answered.size() >= count);
            // The extra sleep and idle give the app time to process what it received after the
            // server finished.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
