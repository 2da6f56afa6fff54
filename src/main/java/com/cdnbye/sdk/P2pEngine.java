/*
 * Runs a loopback HTTP proxy that the player fetches from. parseStreamUrl turns a stream URL into
 * a proxy playlist URL; serve rewrites a master playlist into proxy playlists for each variant,
 * and a media playlist into /segment.ts links that carry level, sn, duration and the origin URL.
 * The first media playlist starts the PeerScheduler and the TrackerClient, and each segment
 * request hands a Segment to the scheduler and blocks until its bytes arrive or the download
 * timeout passes. One static instance is shared, and init can be called again to change the
 * config.
 */
package com.cdnbye.sdk;

import android.content.Context;

import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.tracking.TrackerClient;
import com.cdnbye.core.tracking.StreamState;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.datachannel.PeerConnectionHolder;
import app.datachannel.PeerScheduler;
import app.logging.LoggerConfig;
import org.nanohttpd.protocols.http.ClientHandler;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.sockets.DefaultServerSocketFactory;
import org.nanohttpd.protocols.http.threading.DefaultAsyncRunner;

// The P2P engine: a local HTTP proxy on localPort serves the stream's playlists and segments to the player,
// the segments loaded by the PeerScheduler from the cache, a peer or HTTP
public class P2pEngine implements ClientHandler.Server {
    /**
     * Created once by initEngine; getInstance returns null before that.
     */
    private static P2pEngine instance;
    private final DefaultAsyncRunner runner = new DefaultAsyncRunner();
    private volatile P2pConfig config;
    private String token;
    private volatile P2pStatisticsListener listener;
    private ServerSocket serverSocket;
    /**
     * The port asked for, not the one bound: after a fallback it still holds localPort, so a
     * repeated init with the same config keeps the socket.
     */
    private int port;
    private String streamUrl;
    private volatile PeerScheduler scheduler;
    private volatile TrackerClient tracker;

    public static synchronized P2pEngine initEngine(Context context, String token, P2pConfig config) {
        if (instance == null) instance = new P2pEngine();
        instance.init(context, token, config);
        return instance;
    }

    public static P2pEngine getInstance() {
        return instance;
    }

    private synchronized void init(Context context, String token, P2pConfig config) {
        // Any running P2P is torn down first, so the next stream starts with the new config.
        stopP2p();
        this.token = token;
        this.config = config;
        // Cleared so that only the adapters installed next remain.
        Logger.clearLogAdapters();
        new LoggerConfig(config.isLogEnabled(), config.getLogLevel().value()).installAdapters();
        PeerConnectionHolder.getInstance(context);
        StreamState.setCacheDir(new File(context.getCacheDir(), "p2p").getPath());
        // With the same port asked for and a socket already open, the running proxy is kept.
        if (serverSocket != null && port == config.getLocalPort()) return;
        try {
            if (serverSocket != null) {
                serverSocket.close();
                runner.closeAll();
            }
            final ServerSocket socket = new DefaultServerSocketFactory().create();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress("127.0.0.1", config.getLocalPort()));
            } catch (BindException e) {
                Logger.w("port %d is taken, the proxy listens on another", config.getLocalPort());
                // Port 0 lets the system choose; proxy() reads the real port from the socket, so
                // the rewritten URLs stay correct.
                socket.bind(new InetSocketAddress("127.0.0.1", 0));
            }
            serverSocket = socket;
            port = config.getLocalPort();
            Thread acceptor = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        // Each accepted connection goes to the runner; accept throws once the
                        // socket is closed, which ends this loop.
                        runner.exec(new ClientHandler(this, socket.accept(), runner));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "p2p-proxy");
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            Logger.e("proxy can't listen on %d: %s", config.getLocalPort(), e);
        }
    }

    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        this.listener = listener;
    }

    // The URL the player plays the stream from: the proxy's, or the stream's own with P2P disabled
    public synchronized String parseStreamUrl(String url) {
        // With P2P off, the player gets the stream URL unchanged and the proxy isn't used.
        if (!config.isP2pEnabled()) return url;
        stopP2p();
        streamUrl = url;
        // The origin URL is URL-encoded into the url parameter, and the top playlist is given
        // level 0.
        return proxy() + "/playlist.m3u8?level=0&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    public boolean isConnected() {
        TrackerClient client = tracker;
        return client != null && client.isConnected();
    }

    public String getPeerId() {
        TrackerClient client = tracker;
        return client != null ? client.getPeerId() : null;
    }

    @Override
    public Response serve(String uri, Map<String, String> headers) {
        Map<String, String> query = new HashMap<>();
        int mark = uri.indexOf('?');
        // Each pair is split at its first '=' and the value is decoded; with no '?' in the URI
        // nothing is added, and pairs with no name are skipped.
        for (String pair : uri.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (mark >= 0 && eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = mark >= 0 ? uri.substring(0, mark) : uri;
        try {
            // A missing or malformed level, sn or duration throws while it is parsed and gets a
            // 400 answer.
            if (path.equals("/playlist.m3u8")) return playlist(query.get("url"), Integer.parseInt(query.get("level")));
            if (path.equals("/segment.ts")) {
                Segment segment = new Segment(Integer.parseInt(query.get("level")), Long.parseLong(query.get("sn")),
                        query.get("url"), Float.parseFloat(query.get("duration")));
                return segment(segment, headers);
            }
        } catch (RuntimeException e) {
            return new Response(400, String.valueOf(e));
        }
        return new Response(404, "Not Found");
    }

    // Fetches the origin playlist and points its segment and variant lines at the proxy
    private Response playlist(String url, int level) {
        String text;
        try (InputStream in = new URL(url).openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new Response(502, "playlist " + url + ": " + e);
        }
        // Any variant tag marks a master playlist, whose URI lines become nested proxy playlists
        // numbered 0, 1, 2 as their level.
        boolean master = text.contains("#EXT-X-STREAM-INF");
        StringBuilder out = new StringBuilder();
        long sn = 0;
        float duration = 0;
        int variant = 0;
        try {
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // 22 and 8 are the lengths of the tag prefixes being cut off.
                    sn = Long.parseLong(line.substring(22).trim());
                } else if (line.startsWith("#EXTINF:")) {
                    duration = Float.parseFloat(line.substring(8).split(",")[0].trim());
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Relative URIs are resolved against the playlist URL before encoding, so the
                    // proxy always fetches absolute origin URLs.
                    String target = URLEncoder.encode(new URL(new URL(url), line).toString(), StandardCharsets.UTF_8);
                    // Each media URI takes the current sn and the latest EXTINF duration, then sn
                    // goes up by one. Example: MEDIA-SEQUENCE 100 and three segments give sn 100,
                    // 101 and 102.
                    line = master ? proxy() + "/playlist.m3u8?level=" + variant++ + "&url=" + target
                            : proxy() + "/segment.ts?level=" + level + "&sn=" + sn++ + "&duration=" + duration + "&url=" + target;
                }
                out.append(line).append('\n');
            }
        } catch (IOException | RuntimeException e) {
            return new Response(502, "playlist " + url + ": " + e);
        }
        if (!master) {
            // After the loop sn is one past the last segment, hence sn - 1: the example above
            // records 102. A playlist without ENDLIST counts as live.
            StreamState.setPlaylist(!text.contains("#EXT-X-ENDLIST"), sn - 1);
            // Only a media playlist starts P2P; a master playlist alone doesn't.
            startP2p();
        }
        return new Response(200, "application/vnd.apple.mpegurl", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Hands the segment to the scheduler and answers with its bytes once they are set
    private Response segment(Segment segment, Map<String, String> headers) {
        PeerScheduler current = scheduler;
        if (current == null) return new Response(404, "no stream is playing");
        // Copied so that removing host leaves the caller's map unchanged; the player's Host header
        // names the proxy, not the origin.
        Map<String, String> forwarded = new HashMap<>(headers);
        forwarded.remove("host");
        current.loadSegment(segment, forwarded);
        // The wait loop checks the buffer and the completed flag again after each wakeup or
        // timeout, and keeps waiting only while time remains; an interrupt stops the wait.
        long deadline = System.currentTimeMillis() + config.getDownloadTimeout();
        synchronized (segment) {
            long left;
            while (segment.getBuffer() == null && !segment.isCompleted() && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    segment.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        byte[] data = segment.getBuffer();
        // With no bytes, the answer is 502 if the load completed anyway, or 504 if the deadline
        // passed first.
        if (data == null) return new Response(segment.isCompleted() ? 502 : 504, "segment " + segment.getSegId() + " not loaded");
        String type = segment.getContentType();
        return new Response(200, type != null ? type : Segment.getDefaultContentType(), data);
    }

    // The first playlist of a stream starts its P2P
    private synchronized void startP2p() {
        // Runs once per stream: the stopP2p in parseStreamUrl clears the scheduler, so only the
        // first media playlist after it starts P2P, and later playlist refreshes return here.
        if (scheduler != null || streamUrl == null) return;
        ChannelIdCallback callback = config.getChannelId();
        // The callback's channel id is used first; with no callback, or a null answer, the stream
        // URL is the channel.
        String channelId = callback != null ? callback.onChannelId(streamUrl) : null;
        scheduler = new PeerScheduler(config, listener);
        tracker = new TrackerClient(token, channelId != null ? channelId : streamUrl, config, scheduler);
        tracker.start();
    }

    private void stopP2p() {
        // The fields are set to null after teardown, so the next media playlist starts a new
        // scheduler and tracker.
        if (scheduler != null) scheduler.destroy();
        if (tracker != null) tracker.stop();
        scheduler = null;
        tracker = null;
    }

    private String proxy() {
        // The port actually bound, which differs from localPort after a fallback to a port chosen
        // by the system.
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }
}
