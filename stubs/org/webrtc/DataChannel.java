// Stand-in for Android's WebRTC (org.webrtc): a data channel carrying text and binary messages, in order,
// over a TCP connection, each message a frame of its kind, its length and its bytes.
package org.webrtc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {
    static final byte TEXT = 0;
    static final byte BINARY = 1;
    static final byte LABEL = 2;

    /**
     * Lacks CLOSING, which the library's State has between OPEN and CLOSED.
     */
    public enum State { CONNECTING, OPEN, CLOSED }

    /**
     * Empty here; the library's Init carries ordered, maxRetransmits, negotiated, id and protocol.
     */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /**
     * Lacks onBufferedAmountChange, which the library's Observer also declares.
     */
    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private Socket socket;
    private DataOutputStream out;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            writeFrame(buffer.binary ? BINARY : TEXT, bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
        }
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (observer != null) observer.onStateChange();
    }

    void attach(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    synchronized void writeFrame(byte kind, byte[] bytes) throws IOException {
        out.writeByte(kind);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    // Opens the channel and delivers what arrives until the connection ends
    void open() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.OPEN;
        }
        if (observer != null) observer.onStateChange();
        try {
            while (true) {
                byte kind = in.readByte();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                if (observer != null) observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), kind == BINARY));
            }
        } catch (IOException e) {
            close();
        }
    }
}
