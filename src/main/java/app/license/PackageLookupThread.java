/*
 * Turns the package names a job refers to into installed-package records on its own thread and
 * hands each record to the owner's job store. The names come from the job's type: the single name
 * of a PackageJob for type 1, the memcard list for types 3 and 6, and the app-list source for
 * types 5, 7 and 8. Names the package manager cannot resolve are skipped. For types 3, 6 and 8 the
 * store's finish is then called with the start time, including when the list is empty.
 */
package app.license;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * jobType is kept apart from job.type(): the list is chosen by job.type(), but whether finish is
 * called depends on jobType.
 */
final class PackageLookupThread extends Thread {
    private ScanRunner owner;
    private Job job;
    private int jobType;

    PackageLookupThread(final ScanRunner owner, final Job job, final int jobType) {
        this.owner = owner;
        this.job = job;
        this.jobType = jobType;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        List<String> lookups;
        final int type = job.type();
        lookups = new ArrayList<String>();
        // Any other type leaves the list empty, which ends the thread at the empty check below.
        if (type == 1) {
            lookups.add(((PackageJob) job).packageName);
        } else if (type == 3 || type == 6) {
            lookups = ((MemcardJob) job).list();
        } else if (type == 5 ||
                   type == 7 ||
                   type == 8) {
            lookups = ((AppListJob) job).source.list();
        }

        // An empty list is still finished for types 3, 6 and 8.
        if (lookups == null || lookups.isEmpty()) {
            if (this.jobType == 3 || this.jobType == 6 || this.jobType == 8) {
                this.owner.jobStore.finish(start);
            }
            return;
        }
        final PackageManager manager = App.getContext().getPackageManager();
        // A null manager ends the thread without calling finish, unlike the empty-list case.
        if (manager == null) {
            return;
        }
        PackageInfo packageInfo = null;
        for (String lookup : lookups) {
            try {
                // Flags 0 asks for the basic fields only; an unknown name throws and the loop
                // moves on to the next one.
                packageInfo = manager.getPackageInfo(lookup, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            String packageFilePath = packageInfo.applicationInfo.publicSourceDir;
            String fileName = PackageUtils.label(App.getContext().getPackageManager(), packageInfo);
            // With no label, the last path segment is used, e.g. /data/app/x/base.apk gives
            // base.apk.
            if (TextUtils.isEmpty(fileName)) {
                String[] fileParts = packageFilePath.split("/");
                fileName = fileParts[fileParts.length - 1];
            }
            // Takes the later of update and install time, e.g. install 1000 and update 5000 give
            // 5000.
            long lastModified = packageInfo.lastUpdateTime > packageInfo.firstInstallTime ? packageInfo.lastUpdateTime : packageInfo.firstInstallTime;
            boolean isSystem = PackageUtils.isSystem(packageInfo);
            // A package counts as user-installed only with a positive install time and when it is
            // not a system package.
            boolean isUser = packageInfo.firstInstallTime > 0 && !isSystem;
            boolean isExternal = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;

            // Only when none of the three flags is set is the path compared with the external
            // storage root to decide isExternal.
            if (!(isUser || isExternal || isSystem)) {
                String beginsWith = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (!(TextUtils.isEmpty(beginsWith) || TextUtils.isEmpty(packageFilePath)))
                    isExternal = packageFilePath.startsWith(beginsWith);
            }

            boolean isGooglePlay = PackageUtils.isInstalledByStore(App.getContext().getPackageManager(), packageInfo.packageName);
            this.owner.jobStore.addPackage(lookup, packageFilePath, fileName, lastModified, isExternal, isUser, isSystem, isGooglePlay);
        }


        if(this.jobType == 3 || this.jobType == 6 || this.jobType == 8) {
            this.owner.jobStore.finish(start);
        }

    }
}
