package app.license;

import java.io.IOException;

/** Asks the cloud look-up server (setting "karma", default "default") about a file. */
final class CloudClient {
    private final AppServices services;
    private final CloudFactory factory;
    /** Follows the latest look-up. */
    StepListener listener;

    private CloudClient(final AppServices services, final CloudFactory factory) {
        this.services = services;
        this.factory = factory;
    }

    static CloudClient create(final AppServices services, final CloudFactory factory) {
        return new CloudClient(services, factory);
    }

    /** The server's answer (see AppServices.answer). */
    String lookup(final ScanTarget target, final ScanSession session) throws IOException {
        listener = new StepListener();
        return AppServices.answer(services.open("karma", "default", factory.query(target, session)));
    }
}
