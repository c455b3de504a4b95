/*
 * Gives the current system time as a Date; the context is ignored, and one shared instance serves
 * every caller.
 */
package app.license;

import android.content.Context;

import java.util.Date;

/** The current time. */
public final class TimeProvider {
    private static final TimeProvider instance = new TimeProvider();

    public static TimeProvider get(Context context) {
        return instance;
    }

    public Date now() {
        return new Date();
    }
}
