/*
 * Runs on the scheduler's timer every three seconds for VOD and asks idle peers for segments ahead
 * of playback, so those segments are cached before the player needs them. In each round, each
 * available peer gets at most one request.
 */
package app.datachannel;

import com.orhanobut.logger.Logger;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.TimerTask;

class PeerPrefetchTask extends TimerTask {
    final PeerScheduler scheduler;

    PeerPrefetchTask(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {

        // Zero means nothing has been loaded yet, so there is no position to prefetch from.
        if (scheduler.lastCachedSn == 0) return;

        // For VOD, prefetching stops once the stream's last segment has been cached.
        if (!scheduler.liveStream && scheduler.lastCachedSn == scheduler.maxPrefetchSn) return;

        if (scheduler.hasAvailablePeer()) {
            Logger.d("-------check peers--------");

            LinkedList<DataChannelPeer> list = new LinkedList<>();
            for (DataChannelPeer peer : scheduler.peers.values()) {
                if (peer.isAvailable()) {
                    list.add(peer);
                }
            }

            // For example, VOD with lastCachedSn 10 and step 2 starts at sn 12.
            long sn = scheduler.lastCachedSn + scheduler.prefetchStep;
            HashSet<DataChannelPeer> prefetchPeers = new HashSet<>();

            int i = 0;
            // 从 lastCachedSn + prefetchStep 开始请求,
            // 并发请求数不超过 11
            // 最大预取数量为 prefetchLimit
            // 最大请求次数为 peers 数量
            while (prefetchPeers.size() <= 10 &&
                    prefetchPeers.size() < list.size() &&
                    i <= scheduler.prefetchLimit &&
                    (scheduler.liveStream || sn <= scheduler.maxPrefetchSn)) {

                // Sns already held are skipped without counting toward prefetchLimit; only sns
                // that are still missing increment i.
                if (!scheduler.downloadedSns.contains(sn)) {
                    // 跳过当前正在加载的分片 && peers里面有这个sn
                    if (sn != scheduler.lastLoadedSn && scheduler.pendingSns.containsKey(sn)) {
                        for (DataChannelPeer peer : list) {
                            // Takes the first peer that has the sn and has not been used this
                            // round, so requests spread across peers.
                            if (prefetchPeers.contains(peer)) continue;
                            if (peer.hasPiece(sn) && peer.isAvailable()) {
                                Logger.i("request prefetch %d from peer %s", sn, peer.peerId);
                                peer.sendRequest(sn, false);
                                prefetchPeers.add(peer);
                                break;
                            }
                        }
                    }
                    i++;
                }
                sn++;
            }
        }
    }
}
