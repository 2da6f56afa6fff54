/*
 * Two maps kept in insertion order form the cache: memory holds Segment objects, and disk holds
 * the byte lengths of files named after the segId with a .ts ending. put adds to memory and moves
 * the oldest entries to disk when memory goes over its limit; toDisk in turn drops the oldest
 * files to make room. A segment that can't be kept anywhere is reported to the listener by its sn.
 * Every public method synchronizes on the cache.
 */
package com.cdnbye.core.segment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

// The segment cache: segments in memory within the memory limit, the oldest out first; where the disk cache
// is on, they go on to files in the cache folder within the disk limit. The listener hears of each
// segment that leaves the cache.
public class SegmentCache {
    private final long memoryLimit;
    private final long diskLimit;
    private final boolean diskEnabled;
    private final File folder;
    /**
     * Insertion order, not access order: get doesn't move an entry, so the first one added is the
     * first to leave.
     */
    private final LinkedHashMap<String, Segment> memory = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> disk = new LinkedHashMap<>();
    private long memorySize;
    private long diskSize;
    private EvictionListener listener;

    public interface EvictionListener {
        void onEvicted(long sn);
    }

    public SegmentCache(long memoryLimit, long diskLimit, boolean diskEnabled, String cacheDir) {
        this.memoryLimit = memoryLimit;
        this.diskLimit = diskLimit;
        // Disk caching needs a folder, so a null cacheDir turns it off whatever the flag says.
        this.diskEnabled = diskEnabled && cacheDir != null;
        this.folder = cacheDir != null ? new File(cacheDir) : null;
    }

    public void setEvictionListener(EvictionListener listener) {
        this.listener = listener;
    }

    public synchronized boolean contains(String segId) {
        return memory.containsKey(segId) || disk.containsKey(segId);
    }

    public synchronized Segment get(String segId) {
        Segment segment = memory.get(segId);
        if (segment == null && disk.containsKey(segId)) {
            // A disk hit is rebuilt as a new Segment with the default content type and isn't moved
            // back into memory; a read error returns null.
            segment = new Segment(segId);
            try {
                segment.setBuffer(Files.readAllBytes(file(segId).toPath()));
                segment.setContentType(Segment.getDefaultContentType());
            } catch (IOException ex) {
                return null;
            }
        }
        return segment;
    }

    public synchronized void put(String segId, Segment segment) {
        if (contains(segId) || segment.getBuffer() == null) return;
        memory.put(segId, segment);
        memorySize += segment.getBuffer().length;
        // Example with a 10 MB limit: holding 4 MB and 4 MB, adding 4 MB gives 12 MB, so the first
        // 4 MB goes to disk or is evicted, leaving 8 MB. A single segment larger than the limit is
        // itself pushed out.
        while (memorySize > memoryLimit && !memory.isEmpty()) {
            Map.Entry<String, Segment> oldest = memory.entrySet().iterator().next();
            memory.remove(oldest.getKey());
            byte[] data = oldest.getValue().getBuffer();
            memorySize -= data.length;
            if (!diskEnabled || !toDisk(oldest.getKey(), data)) evicted(oldest.getKey());
        }
    }

    public synchronized void clear() {
        memory.clear();
        memorySize = 0;
        for (String segId : disk.keySet()) file(segId).delete();
        disk.clear();
        diskSize = 0;
    }

    private boolean toDisk(String segId, byte[] data) {
        // A segment larger than the whole limit is refused at once, so the loop below always finds
        // an entry to drop before the disk map is empty; a limit of 0 refuses any segment with
        // bytes.
        if (data.length > diskLimit) return false;
        while (diskSize + data.length > diskLimit) {
            String oldest = disk.keySet().iterator().next();
            diskSize -= disk.remove(oldest);
            file(oldest).delete();
            evicted(oldest);
        }
        try {
            folder.mkdirs();
            Files.write(file(segId).toPath(), data);
        } catch (IOException ex) {
            return false;
        }
        disk.put(segId, (long) data.length);
        diskSize += data.length;
        return true;
    }

    private File file(String segId) {
        return new File(folder, segId + ".ts");
    }

    private void evicted(String segId) {
        if (listener != null) listener.onEvicted(new Segment(segId).getSN());
    }
}
