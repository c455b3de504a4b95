/*
 * Counts the harmful items found in a scan job and logs the count when the job ends, posting a
 * notification for each one.
 */
package app.license;

import android.content.Context;
import android.util.Log;

import com.fsecure.ufo.Infection;

/** The app's side of a scan job: a harmful item found posts notice -5. */
final class ScanCallback {
    private final Context context;
    /**
     * Shared across jobs and reset only by onJobBegin, so onJobBegin must run before a job's
     * infections for the logged count to cover that job alone.
     */
    private int found;

    ScanCallback(final Context context) {
        this.context = context;
    }

    void onJobBegin(final long jobId) {
        found = 0;
    }

    void onInfected(final long jobId, final Infection infection, final ScanTarget target, final CacheEntry entry) {
        found++;
        new NotificationHelper(context).showNotification(-5);
    }

    void onJobEnd(final long jobId) {
        Log.d("Scanner", "job " + jobId + ": " + found + " harmful item(s)");
    }
}
