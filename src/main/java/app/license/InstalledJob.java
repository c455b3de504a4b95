package app.license;

import java.util.List;

/** Type 8: the apps installed or updated since the last idle or installed-apps job completed (ULSETT_z17). */
final class InstalledJob extends AppListJob {
    InstalledJob(final long jobId, final boolean archives, final List<ScanEngine> engines) {
        super(jobId, archives, false, engines, Settings.get().number("ULSETT_z17"));
    }

    @Override
    int type() {
        return 8;
    }
}
