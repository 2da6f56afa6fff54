/*
 * When a live-stream segment leaves the cache, forgets its sn in the scheduler's downloaded,
 * pending and sn-to-segId tables.
 */
package app.datachannel;

import com.cdnbye.core.segment.SegmentCache;

class CacheEvictionListener implements SegmentCache.EvictionListener {
    final PeerScheduler scheduler;

    CacheEvictionListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onEvicted(long sn) {
        if (scheduler.liveStream) {
            scheduler.downloadedSns.remove(sn);
            scheduler.pendingSns.remove(sn);
            scheduler.snToSegId.remove(sn);
        }
    }
}
