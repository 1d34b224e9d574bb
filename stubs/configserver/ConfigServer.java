/*
 * Stand-in for the app's remote-config server, which can't be had here. It answers the
 * config POST that MainActivity sends with the JSON held in a file (stubs/configserver/
 * config.json by default); the app reaches it unchanged by the JVM's HTTP proxy setting
 * (http.proxyHost / http.proxyPort) pointed at this server on 127.0.0.1.
 */
package com.ixvoro.allvideo.downloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigServer implements AutoCloseable {
    /** The form the config request must carry, as MainActivity sends it. */
    private static final String TOKEN_PARAM = "token=YOUR_TOKEN";

    private final HttpServer server;
    private volatile Path configFile;
    /** The bodies of the POSTs received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ConfigServer(Path configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ads/", this::answer);
        server.start();
    }

    /** Serves stubs/configserver/config.json (run from the project folder). */
    public static ConfigServer start() throws IOException {
        return new ConfigServer(Paths.get("stubs/configserver/config.json"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server, so http:// requests reach it. */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Later requests are answered from this file; a missing file answers a server error. */
    public void setConfigFile(Path configFile) {
        this.configFile = configFile;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        }
        requests.add(body);
        int status;
        byte[] reply;
        if (!"POST".equals(exchange.getRequestMethod()) || !body.contains(TOKEN_PARAM)) {
            status = 400;
            reply = "bad request".getBytes(StandardCharsets.UTF_8);
        } else if (!Files.isRegularFile(configFile)) {
            status = 500;
            reply = "no config".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            reply = Files.readAllBytes(configFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
