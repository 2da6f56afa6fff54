/*
 * Announces to the tracker over HTTP to learn its own peer id and the channel's peer list, then
 * opens a SignalerClient. When the signaler opens, it creates initiating DataChannelPeers for the
 * listed peers; a signal from an unknown peer creates an answering one. Peers are kept by remote
 * id in a concurrent map, up to maxPeerConnections, and their open, bitfield, close and failure
 * events are passed on to the PeerScheduler.
 */
package com.cdnbye.core.tracking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.datachannel.DataChannelPeer;
import app.datachannel.PeerScheduler;
import app.datachannel.PeerTracker;
import app.signaling.SignalListener;
import app.signaling.SignalerClient;

// Finds the channel's peers through the tracker and opens a data channel to each, its signals going
// through the signaler
public class TrackerClient implements PeerTracker, SignalListener {
    private final String token;
    private final String channelId;
    private final P2pConfig config;
    private final PeerScheduler scheduler;
    private final Map<String, DataChannelPeer> peers = new ConcurrentHashMap<>();
    private volatile String peerId;
    /**
     * Set by the announce before the signaler is created, so onOpen always finds it.
     */
    private volatile JSONArray trackerPeers;
    private volatile SignalerClient signaler;
    private volatile boolean signalerOpen;
    private volatile boolean stopped;

    public TrackerClient(String token, String channelId, P2pConfig config, PeerScheduler scheduler) {
        this.token = token;
        this.channelId = channelId;
        this.config = config;
        this.scheduler = scheduler;
    }

    // Announces to the tracker on a thread of its own, then connects the signaler under the peer id it gives
    public void start() {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                // The POST body holds the channel, token and tag, and is sent to the announce
                // address with /channel appended.
                body.put("channel", channelId);
                body.put("token", token);
                body.put("tag", config.getTag());
                HttpURLConnection conn = (HttpURLConnection) new URL(config.getAnnounce() + "/channel").openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                JSONObject json;
                try (InputStream in = conn.getInputStream()) {
                    json = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // A failed or malformed announce is only logged; no signaler is created and this
                // class makes no retry.
                trackerPeers = json.getJSONArray("peers");
                peerId = json.getString("peer_id");
                Logger.i("announced to %s as %s, %d peers", channelId, peerId, trackerPeers.size());
                // Checked under the same lock as stop(): if stop ran during the announce, nothing
                // is connected; if stop runs afterwards, it finds this signaler and closes it.
                synchronized (this) {
                    if (stopped) return;
                    signaler = new SignalerClient(peerId, config);
                    signaler.setListener(this);
                    signaler.connect();
                }
            } catch (Exception e) {
                Logger.e("announce failed: " + e);
            }
        }, "tracker").start();
    }

    public synchronized void stop() {
        stopped = true;
        if (signaler != null) signaler.close();
        for (DataChannelPeer peer : peers.values()) peer.close();
        peers.clear();
    }

    public boolean isConnected() {
        return peerId != null && signalerOpen;
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public void onOpen() {
        signalerOpen = true;
        // Walks the list in order until the cap is reached, skipping itself and peers already
        // known, and each new peer is the initiator. Example: with a cap of 10 and 3 known peers,
        // at most 7 more are opened.
        for (int i = 0; i < trackerPeers.size() && peers.size() < config.getMaxPeerConnections(); i++) {
            String remoteId = trackerPeers.getString(i);
            if (!remoteId.equals(peerId) && !peers.containsKey(remoteId)) {
                peers.put(remoteId, new DataChannelPeer(peerId, remoteId, true, config, this, StreamState.isLive()));
            }
        }
    }

    @Override
    public void onClose() {
        signalerOpen = false;
    }

    @Override
    public void onMessage(JSONObject json) {
        String fromPeerId = json.getString("from_peer_id");
        JSONObject data = json.getJSONObject("data");
        // Only "signal" messages that have a sender and a data object are handled; the others are
        // dropped.
        if (!"signal".equals(json.getString("action")) || fromPeerId == null || data == null) return;
        DataChannelPeer peer = peers.get(fromPeerId);
        if (peer == null) {
            // The first signal from an unknown peer creates the answering side; if the cap is
            // already reached, the signal is dropped.
            if (peers.size() >= config.getMaxPeerConnections()) return;
            peer = new DataChannelPeer(peerId, fromPeerId, false, config, this, StreamState.isLive());
            peers.put(fromPeerId, peer);
        }
        peer.forwardJson(data);
    }

    public void onSignal(String remotePeerId, JSONObject data) {
        if (signaler != null) signaler.sendSignal(remotePeerId, data);
    }

    public void onDataChannelOpen(String remotePeerId) {
        scheduler.syncPeer(peers.get(remotePeerId));
    }

    public void onBitfield(String remotePeerId, JSONArray field) {
        DataChannelPeer peer = peers.get(remotePeerId);
        if (peer == null) return;
        // The bitfield is stored on the peer before the scheduler hears of it; bitfields from
        // peers no longer in the map are ignored.
        peer.setBitmap(field);
        scheduler.onPeerConnected(peer, field);
    }

    public void onDataChannelClosed(String remotePeerId) {
        // Because the peer is removed, a second close for the same id finds nothing and returns.
        DataChannelPeer peer = peers.remove(remotePeerId);
        if (peer == null) return;
        peer.dispose();
        scheduler.removePeer(remotePeerId);
    }

    public void onDataChannelFailed(String remotePeerId) {
        // The peer is fetched before onDataChannelClosed removes it, so the failed peer can still
        // be closed afterwards.
        DataChannelPeer peer = peers.get(remotePeerId);
        onDataChannelClosed(remotePeerId);
        if (peer != null) peer.close();
    }
}
