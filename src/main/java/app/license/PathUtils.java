package app.license;

/** Paths as logs show them. */
final class PathUtils {
    private PathUtils() {
    }

    /** The path with its folders hidden: "/sdcard/Download/a.apk" gives ".../a.apk". */
    static String mask(final String path) {
        final int slash = path.lastIndexOf('/');
        return slash < 0 ? path : "..." + path.substring(slash);
    }
}
