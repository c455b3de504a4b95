/*
 * Shared fixture for the scan tests. Before each test it creates ProtectionService under
 * Robolectric, registers a recording listener and points ULSETT_port at a free port where nothing
 * listens. Tests then start the local ScanServer with rules through up(), and build files, zips
 * and installed packages. scan() adds a job and blocks on the listener until the completion event
 * carries that job's result. Any started server is stopped after each test.
 */
package app.license;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;

import com.fsecure.ms.engine.ProtectionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scanserver.ScanServer;

/** Runs scan jobs through ProtectionService, with a listener that records what it hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanTestBase {
    /**
     * The standard antivirus test string, which the scans are expected to report as EICAR-AV-Test.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * Listener events arrive as ordinals, so the file-start event is compared by its ordinal.
     */
    static final int FILE_STARTED = ScanReporter.Event.STATUS_CHANGE_FILE_SCAN_STARTED.ordinal();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ProtectionService service;
    final Rec rec = new Rec();
    ScanServer server;
    long job;

    @Before
    public void startService() throws IOException {
        // Only create() runs, so onStartCommand is never called; the runner already starts in
        // onCreate.
        service = Robolectric.buildService(ProtectionService.class).create().get();
        // Registered after onCreate, which works because the runner holds this same list.
        service.scanListeners.register(rec);
        // Binding port 0 gets a free port from the OS. Closing the socket at the end of the try
        // leaves that port with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            set("ULSETT_port", free.getLocalPort()); // no server there until up()
        }
        set("ULSETT_key", 7);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static void set(final String key, final long value) {
        // Settings.get() is one shared store, so a value set here holds for every later scan in
        // the same test.
        Settings.get().put(key, value);
    }

    /** Starts the stand-in server, with licence 7 valid for a day and these rules. */
    void up(final String... rules) throws IOException {
        // Port 0 lets the server pick a free port, which port() then publishes through ULSETT_port
        // below.
        server = new ScanServer("localhost", 0, 8192).rule("licence 7 " + (System.currentTimeMillis() + 86_400_000));
        // Extra rules are added after the licence rule, in the order given.
        for (String rule : rules) {
            server.rule(rule);
        }
        set("ULSETT_port", server.port());
    }

    /** A new folder with files (name, content in ISO-8859-1). */
    File folder(final String... files) throws IOException {
        final File dir = tmp.newFolder();
        // Arguments come in name/content pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the unpaired last name.
        for (int i = 0; i < files.length; i += 2) {
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so binary content carried in a
            // String, such as a zip, is written back unchanged.
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.ISO_8859_1));
        }
        return dir;
    }

    /** A zip of entries (name, content), as ISO-8859-1 text. */
    static String zip(final String... entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // Decoding with the same charset keeps one char per byte, so folder() and install() can
        // write the zip bytes back exactly.
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    /** Installs a package, installed at time, whose APK holds the harmful test sample; gives the APK. */
    File install(final String name, final long time) throws IOException {
        final File apk = new File(tmp.getRoot(), name + ".apk");
        // The APK's only asset is the harmful test sample, which the scans report as
        // Test-Sample-Harmful.
        Files.write(apk.toPath(), zip("AndroidManifest.xml", "<manifest/>", "assets/x", "TEST-SAMPLE-HARMFUL")
                .getBytes(StandardCharsets.ISO_8859_1));
        final PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Install and update times are set alike, so any check by install time sees the same value
        // through either field.
        info.firstInstallTime = info.lastUpdateTime = time;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // The source paths point at the APK just written, which the package-details test expects
        // to find stored as the path.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /** Adds a job, waits for it to complete, and gives its result. */
    int scan(final int type, final String target, final boolean archives) throws InterruptedException {
        // The last three arguments are fixed at false, false and null. Ids must be positive, or
        // the test fails before waiting.
        job = service.scanRunner.addJob(type, target, archives, false, false, null);
        assertTrue(job > 0);
        return rec.await(job);
    }

    /** Records events (ordinals), results and infections (by file name) and error codes. */
    static final class Rec extends Binder implements RemoteScanListener {
        final List<Integer> events = new ArrayList<>();
        final Map<String, String> results = new HashMap<>();
        final Map<String, String> infections = new HashMap<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * Completion results by job id, filled by the callback and read by await under the same
         * lock.
         */
        private final Map<Long, Integer> done = new HashMap<>();
        /**
         * Volatile because the test thread replaces it while callbacks read it on another thread.
         */
        volatile Runnable onFile = () -> { };

        @Override
        public IBinder asBinder() {
            // Returns itself as its binder, so RemoteCallbackList can register it in-process.
            return this;
        }

        @Override
        public synchronized void onStatus(final int event, final long jobId, final int result, final String file, final int value) {
            events.add(event);
            if (event == FILE_STARTED) {
                onFile.run();
            } else if (event == ScanReporter.Event.STATUS_CHANGE_JOB_COMPLETED.ordinal()) {
                done.put(jobId, result);
                notifyAll();
            }
        }

        @Override
        public synchronized void onResult(final long jobId, final String file, final String result) {
            // Keyed by file name only, so files with the same name in different folders overwrite
            // each other.
            results.put(new File(file).getName(), result);
        }

        @Override
        public synchronized void onInfection(final long jobId, final String file, final String type) {
            infections.put(new File(file).getName(), type);
        }

        @Override
        public synchronized void onError(final long jobId, final int code) {
            errors.add(code);
        }

        synchronized int await(final long jobId) throws InterruptedException {
            final long end = System.currentTimeMillis() + 30_000;
            while (!done.containsKey(jobId) && System.currentTimeMillis() < end) {
                // Timed waits bound the whole wait at about 30 seconds, even if a notify is
                // missed.
                wait(500);
            }
            // If the job never completes, done.get gives null and unboxing it throws
            // NullPointerException, failing the test.
            return done.get(jobId);
        }
    }
}
