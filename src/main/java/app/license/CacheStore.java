package app.license;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** The verdicts of files scanned before, by sha, for the running app: the latest 10,000. */
final class CacheStore {
    private static CacheStore instance;
    private final Context context;
    private final Map<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheEntry> eldest) {
            return size() > 10_000;
        }
    };

    private CacheStore(final Context context) {
        this.context = context;
    }

    static synchronized CacheStore get(final Context context) {
        if (instance == null || instance.context != context) {
            instance = new CacheStore(context);
        }
        return instance;
    }

    /** Keeps an entry that has a sha. */
    synchronized void save(final CacheEntry entry) {
        if (entry.sha != null) {
            entries.put(entry.sha, entry);
        }
    }

    synchronized CacheEntry find(final String sha) {
        return entries.get(sha);
    }
}
