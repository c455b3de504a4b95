/*
 * Turns the packages an AppSource lists into APK entries to scan; the since time given to the
 * constructor picks which packages qualify, and 0 takes every one.
 */
package app.license;

import java.util.List;

/** Type 5: the APKs of the installed apps that source lists (all of them). */
class AppListJob extends ScanJob {
    final AppSource source;

    AppListJob(final long jobId, final boolean archives, final List<ScanEngine> engines) {
        this(jobId, archives, false, engines, 0);
    }

    AppListJob(final long jobId, final boolean archives, final boolean fromInstall, final List<ScanEngine> engines, final long since) {
        // The target stays null because the package list, not a path, decides what is scanned.
        super(jobId, null, archives, fromInstall, engines);
        this.source = new AppSource(since);
    }

    @Override
    int type() {
        return 5;
    }

    @Override
    List<Entry> files() {
        return apks(source.list());
    }
}
