/*
 * Handles the plain HTTP result for a segment. It hands the bytes to whichever thread waits on the
 * segment and caches the segment. It then records the sn as held, so open peers are told about it
 * and the HTTP traffic is counted.
 */
package app.datachannel;

import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCallback;
import com.orhanobut.logger.Logger;

class HttpDownloadCallback implements SegmentCallback {
    final Segment segment;
    final PeerScheduler scheduler;
    final String segId;

    HttpDownloadCallback(PeerScheduler scheduler, Segment segment, String segId) {
        this.segment = segment;
        this.scheduler = scheduler;
        this.segId = segId;
    }

    @Override
    public void onFailure(String msg) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // Marking the segment completed with no buffer lets the waiter stop waiting, and any later
        // response then skips the fill below.
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
        if (!segment.isCompleted()) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            synchronized (segment) {
                segment.notify();
            }
        }

        if (scheduler.segmentCache != null) {
            if (!scheduler.segmentCache.contains(segment.getSegId()) &&
                    segment.getBuffer() != null) {
                scheduler.segmentCache.put(segId, segment);
            }
        }

        // An sn that is already held is not counted again, so the HTTP total grows only once per
        // sn.
        if (scheduler.downloadedSns.contains(segment.getSN())) {
            // already downloaded
            return;
        }
        scheduler.lastCachedSn = segment.getSN();
        scheduler.snToSegId.put(segment.getSN(), segId);
        scheduler.markSnReceived(segment.getSN());

        // Only whole kilobytes count: 1500 bytes add 1, and 800 bytes add 0.
        int kb = data.length / 1024;
        scheduler.httpDownloadedKb += kb;
        if (scheduler.listener != null) scheduler.listener.onHttpDownloaded(kb);
    }
}
