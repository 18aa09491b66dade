package com.lanlenor.dotnetiptv;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IPTV server for the tests, on 127.0.0.1 only: it serves the files of stubs/iptv, unless a
 * test has put another answer in place for a path, and logs every request path. Started once, and
 * the app's playlist setting points at its /iptv.m3u8 before MainActivity is loaded.
 */
final class TestServer {
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The headers of the latest request for each path. */
    static final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private static final File root = new File("stubs/iptv");
    private static final String base;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                headers.put(path, exchange.getRequestHeaders());
                Object[] answer = answers.get(path);
                File file = new File(root, path);
                int code = answer != null ? (int) answer[0] : file.isFile() ? 200 : 404;
                byte[] body = answer != null ? (byte[]) answer[1] : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // The stub playlist names the start server's address; here it names this one.
                if (answer == null && path.endsWith(".m3u8")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("http://127.0.0.1:8008", url("")).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("dotnetiptv.playlist.url", url("/iptv.m3u8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestServer() {
    }

    static String url(String path) {
        return base + path;
    }

    /** Answers path with this status and text instead of a file, until reset. */
    static void answer(String path, int code, String body) {
        answers.put(path, new Object[]{code, body.getBytes(StandardCharsets.UTF_8)});
    }

    /** Drops the answers and clears the logs; each test starts with it. */
    static void reset() {
        answers.clear();
        requests.clear();
        headers.clear();
    }
}
