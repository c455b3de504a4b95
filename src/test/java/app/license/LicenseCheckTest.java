/*
 * Exercises LicenseCheck through the launcher, its time-based skip and the result path of the
 * not-verified dialog. Whenever the check really runs it is expected to stop with
 * ArrayIndexOutOfBoundsException. So that exception marks a run, and a normal return marks a skip.
 */
package app.license;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.fsecure.ms.ui.AppDialog;
import com.fsecure.ms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    /** The launcher screen runs the check on resume; with the decode table empty it stops there. */
    @Test
    public void launcherRunsCheckOnResume() {
        LicenseCheck.lastCheckTime = 0L;
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Robolectric.buildActivity(MainActivity.class).setup());
        // The check stamps lastCheckTime before it fails, so the stamp lies within the last
        // minute.
        assertTrue(System.currentTimeMillis() - LicenseCheck.lastCheckTime < 60_000L);
    }

    @Test
    public void checkWithinFiveMinutesReturnsAtOnce() {
        LicenseCheck.lastCheckTime = System.currentTimeMillis() - 4 * 60 * 1000;
        // Four minutes ago is inside the window, so the call returns without touching its null
        // arguments. Six minutes ago is outside it, so the check runs and throws.
        LicenseCheck.checkLicense(null, null);
        LicenseCheck.lastCheckTime = System.currentTimeMillis() - 6 * 60 * 1000;
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> LicenseCheck.checkLicense(null, null));
    }

    /** Dialog 114's button delivers result 2, after which the next check returns at once. */
    @Test
    public void dialogResultStartsGrace() {
        LicenseCheck.lastCheckTime = 0L;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppDialog.show(114, null, null, activity, new LicenseDialogListener());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This copy of the app could not be verified.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Completing without an exception is the assertion: the click's result made this call
        // return before the step that fails.
        LicenseCheck.checkLicense(activity, activity);
    }
}
