package app.license;

import java.util.List;

/** Type 7: the installed apps, scanned when the device has started. */
final class BootScanJob extends AppListJob {
    BootScanJob(final long jobId, final boolean archives, final List<ScanEngine> engines) {
        super(jobId, archives, true, engines, 0);
    }

    @Override
    int type() {
        return 7;
    }
}
