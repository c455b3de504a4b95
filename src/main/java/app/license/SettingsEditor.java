package app.license;

import android.content.SharedPreferences;

import com.fsecure.ms.settings.ApplicationSettings.Key;

import java.util.Date;

/** Reads and writes the app's settings; every value is stored as its string form. */
public final class SettingsEditor {
    private final SharedPreferences preferences;
    public final Serializer serializer = new Serializer();

    public SettingsEditor(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static final class Serializer {
        /** Gives the stored string form of value, of the given type. */
        public String serialize(Object value, Class<?> type) {
            return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
        }
    }

    public String getString(Key key) {
        return preferences.getString(key.name(), null);
    }

    public int getInt(Key key) {
        String value = getString(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public boolean getBoolean(Key key) {
        return Boolean.parseBoolean(getString(key));
    }

    /** Date(0) when unset. */
    public Date getDate(Key key) {
        String value = getString(key);
        return new Date(value == null ? 0L : Long.parseLong(value));
    }

    public void put(Key key, Object value) {
        preferences.edit().putString(key.name(), serializer.serialize(value, value.getClass())).commit();
    }
}
