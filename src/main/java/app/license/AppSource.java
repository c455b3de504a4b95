package app.license;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/** Lists the installed packages installed or updated at or after since (0: all of them). */
final class AppSource {
    final long since;

    AppSource(final long since) {
        this.since = since;
    }

    List<String> list() {
        final List<String> out = new ArrayList<>();
        for (PackageInfo p : App.getContext().getPackageManager().getInstalledPackages(0)) {
            if (Math.max(p.firstInstallTime, p.lastUpdateTime) >= since) {
                out.add(p.packageName);
            }
        }
        return out;
    }
}
