package app.license;

import android.util.Log;

/** Where the scan worker and reporter log to. */
public final class Logger {
    public Logger() {
    }

    void log(final String message) {
        Log.d("Scanner", message);
    }
}
