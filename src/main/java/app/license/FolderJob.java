package app.license;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Type 4: every file under the folder given (the target the JobStore keeps); not enumerated when it is no folder. */
final class FolderJob extends ScanJob {
    FolderJob(final long jobId, final boolean archives, final List<ScanEngine> engines) {
        super(jobId, null, archives, false, engines);
    }

    @Override
    int type() {
        return 4;
    }

    @Override
    List<Entry> files() {
        return target != null && new File(target).isDirectory() ? walk(new File(target), new ArrayList<>()) : null;
    }
}
