/*
 * Gets the look-up server's verdict on a target and records it in the cache entry as a CLOUD
 * detection.
 */
package app.license;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

import java.io.IOException;

/** The cloud step: the look-up server's verdict; ERROR_NO_NETWORK when it can't be reached. */
final class CloudScanner {
    final CloudClient client;

    CloudScanner(final CloudClient client) {
        this.client = client;
    }

    ScanResult scan(final ScanTarget target, final Infection infection, final ScanSession session, final CacheEntry entry) {
        // Set first so the entry keeps the sha even when the look-up fails.
        entry.sha = target.sha();
        try {
            return entry.take(client.lookup(target, session), CacheEntry.Detection.CLOUD, infection);
        } catch (IOException e) {
            return ScanResult.ERROR_NO_NETWORK;
        }
    }
}
