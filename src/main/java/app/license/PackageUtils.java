/*
 * Static helpers that read an installed package's label, system flag and installer from the
 * PackageManager; each one answers null or false when the data is missing.
 */
package app.license;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** What PackageLookupThread asks of an installed package. */
final class PackageUtils {
    private PackageUtils() {
    }

    /** The app's label, or null. */
    static String label(final PackageManager pm, final PackageInfo info) {
        // A package without applicationInfo has no label, so null is returned instead of failing.
        final CharSequence label = info.applicationInfo == null ? null : info.applicationInfo.loadLabel(pm);
        return label == null ? null : label.toString();
    }

    static boolean isSystem(final PackageInfo info) {
        return info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Installed from the Play store. */
    static boolean isInstalledByStore(final PackageManager pm, final String packageName) {
        try {
            return "com.android.vending".equals(pm.getInstallSourceInfo(packageName).getInstallingPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // A package name that the manager does not know counts as not installed by the store.
            return false;
        }
    }
}
