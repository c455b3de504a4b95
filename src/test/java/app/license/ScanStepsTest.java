/*
 * Drives one decisive step of file scanning at a time through type-4 folder jobs. Each test's
 * files and settings make one step give the verdict: the signature match, the cloud hash verdict
 * and its cache, server scanning with local and archive fallback, the skeleton rescan, the limit
 * on server errors, and the expired-licence and no-network stops.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** Each step of ScanRunner.scanFile, run from jobs on files made for it. */
public class ScanStepsTest extends ScanTestBase {
    @Test
    public void signatureStepFindsAKnownHashOnlyWithZ2() throws Exception {
        set("ULSETT_z1", 0);
        final String dir = folder("a.bin", "TEST-SAMPLE-HARMFUL").getPath();
        // With ULSETT_z1 at 0 the harmful sample is still matched; once ULSETT_z2 is 0 as well,
        // the same file comes back unknown.
        scan(4, dir, false);
        assertEquals("Test-Sample-Harmful", rec.infections.get("a.bin"));
        set("ULSETT_z2", 0);
        scan(4, dir, false);
        assertEquals("unknown", rec.results.get("a.bin"));
    }

    @Test
    public void cloudVerdictWithZ40IsThenAnsweredByTheCache() throws Exception {
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest("cloud sample".getBytes(StandardCharsets.UTF_8));
        // The rule names the SHA-256 of the file's contents, so a lookup by hash, not by uploaded
        // bytes, gives the verdict.
        up("hash " + HexFormat.of().formatHex(sha) + " INFECTED Cloud-Test 77");
        set("ULSETT_z1", 0);
        final String dir = folder("c.bin", "cloud sample").getPath();
        scan(4, dir, false);
        assertEquals("Cloud-Test", rec.infections.remove("c.bin"));
        // With the server stopped, the same verdict on the second scan can only come from the
        // cache the first scan filled.
        server.stop();
        set("ULSETT_z40", 0);
        scan(4, dir, false);
        assertEquals("Cloud-Test", rec.infections.get("c.bin"));
    }

    @Test
    public void serverScansWhenUpAndTheLocalScannerWhenNot() throws Exception {
        up("text SERVER-ONLY INFECTED Server-Test 5");
        set("ULSETT_z40", 0);
        scan(4, folder("s.txt", "a SERVER-ONLY b").getPath(), false);
        assertEquals("Server-Test", rec.infections.get("s.txt"));
        server.stop();
        // The final true turns archive scanning on: EICAR is found locally inside pack.zip, while
        // t.txt, without the server, comes back clean.
        scan(4, folder("t.txt", "another SERVER-ONLY", "pack.zip", zip("eicar.com", EICAR)).getPath(), true);
        assertEquals("clean", rec.results.get("t.txt"));
        assertEquals("EICAR-AV-Test", rec.infections.get("pack.zip"));
    }

    @Test
    public void useSkeletonAnswerIsRescannedThroughTheSkeleton() throws Exception {
        up("text EVIL-DEX INFECTED Skeleton-Test 9");
        set("ULSETT_z40", 0);
        // Twenty thousand seeded random bytes keep the APK large and hard to compress, run after
        // run. The second of the two counted server scans is the skeleton's.
        final byte[] noise = new byte[20_000];
        new Random(1).nextBytes(noise);
        final String apk = zip("AndroidManifest.xml", "<manifest/>", "classes.dex", "dex EVIL-DEX code",
                "assets/noise", new String(noise, StandardCharsets.ISO_8859_1));
        assertEquals(0, scan(4, folder("big.apk", apk).getPath(), false));
        assertEquals("Skeleton-Test", rec.infections.get("big.apk"));
        assertEquals(2, server.scans.get());
        server.rule("text EVIL-DEX EXPIRED"); // the skeleton's answer now ends the job
        final String other = zip("AndroidManifest.xml", "<manifest/>", "classes.dex", "dex EVIL-DEX more",
                "assets/noise", new String(noise, StandardCharsets.ISO_8859_1));
        // 102 ends the job at big.apk, so c.txt is never reached and gets no result.
        assertEquals(102, scan(4, folder("big.apk", other, "c.txt", "plain").getPath(), false));
        assertFalse(rec.results.containsKey("c.txt"));
    }

    @Test
    public void fiveServerErrorsInARowEndTheServerStepForTheJob() throws Exception {
        up();
        set("ULSETT_z40", 0);
        final String big = "x".repeat(9000); // over the server's upload limit: 413
        // Six files draw five errors. After the fifth, the server step stops for this job, file 6
        // is never sent and stays unknown, and the job ends with 100.
        assertEquals(100, scan(4, folder("1", big, "2", big, "3", big, "4", big, "5", big, "6", big).getPath(), false));
        assertEquals(5, server.scans.get());
        assertEquals(List.of(100, 100, 100, 100, 100), rec.errors);
        assertEquals("unknown", rec.results.get("6"));
    }

    @Test
    public void expiredAndNoNetworkEndTheJob() throws Exception {
        // This licence's expiry lies a second in the past, and ULSETT_key 8 selects it, so the
        // first file ends the job with 102.
        up("licence 8 " + (System.currentTimeMillis() - 1000));
        set("ULSETT_key", 8);
        set("ULSETT_z1", 0);
        final String dir = folder("a", "one", "b", "two").getPath();
        assertEquals(102, scan(4, dir, false));
        set("ULSETT_key", 7);
        server.stop();
        // Key 7 with no server gives 104 instead. Each run starts one file and reports no result.
        assertEquals(104, scan(4, dir, false));
        assertEquals(List.of(102, 104), rec.errors);
        assertEquals(2, rec.events.stream().filter(e -> e == FILE_STARTED).count());
        assertEquals(0, rec.results.size());
    }
}
