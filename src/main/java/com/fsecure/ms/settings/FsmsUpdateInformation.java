package com.fsecure.ms.settings;

import android.content.Context;

import app.license.SettingsEditor;

import java.util.Date;

/** The stored update information: service state, expiration date and warning days. */
public final class FsmsUpdateInformation {
    private final SettingsEditor settings;

    private FsmsUpdateInformation(Context context) {
        settings = new SettingsEditor(context.getSharedPreferences("settings", 0));
    }

    public static FsmsUpdateInformation getInstance(Context context) {
        return new FsmsUpdateInformation(context);
    }

    public Date getExpirationDate() {
        return settings.getDate(ApplicationSettings.Key.EXPIRATION_DATE);
    }

    public ServiceState getServiceState() {
        String state = settings.getString(ApplicationSettings.Key.SERVICE_STATE);
        return state == null ? ServiceState.Undefined : ServiceState.valueOf(state);
    }

    public int getTimeToWarnUser() {
        return settings.getInt(ApplicationSettings.Key.TIME_TO_WARN_USER);
    }

    public int getShortTimeToWarnUser() {
        return settings.getInt(ApplicationSettings.Key.SHORT_TIME_TO_WARN_USER);
    }
}
