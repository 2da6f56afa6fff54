/*
 * Decides where each segment comes from: the local segment cache, a connected peer, or plain HTTP.
 * It also keeps the shared bookkeeping that the callback classes in this package update.
 * downloadedSns holds the sns held locally, pendingSns counts how many peers announced each
 * missing sn, and snToSegId maps an sn back to its segment id so peers can request by sn. Every
 * newly held sn is announced to open peers, and traffic totals in kilobytes go to the statistics
 * listener.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONArray;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCache;
import com.cdnbye.core.segment.SegmentHttpLoader;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;
import com.cdnbye.core.tracking.StreamState;
import com.orhanobut.logger.Logger;

import app.timer.BufferTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class PeerScheduler implements ChannelCallback {
    /**
     * Seconds of buffered playback to keep in reserve; at or below this, a segment skips peers and
     * goes straight to HTTP.
     */
    private final static int MIN_BUFFER_TIME_FOR_RTC = 5;
    private P2pConfig config;
    /**
     * destroy sets this to null, which is why callbacks check it before use.
     */
    SegmentCache segmentCache;
    P2pStatisticsListener listener;
    private int p2pDownloadedKb = 0;
    private int p2pUploadedKb = 0;
    int httpDownloadedKb = 0;
    long lastLoadedSn;

    HashSet<Long> downloadedSns;
    Map<String, DataChannelPeer> peers;
    /**
     * Maps an sn to the number of peers that announced it while it was still missing; the entry is
     * removed when the count would reach zero or the sn is received.
     */
    HashMap<Long, Integer> pendingSns;

    boolean liveStream;
    int prefetchStep;
    int prefetchLimit;

    HashMap<Long, String> snToSegId;

    private Timer timer;
    /**
     * Highest sn worth prefetching for VOD; it stays -1 for live streams, where the prefetch loop
     * ignores it.
     */
    long maxPrefetchSn = -1;
    /**
     * The sn most recently served or fetched; PeerPrefetchTask prefetches ahead of it.
     */
    long lastCachedSn;

    public PeerScheduler(P2pConfig config, P2pStatisticsListener listener) {
        this.config = config;
        this.listener = listener;
        liveStream = StreamState.isLive();

        // A live stream uses a short window one sn ahead and gets no timer here. VOD looks further
        // ahead, starting two sns out, and checks for prefetch every 3 s after a 3 s delay.
        if (liveStream) {
            prefetchLimit = 5;
            prefetchStep = 1;
        } else {
            prefetchLimit = 50;
            prefetchStep = 2;
            maxPrefetchSn = StreamState.getLastSn();
            timer = new Timer();
            timer.scheduleAtFixedRate(new PeerPrefetchTask(this), 1000L * 3, 1000L * 3);
        }

        // A live stream uses the memory limit for the second limit and never enables the disk
        // cache; VOD uses disk only when its disk limit is nonzero.
        long diskCacheLimitInBytes = liveStream ? config.getMemoryCacheLimit() : config.getDiskCacheLimit();
        downloadedSns = new HashSet<>();
        peers = new ConcurrentHashMap<>();
        pendingSns = new HashMap<>();
        snToSegId = new HashMap<>();
        Logger.d("CacheDir: " + StreamState.getCacheDir());
        segmentCache = new SegmentCache(config.getMemoryCacheLimit(), diskCacheLimitInBytes, !liveStream&&(config.getDiskCacheLimit()!=0), StreamState.getCacheDir());
        segmentCache.setEvictionListener(new CacheEvictionListener(this));
    }

    public void onPeerConnected(DataChannelPeer peer, JSONArray sns) {
        peers.put(peer.peerId, peer);
        peer.setCallback(this);
        // Each announced sn that is not yet held adds one to its pending count.
        for (int i = 0; i < sns.size(); i++) {
            Long sn = sns.getLong(i);
            if (!downloadedSns.contains(sn)) {
                incrementPending(sn);
            }
        }
        notifyPeers();
    }

    public void syncPeer(DataChannelPeer peer) {
        if (peer == null) return;

        peer.sendBitfield(downloadedSns);
    }

    /**
     * Repeating an sn returns early, so peers hear each have at most once.
     */
    void markSnReceived(long sn) {
        if (downloadedSns.contains(sn)) {
            return;
        }
        downloadedSns.add(sn);
        if (pendingSns.containsKey(sn)) {
            pendingSns.remove(sn);
        }

        for (DataChannelPeer peer : peers.values()) {
            if (peer.open) {
                peer.sendHave(sn);
            }
        }
    }

    void loadFromHttp(Segment segment, Map<String, String> headers) {
        SegmentHttpLoader.load(segment, headers, new HttpDownloadCallback(this, segment, segment.getSegId()));
    }

    public void loadSegment(Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        long sn = segment.getSN();
        Logger.d("scheduler loadSegment");

        // 当前要下载的分片与上次下载的分片SN不连续时重置 bufferTime
        float bufferTime;
        // Playback counts as continuous on the first load, a repeat of the same sn, or the next
        // sn. For example, lastLoadedSn 7 followed by sn 9 resets the buffer time to 0, which
        // forces HTTP below.
        if ((lastLoadedSn == 0)||((segment.getSN() == lastLoadedSn)||(segment.getSN() == (lastLoadedSn +1)))){
            bufferTime = BufferTimer.getInstance().getBufferTime();
            BufferTimer.getInstance().updateTimestamp();
            BufferTimer.getInstance().setBufferTime(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            BufferTimer.getInstance().updateTimestamp();
            BufferTimer.getInstance().resetBufferTime(0L);
            bufferTime = 0;
        }
        Logger.d("bufferTime: " + bufferTime);
        lastLoadedSn = segment.getSN();

        if (segmentCache.contains(segment.getSegId())) {
            Logger.i("hit cache " + segId);
            lastCachedSn = sn;
            // A separate thread copies the cached data, so this call does not wait for the copy.
            new Thread(new CacheHitRunnable(this, segId, segment)).start();
        } else {
            // for RTC segment download directly from http
            boolean httpDownloaded = false;
            // Peers are tried only with more than 5 s buffered and a peer that advertised this sn;
            // otherwise httpDownloaded stays false and HTTP is used.
            if (bufferTime > MIN_BUFFER_TIME_FOR_RTC){
            DataChannelPeer availablePeer = null;
            if (hasAvailablePeer() && pendingSns.containsKey(sn)) {
                // choose first available peer from peers list
                for (DataChannelPeer peer : peers.values()) {
                    if (peer.isAvailable() && peer.hasPiece(sn)) {
                        availablePeer = peer;
                        Logger.i("found sn %d from peer %s", sn, peer.peerId);
                        break;
                    }
                }
            }

            if (availablePeer != null) {
                // load from peer
                int downloadTimeout = (int) ((bufferTime - MIN_BUFFER_TIME_FOR_RTC) * 1000);
                if (downloadTimeout > config.getDcDownloadTimeout()){
                    downloadTimeout = config.getDcDownloadTimeout();
                } else if (downloadTimeout < 3000) {
                    downloadTimeout = 3000;
                }
                Logger.i("request ts from peer %s timeout %d", availablePeer.peerId, downloadTimeout);
                availablePeer.requestPiece(segId, sn, new PeerDownloadCallback(this, availablePeer, sn, segment, headers) ,downloadTimeout);
                // True here means a peer request was made, so the HTTP load below is skipped; on
                // failure, PeerDownloadCallback falls back to HTTP.
                httpDownloaded = true;
            }
            }
            if (!httpDownloaded){
                Logger.i("http loadSegment");
                loadFromHttp(segment, headers);
            }
        }
    }

    public boolean hasAvailablePeer() {
        if (peers.size() == 0) return false;
        for (DataChannelPeer peer : peers.values()) {
            if (peer.isAvailable()) return true;
        }
        return false;
    }

    private void notifyPeers() {
        ArrayList<String> list = new ArrayList<>(peers.keySet());
        if (listener != null) {
            listener.onPeers(list);
        }
    }

    public void removePeer(String id) {
        peers.remove(id);
        notifyPeers();
    }

    public void onHave(String id, long sn) {
        Logger.d("dc %s have %d", id, sn);
        // Announcements from peers that are not in the map are ignored.
        DataChannelPeer peer = peers.get(id);
        if (peer != null) {
            peer.addToBitmap(sn);
            if (!downloadedSns.contains(sn)) {
                incrementPending(sn);
            }
        }
    }

    public void onLost(String id, long sn) {
        Logger.d("dc %s lost %d", id, sn);
        DataChannelPeer peer = peers.get(id);
        if (peer != null) peer.removeFromBitmap(sn);
        // The pending count drops even when the peer is no longer registered.
        decrementPending(sn);
    }

    public void onPieceAck(String peerId, String segId, long sn, long bytes) {
        long kb = bytes / 1024;
        p2pUploadedKb += kb;
        if (listener != null) listener.onP2pUploaded(kb);
    }

    public void onPieceNotFound(String id, String segId, long sn){
        DataChannelPeer peer = peers.get(id);
        // A missing sn is taken from the Segment built from segId.
        if (sn <= 0) {
            sn = new Segment(segId).getSN();
        }
        Logger.i("piece %d not found", sn);
        if (peer != null) peer.removeFromBitmap(sn);
        decrementPending(sn);
    }

    public void onPieceRequest(String peerId, String segId, long sn, boolean fetchAll) {
        DataChannelPeer peer = peers.get(peerId);

        if (peer == null) return;

        // Peers may ask by sn alone; snToSegId only knows sns received here, so an unknown sn gets
        // a not-found reply.
        if (segId == null) {
            // sn to segId
            segId = snToSegId.get(sn);
        }

        if (segId != null && segmentCache.contains(segId)) {
            peer.sendSegment(segmentCache.get(segId));
        } else {
            // not found
            peer.sendPieceNotFound(segId, sn);
        }
    }

    public void onPieceData(String peerId, String segId, byte[] data) {

        // Only the first copy of a segment is cached, announced and counted; later copies are
        // dropped.
        if (!segmentCache.contains(segId)) {
            Segment segment = new Segment(segId);
            segment.setBuffer(data);
            segment.setContentType(Segment.getDefaultContentType());
            segmentCache.put(segId, segment);
            Logger.i("segment manager add seg %s", segId);

            markSnReceived(segment.getSN());
            snToSegId.put(segment.getSN(), segId);

            int kb = data.length / 1024;
            p2pDownloadedKb += kb;
            if (listener != null) listener.onP2pDownloaded(kb);
        }
    }

    private void incrementPending(long sn) {
        // The first announcement of a missing sn sets the count to 1, and each later one adds 1.
        if (!pendingSns.containsKey(sn)) {
            pendingSns.put(sn, 1);
        } else {
            Integer pend = pendingSns.get(sn);
            if (pend == null) return;
            pend++;
            pendingSns.put(sn, pend);
        }
    }

    private void decrementPending(long sn) {
        if (pendingSns.containsKey(sn)) {
            Integer pend = pendingSns.get(sn);
            if (pend == null) return;
            // A count of 1 removes the entry instead of storing 0, so containsKey means at least
            // one peer still announces the sn.
            if (pend == 1) {
                pendingSns.remove(sn);
            } else {
                pend--;
                pendingSns.put(sn, pend);
            }
        }
    }

    public int getP2pDownloaded() {
        return p2pDownloadedKb;
    }

    public int getP2pUploaded() {
        return p2pUploadedKb;
    }

    public int getHttpDownloaded() {
        return httpDownloadedKb;
    }

    public int getPeerCount() {
        return peers.size();
    }

    public void reduceP2pUploaded(int kb) {
        // A reduction larger than the total is ignored entirely: 5 reduced by 8 stays 5.
        if (p2pUploadedKb >= kb) {
            p2pUploadedKb -= kb;
        }
    }

    public void reduceP2pDownloaded(int kb) {
        if (p2pDownloadedKb >= kb) {
            p2pDownloadedKb -= kb;
        }
    }

    public void reduceHttpDownloaded(int kb) {
        if (httpDownloadedKb >= kb) {
            httpDownloadedKb -= kb;
        }
    }

    public void destroy() {
        // With the cache set to null, later HTTP callbacks skip caching.
        if (segmentCache != null) {
            segmentCache.clear();
            segmentCache = null;
        }
        for (DataChannelPeer peer : peers.values()) {
            peer.close();
        }
        peers.clear();
        snToSegId.clear();
        notifyPeers();
        // Only VOD creates the timer.
        if (timer != null) timer.cancel();
        notifyPeers();
        Logger.i("scheduler destroy");
    }

}
