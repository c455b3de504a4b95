package app.license;

import java.io.File;
import java.util.List;

/** Type 2: the APK or other file given; not enumerated when it is not a file. */
final class ApkListJob extends ScanJob {
    ApkListJob(final long jobId, final String target, final boolean archives, final boolean onInstall, final List<ScanEngine> engines) {
        super(jobId, target, archives, onInstall, engines);
    }

    @Override
    int type() {
        return 2;
    }

    @Override
    List<Entry> files() {
        return new File(target).isFile() ? List.of(new Entry(target, true)) : null;
    }
}
