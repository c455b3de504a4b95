package app.license;

/**
 * Follows one scan step: abort() tells the step to stop, and the entry the step made is kept in
 * the CacheStore at once (unless aborted), so a verdict outlives a job that ends before its end.
 */
final class StepListener implements CacheListener {
    volatile boolean aborted;

    void abort() {
        aborted = true;
    }

    @Override
    public void onEntry(final CacheEntry entry) {
        if (!aborted) {
            CacheStore.get(App.getContext()).save(entry);
        }
    }
}
