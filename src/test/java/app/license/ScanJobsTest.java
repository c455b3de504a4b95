/*
 * Runs whole scan jobs of several types through the service's ScanRunner. Afterwards it checks
 * what the recording listener, the notification manager, the job store, the cache and the settings
 * hold. Job types go to scan() as plain numbers, and each test's name states the behaviour of the
 * type it uses. Some effects land after the completion callback, so those tests poll for a bounded
 * time.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Scan jobs run through ProtectionService's ScanRunner. */
public class ScanJobsTest extends ScanTestBase {
    /** The jobs ScanRunner's (private) reporter recorded in history. */
    private List<ScanJob> history() throws ReflectiveOperationException {
        // The reporter field is private, so reflection reads it, and renaming that field breaks
        // this helper.
        final Field reporter = ScanRunner.class.getDeclaredField("reporter");
        reporter.setAccessible(true);
        return ((ScanReporter) reporter.get(service.scanRunner)).history.jobs;
    }

    @Test
    public void folderJobReportsEicarAsInfectedAndTheOtherFileClean() throws Exception {
        final File dir = folder("eicar.com", EICAR, "note.txt", "hello");
        // Type 4 scans the folder given as target; 0 is the result of a job that ran to its end.
        assertEquals(0, scan(4, dir.getPath(), false));
        assertEquals("infected", rec.results.get("eicar.com"));
        assertEquals("clean", rec.results.get("note.txt"));
        assertEquals(1, rec.infections.size());
        assertEquals("EICAR-AV-Test", rec.infections.get("eicar.com"));
        // Events are recorded as ordinals: two job-level events, then one FILE_STARTED per file,
        // then ordinal 3.
        assertEquals(List.of(0, 1, FILE_STARTED, FILE_STARTED, 3), rec.events);
        final Context context = RuntimeEnvironment.getApplication();
        // -5 is the harmful-item notice, so finding an infection posts it.
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(-5));
        // The first job in the reporter's history must be this one.
        assertEquals(job, history().get(0).jobId);
    }

    @Test
    public void packageJobScansTheApkAndA13StoresItsDetails() throws Exception {
        final File apk = install("org.example.sample", 1000);
        // Flagging the package as a system app is what makes the stored details read system true
        // and user false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("org.example.sample").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        set("ULSETT_a13", 1);

        // Type 1 scans the single installed package named by target.
        assertEquals(0, scan(1, "org.example.sample", false));
        assertEquals("Test-Sample-Harmful", rec.infections.get(apk.getName()));
        ContentValues details = null;
        // The details can appear only after the job completes, so the loop polls up to 100 times
        // at 50 ms, about five seconds.
        for (int i = 0; i < 100 && details == null; i++, Thread.sleep(50)) {
            details = service.scanRunner.jobStore.packages.get("org.example.sample");
        }
        assertNotNull(details);
        assertEquals(apk.getPath(), details.getAsString("path"));
        assertTrue(details.getAsBoolean("system"));
        assertFalse(details.getAsBoolean("user"));
    }

    @Test
    public void cancellingARunningJobEndsItWith103() throws Exception {
        // Cancelling inside the first file-start callback stops the job before that file gets a
        // result and before the second file starts.
        rec.onFile = () -> service.scanRunner.cancel();
        assertEquals(103, scan(4, folder("a", "one", "b", "two").getPath(), false));
        assertEquals(1, rec.events.stream().filter(e -> e == FILE_STARTED).count());
        assertTrue(rec.results.isEmpty());
        // A cancelled job leaves no entry in history.
        assertTrue(history().isEmpty());
    }

    @Test
    public void memcardJobScansExternalStorage() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "eicar.com").toPath(),
                EICAR.getBytes(StandardCharsets.ISO_8859_1));
        set("ULSETT_a13", 1); // no app on external storage: the lookup still finishes
        // Type 3 scans external storage, so no target is given.
        assertEquals(0, scan(3, null, false));
        assertEquals("EICAR-AV-Test", rec.infections.get("eicar.com"));
        // The job store's finished counter is polled because it can rise after the job's
        // completion has been reported.
        for (int i = 0; i < 100 && service.scanRunner.jobStore.finished == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(service.scanRunner.jobStore.finished > 0);
    }

    @Test
    public void idleJobSendsNoFileOnceOneIsOverTheSizeLimit() throws Exception {
        // The rule makes the server call any text containing SERVER-ONLY infected, so an upload of
        // either file would show as an infection.
        up("text SERVER-ONLY INFECTED Server-Test 5");
        set("ULSETT_z40", 0);
        set("ULSETT_idle_bytes", 100);
        final File root = Environment.getExternalStorageDirectory();
        // a.txt is 12 + 200 = 212 bytes, over the 100-byte idle limit. b.txt is 11 bytes and under
        // it, yet it is still not sent, because one oversized file stops every upload.
        Files.write(new File(root, "a.txt").toPath(), ("SERVER-ONLY " + "x".repeat(200)).getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(root, "b.txt").toPath(), "SERVER-ONLY".getBytes(StandardCharsets.ISO_8859_1));
        // Type 6 is the idle job. Zero server scans and an unknown verdict for b.txt show that no
        // upload happened.
        assertEquals(0, scan(6, null, false));
        assertEquals(0, server.scans.get());
        assertEquals("unknown", rec.results.get("b.txt"));
        assertTrue(rec.infections.isEmpty());
    }

    @Test
    public void appListAndBootScansCoverTheInstalledAppsAndBootScanKeepsItsOrigin() throws Exception {
        final File apk = install("org.example.old", 1000);
        // Type 5 scans the app list. Removing the infection makes the next assertion prove that
        // type 7 finds it again.
        assertEquals(0, scan(5, null, false));
        assertEquals("Test-Sample-Harmful", rec.infections.remove(apk.getName()));
        assertEquals(0, scan(7, null, false));
        assertEquals("Test-Sample-Harmful", rec.infections.get(apk.getName()));
        // The cache is keyed by the hex SHA-256 of the APK bytes, and after both scans the entry's
        // origin is BOOT_SCAN.
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
        final CacheEntry entry = CacheStore.get(RuntimeEnvironment.getApplication()).find(HexFormat.of().formatHex(sha));
        assertEquals(CacheEntry.Origin.BOOT_SCAN, entry.origin);
    }

    @Test
    public void installedJobScansTheAppsSinceZ17AndThenMovesIt() throws Exception {
        install("org.example.old", 1000);
        // The old package dates from 1000 ms after the epoch and the fresh one from a second ago.
        // Only the fresh one is later than the ULSETT_z17 value set one minute back.
        final File fresh = install("org.example.fresh", System.currentTimeMillis() - 1000);
        final long since = System.currentTimeMillis() - 60_000;
        set("ULSETT_z17", since);
        assertEquals(0, scan(8, null, false));
        assertEquals(Set.of(fresh.getName()), rec.infections.keySet());
        // Polls up to five seconds for ULSETT_z17 to change from since. The rerun then finds no
        // app installed after the new value.
        for (int i = 0; i < 100 && Settings.get().number("ULSETT_z17") == since; i++) {
            Thread.sleep(50); // stamped after the completion is reported
        }
        rec.infections.clear();
        assertEquals(0, scan(8, null, false));
        // Both apps now predate the stored value, so the rerun reports no infection.
        assertTrue(rec.infections.isEmpty());
    }
}
