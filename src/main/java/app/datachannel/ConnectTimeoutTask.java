/*
 * Timer task that, when fired, calls the peer's connect-timeout handler.
 */
package app.datachannel;

import java.util.TimerTask;

class ConnectTimeoutTask extends TimerTask {
    final DataChannelPeer peer;

    ConnectTimeoutTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.handleConnectTimeout();
    }
}
