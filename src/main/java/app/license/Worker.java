package app.license;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs dispatched jobs one at a time on its own thread: onReset, onJobStarted, enumeration,
 * onJobExecute, onJobCompleted. cancel() cancels the running job through onCancel and isCancelled.
 */
public abstract class Worker {
    /** Jobs added and not yet finished. */
    final Queue<Job> jobs = new ConcurrentLinkedQueue<>();
    /** True while the worker waits with nothing to run; guarded by this. */
    boolean idle = true;
    final JobStore jobStore = new JobStore(this);
    final Logger logger;
    private final ArrayDeque<ScanJob> queue = new ArrayDeque<>();
    private final Thread thread;
    private boolean cancelled;
    private ScanJob current;

    Worker(final ScanConfig config, final String name, final Logger logger) {
        this.logger = logger;
        this.thread = new Thread(this::loop, name);
        thread.setPriority(config.priority);
        thread.setDaemon(true);
    }

    public final void start() {
        thread.start();
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    /** Cancels the running job, if any: it ends with result 103. */
    public final void cancel() {
        synchronized (this) {
            if (current == null) {
                return;
            }
            cancelled = true;
            current.status = Job.Status.CANCELLED;
        }
        onCancel();
    }

    /** Queues a job that the JobStore dispatches. */
    final synchronized void enqueue(final ScanJob job) {
        queue.add(job);
        notifyAll();
    }

    public void onJobStarted(final Job job) {
    }

    public abstract void onJobExecute(Job job);

    public void onJobCompleted(final Job job) {
    }

    public void onCancel() {
    }

    /** Clears the previous job's cancel; called under the lock as each job is taken. */
    public void onReset() {
        cancelled = false;
    }

    private void loop() {
        while (true) {
            ScanJob job;
            synchronized (this) {
                while ((job = queue.poll()) == null) {
                    idle = true;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                idle = false;
                current = job;
                onReset();
            }
            logger.log("job " + job.jobId + " (type " + job.type() + ") started");
            try {
                onJobStarted(job);
                job.enumerate();
                onJobExecute(job);
            } catch (RuntimeException e) {
                // One failing job must not stop the worker.
                logger.log("job " + job.jobId + " failed: " + e);
                job.result = 100;
            }
            onJobCompleted(job);
            synchronized (this) {
                current = null;
            }
            jobs.remove(job);
        }
    }
}
