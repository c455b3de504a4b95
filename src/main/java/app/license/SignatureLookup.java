/*
 * Loads a tab-separated table, once per process, into a map from hash to Signature. Each data line
 * holds five fields: hash, ScanResult name, Reason name, numeric id and infection name; blank
 * lines and lines starting with # are skipped.
 */
package app.license;

import android.content.Context;

import app.license.App.ScanResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Known file hashes and their verdicts, from the data file signatures.tsv that ships with the app. */
final class SignatureLookup {
    private static SignatureLookup instance;
    private final Map<String, Signature> signatures = new HashMap<>();

    private SignatureLookup(final ClassLoader loader) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("signatures.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    final String[] f = line.split("\t");
                    // A later line with the same hash replaces the earlier one; a line with fewer
                    // than five fields or an unknown enum name throws an unchecked exception that
                    // leaves forContext.
                    signatures.put(f[0], new Signature(ScanResult.valueOf(f[1]), ScanEngine.Reason.valueOf(f[2]),
                            Integer.parseInt(f[3]), f[4]));
                }
            }
        } catch (IOException e) {
            // The instance stays null after a failure, so the next forContext call reads the file
            // again.
            throw new IllegalStateException(e);
        }
    }

    static synchronized SignatureLookup forContext(final Context context) {
        // The first caller's class loader is used; later contexts get the same instance.
        if (instance == null) {
            instance = new SignatureLookup(context.getClassLoader());
        }
        return instance;
    }

    /** The signature of a SHA-256 (hex), or null when it is not known. */
    Signature lookup(final String sha) {
        // Only the query is lowercased, so a hash stored with uppercase letters in the file never
        // matches.
        return signatures.get(sha.toLowerCase(Locale.ROOT));
    }
}
