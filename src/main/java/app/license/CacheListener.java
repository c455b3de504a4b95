package app.license;

/** Told of the cache entry a scan step made. */
interface CacheListener {
    void onEntry(CacheEntry entry);
}
