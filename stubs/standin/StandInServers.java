// Stand-ins for the tracker and the signal server that P2PActivity names (https://tracker.cdnbye.com/v1,
// wss://signal.cdnbye.com), which can't be reached here. They serve TLS on the addresses that stubs/hosts gives
// those names, with the key that the build makes (target/stubs.p12, also the runs' trust store).
// Tracker: POST {announce}/channel {channel} gives the peer a new id and the other peers of its channel.
// Signal: a WebSocket relay of {action:"signal", to_peer_id, data} to that peer as {action:"signal", from_peer_id, data}.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each server keeps its own in-memory map for its whole run, and both use the one TLS context
 * built from the key store file and password named by the trust store system properties. The
 * tracker holds a list of announced ids per channel and adds to it under that list's lock, so each
 * peer gets a snapshot taken before its own id. The signal server maps each id, taken from
 * everything after the first "id=" in the request path, to its open socket, and drops it on close
 * only while it is still that id's socket.
 */
public class StandInServers {
    // Ports: the tracker's and the signal server's, 443 each unless given
    public static void main(String[] args) throws Exception {
        SSLContext ssl = ssl();
        tracker(new InetSocketAddress(InetAddress.getByName("tracker.cdnbye.com"), args.length > 0 ? Integer.parseInt(args[0]) : 443), ssl);
        signal(new InetSocketAddress(InetAddress.getByName("signal.cdnbye.com"), args.length > 1 ? Integer.parseInt(args[1]) : 443), ssl);
        System.out.println("tracker and signal stand-ins serving");
    }

    public static SSLContext ssl() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    public static HttpsServer tracker(InetSocketAddress address, SSLContext ssl) throws Exception {
        Map<String, List<String>> channels = new ConcurrentHashMap<>();
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                String channel = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("channel");
                if (!exchange.getRequestURI().getPath().endsWith("/channel") || channel == null) throw new IllegalArgumentException();
                String peerId = UUID.randomUUID().toString().substring(0, 8);
                List<String> peers = channels.computeIfAbsent(channel, c -> new ArrayList<>());
                JSONObject json = new JSONObject();
                synchronized (peers) {
                    json.put("peers", new ArrayList<>(peers));
                    peers.add(peerId);
                }
                json.put("peer_id", peerId);
                reply = json.toJSONString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                reply = "bad announce".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static WebSocketServer signal(InetSocketAddress address, SSLContext ssl) throws Exception {
        Map<String, WebSocket> peers = new ConcurrentHashMap<>();
        WebSocketServer server = new WebSocketServer(address) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String resource = handshake.getResourceDescriptor();
                String id = resource.substring(resource.indexOf("id=") + 3);
                conn.setAttachment(id);
                peers.put(id, conn);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                if (conn.getAttachment() != null) peers.remove((String) conn.getAttachment(), conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                JSONObject json = JSONObject.parseObject(message);
                WebSocket target = peers.get(String.valueOf(json.getString("to_peer_id")));
                if (!"signal".equals(json.getString("action")) || target == null) return;
                JSONObject relayed = new JSONObject();
                relayed.put("action", "signal");
                relayed.put("from_peer_id", conn.getAttachment());
                relayed.put("data", json.get("data"));
                target.send(relayed.toJSONString());
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        server.setReuseAddr(true);
        server.start();
        return server;
    }
}
