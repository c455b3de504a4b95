/*
 * Boots the app under Robolectric from its manifest and follows the start chain. The Application
 * keeps its context and starts ProtectionService. The service is then built from that intent,
 * created and given a start command. Last, the launcher activity runs the licence check, which is
 * expected to end in ArrayIndexOutOfBoundsException.
 */
package app.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.engine.ProtectionService;
import com.fsecure.ms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its manifest and prints what each part did. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsFromManifest() {
        assertNotNull(MobileSecurityApplication.getContext());
        System.out.println("Application: " + MobileSecurityApplication.getContext().getPackageName() + " created");
        // Robolectric only records startService calls, so the service is built by hand from the
        // captured intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProtectionService.class.getName(), started.getComponent().getClassName());
        System.out.println("Application: started " + started.getComponent().getShortClassName());
        ProtectionService service = Robolectric.buildService(ProtectionService.class, started).create().startCommand(0, 1).get();
        assertNotNull(service.scanRunner);
        System.out.println("ProtectionService: scan worker started, update scheduled in "
                + service.updateScheduler.getNextUpdateDelay() / 60000 + " min");
        // Zeroing the last check time defeats the recent-check skip, so the check really runs when
        // the activity resumes.
        LicenseCheck.lastCheckTime = 0L;
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            fail("the licence check ran through");
        } catch (ArrayIndexOutOfBoundsException expected) {
            System.out.println("Launcher screen: licence check ran and stopped at its empty decode table");
        }
    }
}
