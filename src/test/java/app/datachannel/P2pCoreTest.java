/*
 * Tests the P2P core against a local Origin that serves numbered segments and counts hits per
 * file. A PeerScheduler loads segments over HTTP, from its cache or from a DataChannelPeer that
 * the tests feed with hand-built JSON events and ByteBuffer slices. The tests check buffers, cache
 * contents, Stats counters and Origin hits. Origin is shared by the class, while Stats is new for
 * each test instance. BufferTimer is a shared singleton, so the tests set its buffer time before
 * each load.
 */
package app.datachannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCallback;
import com.cdnbye.core.segment.SegmentCache;
import com.cdnbye.core.tracking.TrackerClient;
import com.cdnbye.sdk.Origin;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.Stats;
import com.cdnbye.core.tracking.StreamState;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.signaling.SignalerClient;
import app.timer.BufferTimer;

public class P2pCoreTest {
    private static Origin origin;
    private final Stats stats = new Stats();

    @BeforeClass
    public static void startOrigin() throws Exception {
        origin = new Origin();
        PeerConnectionHolder.getInstance(null);
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop();
    }

    private Segment segment(int sn) {
        return new Segment(0, sn, origin.url("seg" + sn + ".ts"), 4);
    }

    private static Segment loaded(Segment segment) throws InterruptedException {
        // Fails the test if the segment neither gets a buffer nor is marked completed within
        // Origin.await.
        assertTrue(Origin.await(() -> segment.getBuffer() != null || segment.isCompleted()));
        return segment;
    }

    // A scheduler of a VOD stream and an open peer that has segments 1 to 6
    private PeerScheduler scheduler(P2pConfig config) {
        // The first argument is false here for VOD and true for the live scheduler later. It is
        // set before the scheduler is built.
        StreamState.setPlaylist(false, 6);
        return new PeerScheduler(config, stats);
    }

    private DataChannelPeer peer(PeerScheduler scheduler, P2pConfig config) {
        DataChannelPeer peer = new DataChannelPeer("me", "them", true, config, new TrackerClient("t", "c", config, scheduler), false);
        peer.open = true;
        JSONArray sns = new JSONArray(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L));
        peer.setBitmap(sns);
        scheduler.onPeerConnected(peer, sns);
        return peer;
    }

    /**
     * Builds a message in the shape handleEvent reads, with an event name, a seg_id such as "0-2"
     * and an sn.
     */
    private static JSONObject event(String name, String segId, long sn) {
        JSONObject json = new JSONObject();
        json.put("event", name);
        json.put("seg_id", segId);
        json.put("sn", sn);
        return json;
    }

    @Test
    public void segmentComesOverHttpThenFromTheCacheThenFromAPeer() throws Exception {
        P2pConfig config = new P2pConfig.Builder().build();
        PeerScheduler scheduler = scheduler(config);
        Segment first = segment(1);
        scheduler.loadSegment(first, new HashMap<>());
        assertArrayEquals(Origin.segment(1), loaded(first).getBuffer());
        // The cache entry and the HTTP counter are awaited rather than checked at once, as they
        // may land after the buffer does.
        assertTrue(Origin.await(() -> scheduler.segmentCache.contains("0-1") && stats.http.get() == 146));
        assertTrue(scheduler.downloadedSns.contains(1L));

        // Buffer time 0 before the replay lets the later check show that serving segment 1 from
        // the cache raised it above 3.
        BufferTimer.getInstance().setBufferTime(0);
        // Origin hits for segments 1 and 2 are noted here. The total must be unchanged after the
        // replay and the peer load below, so neither of them touched HTTP.
        int fetched = origin.hits("seg1.ts") + origin.hits("seg2.ts");
        Segment replay = segment(1);
        scheduler.loadSegment(replay, new HashMap<>());
        assertArrayEquals(Origin.segment(1), loaded(replay).getBuffer());

        assertTrue(BufferTimer.getInstance().getBufferTime() > 3);

        DataChannelPeer peer = peer(scheduler, config);
        // With buffer time 10 set, loading segment 2 is expected to go to the peer, which then
        // reports itself unavailable.
        BufferTimer.getInstance().setBufferTime(10);
        Segment fromPeer = segment(2);
        scheduler.loadSegment(fromPeer, new HashMap<>());
        assertFalse(peer.isAvailable());
        // A late answer to an earlier request leaves this one waiting for its own
        JSONObject late = event("PIECE", "0-3", 3);
        late.put("attachments", 1);
        late.put("size", 1000);
        peer.handleEvent(late);
        peer.onPiece(ByteBuffer.wrap(Arrays.copyOf(Origin.segment(3), 1000)));
        byte[] data = Origin.segment(2);
        JSONObject piece = event("PIECE", "0-2", 2);
        piece.put("attachments", 3);
        piece.put("size", data.length);
        peer.handleEvent(piece);
        // Sends the segment in 65536-byte slices, the last one shorter, matching the three
        // attachments announced above.
        for (int at = 0; at < data.length; at += 65536) {
            peer.onPiece(ByteBuffer.wrap(Arrays.copyOfRange(data, at, Math.min(data.length, at + 65536))));
        }
        assertArrayEquals(data, loaded(fromPeer).getBuffer());
        assertEquals(fetched, origin.hits("seg1.ts") + origin.hits("seg2.ts"));
        // The P2P counter must reach the same 146 that the HTTP counter reached for segment 1.
        assertEquals(146, stats.p2pDownloaded.get());
        assertTrue(scheduler.segmentCache.contains("0-2"));
    }

    @Test
    public void peerFailuresFallBackToHttpAndTheTenthChokes() throws Exception {
        P2pConfig config = new P2pConfig.Builder().build();
        PeerScheduler scheduler = scheduler(config);
        DataChannelPeer peer = peer(scheduler, config);

        BufferTimer.getInstance().setBufferTime(10);
        Segment timedOut = segment(3);
        scheduler.loadSegment(timedOut, new HashMap<>());
        // A timeout while the request is pending makes the scheduler fetch segment 3 from the
        // Origin instead.
        peer.handleDownloadTimeout();
        assertArrayEquals(Origin.segment(3), loaded(timedOut).getBuffer());

        BufferTimer.getInstance().setBufferTime(10);
        Segment notFound = segment(4);
        scheduler.loadSegment(notFound, new HashMap<>());
        peer.handleEvent(event("PIECE_NOT_FOUND", "0-4", 4));
        assertArrayEquals(Origin.segment(4), loaded(notFound).getBuffer());
        // Besides the HTTP fallback, PIECE_NOT_FOUND makes the peer stop claiming segment 4.
        assertFalse(peer.hasPiece(4L));

        BufferTimer.getInstance().setBufferTime(10);
        Segment partial = segment(5);
        scheduler.loadSegment(partial, new HashMap<>());
        JSONObject piece = event("PIECE", "0-5", 5);
        piece.put("attachments", 3);
        piece.put("size", Origin.segment(5).length);
        peer.handleEvent(piece);
        // Only the first 65536 bytes arrive before the timeout. The fallback then asks the Origin
        // for the rest with bytes=65536-, and the result must still be the whole segment.
        peer.onPiece(ByteBuffer.wrap(Arrays.copyOf(Origin.segment(5), 65536)));
        peer.handleDownloadTimeout();
        assertArrayEquals(Origin.segment(5), loaded(partial).getBuffer());
        assertEquals("bytes=65536-", origin.lastRange);

        // Seven calls, numbered 2 to 8, leave the peer available, and the next one makes it
        // unavailable.
        for (int failures = 2; failures < 9; failures++) peer.onChoke();
        assertTrue(peer.isAvailable());
        peer.onChoke();
        assertFalse(peer.isAvailable());

        // A not-found answer ends its request's timer too
        List<String> failed = new ArrayList<>();
        SegmentCallback callback = new SegmentCallback() {
            public void onResponse(byte[] data, String contentType) {
            }

            public void onFailure(String segId) {
                failed.add(segId);
            }
        };
        // Segment 6 gets a 200 ms timeout and an immediate not-found, while segment 7 gets 5000
        // ms. After 500 ms and close, only one failure for 0-6 may be reported, and none for the
        // pending 0-7.
        peer.requestPiece("0-6", 6, callback, 200);
        peer.handleEvent(event("PIECE_NOT_FOUND", "0-6", 6));
        peer.requestPiece("0-7", 7, callback, 5000);
        Thread.sleep(500);
        peer.close();
        assertEquals(List.of("0-6"), failed);

        // Messages of a peer that is gone still count
        scheduler.removePeer("them");
        // After these two messages from a removed peer, no segment numbers may be left pending.
        peer.handleEvent(event("LOST", "0-2", 2));
        peer.handleEvent(event("PIECE_NOT_FOUND", "0-1", 1));
        assertEquals(Set.of(), scheduler.pendingSns.keySet());
    }

    @Test
    public void cacheKeepsWithinItsLimitsOldestOutFirst() throws Exception {
        List<Long> evicted = new ArrayList<>();
        String folder = Files.createTempDirectory("cache").toString();
        // The eviction listener receives sequence numbers, so segment "0-1" is reported as 1.
        SegmentCache cache = new SegmentCache(300000, 310000, true, folder);
        cache.setEvictionListener(evicted::add);
        for (int sn = 1; sn <= 4; sn++) {
            Segment segment = new Segment("0-" + sn);
            segment.setBuffer(Origin.segment(sn));
            cache.put(segment.getSegId(), segment);
        }
        // After four puts only the oldest, segment 1, is evicted. Segment 2 stays readable and the
        // folder holds two files.
        assertEquals(List.of(1L), evicted);
        assertFalse(cache.contains("0-1"));
        assertArrayEquals(Origin.segment(2), cache.get("0-2").getBuffer());
        assertEquals(2, new java.io.File(folder).list().length);
        cache.clear();
        assertFalse(cache.contains("0-4"));
        // clear empties the folder as well as the cache.
        assertEquals(0, new java.io.File(folder).list().length);

        StreamState.setPlaylist(true, 0);
        // With a memoryCacheLimit of 200000, this live scheduler must drop segment 1 from
        // downloadedSns once segment 2 has loaded.
        PeerScheduler live = new PeerScheduler(new P2pConfig.Builder().memoryCacheLimit(200000).build(), stats);
        live.loadSegment(segment(1), new HashMap<>());
        assertTrue(Origin.await(() -> live.downloadedSns.contains(1L)));
        live.loadSegment(segment(2), new HashMap<>());
        assertTrue(Origin.await(() -> live.downloadedSns.contains(2L) && !live.downloadedSns.contains(1L)));
    }

    @Test
    public void signalerReconnectsAfterAnUnexpectedCloseOnly() throws Exception {
        List<Long> opens = new ArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which getPort reads once onStart has released
        // the latch.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                opens.add(System.currentTimeMillis());
                // Closes the first two connections with code 1001 and keeps the third, so the
                // client must reconnect twice, each time within 1500 ms.
                if (opens.size() < 3) conn.close(1001);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        started.await();
        SignalerClient client = new SignalerClient("me", new P2pConfig.Builder().wsSignalerAddr("ws://127.0.0.1:" + server.getPort()).build());
        client.connect();
        assertTrue(Origin.await(() -> opens.size() == 3));
        assertTrue(opens.get(1) - opens.get(0) < 1500);
        assertTrue(opens.get(2) - opens.get(1) < 1500);
        client.close();
        // After a deliberate close, 1500 ms without a new open shows that no reconnect follows.
        Thread.sleep(1500);
        assertEquals(3, opens.size());
        server.stop();
    }
}
