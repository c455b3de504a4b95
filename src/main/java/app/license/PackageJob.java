package app.license;

import java.util.List;

/** Type 1: the APK of one installed package; not enumerated when it is not installed. */
final class PackageJob extends ScanJob {
    final String packageName;

    PackageJob(final long jobId, final String packageName, final boolean onInstall) {
        super(jobId, packageName, false, onInstall, null);
        this.packageName = packageName;
    }

    @Override
    int type() {
        return 1;
    }

    @Override
    List<Entry> files() {
        final List<Entry> apk = apks(List.of(packageName));
        return apk.isEmpty() ? null : apk;
    }
}
