/*
 * Serves a cache hit on its own thread. It copies the buffer and content type from the cached
 * segment into the caller's segment, adds the segment's duration to the buffer timer, then wakes
 * any waiter.
 */
package app.datachannel;

import com.cdnbye.core.segment.Segment;

import app.timer.BufferTimer;

class CacheHitRunnable implements Runnable {
    final PeerScheduler scheduler;
    final String segId;
    final Segment segment;

    CacheHitRunnable(PeerScheduler scheduler, String segId, Segment segment) {
        this.scheduler = scheduler;
        this.segId = segId;
        this.segment = segment;
    }

    @Override
    public void run() {
        Segment segment = scheduler.segmentCache.get(segId);
        BufferTimer.getInstance().addBufferTime(this.segment.getDuration());
        this.segment.setBuffer(segment.getBuffer());
        this.segment.setContentType(segment.getContentType());
        // notify must be called while holding the segment's monitor, or Java throws
        // IllegalMonitorStateException.
        synchronized (this.segment) {
            this.segment.notify();
        }
    }
}
