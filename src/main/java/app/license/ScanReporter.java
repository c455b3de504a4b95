/*
 * Passes job events, file results, infections and error codes to every listener in a
 * RemoteCallbackList, and keeps a bounded history of finished jobs. Each report method wraps its
 * listener call in a Call lambda, and broadcast applies that call to each listener between
 * beginBroadcast and finishBroadcast. report(job, code) also stores the code in job.result, so
 * later status events carry it.
 */
package app.license;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells every registered RemoteScanListener of job events, results, infections and errors. */
final class ScanReporter {
    /**
     * Listeners receive the ordinal, not the name, so reordering or inserting constants changes
     * the numbers they are sent.
     */
    enum Event { STATUS_CHANGE_JOB_STARTED, STATUS_CHANGE_FILES_ENUMERATED, STATUS_CHANGE_FILE_SCAN_STARTED, STATUS_CHANGE_JOB_COMPLETED }

    /** The last 50 jobs that ScanRunner records as finished, oldest first. */
    static final class History {
        /**
         * Copy-on-write, so readers can iterate while record adds and trims; a 51st record removes
         * index 0, leaving the newest 50.
         */
        final List<ScanJob> jobs = new CopyOnWriteArrayList<>();

        void record(final ScanJob job) {
            jobs.add(job);
            if (jobs.size() > 50) {
                jobs.remove(0);
            }
        }
    }

    private interface Call {
        void to(RemoteScanListener listener) throws RemoteException;
    }

    final History history = new History();
    private final RemoteCallbackList<RemoteScanListener> listeners;
    private final Logger logger;

    ScanReporter(final RemoteCallbackList<RemoteScanListener> listeners, final Logger logger) {
        this.listeners = listeners;
        this.logger = logger;
    }

    void notifyStatus(final Event event, final ScanJob job, final int value) {
        // job.result and job.currentFile are read while the broadcast runs, so each listener sees
        // the values current at this call.
        broadcast(l -> l.onStatus(event.ordinal(), job.jobId, job.result, job.currentFile, value));
    }

    /** Sets the job's result code and tells it. */
    void report(final ScanJob job, final int code) {
        logger.log("job " + job.jobId + ": " + code);
        job.result = code;
        broadcast(l -> l.onError(job.jobId, code));
    }

    void report(final ScanResult result, final Job job) {
        // The job must be a ScanJob, or the cast throws before any listener is called.
        final ScanJob scanJob = (ScanJob) job;
        broadcast(l -> l.onResult(scanJob.jobId, scanJob.currentFile, result.label));
    }

    void report(final Infection infection, final Job job) {
        // Here the cast runs inside the lambda, once per listener, so with no listeners registered
        // a job of another type passes without error.
        broadcast(l -> l.onInfection(((ScanJob) job).jobId, infection.path, infection.type));
    }

    /**
     * Synchronized because a RemoteCallbackList allows only one broadcast at a time;
     * finishBroadcast in finally closes it even when a call throws an unchecked exception.
     */
    private synchronized void broadcast(final Call call) {
        final int n = listeners.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    call.to(listeners.getBroadcastItem(i));
                } catch (RemoteException e) {
                    // RemoteCallbackList drops a dead listener itself.
                }
            }
        } finally {
            listeners.finishBroadcast();
        }
    }
}
