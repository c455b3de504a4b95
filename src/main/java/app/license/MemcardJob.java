/*
 * Enumerates every file under the external storage root by walking the tree with walk; it also
 * lists the installed apps whose flags mark them as kept on external storage.
 */
package app.license;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Type 3: every file on external storage; not enumerated when there is none. */
class MemcardJob extends ScanJob {
    MemcardJob(final long jobId, final boolean onInstall) {
        // No target path, no archives and null engines are passed, since the root comes from
        // Environment instead.
        super(jobId, null, false, onInstall, null);
    }

    @Override
    int type() {
        return 3;
    }

    @Override
    List<Entry> files() {
        final File root = Environment.getExternalStorageDirectory();
        // A missing or non-folder root gives null, meaning not enumerated, rather than an empty
        // list.
        return root != null && root.isDirectory() ? walk(root, new ArrayList<>()) : null;
    }

    /** The installed packages kept on external storage. */
    List<String> list() {
        final List<String> out = new ArrayList<>();
        for (ApplicationInfo app : App.getContext().getPackageManager().getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                out.add(app.packageName);
            }
        }
        return out;
    }
}
