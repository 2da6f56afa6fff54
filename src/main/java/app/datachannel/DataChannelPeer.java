/*
 * Runs one peer-to-peer data channel to a remote peer, exchanging JSON control events and binary
 * pieces of video segments. Outgoing segments are sent as a PIECE header followed by 64 KiB binary
 * frames. Incoming frames are counted against that header, joined, and checked against the
 * announced size. The result goes to the pending SegmentCallback and to the scheduler, and is then
 * acknowledged with PIECE_ACK. Remote requests that arrive while a segment is still going out are
 * queued until its PIECE_ACK returns. Channel state is reported to the tracker, piece events go to
 * the callback cast to PeerScheduler, and a timer fails a request that gets no answer in time.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCallback;
import com.cdnbye.core.tracking.TrackerClient;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;

// 用于接收和发送视频片数据
public class DataChannelPeer implements PeerChannel {

    /**
     * Event names carried under EVENT_KEY in every JSON message; handleEvent dispatches on them
     * and the send methods write them.
     */
    private static String REQUEST_EVENT = "REQUEST";    // 请求
    private static String PIECE_NOT_FOUND_EVENT = "PIECE_NOT_FOUND";
    private static String PIECE_EVENT = "PIECE";  // 数据片回复
    private static String PIECE_ACK_EVENT = "PIECE_ACK"; // 回复ack
    private static String BITFIELD_EVENT = "BITFIELD";
    private static String CHOKE_EVENT = "CHOKE";
    private static String UNCHOKE_EVENT = "UNCHOKE";
    private static String HAVE_EVENT = "HAVE";
    private static String LOST_EVENT = "LOST";
    private static String CLOSE_EVENT = "CLOSE";

    private static String EVENT_KEY = "event";   // 对应事件名
    private static String SEG_ID_KEY = "seg_id";
    private static String SN_KEY = "sn";
    private static String LEVEL_KEY = "level";
    private static String ATTACHMENTS_KEY = "attachments";
    private static String URGENT_KEY = "urgent";
    private static String FIELD_KEY = "field";
    private static String SIZE_KEY = "size";

    public String peerId;
    public String channelId;
    public boolean open;
    private Timer connectTimer;
    private Timer downloadTimer;
    private PeerTracker tracker;
    private volatile ChannelCallback callback;
    /**
     * Sequence numbers the remote peer is known to hold; filled by setBitmap and addToBitmap, and
     * read by hasPiece and pollNextRequest.
     */
    private Set<Long> haveSet;
    private SimpleChannel dataChannel;
    /**
     * When set, addToBitmap keeps a sliding window by dropping the number 60 below each newly
     * added one.
     */
    private boolean useBitmapWindow;
    private boolean choked;
    /**
     * Counts onChoke calls since the last delivered segment; at 10 the peer is marked choked and
     * isAvailable turns false.
     */
    private int chokeCount = 0;

    /**
     * True from a request until its segment is assembled, reported missing or timed out;
     * isAvailable is false meanwhile.
     */
    private boolean downloading;

    /**
     * Callback of the local request awaiting data; it is set to null once answered with success or
     * failure, so it is answered at most once.
     */
    private volatile SegmentCallback pendingSegment;    // 正在请求的分片
    private String segmentId;
    private int remainingPieces;    // 剩余的分片数量
    /**
     * Segment id announced by the incoming PIECE header; data reaches pendingSegment only when
     * this equals segmentId.
     */
    private String pieceId;
    /**
     * Urgent requests are added at the tail and non-urgent ones at the head, and pollNextRequest
     * takes from the tail, so urgent requests are served first, the latest urgent one before
     * earlier ones.
     */
    private LinkedList<Long> requestQueue;
    private List<ByteBuffer> pieceBuffers;
    private long segmentSn;
    private int expectedSize;

    /**
     * True from sendSegment until the remote peer's PIECE_ACK arrives.
     */
    private boolean sending;

    public DataChannelPeer(final String localPeerId, final String remotePeerId, boolean initiator,
                           final P2pConfig config, final PeerTracker tracker, boolean useBitmapWindow) {
        this.peerId = remotePeerId;
        this.tracker = tracker;
        // Both ends put the initiator's id first, so they derive the same id: if A initiates to B,
        // A builds "A-B", and B, as non-initiator with local B and remote A, also builds "A-B".
        this.channelId = String.format("%s-%s", initiator ? localPeerId : remotePeerId, initiator ? remotePeerId : localPeerId);
        this.haveSet = new HashSet<>();
        this.requestQueue = new LinkedList<>();
        this.pieceBuffers = new ArrayList<>();
        this.useBitmapWindow = useBitmapWindow;

        dataChannel = new SimpleChannel(channelId, initiator, config, this);

        // set timer
        this.connectTimer = new Timer();
        // The channel has 20 seconds to open; onSimpleChannelOpen and close both cancel this
        // timer.
        this.connectTimer.schedule(new ConnectTimeoutTask(this), 20 * 1000);

    }

    /**
     * Reports the channel to the tracker as failed after logging a connection timeout.
     */
    final void handleConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (tracker != null) {
            ((TrackerClient) tracker).onDataChannelFailed(peerId);
        }
    }

    /**
     * Fails the pending request and frees the peer for new downloads. The null check is repeated
     * under the lock so two callers of this method cannot both fire onFailure.
     */
    final void handleDownloadTimeout() {
        downloadTimer = null;
        Logger.w("datachannel timeout while downloading seg %s from %s", segmentId, peerId);
        if (pendingSegment != null) {
            synchronized (this) {
                if (pendingSegment != null) {
                    pendingSegment.onFailure(segmentId);
                    pendingSegment = null;
                }
            }
        }
        downloading = false;
    }

    /**
     * When nothing is being sent, or when sending but the queue is empty, the request goes
     * straight to the scheduler; it is queued for sendNextRequest only when the queue already
     * holds entries.
     */
    private void onRequest(JSONObject json) {
        boolean urgent = json.getBooleanValue(URGENT_KEY);
        String segId = json.getString(SEG_ID_KEY);
        long sn = json.getLongValue(SN_KEY);
        if (sending) {
            if (requestQueue.size() > 0) {
                Logger.d("rcvdReqQueue push %d", sn);
                if (urgent) {
                    requestQueue.addLast(sn);
                } else {
                    requestQueue.addFirst(sn);
                }
            } else {
                // notify scheduler
                if (callback != null) {
                    // The null check is repeated inside the lock because setCallback can replace
                    // the volatile field at any time.
                    synchronized (callback) {
                        if (callback != null) ((PeerScheduler) callback).onPieceRequest(peerId, segId, sn, urgent);
                    }
                }
            }
        } else {
            // notify scheduler
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) {
                        ((PeerScheduler) callback).onPieceRequest(peerId, segId, sn, urgent);
                    }
                }
            }
        }
    }

    /**
     * Returns false without sending when the channel is missing or not open, so callers can tell
     * whether the message went out.
     */
    private boolean sendMessage(JSONObject json) {
        if (dataChannel != null && dataChannel.isOpen()) {
            boolean ok = dataChannel.sendJson(json);
            if (!ok) {
                Logger.w("datachannel send json error!");
            }
            return ok;
        } else {
            return false;
        }
    }

    /**
     * With the window on, adding 100 removes 40. Adding 60 or less removes nothing, because the
     * old number would not be positive. Only that single number is removed, so older entries stay.
     */
    public void addToBitmap(Long sn) {
        if (sn != null) {
            haveSet.add(sn);
            if (useBitmapWindow) {
                Long oldSn = sn - 60;
                if (oldSn > 0) {
                    haveSet.remove(oldSn);
                    Logger.d("datachannel bitmap remove " + oldSn);
                }
            }
        }
    }

    public void removeFromBitmap(Long sn) {
        if (sn != null) {
            haveSet.remove(sn);
        }
    }

    /**
     * Takes the newest request from the tail. A request the remote peer already holds is answered
     * with PIECE_NOT_FOUND without a segment id, and the method recurses to the next one. Returns
     * 0 when the queue runs empty, which sendNextRequest treats as nothing to serve.
     */
    private long pollNextRequest() {
        if (requestQueue.size() == 0) {
            return 0;
        }

        Long nextRequestSn = requestQueue.pollLast();
        if (nextRequestSn == null) return 0;
        if (haveSet.contains(nextRequestSn)) {
            Logger.i("peer already has %d, notify peer", nextRequestSn);
            this.sendPieceNotFound(null, nextRequestSn);
            return pollNextRequest();
        }
        return nextRequestSn;
    }

    public int pieceCount() {
        return pieceBuffers.size();
    }

    public long getSegmentSn() {
        return segmentSn;
    }

    /**
     * The capacity assumes each frame holds at most 65536 bytes, the piece size sendSegment uses,
     * and the copy is trimmed to the bytes written. put advances each frame's position, so reading
     * the same frames again yields less.
     */
    public byte[] getPieceData() {
        int pieceSize = pieceBuffers.size();
        ByteBuffer buffer = ByteBuffer.allocate(65536 * pieceSize);
        for (int i = 0; i < pieceSize; i++) {
            buffer.put(pieceBuffers.get(i));
        }
        buffer.flip();
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    public boolean hasPiece(Long sn) {
        return haveSet.contains(sn);
    }

    public boolean isAvailable() {
        return open && !downloading && !choked;
    }

    /**
     * Only stops the connect timer; the data channel is left as it is.
     */
    public void dispose() {
        this.connectTimer.cancel();
        Logger.i("datachannel disposed");
    }

    /**
     * CLOSE is sent first, while the channel can still carry it. Both timers are stopped, and open
     * turns false only if the channel was still open.
     */
    public void close() {
        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, CLOSE_EVENT);
        sendMessage(json);
        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
        connectTimer.cancel();
        if (dataChannel != null && dataChannel.isOpen()) {
            dataChannel.close();
            open = false;
        }
    }

    /**
     * Passes signaling data received through the tracker to the underlying channel.
     */
    public void forwardJson(JSONObject json) {
        dataChannel.handleSignal(json);
    }

    @Override
    public void onChoke() {
        // The tenth call marks the peer choked, and later calls keep counting without changing
        // that. assemblePieces resets the count to 0 after a delivered segment.
        chokeCount++;
        if (chokeCount == 10) {
            choked = true;
            Logger.w("Choke peer " + peerId);
        }
    }

    /**
     * Frames belong to the segment announced by the last PIECE header. When its count reaches 0,
     * the segment is assembled and a PIECE_ACK carrying its sn, id and announced size is sent,
     * which lets the sender serve its next queued request.
     */
    public void onPiece(ByteBuffer data) {
        pieceBuffers.add(data);
        remainingPieces--;
        if (remainingPieces == 0) {
            assemblePieces();

            JSONObject json = new JSONObject();
            json.put(EVENT_KEY, PIECE_ACK_EVENT);
            json.put(SN_KEY, segmentSn);
            json.put(SEG_ID_KEY, pieceId);
            json.put(SIZE_KEY, expectedSize);
            sendMessage(json);
        }
    }

    public void sendToTracker(JSONObject data) {
        ((TrackerClient) tracker).onSignal(peerId, data);
    }

    /**
     * Replaces the remote peer's holdings wholesale with the received list.
     */
    public void setBitmap(JSONArray array) {
        haveSet.clear();
        for (int i = 0; i < array.size(); i++) {
            Long sn = array.getLong(i);
            haveSet.add(sn);
        }
    }

    public void onSimpleChannelOpen(String channelId) {

        Logger.i("simplechannel open");
        connectTimer.cancel();

        // Ensures the tracker is told about the open channel only once, even if this callback
        // repeats.
        if (!open) {
            ((TrackerClient) tracker).onDataChannelOpen(peerId);
            open = true;
        }

    }

    @Override
    public void onSimpleChannelClosed(String id) {
        Logger.i("simplechannel closed");
        ((TrackerClient) tracker).onDataChannelClosed(peerId);
    }

    public void onSimpleChannelFailed(String id) {
        Logger.i("simplechannel failed");
        ((TrackerClient) tracker).onDataChannelFailed(peerId);
    }

    public void handleEvent(JSONObject json) {
        String event = json.getString(EVENT_KEY);
        if (event.equals(BITFIELD_EVENT)) {
            JSONArray field = json.getJSONArray(FIELD_KEY);
            ((TrackerClient) tracker).onBitfield(peerId, field);
        } else if (event.equals(REQUEST_EVENT)) {
            onRequest(json);
        } else if (event.equals(PIECE_NOT_FOUND_EVENT)) {
            // The local request is failed only if the reply names the requested segment id. A
            // reply without seg_id, as pollNextRequest sends, leaves the callback pending, but
            // downloading is cleared either way.
            Logger.d("Receive DC_PIECE_NOT_FOUND");

            String segId = json.getString(SEG_ID_KEY);
            long sn = json.getLongValue(SN_KEY);

            // 通知scheduler
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) ((PeerScheduler) callback).onPieceNotFound(peerId, segId, sn);
                }
            }

            // 如果上层还在请求，则通知需要重下
            if (pendingSegment != null && segId != null) {
                if (segId.equals(segmentId)) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    pendingSegment.onFailure(segId);
                    pendingSegment = null;
                }
            }

            downloading = false;
        } else if (event.equals(PIECE_EVENT)) {
            // Resets the frame count and buffers so the binary frames that follow, passed to
            // onPiece, are collected for this segment; attachments is the frame count and size is
            // the total checked in assemblePieces.
            String segId = json.getString(SEG_ID_KEY);
            long sn = json.getLongValue(SN_KEY);
            int expectedSize = json.getIntValue(SIZE_KEY);
            int totalPieces = json.getIntValue(ATTACHMENTS_KEY);

            // create new piece buffers
            remainingPieces = totalPieces;
            pieceBuffers = new ArrayList<>();
            pieceId = segId;
            segmentSn = sn;
            this.expectedSize = expectedSize;
        } else if (event.equals(PIECE_ACK_EVENT)) {
            // The remote peer confirmed a segment sent from here, so sending ends and the next
            // queued request is handed to the scheduler before the ack is reported.
            Logger.d("Receive DC_PIECE_ACK");
            sendNextRequest();
            String segId = json.getString(SEG_ID_KEY);
            long sn = json.getLongValue(SN_KEY);
            long size = json.getLongValue(SIZE_KEY);

            // 通知scheduler
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) ((PeerScheduler) callback).onPieceAck(peerId, segId, sn, size);
                }
            }

        } else if (event.equals(HAVE_EVENT)) {
            long sn = json.getLongValue(SN_KEY);
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) ((PeerScheduler) callback).onHave(peerId, sn);
                }
            }
        } else if (event.equals(LOST_EVENT)) {
            long sn = json.getLongValue(SN_KEY);
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) ((PeerScheduler) callback).onLost(peerId, sn);
                }
            }
        } else if (event.equals(CLOSE_EVENT)) {
            Logger.d("Receive DC_CLOSE");
        } else if (event.equals(CHOKE_EVENT) || event.equals(UNCHOKE_EVENT)) {
            // choke and unchoke are not handled
        } else {
            Logger.w("unknown dc event");
            Logger.d(json);
        }
    }

    /**
     * Sends the whole set of held sequence numbers, which the remote end stores through setBitmap.
     */
    public void sendBitfield(HashSet<Long> field) {
        JSONArray array = new JSONArray(new ArrayList(field));
        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, BITFIELD_EVENT);
        json.put(FIELD_KEY, array);

        this.sendMessage(json);
    }

    public void sendHave(long sn) {
        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, HAVE_EVENT);
        json.put(SN_KEY, sn);
        this.sendMessage(json);
    }

    /**
     * segId is optional; when it is null, the seg_id key is left out.
     */
    public void sendPieceNotFound(String segId, long sn) {
        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, PIECE_NOT_FOUND_EVENT);
        json.put(SN_KEY, sn);
        if (segId != null) {
            json.put(SEG_ID_KEY, segId);
        }
        this.sendMessage(json);
    }

    /**
     * Unlike sendRequest, this registers the callback to answer and arms a timeout after
     * timeoutMs. A second call before the first finishes replaces pendingSegment, segmentId and
     * downloadTimer.
     */
    public void requestPiece(String segId, long sn, SegmentCallback segment, long timeoutMs) {
        pendingSegment = segment;
        this.segmentId = segId;
        this.downloading = true;

        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, REQUEST_EVENT);
        json.put(SN_KEY, sn);
        json.put(SEG_ID_KEY, segId);
        json.put(URGENT_KEY, true);
        this.sendMessage(json);

        downloadTimer = new Timer();
        downloadTimer.schedule(new DownloadTimeoutTask(this), timeoutMs);
    }

    /**
     * Ends the current send and hands the next queued request to the scheduler with no segment id
     * and as non-urgent.
     */
    private void sendNextRequest() {
        this.sending = false;

        long nextSnToRequest = pollNextRequest();
        if (nextSnToRequest > 0) {
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) ((PeerScheduler) callback).onPieceRequest(peerId, null, nextSnToRequest, false);
                }
            }
        }
    }

    /**
     * Marks the peer busy and asks for sn without a segment id; no callback or timeout is
     * registered.
     */
    public void sendRequest(long sn, boolean isUrgent) {
        this.downloading = true;
        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, REQUEST_EVENT);
        json.put(SN_KEY, sn);
        json.put(URGENT_KEY, isUrgent);

        this.sendMessage(json);
    }

    public void sendSegment(Segment segment) {
        this.sending = true;
        int segLength = segment.getBuffer().length;
        // Ceiling of length over 65536. Example: 150000 bytes gives 2 with remainder 18928, so 3
        // pieces of 65536, 65536 and 18928 bytes; 131072 bytes gives exactly 2.
        int pieceCount = (segLength % 65536 == 0) ? segLength / 65536 : segLength / 65536 + 1;

        JSONObject json = new JSONObject();
        json.put(EVENT_KEY, PIECE_EVENT);
        json.put(ATTACHMENTS_KEY, pieceCount);
        json.put(SEG_ID_KEY, segment.getSegId());
        json.put(SN_KEY, segment.getSN());
        json.put(LEVEL_KEY, segment.getLevel());
        json.put(SIZE_KEY, segLength);

        // Binary frames go out only if the header was sent, since the receiver needs its frame
        // count and size to collect them.
        if (sendMessage(json)) {
            // 发送 ArrayBuffer
            ByteBuffer buf = ByteBuffer.wrap(segment.getBuffer());
            List<ByteBuffer> pieceBufList = new ArrayList<>(pieceCount);
            // Each chunk is copied into its own array so each frame carries exactly its own bytes.
            while (buf.hasRemaining()) {
                int remaining = buf.remaining();
                if (remaining >= 65536) {
                    byte[] chunk = new byte[65536];
                    buf.get(chunk);
                    ByteBuffer buffer = ByteBuffer.wrap(chunk);
                    pieceBufList.add(buffer);
                } else {
                    byte[] chunk = new byte[remaining];
                    buf.get(chunk);
                    ByteBuffer buffer = ByteBuffer.wrap(chunk);
                    pieceBufList.add(buffer);
                }
            }
            for (int i = 0; i < pieceBufList.size(); i++) {
                ByteBuffer buffer = pieceBufList.get(i);
                // A frame that fails to send is logged, and the loop moves on to the next one.
                if (dataChannel != null && dataChannel.isOpen()) {
                    boolean ok = dataChannel.sendBinary(buffer);
                    if (!ok) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }
        }

    }

    /**
     * Example: frames of 65536, 65536 and 18928 bytes sum to 150000, matching an announced size of
     * 150000. On a match, the bytes go to the pending callback when the ids agree, and to the
     * scheduler in every case. On a mismatch, the pending request is failed.
     */
    private void assemblePieces() {
        long totalSize = 0;
        for ( ByteBuffer item : pieceBuffers) {
            totalSize += item.remaining();
        }
        if (totalSize == expectedSize) {
            ByteBuffer buffer = ByteBuffer.allocate(expectedSize);
            for ( ByteBuffer item : pieceBuffers) {
                buffer.put(item);
            }
            buffer.flip();

            // Data for a segment other than the requested one still reaches the scheduler below,
            // but not the callback.
            if (pendingSegment != null && pieceId.equals(segmentId)) {

                // cancel download timeout
                if (downloadTimer != null) {
                    downloadTimer.cancel();
                    downloadTimer = null;
                }

                // If onResponse throws IOException the callback is failed instead, and finally
                // clears it so it is answered only once.
                try {
                    byte[] data = buffer.array();
                    if (pieceId.equals(segmentId) && pendingSegment != null) {
                        pendingSegment.onResponse(data, Segment.getDefaultContentType());
                        chokeCount = 0;
                        // todo notify peerTracker if receives unrequested data
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (pendingSegment != null) {
                        pendingSegment.onFailure(pieceId);
                    }
                } finally {
                    pendingSegment = null;
                }
            }
            if (callback != null) {
                synchronized (callback) {
                    if (callback != null) ((PeerScheduler) callback).onPieceData(peerId, pieceId, buffer.array());
                }
            }
        } else {
            Logger.e("expectedSize %d not equal to totalSize %d!",expectedSize, totalSize);
            if (pendingSegment != null) { // pendingSegment未置null，说明没收够片

                // cancel download timeout
                if (downloadTimer != null) {
                    downloadTimer.cancel();
                    downloadTimer = null;
                }

                pendingSegment.onFailure(pieceId);
                pendingSegment = null;
            }
        }
        // Runs on both paths; resetting downloading lets isAvailable turn true again.
        pieceBuffers.clear();
        downloading = false;
    }

    public void setCallback(ChannelCallback callback) {
        this.callback = callback;
    }
}
