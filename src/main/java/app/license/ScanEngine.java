package app.license;

import app.license.App.ScanResult;

import com.fsecure.ufo.Infection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Tells what a file is as a scan target, and runs scan plans. An instance is an engine a job can
 * be given; its flags say which targets the job recognises.
 */
public final class ScanEngine {
    /** Job flags: look into archives; recognise internet shortcuts as online targets. */
    public static final int ARCHIVES = 1;
    public static final int ONLINE = 2;
    /** Files up to this size are hashed when their target is made; bigger ones when a step needs it. */
    static final long HASH_LIMIT = 32L << 20;
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /** Why the signature data gives a verdict, in its own codes; NONE when it gives none. */
    enum Reason { NONE, NORMAL, MIND, _101 }

    /** What a plan concluded, and why. */
    static final class Outcome {
        final ScanResult result;
        final Reason reason;

        Outcome(final ScanResult result, final Reason reason) {
            this.result = result;
            this.reason = reason;
        }
    }

    final int flags;

    public ScanEngine(final int flags) {
        this.flags = flags;
    }

    /**
     * The target for a file: the EICAR test file, an APK (a zip with AndroidManifest.xml), an
     * archive (other zips, with ARCHIVES), an internet shortcut (with ONLINE), or a plain file.
     * Null for no regular file, a link when noFollow, or a file that can't be read.
     */
    static ScanTarget target(final File file, final boolean noFollow, final int flags) {
        if (!file.isFile() || noFollow && Files.isSymbolicLink(file.toPath())) {
            return null;
        }
        final byte[] head = new byte[4096];
        final int n;
        try (InputStream in = new FileInputStream(file)) {
            n = in.readNBytes(head, 0, head.length);
        } catch (IOException e) {
            return null;
        }
        final String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (n <= 128 && text.startsWith(EICAR) && text.substring(EICAR.length()).trim().isEmpty()) {
            return new ScanTarget(file, ScanTarget.Type.EICAR, null);
        }
        final String sha = file.length() <= HASH_LIMIT ? new Hasher().hash(file, () -> false) : null;
        if (text.startsWith("PK\3\4")) {
            boolean apk;
            try (ZipFile zip = new ZipFile(file)) {
                apk = zip.getEntry("AndroidManifest.xml") != null;
            } catch (IOException e) {
                apk = false;
            }
            if (apk) {
                return new ApkTarget(file, sha, file.getName(), file.length());
            } else if ((flags & ARCHIVES) != 0) {
                return new ScanTarget(file, ScanTarget.Type.ARCHIVE, sha);
            }
        }
        if ((flags & ONLINE) != 0 && text.startsWith("[InternetShortcut]")) {
            String url = null;
            boolean more = false;
            for (String line : text.split("\r?\n")) {
                if (line.startsWith("URL=")) {
                    url = line.substring(4).trim();
                } else if (!line.isBlank() && !line.equals("[InternetShortcut]")) {
                    more = true;
                }
            }
            if (url != null) {
                return new OnlineTarget(file, sha, url, url.startsWith("http://") || url.startsWith("https://"), more);
            }
        }
        return new ScanTarget(file, ScanTarget.Type.FILE, sha);
    }

    /** Takes the steps in turn: the first that knows a verdict decides, and names a harmful infection. */
    static Outcome run(final List<ScanPlan.Step> steps, final Infection infection) {
        for (ScanPlan.Step step : steps) {
            final Signature s = step.signature;
            if (s.result == ScanResult.INFECTED || s.result == ScanResult.INFECTED_PUA) {
                infection.type = s.name;
                infection.signatureId = s.id;
            }
            if (s.result != ScanResult.UNKNOWN) {
                return new Outcome(s.result, s.reason);
            }
        }
        return new Outcome(ScanResult.UNKNOWN, Reason.NONE);
    }
}
