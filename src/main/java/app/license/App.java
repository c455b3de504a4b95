package app.license;

import android.content.Context;

import com.fsecure.ms.engine.MobileSecurityApplication;

import java.util.Locale;

/** The running app's context, and the results a scan step gives. */
public final class App {
    private App() {
    }

    public static Context getContext() {
        return MobileSecurityApplication.getContext();
    }

    /** A scan step's result; label is how logs and listeners show it. */
    public enum ScanResult {
        ERROR, UNKNOWN, CLEAN, INFECTED, INFECTED_PUA, CANCELLED, UNKNOWN_SKIPPED, EXPIRED, ERROR_NO_NETWORK,
        UNKNOWN_PARTIAL, AUTHENTICATION_ERROR, IDLE_SCAN_SIZE_LIMIT_EXCEEDED, USE_SKELETON;

        public final String label = name().toLowerCase(Locale.ROOT);
    }
}
