package app.license;

import android.net.Uri;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

/** The server step: the scan server (setting "scan", default "fso_rest") scans the file sent to it. */
final class ServerScanner {
    enum Status { OK, SERVER_ERROR }

    private final AppServices services;
    /** Time the latest scan took (ms). */
    long elapsed;
    /** Follows the latest scan. */
    StepListener listener;
    /** SERVER_ERROR when the latest scan failed at the server or on the way. */
    volatile Status status = Status.OK;
    private volatile HttpURLConnection connection;
    private volatile boolean stopped;
    private String skeleton;

    ServerScanner(final AppServices services) {
        this.services = services;
    }

    /** pua: report potentially unwanted apps; idleMillis: time an idle job has spent, -1 for other jobs. */
    ScanResult scan(final ScanTarget target, final Infection infection, final ScanSession session, final boolean pua,
                    final CacheEntry entry, final long idleMillis) {
        final long start = System.currentTimeMillis();
        stopped = false;
        status = Status.OK;
        listener = new StepListener();
        entry.sha = target.sha();
        try {
            if (LocalScanner.overIdleLimit(target, idleMillis)) {
                return ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
            }
            final HttpURLConnection c = connection = services.open("scan", "fso_rest",
                    "scan?pua=" + (pua ? 1 : 0) + "&name=" + Uri.encode(target.name()) + "&session=" + session.id);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(target.file.length());
            try (OutputStream out = c.getOutputStream()) {
                Files.copy(target.file.toPath(), out);
            }
            final String answer = AppServices.answer(c);
            final ScanResult result = entry.take(answer, CacheEntry.Detection.SERVER, infection);
            if (result == ScanResult.USE_SKELETON) {
                skeleton = answer.substring(answer.indexOf('\n') + 1);
            } else if (result == ScanResult.ERROR) {
                status = Status.SERVER_ERROR;
            }
            return result;
        } catch (IOException e) {
            status = Status.SERVER_ERROR;
            return stopped ? ScanResult.CANCELLED : ScanResult.ERROR;
        } finally {
            connection = null;
            elapsed = System.currentTimeMillis() - start;
        }
    }

    /** Stops the scan in progress. */
    void stop() {
        stopped = true;
        final HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** The skeleton config of the server's latest USE_SKELETON answer. */
    String skeleton() {
        return skeleton;
    }
}
