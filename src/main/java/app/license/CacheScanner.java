package app.license;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

/** The cache step: the verdict kept for the file's sha, if any. */
final class CacheScanner {
    final ScanCache cache;
    /** Hashes a file whose target came without a sha (over ScanEngine.HASH_LIMIT). */
    Hasher hasher;
    private volatile boolean cancelled;

    CacheScanner(final ScanCache cache) {
        this.cache = cache;
    }

    /** true stops the step in progress; false clears that. */
    void cancel(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    ScanResult scan(final ScanTarget target, final Infection infection, final ScanSession session, final CacheEntry entry) {
        cancel(false);
        String sha = target.sha();
        if (sha == null) {
            hasher = new Hasher();
            sha = hasher.hash(target.file, () -> cancelled);
        }
        entry.sha = sha;
        final CacheEntry seen = sha == null ? null : cache.find(sha);
        if (cancelled) {
            return ScanResult.CANCELLED;
        } else if (seen == null || seen.verdict == CacheEntry.Verdict.UNKNOWN) {
            return ScanResult.UNKNOWN;
        } else if (seen.verdict == CacheEntry.Verdict.CLEAN) {
            return entry.take(ScanResult.CLEAN, CacheEntry.Detection.CACHE_CLEAN, infection, null, 0);
        }
        return entry.take(seen.verdict == CacheEntry.Verdict.MALWARE ? ScanResult.INFECTED : ScanResult.INFECTED_PUA,
                CacheEntry.Detection.CACHE_DETECTION, infection, seen.type, seen.signatureId);
    }
}
