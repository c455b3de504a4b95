package app.license;

import android.content.Context;

/** Service configuration: a time override for tests of expiry (-1000 = none). */
public final class ServiceConfig {
    private static final ServiceConfig instance = new ServiceConfig();
    public long overrideTime = -1000L;

    public static ServiceConfig get() {
        return instance;
    }

    /** Expired subscriptions restrict the app. */
    public static boolean isRestricted(Context context) {
        return true;
    }
}
