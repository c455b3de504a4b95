/*
 * Reads the stored service state, expiry date and warning periods through ApplicationSettings on
 * every call, so nothing is cached here. One shared instance is handed out, and the context
 * argument is ignored.
 */
package com.fsecure.ms.settings;

import android.content.Context;

import java.util.Date;

/** The stored update information: service state, expiration date and warning days. */
public final class FsmsUpdateInformation {
    private static final FsmsUpdateInformation instance = new FsmsUpdateInformation();

    public static FsmsUpdateInformation getInstance(Context context) {
        return instance;
    }

    public Date getExpirationDate() {
        return ApplicationSettings.getSettings().getDate(ApplicationSettings.Key.EXPIRATION_DATE);
    }

    public ServiceState getServiceState() {
        String state = ApplicationSettings.getSettings().getString(ApplicationSettings.Key.SERVICE_STATE);
        // A missing entry maps to Undefined, but a stored string that is not an exact constant
        // name makes valueOf throw IllegalArgumentException.
        return state == null ? ServiceState.Undefined : ServiceState.valueOf(state);
    }

    public int getTimeToWarnUser() {
        return ApplicationSettings.getSettings().getInt(ApplicationSettings.Key.TIME_TO_WARN_USER);
    }

    public int getShortTimeToWarnUser() {
        return ApplicationSettings.getSettings().getInt(ApplicationSettings.Key.SHORT_TIME_TO_WARN_USER);
    }
}
