/*
 * SimpleChannel calls these methods: state changes carry its channel id, text frames arrive as
 * parsed JSON and binary frames as pieces, and outgoing signals go through sendToTracker.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

// What a SimpleChannel reports to: its state, the messages it receives and the signals it sends
public interface PeerChannel {
    void onSimpleChannelOpen(String channelId);

    void onSimpleChannelClosed(String channelId);

    void onSimpleChannelFailed(String channelId);

    void handleEvent(JSONObject json);

    void onPiece(ByteBuffer data);

    void sendToTracker(JSONObject data);

    void onChoke();
}
