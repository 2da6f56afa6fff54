/*
 * Serves HLS playlists and segments from a JDK HttpServer on a loopback port the system picks;
 * tests build URLs with url() and read request counts with hits(). One handler counts each
 * request's path first, then picks the reply by the path. The static get and await are the client
 * side: a plain HttpURLConnection fetch that returns the status and body, and a polling wait.
 * segment(n) lets tests compare bytes without going through the server. stop() closes the server.
 */
package com.cdnbye.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// A local HLS origin for the tests: vod.m3u8 (segments 1 to 6), live.m3u8 (1 to 3, no ENDLIST), segN.ts
// (byte ranges too); broken.m3u8 fails. It counts the requests of each path and keeps the last Range asked for.
public class Origin {
    /**
     * Keyed by the request path with its leading slash. The handler writes it on the server's
     * thread while tests read it, hence the concurrent map and atomic counts.
     */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Set on every segment request, to null when that request had no Range; playlist requests
     * leave it as it was.
     */
    public volatile String lastRange;
    private final HttpServer server;

    public Origin() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the reply is chosen, so failing paths such as broken.m3u8 are counted
            // too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body;
            int status = 200;
            // Any .m3u8 path except broken.m3u8 gets a playlist: /live.m3u8 is live with three
            // segments, and every other path, such as /vod.m3u8, is VOD with six.
            if (path.endsWith(".m3u8") && !path.equals("/broken.m3u8")) {
                boolean live = path.equals("/live.m3u8");
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n");
                // The segment names are relative, so clients resolve them against the playlist's
                // URL.
                for (int sn = 1; sn <= (live ? 3 : 6); sn++) playlist.append("#EXTINF:4.0,\nseg").append(sn).append(".ts\n");
                body = playlist.append(live ? "" : "#EXT-X-ENDLIST\n").toString().getBytes();
            } else if (path.matches("/seg\\d+\\.ts")) {
                // Every non-digit is dropped from the path, so /seg12.ts gives 12.
                body = segment(Integer.parseInt(path.replaceAll("\\D", "")));
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                lastRange = exchange.getRequestHeaders().getFirst("Range");
                if (lastRange != null) {
                    // The digits left in the header form one number used as the start offset:
                    // "bytes=1000-" gives 1000, and the reply is bytes 1000 to the end with status
                    // 206.
                    body = Arrays.copyOfRange(body, Integer.parseInt(lastRange.replaceAll("\\D", "")), body.length);
                    status = 206;
                }
            } else {
                // Every other path, broken.m3u8 and /broken.ts among them, gets 500 with the body
                // "broken".
                status = 500;
                body = "broken".getBytes();
            }
            // HttpServer reads a length of 0 as chunked. Every body here has bytes, except a Range
            // that starts at the segment's end.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static byte[] segment(int sn) {
        // The length 150000 + sn gives each segment its own size, e.g. seg1 has 150001 bytes. Each
        // byte is i * sn cut to eight bits, so sn 2 gives 0, 2, 4 and so on, wrapping after 254.
        byte[] data = new byte[150000 + sn];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * sn);
        return data;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public int hits(String path) {
        // Takes the path without its leading slash; a path never requested gives 0.
        AtomicInteger count = hits.get("/" + path);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    // GET: the status, then the body
    public static Object[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int status = conn.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Statuses of 400 and up have their body on the error stream, which can be null when there
        // is none; the body is then empty.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (in != null) in.transferTo(out);
        }
        return new Object[]{status, out.toByteArray()};
    }

    // Waits up to ten seconds for the condition
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop ends early once the condition holds. The check after the loop lets a condition
        // that came true during the last sleep still pass.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }
}
