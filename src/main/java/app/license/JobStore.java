package app.license;

import android.content.ContentValues;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives job ids and session numbers, keeps what addJob stores of a job until it is dispatched to
 * the worker, and keeps the installed-package details that PackageLookupThread finds.
 */
final class JobStore {
    /** Package details by package name: path, label, lastModified, external, user, system, fromStore. */
    final Map<String, ContentValues> packages = new ConcurrentHashMap<>();
    /** When the last lookup that listed a whole set of packages started. */
    volatile long finished;
    private final Map<Long, ContentValues> stored = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong sessions = new AtomicLong();
    private final Worker worker;

    JobStore(final Worker worker) {
        this.worker = worker;
    }

    long store(final int type, final String target, final boolean archives, final boolean stopOnError) {
        final ContentValues job = new ContentValues();
        job.put("target", target);
        job.put("stopOnError", stopOnError);
        final long id = ids.incrementAndGet();
        stored.put(id, job);
        return id;
    }

    long newSession() {
        return sessions.incrementAndGet();
    }

    /** Gives the job its stored target and stopOnError, and queues it on the worker. */
    void dispatch(final ScanJob job) {
        final ContentValues stored = this.stored.remove(job.jobId);
        job.target = stored.getAsString("target");
        job.stopOnError = stored.getAsBoolean("stopOnError");
        worker.enqueue(job);
    }

    void addPackage(final String name, final String path, final String label, final long lastModified,
                    final boolean external, final boolean user, final boolean system, final boolean fromStore) {
        final ContentValues p = new ContentValues();
        p.put("path", path);
        p.put("label", label);
        p.put("lastModified", lastModified);
        p.put("external", external);
        p.put("user", user);
        p.put("system", system);
        p.put("fromStore", fromStore);
        packages.put(name, p);
    }

    void finish(final long start) {
        finished = start;
    }
}
