package app.license;

/** How the scan worker runs: the priority of its thread. */
public final class ScanConfig {
    final int priority = Thread.NORM_PRIORITY - 1;

    public ScanConfig() {
    }
}
