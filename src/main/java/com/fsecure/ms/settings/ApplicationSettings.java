/*
 * Gives access to the app's settings. Each call wraps the "settings" SharedPreferences of the
 * application context in a new SettingsEditor, and Key names the stored entries.
 */
package com.fsecure.ms.settings;

import app.license.SettingsEditor;

import com.fsecure.ms.engine.MobileSecurityApplication;

/** The app's settings, kept in its SharedPreferences. */
public final class ApplicationSettings {
    public enum Key {
        LAST_UPDATE_DATE,
        SCHEDULED_UPDATE_TIME,
        SAFE_ACTIVATION_CODE,
        UI_LAUNCHED_ON_EXPIRATION_COUNT,
        HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING,
        SERVICE_STATE,
        EXPIRATION_DATE,
        TIME_TO_WARN_USER,
        SHORT_TIME_TO_WARN_USER
    }

    public static SettingsEditor getInstance() {
        // Needs MobileSecurityApplication to have been created first, or getContext() is null and
        // this line throws; mode 0 is MODE_PRIVATE.
        return new SettingsEditor(MobileSecurityApplication.getContext().getSharedPreferences("settings", 0));
    }

    public static SettingsEditor getSettings() {
        return getInstance();
    }
}
