package app.license;

import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A job that scans files, listed (enumerated) when the worker starts it. */
abstract class ScanJob extends Job {
    /** One file to scan. Files found by walking a folder are not followed when they are links. */
    static final class Entry {
        final String path;
        final boolean followLinks;

        Entry(final String path, final boolean followLinks) {
            this.path = path;
            this.followLinks = followLinks;
        }
    }

    final long jobId;
    /** ScanEngine flags: ARCHIVES when archives are looked into, and those of the job's engines. */
    final int flags;
    /** Started by the app itself (install, boot, idle) rather than by an API call. */
    final boolean fromInstall;
    /** The package, file or folder given; set again from the JobStore at dispatch. */
    String target;
    String currentFile;
    ScanSession session = new ScanSession();
    Status status;
    long startTime;
    long endTime;
    long storeSession;
    boolean stopOnError;
    private List<Entry> entries;
    private int next;

    /** engines null: the default engines (ScanEngine.ONLINE). */
    ScanJob(final long jobId, final String target, final boolean archives, final boolean fromInstall, final List<ScanEngine> engines) {
        this.jobId = jobId;
        this.target = target;
        this.fromInstall = fromInstall;
        int f = archives ? ScanEngine.ARCHIVES : 0;
        if (engines == null) {
            f |= ScanEngine.ONLINE;
        } else {
            for (ScanEngine engine : engines) {
                f |= engine.flags;
            }
        }
        this.flags = f;
    }

    /** The files to scan, or null when there is nothing to list them from. */
    abstract List<Entry> files();

    final void enumerate() {
        entries = files();
    }

    final boolean isEnumerated() {
        return entries != null;
    }

    final long fileCount() {
        return entries == null ? 0 : entries.size();
    }

    final Entry nextEntry() {
        return entries != null && next < entries.size() ? entries.get(next++) : null;
    }

    /** Adds the files under dir, in name order, to out; linked folders are not entered. */
    static List<Entry> walk(final File dir, final List<Entry> out) {
        final File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isDirectory()) {
                    out.add(new Entry(f.getPath(), false));
                } else if (!Files.isSymbolicLink(f.toPath())) {
                    walk(f, out);
                }
            }
        }
        return out;
    }

    /** The APK of each installed package named; packages not installed are left out. */
    static List<Entry> apks(final List<String> packages) {
        final PackageManager pm = App.getContext().getPackageManager();
        final List<Entry> out = new ArrayList<>();
        for (String name : packages) {
            try {
                out.add(new Entry(pm.getApplicationInfo(name, 0).publicSourceDir, true));
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled meanwhile
            }
        }
        return out;
    }
}
