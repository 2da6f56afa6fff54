package app.datachannel;

import java.util.TimerTask;

class PeerKeepAliveTask extends TimerTask {
    final DataChannelPeer peer;

    PeerKeepAliveTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.handleConnectTimeout();
    }
}
