/*
 * Stand-in for the app's remote-config server, which can't be had here. It answers the
 * config POST that MainActivity sends over HTTPS with the JSON held in a file (stubs/configserver/
 * config.json by default), under the certificate for ads.example in config-server.p12 beside it.
 * The app reaches it unchanged by the JVM's HTTPS proxy setting (https.proxyHost /
 * https.proxyPort) pointed at this server's tunnel on 127.0.0.1, which carries the CONNECT through
 * to the TLS side; the tests' JVM trusts that certificate (javax.net.ssl.trustStore in pom.xml).
 */
package com.ixvoro.allvideo.downloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Construction opens both listening sockets on free loopback ports and starts serving at once; the
 * tunnel port exists only after that, so useAsHttpsProxy() must follow construction, and close()
 * shuts both down.
 */
public class ConfigServer implements AutoCloseable {
    /** The form the config request must carry, as MainActivity sends it. */
    private static final String TOKEN_PARAM = "token=YOUR_TOKEN";

    /**
     * The same password opens the PKCS12 file and unlocks its private key, so config-server.p12
     * must have been written with it for both.
     */
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ServerSocket tunnel;
    /**
     * This is volatile because setConfigFile may run on a test thread while answer reads it on the
     * server's handler thread.
     */
    private volatile Path configFile;
    /** The bodies of the POSTs received over TLS, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ConfigServer(Path configFile, Path keyStore) throws Exception {
        this.configFile = configFile;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the ads.example certificate; the
        // null arguments take the JSSE defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; the real port is read back from getAddress()
        // when tunnels connect.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The context matches every path under /ads/; requests for other paths never reach answer.
        server.createContext("/ads/", this::answer);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptTunnels, "config-tunnel");
        // As a daemon, the acceptor cannot keep the JVM alive if close() is never called.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Serves stubs/configserver/config.json (run from the project folder). */
    public static ConfigServer start() throws Exception {
        return new ConfigServer(Paths.get("stubs/configserver/config.json"), Paths.get("stubs/configserver/config-server.p12"));
    }

    /** Points the JVM's HTTPS proxy at this server's tunnel, so https:// requests reach it. */
    public void useAsHttpsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    private void acceptTunnels() {
        // close() shuts the tunnel socket, which makes accept throw and ends this loop; any other
        // accept failure ends it too.
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> carry(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the proxy's CONNECT, then carries the bytes both ways between it and the TLS side. */
    private void carry(Socket client) {
        // Each proxied connection gets its own upstream connection to the TLS side, and both are
        // closed when the server-to-app copy ends.
        try (Socket proxied = client; Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = proxied.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Bytes are read one at a time up to the blank line that ends the proxy's request
            // head, so no byte of the TLS handshake after it is taken into head; ISO-8859-1 maps
            // each byte to one char.
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                // If the stream ends before a full head, both sockets are closed without a reply.
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            // The CONNECT target is never read: every tunnel leads to the local TLS server, so the
            // certificate must match whatever host the app asks for.
            if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) {
                proxied.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // This thread copies app-to-server; shutdownOutput passes the end of input on while
            // still letting the reply be read. The other direction runs on this thread, and its
            // end closes both sockets, which stops this copy.
            Thread outbound = new Thread(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                    upstream.shutdownOutput();
                } catch (IOException ignored) {
                    // the other direction has closed both sockets
                }
            });
            outbound.start();
            upstream.getInputStream().transferTo(proxied.getOutputStream());
        } catch (IOException ignored) {
            // the app closed its end
        }
    }

    /** Later requests are answered from this file; a missing file answers a server error. */
    public void setConfigFile(Path configFile) {
        this.configFile = configFile;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            // The whole form body is URL-decoded before the check, so an encoded token still
            // matches.
            body = URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        }
        // The body is recorded before any check, so rejected requests show up in the list too.
        requests.add(body);
        int status;
        byte[] reply;
        // contains lets other fields sit around the token, so "a=1&token=YOUR_TOKEN" passes; a GET
        // is rejected here before the file is looked at.
        if (!"POST".equals(exchange.getRequestMethod()) || !body.contains(TOKEN_PARAM)) {
            status = 400;
            reply = "bad request".getBytes(StandardCharsets.UTF_8);
        } else if (!Files.isRegularFile(configFile)) {
            status = 500;
            reply = "no config".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            // The file is read again on every request, so edits and setConfigFile take effect on
            // the next one.
            reply = Files.readAllBytes(configFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        // A zero length tells HttpExchange to use chunked encoding, so an empty config file still
        // gets a 200 reply with an empty body.
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() throws IOException {
        tunnel.close();
        server.stop(0);
    }
}
