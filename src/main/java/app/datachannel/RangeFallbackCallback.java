/*
 * Finishes a segment that a peer delivered only in part. The bytes already received are put in
 * front of the HTTP range response. The joined buffer goes to the waiting thread and to the cache,
 * and the sn is recorded as held.
 */
package app.datachannel;

import com.cdnbye.core.segment.SegmentCallback;
import com.orhanobut.logger.Logger;

class RangeFallbackCallback implements SegmentCallback {
    final PeerDownloadCallback callback;
    final byte[] bytes;

    RangeFallbackCallback(PeerDownloadCallback callback, byte[] bytes) {
        this.callback = callback;
        this.bytes = bytes;
    }

    @Override
    public void onFailure(String msg) {
        Logger.e("failed to request ts from %s", callback.segment.getSegId());
        // On failure the partial peer data is dropped, and the waiter is woken with the segment
        // marked completed.
        callback.segment.setCompleted(true);
        synchronized (callback.segment) {
            callback.segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, callback.segment.getSegId());
        if (!callback.segment.isCompleted()) {
            // For example, 40000 bytes from the peer plus a 60000-byte range response give a
            // 100000-byte buffer.
            byte[] mixData = new byte[bytes.length + data.length];
            System.arraycopy(bytes, 0, mixData, 0, bytes.length);
            System.arraycopy(data, 0, mixData, bytes.length, data.length);
            callback.segment.setBuffer(mixData);
            callback.segment.setContentType(contentType);
            synchronized (callback.segment) {
                callback.segment.notify();
            }
        }

        // The cache is null once the scheduler has been destroyed.
        if (callback.scheduler.segmentCache != null) {
            if (!callback.scheduler.segmentCache.contains(callback.segment.getSegId()) &&
                    callback.segment.getBuffer() != null) {
                callback.scheduler.segmentCache.put(callback.segment.getSegId(), callback.segment);
            }
        }

        if (callback.scheduler.downloadedSns.contains(callback.segment.getSN())) {
            // already downloaded
            return;
        }
        callback.scheduler.lastCachedSn = callback.segment.getSN();
        callback.scheduler.snToSegId.put(callback.segment.getSN(), callback.segment.getSegId());
        callback.scheduler.markSnReceived(callback.segment.getSN());

        // Only the range part counts as HTTP traffic: 60000 bytes add 58 KB, and the peer prefix
        // is not counted here.
        int kb = data.length / 1024;
        callback.scheduler.httpDownloadedKb += kb;
        if (callback.scheduler.listener != null) callback.scheduler.listener.onHttpDownloaded(kb);
    }
}
