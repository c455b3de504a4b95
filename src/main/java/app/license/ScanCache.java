package app.license;

import android.os.CancellationSignal;

/** Verdicts of files seen before, looked up by sha in the app's CacheStore. */
final class ScanCache {
    /** Follows the latest lookup. */
    StepListener backend;
    /** Cancels the latest lookup. */
    CancellationSignal request;
    boolean cancelled;

    /** The local cache needs no server: services is not used. */
    ScanCache(final AppServices services) {
    }

    /** The entry kept for sha, or null when there is none or the lookup was stopped. */
    synchronized CacheEntry find(final String sha) {
        backend = new StepListener();
        request = new CancellationSignal();
        cancelled = false;
        final CacheEntry entry = CacheStore.get(App.getContext()).find(sha);
        return cancelled || request.isCanceled() || backend.aborted ? null : entry;
    }
}
