/*
 * Keeps one process-wide WebRTC PeerConnectionFactory, created lazily by the first getInstance
 * call. The constructor runs PeerConnectionFactory.initialize before building the factory.
 */
package app.datachannel;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

public class PeerConnectionHolder {
    private static volatile PeerConnectionHolder instance;
    private PeerConnectionFactory factory;

    private PeerConnectionHolder(Context context) {
        // 初始化
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        // 创建PeerConnectionFactory实例
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static PeerConnectionHolder peekInstance() {
        return instance;
    }

    /**
     * Double-checked locking on the volatile field creates the holder once; the context is used
     * only by the call that creates it.
     */
    public static PeerConnectionHolder getInstance(Context context) {
        if (instance == null) {
            synchronized (PeerConnectionHolder.class) {
                if (instance == null) {
                    instance = new PeerConnectionHolder(context);
                }
            }
        }
        return instance;
    }
}
