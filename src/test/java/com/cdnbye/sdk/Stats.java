/*
 * Collects what the engine's statistics listener reports, so tests can poll and assert totals;
 * each counter keeps the running sum of every call.
 */
package com.cdnbye.sdk;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

// Adds up what a P2pStatisticsListener is told
public class Stats implements P2pStatisticsListener {
    public final AtomicLong http = new AtomicLong();
    public final AtomicLong p2pDownloaded = new AtomicLong();
    public final AtomicLong p2pUploaded = new AtomicLong();
    /**
     * Starts empty, not null, so tests can poll size() and isEmpty() before the first report. Each
     * onPeers call replaces the whole list.
     */
    public volatile List<String> peers = List.of();

    @Override
    public void onHttpDownloaded(long kb) {
        http.addAndGet(kb);
    }

    @Override
    public void onP2pDownloaded(long kb) {
        p2pDownloaded.addAndGet(kb);
    }

    @Override
    public void onP2pUploaded(long kb) {
        p2pUploaded.addAndGet(kb);
    }

    @Override
    public void onPeers(List<String> peers) {
        this.peers = peers;
    }
}
