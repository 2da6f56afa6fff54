package app.datachannel;

import java.util.TimerTask;

class PeerHeartbeatTask extends TimerTask {
    final DataChannelPeer peer;

    PeerHeartbeatTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.handleDownloadTimeout();
    }
}
