package app.license;

import app.license.App.ScanResult;

/** A known file hash's verdict, its reason, and the id and name a harmful one gives the infection. */
final class Signature {
    final ScanResult result;
    final ScanEngine.Reason reason;
    final int id;
    final String name;

    Signature(final ScanResult result, final ScanEngine.Reason reason, final int id, final String name) {
        this.result = result;
        this.reason = reason;
        this.id = id;
        this.name = name;
    }
}
