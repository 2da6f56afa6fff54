/*
 * A single instance shared by the process holds the buffer estimate in seconds; every method
 * synchronizes on that instance.
 */
package app.timer;

// The seconds of media buffered ahead of the player: what was added, less the time played since
public class BufferTimer {
    private static final BufferTimer instance = new BufferTimer();
    private float bufferTime;
    private long timestamp = System.currentTimeMillis();

    public static BufferTimer getInstance() {
        return instance;
    }

    public synchronized void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public synchronized float getBufferTime() {
        // Subtracts the time elapsed since updateTimestamp and never goes below zero: with 12 s
        // buffered, 5000 ms later gives 7, and 20000 ms later gives 0.
        return Math.max(0, bufferTime - (System.currentTimeMillis() - timestamp) / 1000f);
    }

    public synchronized void setBufferTime(float seconds) {
        bufferTime = seconds;
    }

    public synchronized void addBufferTime(float seconds) {
        bufferTime += seconds;
    }

    public synchronized void resetBufferTime(long seconds) {
        bufferTime = seconds;
    }
}
