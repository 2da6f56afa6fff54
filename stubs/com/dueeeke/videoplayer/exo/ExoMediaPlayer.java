// Stand-in for the renderer of the dueeeke player library (ExoPlayer; not served here). It decodes and shows
// nothing: it reads the HLS playlist and fetches the segments in order over HTTP, keeping a bounded buffer
// ahead of a play position that advances in real time while playing. A live playlist is read again.
package com.dueeeke.videoplayer.exo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * A daemon thread made by each start() call does all fetching and timing, sharing the playing,
 * released, position and buffer values with callers through volatile fields; a master playlist is
 * followed to its first listed variant only, while ExoPlayer's HLS source adapts among the
 * variants.
 */
public class ExoMediaPlayer implements Runnable {
    private static final long MAX_BUFFER_MS = 30000;
    private volatile boolean playing;
    private volatile boolean released;
    private volatile long positionMs;
    private volatile long bufferedMs;
    private String url;
    private Consumer<String> onError;
    private Thread thread;

    public void setDataSource(String url) {
        this.url = url;
    }

    public void setOnError(Consumer<String> onError) {
        this.onError = onError;
    }

    public void start() {
        playing = true;
        thread = new Thread(this, "player");
        thread.setDaemon(true);
        thread.start();
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        playing = !released;
    }

    public void release() {
        released = true;
        playing = false;
        if (thread != null) thread.interrupt();
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void run() {
        ArrayDeque<String[]> queue = new ArrayDeque<>();
        String playlistUrl = url;
        long nextSn = 0;
        boolean ended = false;
        long last = System.currentTimeMillis();
        try {
            while (!released) {
                long now = System.currentTimeMillis();
                if (playing) positionMs = Math.min(bufferedMs, positionMs + now - last);
                last = now;
                if (bufferedMs - positionMs >= MAX_BUFFER_MS || (queue.isEmpty() && ended)) {
                    Thread.sleep(200);
                } else if (!queue.isEmpty()) {
                    String[] segment = queue.poll();
                    fetch(segment[1]);
                    bufferedMs += (long) (Float.parseFloat(segment[0]) * 1000);
                } else {
                    String text = new String(fetch(playlistUrl), StandardCharsets.UTF_8);
                    long sn = 0;
                    String duration = "0";
                    boolean master = text.contains("#EXT-X-STREAM-INF");
                    for (String line : text.split("\r?\n")) {
                        line = line.trim();
                        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sn = Long.parseLong(line.substring(22).trim());
                        else if (line.startsWith("#EXTINF:")) duration = line.substring(8).split(",")[0].trim();
                        else if (!line.isEmpty() && !line.startsWith("#")) {
                            String target = new URL(new URL(playlistUrl), line).toString();
                            if (master) {
                                playlistUrl = target;
                                break;
                            }
                            if (sn++ >= nextSn) queue.add(new String[]{duration, target});
                        }
                    }
                    if (master) continue;
                    ended = text.contains("#EXT-X-ENDLIST");
                    if (queue.isEmpty()) Thread.sleep(1000);
                    nextSn = Math.max(nextSn, sn);
                }
            }
        } catch (InterruptedException e) {
            // released
        } catch (IOException | RuntimeException e) {
            // A single failed fetch or unreadable number stops playback for good and reports the
            // message, whereas ExoPlayer retries a failed load before it reports an error.
            playing = false;
            if (!released && onError != null) onError.accept(String.valueOf(e.getMessage()));
        }
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
