/*
 * Handles the outcome of requesting one segment from a peer. Success fills the segment and wakes
 * the waiter. Failure refetches over HTTP: the whole segment, or, when peer data already exists,
 * just the remainder through a range request that RangeFallbackCallback joins.
 */
package app.datachannel;

import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCallback;
import com.cdnbye.core.segment.SegmentHttpLoader;
import com.cdnbye.core.tracking.StreamState;
import com.orhanobut.logger.Logger;

import app.timer.BufferTimer;

import java.util.Map;

class PeerDownloadCallback implements SegmentCallback {
    final DataChannelPeer peer;
    final long sn;
    final Segment segment;
    final Map map;
    final PeerScheduler scheduler;

    PeerDownloadCallback(PeerScheduler scheduler, DataChannelPeer peer, long sn, Segment segment, Map map) {
        this.scheduler = scheduler;
        this.peer = peer;
        this.sn = sn;
        this.segment = segment;
        this.map = map;
    }

    @Override
    public void onFailure(String msg) {
        // Resuming needs range support, a peer still working on this sn, and at least one piece
        // received; otherwise the whole segment goes to HTTP and the peer is choked.
        if (!StreamState.isRangeSupported() || (peer.getSegmentSn() != sn) || (peer.pieceCount() <= 0)) {
            Logger.w("loadSegmentFromPeerById failed, turn to http");
            scheduler.loadFromHttp(segment, map);
            peer.onChoke();
        } else {
            // continue download with request range
            byte[] bytes = peer.getPieceData();
            Logger.i("continue download from " + segment.getUrlString() + " range: " + bytes.length + "-");
            // For example, 40000 bytes from the peer give "bytes=40000-"; the header goes into the
            // caller's own header map.
            map.put("Range", "bytes=" + bytes.length + "-");
            SegmentHttpLoader.load(segment, map, new RangeFallbackCallback(this, bytes));
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        BufferTimer.getInstance().addBufferTime(this.segment.getDuration());
        scheduler.lastCachedSn = segment.getSN();
        synchronized (segment) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            segment.notify();
        }
    }
}
