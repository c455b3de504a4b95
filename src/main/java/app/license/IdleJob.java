package app.license;

/** Type 6: external storage, scanned while the device is idle, within the idle limits. */
final class IdleJob extends MemcardJob {
    IdleJob(final long jobId) {
        super(jobId, true);
    }

    @Override
    int type() {
        return 6;
    }
}
