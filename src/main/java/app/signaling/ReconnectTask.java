/*
 * Timer task that reconnects the signaling client only if it is not open, then clears the client's
 * reconnect timer reference.
 */
package app.signaling;

import com.orhanobut.logger.Logger;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {

    final SignalerClient client;

    ReconnectTask(SignalerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Logger.d("-------get peers--------");
        if (!client.isOpen()) {
            client.reconnect();
        }
        Logger.d("signaler reconnect");
        client.reconnectTimer = null;
    }
}
