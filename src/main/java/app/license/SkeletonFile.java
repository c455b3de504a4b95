package app.license;

import java.io.File;

/** The skeleton of an APK, scanned in its place: it keeps the original's sha, name and size. */
final class SkeletonFile extends ApkTarget {
    SkeletonFile(final File skeleton, final String sha, final String name, final long size) {
        super(skeleton, sha, name, size);
    }
}
