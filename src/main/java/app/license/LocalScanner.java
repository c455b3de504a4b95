package app.license;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The on-device step: hashes the file and, for APKs and archives, each entry in it, and looks the
 * hashes up in the signature data. A reader thread feeds the content through queue.
 */
final class LocalScanner {
    final ScanQueue queue = new ScanQueue();
    /** Follows the latest scan. */
    StepListener listener;
    Hasher hasher;
    volatile boolean cancelled;
    /** Time the latest scan took (ms). */
    long elapsed;

    /** The local scan needs no server: services is not used. */
    LocalScanner(final AppServices services) {
    }

    /** As ServerScanner.scan. A part that can't be read ends the scan as UNKNOWN_PARTIAL, or ERROR when none was read. */
    ScanResult scan(final ScanTarget target, final Infection infection, final ScanSession session, final boolean pua,
                    final CacheEntry entry, final long idleMillis) {
        final long start = System.currentTimeMillis();
        cancelled = false;
        listener = new StepListener();
        hasher = new Hasher();
        entry.sha = target.sha();
        if (overIdleLimit(target, idleMillis)) {
            return ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
        }
        queue.reset();
        final Thread reader = new Thread(() -> read(target), "LocalScanReader");
        reader.start();
        final SignatureLookup signatures = SignatureLookup.forContext(App.getContext());
        int parts = 0;
        try {
            for (Object item; (item = queue.take()) != ScanQueue.END; ) {
                if (item == null) {
                    return ScanResult.CANCELLED;
                } else if (item instanceof byte[]) {
                    hasher.digest.update((byte[]) item);
                } else if (item instanceof IOException) {
                    return parts > 0 ? ScanResult.UNKNOWN_PARTIAL : ScanResult.ERROR;
                } else {
                    parts++;
                    final Signature s = signatures.lookup(hasher.hex());
                    if (s != null && (s.result == ScanResult.INFECTED || pua && s.result == ScanResult.INFECTED_PUA)) {
                        return entry.take(s.result, CacheEntry.Detection.LOCAL, infection, s.name, s.id);
                    }
                }
            }
            return cancelled || listener.aborted ? ScanResult.CANCELLED
                    : entry.take(ScanResult.CLEAN, CacheEntry.Detection.LOCAL, infection, null, 0);
        } catch (InterruptedException e) {
            return ScanResult.CANCELLED;
        } finally {
            synchronized (queue) {
                queue.stopped = true;
                queue.signal();
            }
            try {
                reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            elapsed = System.currentTimeMillis() - start;
        }
    }

    /** The whole file, then each entry of an APK or archive. */
    private void read(final ScanTarget target) {
        try {
            try {
                boolean more = feed(new FileInputStream(target.file), target.name());
                if (target.type() == ScanTarget.Type.APK || target.type() == ScanTarget.Type.ARCHIVE) {
                    try (ZipFile zip = new ZipFile(target.file)) {
                        for (Enumeration<? extends ZipEntry> e = zip.entries(); more && e.hasMoreElements(); ) {
                            final ZipEntry z = e.nextElement();
                            more = z.isDirectory() || feed(zip.getInputStream(z), z.getName());
                        }
                    }
                }
                queue.put(ScanQueue.END);
            } catch (IOException e) {
                queue.put(e);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** Queues one part in chunks, then its name; false once the queue is stopped. */
    private boolean feed(final InputStream part, final String name) throws IOException, InterruptedException {
        try (InputStream in = part) {
            final byte[] buf = new byte[65536];
            for (int n; (n = in.readNBytes(buf, 0, buf.length)) > 0; ) {
                if (!queue.put(Arrays.copyOf(buf, n)) || cancelled) {
                    return false;
                }
            }
        }
        return queue.put(name);
    }

    /** An idle job (idleMillis >= 0) past its time, or a file over its size limit. */
    static boolean overIdleLimit(final ScanTarget target, final long idleMillis) {
        final Settings settings = Settings.get();
        return idleMillis >= 0 && (idleMillis > settings.number("ULSETT_idle_ms") || target.size() > settings.number("ULSETT_idle_bytes"));
    }

    String skeleton(final Settings settings) {
        return settings.value("ULSETT_skeleton");
    }
}
