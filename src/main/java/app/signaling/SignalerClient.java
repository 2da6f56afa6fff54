/*
 * WebSocket client for the signaling server; it connects with the local id as a query parameter
 * and parses every text message as JSON for the listener. After an abnormal close it schedules
 * reconnects with growing delays. sendSignal wraps outgoing signals addressed to another peer.
 */
package app.signaling;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SignalerClient extends WebSocketClient {

    private SignalListener listener;
    private int reconnectDelay;
    /**
     * Package-visible so ReconnectTask can clear it after firing.
     */
    Timer reconnectTimer;

    public SignalerClient(final String id, P2pConfig config) throws URISyntaxException {
        super(new URI(String.format(config.getWsSignalerAddr() + "?id=%s", id)), new Draft_6455());
        Logger.d("请求的websocket地址：%s", super.getURI());
    }

    /**
     * Cancels a scheduled reconnect before closing, so the timer cannot reopen the connection.
     */
    @Override
    public void close() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        super.close();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);
        if (listener != null) {
            listener.onClose();
        }
        // 如果是因为客户端手动关闭的就不需要再重连了
        if (code == CloseFrame.NORMAL) {
            return;
        }

        // The delay runs 0, 2, 4, 8, 16, 32 and 64 seconds. After the 64-second attempt it becomes
        // 128, and nothing more is scheduled until onOpen sets it back to 0.
        if (reconnectDelay <= 64) { // 最长重连间隔64s
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new ReconnectTask(this), (1000 * reconnectDelay));
            if (reconnectDelay == 0) {
                reconnectDelay = 2;
            } else {
                reconnectDelay *= 2;
            }
        }
    }

    @Override
    public void onError(Exception e) {
        Logger.e("signaler connection failed, reason: " + e.getMessage());
    }

    @Override
    public void onMessage(String message) {
        Logger.i("signaler onMessage");
        Logger.i(message);

        JSONObject json = JSONObject.parseObject(message);

        if (listener != null) {
            listener.onMessage(json);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Logger.i("signaler websocket connection opened");
        // Restarts the backoff, so the next drop reconnects at once.
        reconnectDelay = 0;
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void setListener(SignalListener listener) {
        this.listener = listener;
    }

    /**
     * Wraps the signal with the target peer id and the signal action; when the socket is closed,
     * only an error is logged.
     */
    public void sendSignal(String toPeerId, JSONObject signal) {
        JSONObject json = new JSONObject();
        json.put("to_peer_id", toPeerId);
        json.put("action", "signal");
        json.put("data", signal);
        if (isOpen()) {
            send(json.toJSONString());
        } else {
            Logger.e("signaler send msg failed");
        }
    }

}
