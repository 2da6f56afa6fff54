/*
 * Told when the signaler connection opens or closes, and of each JSON message it receives.
 */
package app.signaling;

import com.alibaba.fastjson.JSONObject;

public interface SignalListener {
    void onOpen();

    void onClose();

    void onMessage(JSONObject json);
}
