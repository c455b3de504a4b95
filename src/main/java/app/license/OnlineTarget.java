package app.license;

import java.io.File;

/**
 * An internet shortcut to url. flagA: the address is a web one, which the cache or cloud may judge;
 * flagB: the file holds more than the shortcut, for the server or local scan.
 */
final class OnlineTarget extends ScanTarget {
    final String url;
    final boolean flagA;
    final boolean flagB;

    OnlineTarget(final File file, final String sha, final String url, final boolean flagA, final boolean flagB) {
        super(file, Type.ONLINE_PRECOGNIZED, sha);
        this.url = url;
        this.flagA = flagA;
        this.flagB = flagB;
    }
}
