package app.license;

/** What ScanEngine.run takes: a list of steps. */
final class ScanPlan {
    private ScanPlan() {
    }

    /** A step that applies one signature. */
    static final class Step {
        final Signature signature;

        Step(final Signature signature) {
            this.signature = signature;
        }
    }
}
