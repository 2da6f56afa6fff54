package app.datachannel;

class CacheEvictionListener implements com.cdnbye.core.segment.e.a_2 {
    final PeerScheduler scheduler;

    CacheEvictionListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void a(long sn) {
        if (scheduler.liveStream) {
            scheduler.downloadedSns.remove(sn);
            scheduler.pendingSns.remove(sn);
            scheduler.snToSegId.remove(sn);
        }
    }
}
