/*
 * Runs queued scan jobs one file at a time, passing each file through a chain of verdict sources
 * and recording the outcome. addJob stores a job, builds the job object for its type, may start a
 * PackageLookupThread, queues the job and dispatches it; onJobExecute then walks the job's entries
 * through scanFile. scanFile tries a stored-signature lookup first, then a cloud or cache scanner,
 * then a server or local scanner, each only while the earlier step stayed inconclusive, and at the
 * end saves a CacheEntry and reports the result. idleMillis, sizeLimitExceeded and
 * serverErrorCount are reset for each job, while skeletonConfig and the karma counter carry over
 * between jobs.
 */
package app.license;

import android.os.RemoteCallbackList;
import android.text.TextUtils;
import android.util.Log;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;
import com.fsecure.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScanRunner extends Worker {
    private final CacheScanner cacheScanner;
    private final LocalScanner localScanner;
    private final CloudScanner cloudScanner;
    private final ServerScanner serverScanner;
    private final ScanReporter reporter;
    private final ScanCallback callback;
    private final KarmaSettings karmaSettings;
    private SignatureLookup signatureLookup;
    /**
     * Running scan time for idle jobs (type 6): 0 at the start of those jobs, -1 for the others,
     * and passed to the server and local scanners.
     */
    private long idleMillis;
    /**
     * Set once a scanner returns IDLE_SCAN_SIZE_LIMIT_EXCEEDED; from then on the server/local step
     * is skipped until the next job starts.
     */
    private boolean sizeLimitExceeded = false;
    /**
     * Count of consecutive SERVER_ERROR statuses; at 5 the server/local step stops running for the
     * rest of the job.
     */
    private int serverErrorCount;
    /**
     * Skeleton build rules: filled with a default the first time a skeleton is built, or replaced
     * by scanner-supplied rules when a file answers USE_SKELETON.
     */
    private String skeletonConfig = null;

    private boolean karmaEnabled = false;
    /**
     * -1 forces a karma authentication on the next eligible file; afterwards it counts down from
     * 100 to -1, so the check repeats every 102nd eligible file.
     */
    private int karmaCounter = -1;

    private ScanRunner(final ScanReporter reporter, final ScanConfig scanConfig, final LocalScanner localScanner, final CacheScanner cacheScanner, final CloudScanner cloudScanner, final Logger logger, ScanCallback callback, ServerScanner serverScanner, KarmaSettings karmaSettings) {
        super(scanConfig, "Scanner", logger);
        this.reporter = reporter;
        this.localScanner = localScanner;
        this.cacheScanner = cacheScanner;
        this.cloudScanner = cloudScanner;
        this.callback = callback;
        this.serverScanner = serverScanner;
        this.karmaSettings = karmaSettings;
        this.signatureLookup = SignatureLookup.forContext(App.getContext());
    }

    /**
     * The default wiring builds every scanner from AppServices.get(), which also serves as the
     * KarmaSettings.
     */
    public ScanRunner(final RemoteCallbackList<RemoteScanListener> remoteListeners, final ScanConfig scanConfig, final Logger logger) {
        this(new ScanReporter(remoteListeners, logger), scanConfig,
                new LocalScanner(AppServices.get()),
                new CacheScanner(new ScanCache(AppServices.get())),
                new CloudScanner(CloudClient.create(AppServices.get(), new CloudFactory())),
                logger, new ScanCallback(App.getContext()), new ServerScanner(AppServices.get()), AppServices.get());
    }

    /**
     * Returns one entry's verdict. isSkeleton is true when the file is being rescanned as a built
     * skeleton after an earlier pass answered USE_SKELETON; in that mode the per-file start notice
     * is not sent.
     */
    private ScanResult scanFile(final ScanJob.Entry entry, final ScanJob job, final boolean isSkeleton) {
        final String file = entry.path;
        // A null path is reported with code 101 and ends as ERROR without saving a cache entry.
        if (file == null) {
            this.reporter.report(job, 101);
            return ScanResult.ERROR;
        }

        ScanResult result = ScanResult.UNKNOWN;
        if (!isSkeleton && job != null) {
            job.currentFile = file;
            reporter.notifyStatus(ScanReporter.Event.STATUS_CHANGE_FILE_SCAN_STARTED, job, 0);
        }

        ScanTarget scanTarget = ScanEngine.target(new File(file), !entry.followLinks, job.flags);
        // A file that gives no scan target is reported and returned as clean.
        if (scanTarget == null) {
            this.reporter.report(ScanResult.CLEAN, job);
            return ScanResult.CLEAN;
        }
        // Origin differs from API_CALL only for install-triggered jobs of types 6, 7, 1 and 3.
        CacheEntry.Origin origin = CacheEntry.Origin.API_CALL;
        if (job.fromInstall) {
            switch (job.type()) {
                case 6:
                    origin = CacheEntry.Origin.IDLE;
                    break;
                case 7:
                    origin = CacheEntry.Origin.BOOT_SCAN;
                    break;
                case 1:
                    origin = CacheEntry.Origin.ON_INSTALL;
                    break;
                case 3:
                    origin = CacheEntry.Origin.MEMCARD_INSERTED;
                    break;
            }
        }
        final CacheEntry cacheEntry = new CacheEntry(origin);
        final ScanTarget.Type type = scanTarget.type();
        final Infection infection;
        // The EICAR test file gets a fixed detection and skips all scanner steps, going straight
        // to saving and reporting.
        if (type == ScanTarget.Type.EICAR) {
            infection = new Infection(file, "EICAR", entry.followLinks);
            infection.type = "EICAR-AV-Test";
            infection.signatureId = 1;
            result = ScanResult.INFECTED;
            cacheEntry.verdict = CacheEntry.Verdict.MALWARE;
            cacheEntry.detection = CacheEntry.Detection.CACHE_DETECTION;
        } else {
            String sha = scanTarget.sha();
            if (sha == null) {
                sha = "sha unknown";
            }
            final Settings settings = Settings.get();
            if (isSkeleton) {
                // The default rules apply only while skeletonConfig is still null.
                if (this.skeletonConfig == null) {
                    this.skeletonConfig = "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"},{\"file\": \"AndroidManifest.xml\"}, {\"file\": \"resources.arsc\"}, {\"dir\": \"META-INF/\"}, {\"preview\": 150000, \"dir\": \"lib/\"}, {\"dir\": \"res/\", \"preview\": 512}, {\"dir\": \"assets/\", \"preview\": 512}],\"add\": [{\"file\": \"_FS_SKELETON_FILE_\"}]}}";
                }
                final File skeleton = SkeletonBuilder.build(scanTarget, this.skeletonConfig);
                // The skeleton replaces the target but keeps the original hash, name and size; if
                // none can be built the file ends as ERROR with no report and no save.
                if (skeleton != null) {
                    scanTarget = new SkeletonFile(skeleton, scanTarget.sha(), scanTarget.name(), scanTarget.size());
                } else {
                    return ScanResult.ERROR;
                }
            }
            Log.d("Ultralight", "Scanning file from path: " + PathUtils.mask(file) + " (" + sha + ") - Job ID: " + job.jobId);
            String precognized = null;
            // APK targets supply the precognized text from their skeleton(); online targets record
            // their URL in the cache entry instead.
            if (type == ScanTarget.Type.APK)
                precognized = ((ApkTarget) scanTarget).skeleton();
            else if (type == ScanTarget.Type.ONLINE_PRECOGNIZED) {
                precognized = null;
                cacheEntry.precognizedUrl = ((OnlineTarget) scanTarget).url;
            }
            // Unless ULSETT_a12 is on, files under /system/ or /data/app-private/ are reported as
            // skipped before any scan.
            if (!settings.isEnabled("ULSETT_a12") && (file.startsWith("/system/") || file.startsWith("/data/app-private/"))) {
                this.reporter.report(ScanResult.UNKNOWN_SKIPPED, job);
                return ScanResult.UNKNOWN_SKIPPED;
            }
            infection = new Infection(file, precognized, entry.followLinks);
            // Cancellation is checked under the runner's lock before the scanning steps, and again
            // before the server/local step.
            synchronized (this) {
                if (isCancelled() || job.status == Job.Status.CANCELLED) {
                    return ScanResult.CANCELLED;
                }
            }
            final ScanSession session = job.session;
            Signature signature;
            // Signature step: runs only with ULSETT_z2 on and a stored signature for this hash,
            // and runs a one-step plan built from that signature.
            if (!TextUtils.isEmpty(sha) && Settings.get().isEnabled("ULSETT_z2") && (signature = this.signatureLookup.lookup(sha)) != null) {
                final ScanEngine.Outcome outcome = ScanEngine.run(new ArrayList<ScanPlan.Step>(Arrays.asList(new ScanPlan.Step(signature))), infection);
                // Only the four conclusive outcomes fill the cache entry; for CANCELLED only the
                // reason is copied.
                if (outcome.result == ScanResult.CANCELLED || outcome.result == ScanResult.CLEAN || outcome.result == ScanResult.INFECTED || outcome.result == ScanResult.INFECTED_PUA) {
                    if (outcome.result == ScanResult.INFECTED) {
                        cacheEntry.verdict = CacheEntry.Verdict.MALWARE;
                        cacheEntry.detection = CacheEntry.Detection.CACHE_DETECTION;
                    }
                    else if (outcome.result == ScanResult.INFECTED_PUA) {
                        cacheEntry.verdict = CacheEntry.Verdict.PUA;
                        cacheEntry.detection = CacheEntry.Detection.CACHE_DETECTION;
                    }
                    else if (outcome.result == ScanResult.CLEAN) {
                        cacheEntry.verdict = CacheEntry.Verdict.CLEAN;
                        // A clean verdict maps the reason to a detection kind; any other reason
                        // leaves the detection unchanged.
                        switch (outcome.reason) {
                            case MIND:
                                cacheEntry.detection = CacheEntry.Detection.CACHE_NODETECTION;
                                break;
                            case NORMAL:
                                cacheEntry.detection = CacheEntry.Detection.CACHE_CLEAN;
                                break;
                            case _101:
                                cacheEntry.detection = CacheEntry.Detection.CACHE_101;
                                break;
                            default:
                                break;
                        }
                    }
                    cacheEntry.reason = outcome.reason;
                }
                // result takes the outcome even when it is inconclusive, so the later steps see
                // it.
                result = outcome.result;
            }
            Log.d("Ultralight", "cf: " + result.label + " (" + sha + ")");
            // For online targets the webUrl flag decides whether the cloud or cache step may run.
            boolean scanBackend = true;
            if (type == ScanTarget.Type.ONLINE_PRECOGNIZED)
                scanBackend = ((OnlineTarget) scanTarget).webUrl;
            // Runs only when the signature step gave no conclusive result, and for online targets
            // only when their address is a web one (webUrl).
            if (!(result == ScanResult.CANCELLED || result == ScanResult.CLEAN || result == ScanResult.INFECTED || result == ScanResult.INFECTED_PUA) && scanBackend) {
                boolean useCloud = false;
                // The cloud scanner needs ULSETT_z40 and a successful karma authentication;
                // otherwise the cache scanner runs.
                if (settings.isEnabled("ULSETT_z40")) {
                    // karma availability is re-checked periodically rather than for every file
                    if (karmaCounter < 0) {
                        karmaEnabled = tryAuthenticate("karma", "default");
                        karmaCounter = 100;
                    } else {
                        karmaCounter--;
                    }
                    useCloud = karmaEnabled;
                }
                if (useCloud) {
                    result = cloudScanner.scan(scanTarget, infection, session, cacheEntry);
                    // When a scanner's listener or backend is a CacheListener, it receives the
                    // filled cache entry.
                    if(cloudScanner.client.listener instanceof CacheListener) {
                        ((CacheListener)cloudScanner.client.listener).onEntry(cacheEntry);
                    }
                } else {
                    result = cacheScanner.scan(scanTarget, infection, session, cacheEntry);
                    if(cacheScanner.cache.backend instanceof CacheListener) {
                        ((CacheListener)cacheScanner.cache.backend).onEntry(cacheEntry);
                    }
                }
            }
            // EXPIRED is reported with code 102 and its cache entry is saved before returning;
            // ERROR_NO_NETWORK returns with code 104 and no save.
            if (result == ScanResult.EXPIRED) {
                this.reporter.report(job, 102);
                CacheStore.get(App.getContext()).save(cacheEntry);
                return ScanResult.EXPIRED;
            } else if (result == ScanResult.ERROR_NO_NETWORK) {
                this.reporter.report(job, 104);
                return result;
            }
            // hasOtherContent gates the server/local step for online targets. When it is off, an
            // UNKNOWN result becomes CLEAN.
            scanBackend = true;
            if (type == ScanTarget.Type.ONLINE_PRECOGNIZED) {
                scanBackend = ((OnlineTarget) scanTarget).hasOtherContent;
                if (!scanBackend && result == ScanResult.UNKNOWN)
                    result = ScanResult.CLEAN;
            }
            // Server/local step: only for results still open, needs ULSETT_z1, and is skipped
            // after a size-limit hit or 5 server errors in a row in this job.
            if (scanBackend && (result == ScanResult.UNKNOWN || result == ScanResult.ERROR || result == ScanResult.UNKNOWN_PARTIAL || result == ScanResult.AUTHENTICATION_ERROR)) {
                if (settings.isEnabled("ULSETT_z1") && !this.sizeLimitExceeded && this.serverErrorCount < 5) {
                    synchronized (this) {
                        if (isCancelled() || job.status == Job.Status.CANCELLED) {
                            return ScanResult.CANCELLED;
                        }
                    }
                    // Successful scan authentication picks the server scanner, and failure falls
                    // back to the local one. For idle jobs each scanner's elapsed time is added to
                    // idleMillis, so later calls receive the running total.
                    if (tryAuthenticate("scan", "fso_rest")) {
                        result = serverScanner.scan(scanTarget, infection, session, settings.isEnabled("ULSETT_a4"), cacheEntry, this.idleMillis);
                        if (job.type() == 6) {
                            this.idleMillis += serverScanner.elapsed;
                        }
                        if (serverScanner.listener instanceof CacheListener) {
                            ((CacheListener) serverScanner.listener).onEntry(cacheEntry);
                        }
                    } else {
                        result = localScanner.scan(scanTarget, infection, session, settings.isEnabled("ULSETT_a4"), cacheEntry, this.idleMillis);
                        if (job.type() == 6) {
                            this.idleMillis += localScanner.elapsed;
                        }
                        if (localScanner.listener instanceof CacheListener) {
                            ((CacheListener) localScanner.listener).onEntry(cacheEntry);
                        }
                    }
                    if (result == ScanResult.EXPIRED) {
                        this.reporter.report(job, 102);
                    } else if (result == ScanResult.ERROR) {
                        this.reporter.report(job, 100);
                    } else if (result == ScanResult.AUTHENTICATION_ERROR) {
                        this.reporter.report(job, 104);
                    } else if (result == ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED)
                        this.sizeLimitExceeded = true;
                    // Any status other than SERVER_ERROR resets the count, so only errors in a row
                    // add up; e.g. error, error, ok leaves it at 0.
                    if (this.serverScanner.status == ServerScanner.Status.SERVER_ERROR) {
                        ++this.serverErrorCount;
                    } else {
                        this.serverErrorCount = 0;
                    }
                } else {
                    Log.d("Ultralight", "sb: false - Job ID: " + job.jobId);
                    // When the step is skipped, a remaining ERROR is still reported with code 100.
                    if (result == ScanResult.ERROR) {
                        this.reporter.report(job, 100);
                    } else if (result == ScanResult.ERROR_NO_NETWORK) {
                        this.reporter.report(job, 104);
                    }
                }
            }
        }


        // Every path that reaches this point saves the entry, including clean results and skeleton
        // rescans.
        CacheStore.get(App.getContext()).save(cacheEntry);

        // Infections are reported and passed to the callback together with the target, which may
        // be the skeleton.
        if (result == ScanResult.INFECTED || result == ScanResult.INFECTED_PUA) {
            this.reporter.report(infection, job);
            if(this.callback != null) {
                this.callback.onInfected(job.jobId, infection, scanTarget, cacheEntry);
            }
        }
        // USE_SKELETON is not reported here; onJobExecute rescans the file and the rescan reports
        // its own result.
        if (result != ScanResult.USE_SKELETON) {
            this.reporter.report(result, job);
        }
        // A cancel that arrives during the scan turns the returned result into CANCELLED after the
        // result was reported.
        if (isCancelled() || job.status == Job.Status.CANCELLED) {
            result = ScanResult.CANCELLED;
        }
        return result;
    }

    @Override
    public final void onJobStarted(final Job job) {
        final ScanJob scanJob = (ScanJob) job;
        if (scanJob != null) {
            scanJob.status = Job.Status.IN_PROGRESS;
            scanJob.startTime = System.currentTimeMillis();
            reporter.notifyStatus(ScanReporter.Event.STATUS_CHANGE_JOB_STARTED, scanJob, 0);
        }
    }

    @Override
    public final void onJobCompleted(final Job job) {
        final ScanJob scanJob = (ScanJob) job;
        if (scanJob != null) {
            scanJob.status = Job.Status.COMPLETED;
            scanJob.endTime = System.currentTimeMillis();
            final int scanResult = scanJob.result;
            // Only jobs ending with result 0 or 101 are recorded in the history.
            if (scanResult == 0 || scanResult == 101) {
                reporter.history.record(scanJob);
            }
            reporter.notifyStatus(ScanReporter.Event.STATUS_CHANGE_JOB_COMPLETED, scanJob, 0);
        }
        final int type = job.type();
        // For types 6 and 8 the completion time is stored under ULSETT_z17, unless the job ended
        // with 103, the code onJobExecute sets on cancel.
        if(type == 6 || type == 8) {
            if(job.result != 103) {
                Settings.get().put("ULSETT_z17", System.currentTimeMillis());
            }
        }
    }

    @Override
    public final void onJobExecute(final Job job) {
        final ScanJob scanJob = (ScanJob) job;
        // Per-job state is reset before anything else, so a job that returns early still starts
        // clean.
        this.idleMillis = (scanJob.type() == 6) ? 0L : -1L;
        this.sizeLimitExceeded = false;
        this.serverErrorCount = 0;

        // A job that was never enumerated is reported with its own result code, or 100 when that
        // code is 0, and is not scanned.
        if (!scanJob.isEnumerated()) {
            int reason = scanJob.result == 0 ? 100 : scanJob.result;
            this.reporter.report(scanJob, reason);
            return;
        }

        if (scanJob != null) {
            this.reporter.notifyStatus(ScanReporter.Event.STATUS_CHANGE_FILES_ENUMERATED, scanJob, 0);
        }

        // An empty job returns before the callback's begin and end calls.
        if (scanJob.fileCount() == 0L) {
            return;
        }

        if (this.callback != null) {
            this.callback.onJobBegin(scanJob.jobId);
        }
        ScanJob.Entry entry;
        // Entries are taken one at a time; the loop stops on cancel, on ERROR when stopOnError is
        // set, and on expiry or authentication and network failures, storing 103, 102 or 104 as
        // the job result.
        while ((entry = scanJob.nextEntry()) != null) {
            final ScanResult result = this.scanFile(entry, scanJob, false);

            if (result == ScanResult.CANCELLED) {
                scanJob.result = 103;
                break;
            } else if (result == ScanResult.ERROR && scanJob.stopOnError) {
                break;
            } else if (result == ScanResult.EXPIRED) {
                // Error will be reported in .scanFile(..)
                scanJob.result = 102;
                break;
            } else if (result == ScanResult.AUTHENTICATION_ERROR || result == ScanResult.ERROR_NO_NETWORK) {
                scanJob.result = 104;
                break;
            } else if (result == ScanResult.USE_SKELETON) {
                // Skeleton rules come from the server scanner when scan authentication succeeds
                // and from the local scanner otherwise, and the same entry is then rescanned; only
                // expiry or an authentication or network failure of the rescan stops the job.
                final boolean useLocal = !tryAuthenticate("scan", "fso_rest");
                this.skeletonConfig = useLocal ? this.localScanner.skeleton(Settings.get()) : this.serverScanner.skeleton();
                final ScanResult rescan = scanFile(entry, scanJob, true);
                if (rescan == ScanResult.EXPIRED || rescan == ScanResult.AUTHENTICATION_ERROR || rescan == ScanResult.ERROR_NO_NETWORK) {
                    scanJob.result = rescan == ScanResult.EXPIRED ? 102 : 104;
                    break;
                }
            }
            // Each entry after the first gets a new ScanSession.
            scanJob.session = new ScanSession();
        }
        if (this.callback != null) {
            this.callback.onJobEnd(scanJob.jobId);
        }
    }

    /**
     * Stops the scanners in turn: the cache scanner with its pending request and backend, the
     * local scanner's queue, listener and hasher, and finally the server scanner.
     */
    @Override
    public final void onCancel() {
        cacheScanner.cancel(true);
        synchronized (cacheScanner) {
            final ScanCache cache = cacheScanner.cache;
            synchronized (cache) {
                cache.cancelled = true;
                synchronized (cache) {
                    if (cache.request != null) {
                        cache.request.cancel();
                    }
                }
                if (cache.backend != null) {
                    cache.backend.abort();
                }
            }
            if (cacheScanner.hasher != null) {
                cacheScanner.hasher.digest.reset();
            }
        }
        final ScanQueue queue = localScanner.queue;
        synchronized (queue) {
            queue.stopped = true;
            // signal is called under the queue's lock right after stopped is set.
            queue.signal();
        }
        if (localScanner.hasher != null) {
            localScanner.hasher.digest.reset();
        }
        if (localScanner.listener != null) {
            localScanner.listener.abort();
        }
        localScanner.cancelled = true;
        this.serverScanner.stop();
    }

    public final long addJob(final int jobType, final String jobTarget, final boolean archives, final boolean onInstall, final boolean stopOnError, final List<ScanEngine> engines) {
        // Types 1 and 2 need a target; without one, or when the store returns no positive id, 0 is
        // returned and nothing is queued.
        if ((jobType == 2 || jobType == 1) && jobTarget == null) {
            return 0L;
        }
        final long jobId = this.jobStore.store(jobType, jobTarget, archives, stopOnError);
        if (jobId <= 0L) {
            return 0L;
        }
        Job jobObj = null;
        // An unknown type also returns 0, but only after the store has already assigned it an id.
        switch (jobType) {
            case 3: {
                jobObj = new MemcardJob(jobId, onInstall);
                break;
            }
            case 4: {
                jobObj = new FolderJob(jobId, archives, engines);
                break;
            }
            case 1: {
                jobObj = new PackageJob(jobId, jobTarget, onInstall);
                break;
            }
            case 2: {
                jobObj = new ApkListJob(jobId, jobTarget, archives, onInstall, engines);
                break;
            }
            case 6: {
                jobObj = new IdleJob(jobId);
                break;
            }
            case 5: {
                jobObj = new AppListJob(jobId, archives, engines);
                break;
            }
            case 7: {
                jobObj = new BootScanJob(jobId, archives, engines);
                break;
            }
            case 8: {
                jobObj = new InstalledJob(jobId, archives, engines);
                break;
            }
            default:
                break;
        }
        if (jobObj == null) {
            return 0L;
        }
        ((ScanJob) jobObj).storeSession = this.jobStore.newSession();
        // With ULSETT_a13 on, package-based types start a PackageLookupThread that fills the job
        // store while the job is dispatched.
        if (Settings.get().isEnabled("ULSETT_a13")) {
            final int type = jobObj.type();
            if (type == 1 || type == 3 || type == 6 || type == 5 || type == 7 || type == 8) {
                new PackageLookupThread(this, jobObj, type).start();
            }
        }
        this.jobs.add(jobObj);
        // idle is cleared under the runner's lock, the same lock scanFile holds for its cancel
        // checks.
        synchronized (this) {
            this.idle = false;
        }
        this.jobStore.dispatch((ScanJob) jobObj);
        return jobId;
    }

    /**
     * Turns any authentication failure into false instead of an exception, so callers fall back to
     * the cache or local scanner.
     */
    private boolean tryAuthenticate(String serverSetting, String defaultServer) {
        try {
            this.karmaSettings.authenticate(serverSetting, defaultServer);
        } catch (UltralightAuthenticationException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public final void onReset() {
        super.onReset();
    }
}
