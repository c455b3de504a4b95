package app.license;

import java.io.File;

/**
 * An internet shortcut to url. webUrl: the address is a web one, which the cache or cloud may judge;
 * hasOtherContent: the file holds more than the shortcut, for the server or local scan.
 */
final class OnlineTarget extends ScanTarget {
    final String url;
    final boolean webUrl;
    final boolean hasOtherContent;

    OnlineTarget(final File file, final String sha, final String url, final boolean webUrl, final boolean hasOtherContent) {
        super(file, Type.ONLINE_PRECOGNIZED, sha);
        this.url = url;
        this.webUrl = webUrl;
        this.hasOtherContent = hasOtherContent;
    }
}
