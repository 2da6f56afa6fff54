/*
 * Drives P2pEngine end to end under Robolectric against a local HLS origin. Each test gets an
 * engine from engine(), which also registers the shared Stats listener, then fetches playlists and
 * segments through the URL that parseStreamUrl hands back. The first test checks the rewritten
 * playlists, stream state, caching and how origin failures come back. The second brings up TLS
 * tracker and signal servers and a second peer made of PeerScheduler and TrackerClient, which must
 * get segments from the engine's peer instead of the origin. The third checks which log lines
 * reach android.util.Log.
 */
package com.cdnbye.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.tracking.StreamState;
import com.cdnbye.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import app.datachannel.PeerScheduler;
import app.timer.BufferTimer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * JUnit builds a new EngineTest for each test method, so each test gets its own origin on a
     * port the system picks; URLs therefore always come from origin.url.
     */
    private final Origin origin = new Origin();
    /**
     * Every engine built in one test reports into this one listener, so its totals add up across
     * engines.
     */
    private final Stats stats = new Stats();

    /**
     * Declared only because the origin field's initializer can throw IOException when its server
     * cannot bind.
     */
    public EngineTest() throws Exception {
    }

    /**
     * Runs after every test, passed or failed, so no origin server outlives its test.
     */
    @After
    public void stopOrigin() {
        origin.stop();
    }

    private P2pEngine engine(P2pConfig.Builder config) {
        P2pEngine engine = P2pEngine.initEngine(RuntimeEnvironment.getApplication(), "token",
                config.localPort(52020).channelId(src -> "channel").build());
        engine.addP2pStatisticsListener(stats);
        return engine;
    }

    // The proxy's playlist for the stream, and the proxy's URL of its first segment
    private static String[] playlist(P2pEngine engine, String url) throws Exception {
        // Index 1 of Origin.get's result is the body; the status at index 0 is not looked at here.
        String text = new String((byte[]) Origin.get(engine.parseStreamUrl(url))[1], StandardCharsets.UTF_8);
        // The origin lists seg1.ts first, so this is the proxy URL of segment 1; orElse gives an
        // empty string when no line names /segment.ts.
        return new String[]{text, text.lines().filter(line -> line.contains("/segment.ts")).findFirst().orElse("")};
    }

    @Test
    public void streamsPlayThroughTheProxyAndReplaysComeFromTheCache() throws Exception {
        P2pEngine engine = engine(new P2pConfig.Builder());
        String[] vod = playlist(engine, origin.url("vod.m3u8"));
        // The six lines match the origin's six VOD segments, each rewritten to point at the local
        // proxy.
        assertEquals(6, vod[0].lines().filter(line -> line.startsWith("http://127.0.0.1:52020/segment.ts")).count());
        // The VOD playlist ends with EXT-X-ENDLIST and its media sequence starts at 1, so six
        // segments give a last sn of 6.
        assertFalse(StreamState.isLive());
        assertEquals(6, StreamState.getLastSn());
        // Two fetches through the proxy but only one origin hit on seg1.ts: the second fetch is
        // answered without the origin.
        assertArrayEquals(Origin.segment(1), (byte[]) Origin.get(vod[1])[1]);
        assertArrayEquals(Origin.segment(1), (byte[]) Origin.get(vod[1])[1]);
        assertEquals(1, origin.hits("seg1.ts"));
        // 146 equals segment 1's 150001 bytes divided by 1024 with the fraction dropped, so the
        // cached second fetch added nothing to the HTTP total.
        assertEquals(146, stats.http.get());

        // The live playlist has three segments and no ENDLIST.
        String[] live = playlist(engine, origin.url("live.m3u8"));
        assertTrue(StreamState.isLive());
        assertArrayEquals(Origin.segment(1), (byte[]) Origin.get(live[1])[1]);
        // The origin sees seg1.ts a second time, so the VOD copy was not used for the live
        // stream's segment 1.
        assertEquals(2, origin.hits("seg1.ts"));

        // The rewritten proxy URL asks for /broken.ts with sn 9. That path fails the origin's
        // /seg\d+\.ts test and gets a 500, which reaches the client as 502.
        assertEquals(502, Origin.get(live[1].replace("seg1.ts", "broken.ts").replace("sn=1&", "sn=9&"))[0]);
        // The origin answers broken.m3u8 with 500, and the proxy again returns 502.
        assertEquals(502, Origin.get(engine.parseStreamUrl(origin.url("broken.m3u8")))[0]);

        // With P2P off, parseStreamUrl returns the URL unchanged, so the player would go straight
        // to the origin.
        P2pEngine direct = engine(new P2pConfig.Builder().p2pEnabled(false));
        assertEquals(origin.url("vod.m3u8"), direct.parseStreamUrl(origin.url("vod.m3u8")));
    }

    @Test
    public void twoPeersOfOneChannelShareSegments() throws Exception {
        SSLContext ssl = StandInServers.ssl();
        // Binds on the address that the tracker's host name resolves to, at a port the system
        // picks; the announce URL below carries that port.
        int trackerPort = StandInServers.tracker(new InetSocketAddress(InetAddress.getByName("tracker.cdnbye.com"), 0), ssl).getAddress().getPort();
        org.java_websocket.server.WebSocketServer signal = StandInServers.signal(new InetSocketAddress(InetAddress.getByName("signal.cdnbye.com"), 0), ssl);
        // The signal server's port is known only once it has bound, so the test waits for it to
        // leave 0 before building the signaler address.
        assertTrue(Origin.await(() -> signal.getPort() != 0));
        // The same config, and so the same tracker and signaler, serves both the engine and the
        // second peer built below.
        P2pConfig.Builder config = new P2pConfig.Builder().announce("https://tracker.cdnbye.com:" + trackerPort + "/v1")
                .wsSignalerAddr("wss://signal.cdnbye.com:" + signal.getPort());
        P2pEngine engine = engine(config);
        String[] vod = playlist(engine, origin.url("vod.m3u8"));
        // Every segment goes through the proxy once, so each has come from the origin once and the
        // engine holds it to share.
        for (String line : vod[0].split("\n")) {
            if (line.contains("/segment.ts")) assertEquals(200, Origin.get(line)[0]);
        }
        // The test goes on only once the engine reports a connection.
        assertTrue(Origin.await(engine::isConnected));

        // The second peer keeps its own Stats, so its counts stay apart from the engine's, which
        // go to stats.
        Stats second = new Stats();
        PeerScheduler scheduler = new PeerScheduler(config.build(), second);
        TrackerClient tracker = new TrackerClient("token", "channel", config.build(), scheduler);
        tracker.start();
        // Both sides must each list one peer, and the scheduler must have one to ask, before a
        // segment is requested.
        assertTrue(Origin.await(() -> second.peers.size() == 1 && stats.peers.size() == 1 && scheduler.hasAvailablePeer()));
        assertNotEquals(engine.getPeerId(), tracker.getPeerId());
        // The second peer's only peer is the engine, so the segment below can only come from it.
        assertEquals(engine.getPeerId(), second.peers.get(0));

        BufferTimer.getInstance().setBufferTime(10);
        Segment segment = new Segment(0, 1, origin.url("seg1.ts"), 4);
        scheduler.loadSegment(segment, new HashMap<>());
        // The load runs asynchronously; the test polls until the buffer is filled, then compares
        // it byte for byte with the origin's segment 1.
        assertTrue(Origin.await(() -> segment.getBuffer() != null));
        assertArrayEquals(Origin.segment(1), segment.getBuffer());
        // The engine's upload total reaches 146 and the second peer's download matches it, which
        // shows segment 1 went over P2P.
        assertTrue(Origin.await(() -> stats.p2pUploaded.get() == 146));
        assertEquals(146, second.p2pDownloaded.get());
        // A second segment of the same rounded size then arrives over P2P; every segment is 150001
        // to 150006 bytes, which is 146 KB each after the fraction is dropped.
        assertTrue(Origin.await(() -> second.p2pDownloaded.get() == 2 * 146));
        // The origin hits for seg1.ts and seg3.ts are still 1, the counts left from the proxy
        // fetches above.
        assertEquals(1, origin.hits("seg1.ts"));
        assertEquals(1, origin.hits("seg3.ts"));

        // Once the second peer leaves, the engine's peer list must drop back to empty.
        tracker.stop();
        assertTrue(Origin.await(() -> stats.peers.isEmpty()));
    }

    @Test
    public void logsAtAndAboveTheLevelOnlyWhenEnabled() {
        // Logging is on at WARN, so the INFO line below must be dropped and the WARN line kept.
        engine(new P2pConfig.Builder().logEnabled(true).logLevel(LogLevel.WARN));
        Logger.i("quiet %d", 1);
        Logger.w("loud %d", 2);
        // A later engine with logging off must stop even ERROR lines from reaching
        // android.util.Log.
        engine(new P2pConfig.Builder().logEnabled(false));
        Logger.e("silenced");
        // ShadowLog records what reached android.util.Log. Exactly one WARN entry holds "loud 2",
        // so the %d was filled in and the line was logged once.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("loud 2") && log.type == Log.WARN).count());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("quiet") || log.msg.contains("silenced")));
    }
}
