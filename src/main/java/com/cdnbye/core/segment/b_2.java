package com.cdnbye.core.segment;

// The loaders' callback: a(msg) on failure, a(data, contentType) with the segment's bytes
public interface b_2 extends SegmentCallback {
    void a(String msg);

    void a(byte[] data, String contentType);

    @Override
    default void onResponse(byte[] data, String contentType) {
        a(data, contentType);
    }

    @Override
    default void onFailure(String segId) {
        a(segId);
    }
}
