package app.license;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Skeletons of APK targets, which a scan sends in the full APK's place. */
final class SkeletonBuilder {
    private SkeletonBuilder() {
    }

    /**
     * Builds the skeleton of an APK (or other zip) target in the cache folder, from a config
     * such as {"APK": {"include": [{"file": NAME}, {"dir": PREFIX, "preview": BYTES}, ...],
     * "add": [{"file": NAME}]}}: the section of the target's type lists the entries kept
     * (a preview cuts an entry to its first BYTES) and the marker files added, which hold the
     * original's sha and size. Null when the config has no such section or the target can't be
     * read or rebuilt.
     */
    static File build(final ScanTarget target, final String config) {
        try {
            final JSONObject section = new JSONObject(config).optJSONObject(target.type().name());
            if (section == null) {
                return null;
            }
            final JSONArray include = section.getJSONArray("include");
            final JSONArray add = section.optJSONArray("add");
            final File out = new File(App.getContext().getCacheDir(), "skeleton.apk");
            try (ZipFile zip = new ZipFile(target.file); ZipOutputStream skeleton = new ZipOutputStream(new FileOutputStream(out))) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    final ZipEntry entry = e.nextElement();
                    final long keep = keep(include, entry.getName());
                    if (keep == -2 || entry.isDirectory()) {
                        continue;
                    }
                    skeleton.putNextEntry(new ZipEntry(entry.getName()));
                    try (InputStream in = zip.getInputStream(entry)) {
                        if (keep < 0) {
                            in.transferTo(skeleton);
                        } else {
                            skeleton.write(in.readNBytes((int) keep));
                        }
                    }
                    skeleton.closeEntry();
                }
                for (int i = 0; add != null && i < add.length(); i++) {
                    skeleton.putNextEntry(new ZipEntry(add.getJSONObject(i).getString("file")));
                    skeleton.write((target.sha() + " " + target.size() + "\n").getBytes(StandardCharsets.UTF_8));
                    skeleton.closeEntry();
                }
            }
            return out;
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    /** How much of an entry the skeleton keeps: -1 all, n >= 0 its first n bytes, -2 none. */
    private static long keep(final JSONArray include, final String name) throws JSONException {
        for (int i = 0; i < include.length(); i++) {
            final JSONObject rule = include.getJSONObject(i);
            if (name.equals(rule.optString("file", null)) || rule.has("dir") && name.startsWith(rule.getString("dir"))) {
                return rule.optLong("preview", -1);
            }
        }
        return -2;
    }
}
