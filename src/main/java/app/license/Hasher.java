package app.license;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

/** Hashes content with SHA-256 (hex). */
final class Hasher {
    final MessageDigest digest;

    Hasher() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hash of a file, or null when it can't be read or stop says so between chunks. */
    String hash(final File file, final BooleanSupplier stop) {
        final byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                if (stop.getAsBoolean()) {
                    return null;
                }
                digest.update(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return hex();
    }

    /** The hash of what was fed to digest so far; digest starts again. */
    String hex() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
