/*
 * Holds one file to scan together with its detected type, hash, name and size, all fixed when it
 * is made. The short constructor takes name and size from the file itself; the long one lets
 * callers give other values.
 */
package app.license;

import java.io.File;

/** A file to scan, and what it is: type, SHA-256 (hex; null when not hashed), name and size. */
public class ScanTarget {
    public enum Type { EICAR, APK, ARCHIVE, ONLINE_PRECOGNIZED, FILE }

    public final File file;
    private final Type type;
    private final String sha;
    private final String name;
    private final long size;

    ScanTarget(final File file, final Type type, final String sha) {
        // The size is read once here, so later changes to the file are not seen; File.length gives
        // 0 for a missing file.
        this(file, type, sha, file.getName(), file.length());
    }

    ScanTarget(final File file, final Type type, final String sha, final String name, final long size) {
        this.file = file;
        this.type = type;
        this.sha = sha;
        this.name = name;
        this.size = size;
    }

    /**
     * The accessors are final, so subclasses can pass other values through the constructor but
     * cannot override what is returned.
     */
    public final Type type() {
        return type;
    }

    public final String sha() {
        return sha;
    }

    public final String name() {
        return name;
    }

    public final long size() {
        return size;
    }
}
