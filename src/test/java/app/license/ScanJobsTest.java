package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: scan jobs run through ProtectionService's ScanRunner. */
public class ScanJobsTest extends ScanTestBase {
    /** The jobs ScanRunner's (private) reporter recorded in history. */
    private List<ScanJob> history() throws ReflectiveOperationException {
        final Field reporter = ScanRunner.class.getDeclaredField("reporter");
        reporter.setAccessible(true);
        return ((ScanReporter) reporter.get(service.scanRunner)).history.jobs;
    }

    @Test
    public void folderJobReportsEicarAsInfectedAndTheOtherFileClean() throws Exception {
        final File dir = folder("eicar.com", EICAR, "note.txt", "hello");
        assertEquals(0, scan(4, dir.getPath(), false));
        assertEquals("infected", rec.results.get("eicar.com"));
        assertEquals("clean", rec.results.get("note.txt"));
        assertEquals(1, rec.infections.size());
        assertEquals("EICAR-AV-Test", rec.infections.get("eicar.com"));
        assertEquals(List.of(0, 1, FILE_STARTED, FILE_STARTED, 3), rec.events);
        final Context context = RuntimeEnvironment.getApplication();
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(-5));
        assertEquals(job, history().get(0).jobId);
    }

    @Test
    public void packageJobScansTheApkAndA13StoresItsDetails() throws Exception {
        final File apk = new File(tmp.getRoot(), "sample.apk");
        Files.write(apk.toPath(), zip("AndroidManifest.xml", "<manifest/>", "assets/x", "TEST-SAMPLE-HARMFUL")
                .getBytes(StandardCharsets.ISO_8859_1));
        final PackageInfo info = new PackageInfo();
        info.packageName = "org.example.sample";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        set("ULSETT_a13", 1);

        assertEquals(0, scan(1, "org.example.sample", false));
        assertEquals("Test-Sample-Harmful", rec.infections.get("sample.apk"));
        ContentValues details = null;
        for (int i = 0; i < 100 && details == null; i++, Thread.sleep(50)) {
            details = service.scanRunner.jobStore.packages.get("org.example.sample");
        }
        assertNotNull(details);
        assertEquals(apk.getPath(), details.getAsString("path"));
    }

    @Test
    public void cancellingARunningJobEndsItWith103() throws Exception {
        rec.onFile = () -> service.scanRunner.cancel();
        assertEquals(103, scan(4, folder("a", "one", "b", "two").getPath(), false));
        assertEquals(1, rec.events.stream().filter(e -> e == FILE_STARTED).count());
        assertTrue(rec.results.isEmpty());
        assertTrue(history().isEmpty());
    }
}
