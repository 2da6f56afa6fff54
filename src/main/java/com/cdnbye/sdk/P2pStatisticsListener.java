/*
 * Receives the HTTP and P2P download amounts, the P2P upload amounts in kilobytes, and the peer
 * list.
 */
package com.cdnbye.sdk;

import java.util.List;

// Told of the kilobytes each source delivers and of the connected peers
public interface P2pStatisticsListener {
    void onHttpDownloaded(long kb);

    void onP2pDownloaded(long kb);

    void onP2pUploaded(long kb);

    void onPeers(List<String> peers);
}
