package app.license;

import android.content.pm.PackageInfo;

import java.io.File;

/** An APK. */
public class ApkTarget extends ScanTarget {
    ApkTarget(final File file, final String sha, final String name, final long size) {
        super(file, Type.APK, sha, name, size);
    }

    /** The package name the APK declares (what it is known as before the scan); null when unreadable. */
    String skeleton() {
        try {
            final PackageInfo info = App.getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            return info == null ? null : info.packageName;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
