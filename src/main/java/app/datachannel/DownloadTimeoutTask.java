/*
 * Timer task that, when fired, calls the peer's download-timeout handler.
 */
package app.datachannel;

import java.util.TimerTask;

class DownloadTimeoutTask extends TimerTask {
    final DataChannelPeer peer;

    DownloadTimeoutTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.handleDownloadTimeout();
    }
}
