/*
 * Checks whether any signing certificate of the running app has a SHA-256 fingerprint equal to the
 * given one, returning VERIFIED on a match and 0 on no match or on any exception.
 */
package app.license;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** Compares the SHA-256 fingerprint of this app's signing certificate with a given one. */
final class PackageVerifier {
    static final int VERIFIED = 5873456;

    static int verify(Context context, String fingerprint) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest(signature.toByteArray()))
                    hex.append(String.format("%02X", b));
                // Colons are stripped from the given fingerprint and case is ignored, so
                // "AB:CD..." and "abcd..." both compare alike against the uppercase hex built
                // above.
                if (hex.toString().equalsIgnoreCase(fingerprint.replace(":", "")))
                    return VERIFIED;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }
}
