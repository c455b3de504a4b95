package app.license;

import java.util.ArrayDeque;

/**
 * Hands a file's content from the local scanner's reader thread to the scanner: chunks (byte[]),
 * the name of each part after its chunks (String), an IOException, and END when all is read. stopped ends both sides.
 */
final class ScanQueue {
    static final Object END = new Object();
    /** Guarded by this. */
    boolean stopped;
    private final ArrayDeque<Object> items = new ArrayDeque<>();

    synchronized void reset() {
        stopped = false;
        items.clear();
    }

    /** Wakes both sides, to see stopped. */
    synchronized void signal() {
        notifyAll();
    }

    /** Adds an item, waiting while 8 are queued; false once stopped. */
    synchronized boolean put(final Object item) throws InterruptedException {
        while (items.size() >= 8 && !stopped) {
            wait();
        }
        if (!stopped) {
            items.add(item);
            notifyAll();
        }
        return !stopped;
    }

    /** The next item, waiting for one; null once stopped. */
    synchronized Object take() throws InterruptedException {
        while (items.isEmpty() && !stopped) {
            wait();
        }
        if (stopped) {
            return null;
        }
        notifyAll();
        return items.poll();
    }
}
