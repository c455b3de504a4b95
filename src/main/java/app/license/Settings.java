package app.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The scan settings (the ULSETT_ flags, server address and licence key), kept in the app's
 * SharedPreferences "scan_settings". Unset ones take their default from scan-settings.properties.
 */
public final class Settings {
    private static Settings instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final Properties defaults = new Properties();

    private Settings(final Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("scan_settings", Context.MODE_PRIVATE);
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("scan-settings.properties")) {
            defaults.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings of the running app. */
    public static synchronized Settings get() {
        final Context context = App.getContext();
        if (instance == null || instance.context != context) {
            instance = new Settings(context);
        }
        return instance;
    }

    public String value(final String key) {
        return prefs.getString(key, defaults.getProperty(key, ""));
    }

    /** The setting as a number; 0 when unset or not a number. */
    public long number(final String key) {
        try {
            return Long.parseLong(value(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isEnabled(final String key) {
        return number(key) != 0;
    }

    public void put(final String key, final long value) {
        prefs.edit().putString(key, Long.toString(value)).apply();
    }
}
