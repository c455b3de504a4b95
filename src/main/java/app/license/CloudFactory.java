package app.license;

import android.net.Uri;

/** Makes the cloud look-up's queries: by the file's sha, and the address an online target links. */
public final class CloudFactory {
    public CloudFactory() {
    }

    String query(final ScanTarget target, final ScanSession session) {
        final String query = "lookup?sha=" + target.sha() + "&session=" + session.id;
        return target instanceof OnlineTarget ? query + "&url=" + Uri.encode(((OnlineTarget) target).url) : query;
    }
}
