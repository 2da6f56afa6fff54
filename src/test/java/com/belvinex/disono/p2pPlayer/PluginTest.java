/*
 * Tests the VideoPlayerP2P plugin end to end through Host. Each test starts with onEvent
 * registered and play pointed at the Origin's vod.m3u8. It then drives actions, broadcasts, clicks
 * and lifecycle, and checks the results sent to JavaScript, the player, the screen's texts and the
 * Origin hits. Private P2pEngine state is read by reflection. JUnit builds a new instance per
 * test, so each test gets its own Origin, Host and result list.
 */
package com.belvinex.disono.p2pPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cdnbye.sdk.Origin;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pEngine;
import com.cdnbye.sdk.P2pStatisticsListener;
import com.dueeeke.videoplayer.player.VideoView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final Origin origin = new Origin();
    // Each result as "callbackId status keepCallback message"
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final Host host = new Host((id, result) -> results.add(id + " " + result.getStatus() + " " + result.getKeepCallback() + " " + result.getMessage()));
    private VideoView player;

    public PluginTest() throws Exception {
    }

    @Before
    public void play() {
        host.exec("onEvent", "[]");
        host.exec("play", new JSONArray().put(origin.url("vod.m3u8")).put("channel").toString());
        player = host.screen.get().findViewById(R.id.player);
    }

    @After
    public void stop() {
        // A test may already have destroyed the screen, so it is only torn down if still alive.
        if (!host.screen.get().isDestroyed()) host.screen.pause().stop().destroy();
        host.run(0);
        origin.stop();
    }

    private void await(BooleanSupplier condition) {
        // Runs the looper in 100 ms steps, at most 100 times or about 10 s, before the final
        // assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) host.run(100);
        assertTrue(condition.getAsBoolean());
    }

    private boolean event(String type, String data) {
        // Status 1 is OK's ordinal, and true means the onEvent callback is kept for later events.
        // Data is matched as raw JSON text.
        return results.contains("onEvent 1 true {\"type\":\"" + type + "\",\"data\":" + data + "}");
    }

    // The channel that the engine's P2P joins
    private static String channel() throws Exception {
        Field field = P2pEngine.class.getDeclaredField("config");
        field.setAccessible(true);
        // Reads the engine's private config, then asks its channel id callback for the id given an
        // empty string.
        return ((P2pConfig) field.get(P2pEngine.getInstance())).getChannelId().onChannelId("");
    }

    // The flags of each receiver registered for the action
    private static List<Integer> receivers(String action) {
        // The flags show whether each receiver was registered exported or not.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(action)).map(receiver -> receiver.flags).collect(Collectors.toList());
    }

    private View view(int id) {
        return host.screen.get().findViewById(id);
    }

    @Test
    public void playOpensTheScreenAndEventsReachJavaScript() throws Exception {
        assertEquals("channel", channel());
        assertTrue(event("onPlay", "\"\""));
        // The first segment must be fetched exactly once, and an HTTP statistics event must reach
        // JavaScript.
        await(() -> origin.hits("seg1.ts") == 1 && results.stream().anyMatch(r -> r.contains("onHttpDownloaded")));

        // Data that is not JSON must give an ERROR result on onEvent. Valid data is forwarded as
        // an event named after the method.
        host.activity.sendBroadcast(new Intent(P2PActivity.BROADCAST_LISTENER).putExtra("method", "x").putExtra("data", "not json"));
        host.activity.sendBroadcast(new Intent(P2PActivity.BROADCAST_LISTENER).putExtra("method", "y").putExtra("data", "{}"));
        host.run(0);
        assertTrue(results.stream().anyMatch(r -> r.startsWith("onEvent " + PluginResult.Status.ERROR.ordinal() + " true")));
        assertTrue(event("y", "{}"));
        // Exactly one receiver listens for the action, and it is not exported.
        assertEquals(List.of(Context.RECEIVER_NOT_EXPORTED), receivers(P2PActivity.BROADCAST_LISTENER));
    }

    @Test
    public void pauseResumeAndReleaseDriveThePlayer() {
        assertTrue(player.isPlaying());
        host.exec("pause", "[]");
        assertFalse(player.isPlaying());
        host.exec("resume", "[]");
        assertTrue(player.isPlaying());
        host.exec("release", "[]");
        // After release, resume no longer starts playback.
        host.exec("resume", "[]");
        assertFalse(player.isPlaying());
    }

    @Test
    public void detailsAndFullScreenResizeThePlayer() {
        DisplayMetrics metrics = host.screen.get().getResources().getDisplayMetrics();
        host.exec("showDetails", "[]");
        assertEquals(View.VISIBLE, view(R.id.lla).getVisibility());
        assertEquals(View.GONE, view(R.id.llb).getVisibility());
        // With details shown the height is the display height less 85. Without them the width is
        // the display width less 30.
        assertEquals(metrics.heightPixels - 85, player.getLayoutParams().height);
        host.exec("hideDetails", "[]");
        assertEquals(View.GONE, view(R.id.lla).getVisibility());
        assertEquals(metrics.widthPixels - 30, player.getLayoutParams().width);
        host.exec("showDetails", "[]");
        // Full screen overrides the details layout shown just before.
        host.exec("showFullScreen", "[]");
        assertEquals(View.GONE, view(R.id.lla).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
    }

    @Test
    public void changeUrlPlaysTheNewStream() throws Exception {
        await(() -> origin.hits("seg1.ts") == 1);
        host.exec("changeUrl", new JSONArray().put(origin.url("live.m3u8")).put("other").toString());
        // seg1.ts reaching two hits shows that the new playlist's segment 1 was fetched again.
        await(() -> origin.hits("live.m3u8") > 0 && origin.hits("seg1.ts") == 2);
        assertEquals("other", channel());
        assertTrue(player.isPlaying());

        int vod = origin.hits("vod.m3u8"), live = origin.hits("live.m3u8");
        // Replay reloads the current stream: the live playlist is fetched again, and the VOD one
        // is not.
        view(R.id.replay).performClick();
        await(() -> origin.hits("live.m3u8") > live);
        assertEquals(vod, origin.hits("vod.m3u8"));
    }

    @Test
    public void epgRowsShowAndHide() {
        host.exec("showEpg", "[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]");
        // Six items form three rows of two, joined by two spaces.
        assertTrue(host.texts().contains("a  b\nc  d\ne  f\n"));
        host.exec("hideEpg", "[]");
        assertFalse(host.texts().contains("a  b"));
    }

    @Test
    public void p2pTemplateAndScreenFollowTheStatistics() throws Exception {
        host.exec("showP2p", "[\"P2P {connected} {ratio} {download} {upload}\"]");
        // The placeholders are filled in. Before any P2P traffic this gives 0% 0MB 0MB, with Sim
        // or Não for connected.
        assertTrue(host.texts().matches("(?s)P2P (Sim|Não) 0% 0MB 0MB\n.*"));
        await(() -> results.stream().anyMatch(r -> r.contains("onHttpDownloaded")));

        Field field = P2pEngine.class.getDeclaredField("listener");
        field.setAccessible(true);
        // The engine's private statistics listener lets the test feed P2P figures without real
        // peers.
        P2pStatisticsListener statistics = (P2pStatisticsListener) field.get(P2pEngine.getInstance());
        statistics.onP2pDownloaded(1024 * 1024);
        statistics.onP2pUploaded(512);
        statistics.onPeers(List.of("peer"));
        host.run(0);
        String texts = host.texts();
        // Values are in kilobytes: 1048576 / 1024 gives 1024.00MB and 512 / 1024 gives 0.50MB. The
        // ratio must be a nonzero percent.
        assertTrue(texts, texts.matches("(?s)P2P (Sim|Não) [1-9]\\d*% 1024.00MB 0.50MB\n.*"));
        assertTrue(texts.contains("Offload: 1024.00MB") && texts.contains("Envio: 0.50MB") && texts.contains("Conexões: 1"));
        assertFalse(texts.contains("Uso P2P: 0%"));
        // Events to JavaScript carry the raw values, not the MB text.
        assertTrue(event("onP2pDownloaded", "{\"value\":1048576}") && event("onP2pUploaded", "{\"value\":512}"));

        // Replay sets the P2P usage line back to 0%.
        view(R.id.replay).performClick();
        host.run(0);
        assertTrue(host.texts().contains("Uso P2P: 0%"));
    }

    @Test
    public void mirrorScreenOpensTheDisplaySettings() {
        host.exec("mirrorScreen", "[]");
        // mirrorScreen starts an outside activity, so Host keeps its intent in started instead of
        // building a screen.
        assertEquals("android.settings.WIFI_DISPLAY_SETTINGS", host.started.getAction());
    }

    @Test
    public void unknownActionsAnswerOkAndDestroyReleases() throws Exception {
        host.exec("bogus", "[]");
        // Through the bridge an unknown action still answers OK and keeps its callback, while
        // execute itself returns false for it.
        assertEquals("bogus 1 true \"OK\"", results.stream().filter(r -> r.startsWith("bogus")).findFirst().get());
        assertFalse(host.plugins.getPlugin("VideoPlayerP2P").execute("bogus", new JSONArray(), new CallbackContext("x", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
            }
        }));
        // Destroying the plugin manager must stop the player.
        host.plugins.onDestroy();
        host.run(0);
        assertFalse(player.isPlaying());
    }

    @Test
    public void theScreenReportsWhatHappensOnIt() {
        await(() -> host.texts().matches("(?s).*Conectado: (Sim|Não)\n.*"));
        assertTrue(host.texts().contains("Versão: 0.9.0\n"));
        assertTrue(host.texts().contains("Uso P2P: 0%\n"));

        host.screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.screen.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        player.findViewWithTag("exo_back").performClick();
        player.findViewWithTag("exo_next").performClick();
        host.screen.pause().resume();
        view(R.id.switcher).performClick();
        host.run(0);
        // Key events report the key code and whether it is Back: 4 is Back, while 24 (volume up)
        // is not.
        assertTrue(event("onKeyDown", "{\"keyCode\":4,\"isBackCode\":true}"));
        assertTrue(event("onKeyUp", "{\"keyCode\":24,\"isBackCode\":false}"));
        assertTrue(event("onClick", "{\"tag\":\"exo_back\"}") && event("onClick", "{\"tag\":\"exo_next\"}"));
        assertTrue(event("onPause", "\"\"") && event("onResume", "\"\""));
        // By now onPlay is expected twice, the first coming from play.
        assertEquals(2, results.stream().filter(r -> r.contains("onPlay")).count());

        host.exec("changeUrl", new JSONArray().put(origin.url("broken.m3u8")).put("other").toString());
        // A broken playlist must surface as an onError event that mentions 502.
        await(() -> results.stream().anyMatch(r -> r.contains("\"type\":\"onError\"") && r.contains("502")));
        host.screen.pause().stop().destroy();
        host.run(0);
        assertTrue(event("onDestroy", "\"\""));
        // Destroying the screen must also unregister every receiver for BROADCAST_METHODS.
        assertEquals(List.of(), receivers(VideoPlayerP2P.BROADCAST_METHODS));
    }
}
