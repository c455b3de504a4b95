package app.license;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

/** What the scan of one file concluded; the CacheStore keeps it by the file's sha. */
final class CacheEntry {
    enum Origin { API_CALL, IDLE, BOOT_SCAN, ON_INSTALL, MEMCARD_INSERTED }

    enum Verdict { UNKNOWN, CLEAN, MALWARE, PUA }

    /** The step that gave the verdict. */
    enum Detection { CACHE_DETECTION, CACHE_NODETECTION, CACHE_CLEAN, CACHE_101, CLOUD, SERVER, LOCAL }

    final Origin origin;
    Verdict verdict = Verdict.UNKNOWN;
    Detection detection;
    ScanEngine.Reason reason;
    String precognizedUrl;
    String sha;
    /** The infection's type and signature id, for a harmful verdict. */
    String type;
    int signatureId;

    CacheEntry(final Origin origin) {
        this.origin = origin;
    }

    /** Takes result r of step d; a harmful one names the infection, here and in infection. */
    ScanResult take(final ScanResult r, final Detection d, final Infection infection, final String type, final int id) {
        if (r == ScanResult.INFECTED || r == ScanResult.INFECTED_PUA) {
            verdict = r == ScanResult.INFECTED ? Verdict.MALWARE : Verdict.PUA;
            this.type = infection.type = type;
            signatureId = infection.signatureId = id;
            detection = d;
        } else if (r == ScanResult.CLEAN) {
            verdict = Verdict.CLEAN;
            detection = d;
        }
        return r;
    }

    /** Takes a server's answer, whose first line is "RESULT [type [signature id]]". */
    ScanResult take(final String answer, final Detection d, final Infection infection) {
        final String[] w = answer.split("\n", 2)[0].trim().split(" ");
        ScanResult r;
        try {
            r = ScanResult.valueOf(w[0]);
        } catch (IllegalArgumentException e) {
            r = ScanResult.ERROR;
        }
        return take(r, d, infection, w.length > 1 ? w[1] : null, w.length > 2 ? Integer.parseInt(w[2]) : 0);
    }
}
