/*
 * Tests how SubscriptionMonitor turns the stored service state, expiry date and warning thresholds
 * into a status. They also check that message 101 on its handler either reaches listeners or posts
 * notification -2, and that UpdateScheduler computes its delay and, when run, records dates and
 * refreshes. The monitor is a shared singleton and the settings persist, so values stored by one
 * step remain for later steps.
 */
package app.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.license.SubscriptionStatus.StatusType;

import com.fsecure.ms.settings.ApplicationSettings;
import com.fsecure.ms.settings.ApplicationSettings.Key;
import com.fsecure.ms.settings.ServiceState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionMonitorTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores expiry as an offset from now, with warning thresholds of 14 and 3: a 10-day expiry
     * falls under 14 but above 3 and gives ExpiresSoon, while a 2-day expiry falls under 3 and
     * gives ExpiresVerySoon.
     */
    private static void store(ServiceState state, long expiresIn) {
        SettingsEditor settings = ApplicationSettings.getSettings();
        settings.put(Key.SERVICE_STATE, state);
        settings.put(Key.EXPIRATION_DATE, new Date(System.currentTimeMillis() + expiresIn));
        settings.put(Key.TIME_TO_WARN_USER, 14);
        settings.put(Key.SHORT_TIME_TO_WARN_USER, 3);
    }

    private static StatusType status() {
        return SubscriptionMonitor.getInstance().getStatus().status;
    }

    @Test
    public void statusFromStoredInformationAndTime() {
        SubscriptionMonitor monitor = SubscriptionMonitor.getInstance();
        // Nothing has been stored yet, so the status is NotActivated and the service state is
        // Undefined.
        assertEquals(StatusType.NotActivated, status());
        assertEquals(ServiceState.Undefined, monitor.getServiceState());
        store(ServiceState.Free, -DAY);
        assertEquals(StatusType.Free, status());
        assertEquals(ServiceState.Free, monitor.getServiceState());
        store(ServiceState.Subscribed, 100 * DAY);
        assertEquals(StatusType.Valid, status());
        store(ServiceState.Trial, 100 * DAY);
        assertEquals(StatusType.Trial, status());
        store(ServiceState.Subscribed, 10 * DAY);
        assertEquals(StatusType.ExpiresSoon, status());
        store(ServiceState.Subscribed, 2 * DAY);
        assertEquals(StatusType.ExpiresVerySoon, status());
        // A Trial one day past expiry gives Expired, and getServiceState then reports Expired
        // rather than the stored Trial.
        store(ServiceState.Trial, -DAY);
        assertEquals(StatusType.Expired, status());
        assertEquals(ServiceState.Expired, monitor.getServiceState());
        // A stored Expired state stays Expired even with 100 days left.
        store(ServiceState.Expired, 100 * DAY);
        assertEquals(StatusType.Expired, status());
        // Shifting the clock 200 days ahead puts the 100-day expiry in the past, so the status
        // becomes Expired.
        ServiceConfig.get().overrideTime = System.currentTimeMillis() + 200 * DAY;
        store(ServiceState.Trial, 100 * DAY);
        assertEquals(StatusType.Expired, status());
        // Setting -1000L here keeps the shifted time from remaining set for later tests.
        ServiceConfig.get().overrideTime = -1000L;
    }

    /** Message 101 tells listeners of a change; without one an expiring subscription posts -2. */
    @Test
    public void message101NotifiesOrPostsExpiringSoon() {
        SubscriptionMonitor monitor = SubscriptionMonitor.getInstance();
        List<StatusType> seen = new ArrayList<>();
        SubscriptionMonitor.StateListener listener = (state, status) -> seen.add(status.status);
        monitor.addListener(listener);
        store(ServiceState.Subscribed, 10 * DAY);
        monitor.handler.sendEmptyMessage(101);
        // Runs the queued message on the main looper before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.contains(StatusType.ExpiresSoon));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(-2));
        // The second 101 comes with no change, so the listener count stays the same and
        // notification -2 is posted instead.
        int changes = seen.size();
        monitor.handler.sendEmptyMessage(101);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changes, seen.size());
        assertNotNull(shadowOf(manager).getNotification(-2));
        monitor.removeListener(listener);
    }

    @Test
    public void nextUpdateDelay() {
        UpdateScheduler scheduler = new UpdateScheduler();
        SettingsEditor settings = ApplicationSettings.getSettings();
        // With no LAST_UPDATE_DATE stored, the delay is one day, within one second.
        assertEquals(DAY, scheduler.getNextUpdateDelay(), 1000);
        settings.put(Key.LAST_UPDATE_DATE, new Date());
        long delay = scheduler.getNextUpdateDelay();
        // After an update made now, the delay falls between one day minus 3 hours (and 1 s) and
        // one day plus 6 hours.
        assertTrue(delay >= DAY - 3 * 3_600_000L - 1000 && delay <= DAY + 6 * 3_600_000L);
        settings.put(Key.SCHEDULED_UPDATE_TIME, new Date(System.currentTimeMillis() + 3_600_000L));
        // A SCHEDULED_UPDATE_TIME one hour ahead sets the delay to about 3,600,000 ms.
        assertEquals(3_600_000L, scheduler.getNextUpdateDelay(), 1000);
    }

    /** ProtectionService schedules the update; its run records the dates and sends 101. */
    @Test
    public void scheduledRunRecordsAndRefreshes() {
        List<StatusType> seen = new ArrayList<>();
        SubscriptionMonitor.getInstance().addListener((state, status) -> seen.add(status.status));
        store(ServiceState.Subscribed, 100 * DAY);
        UpdateScheduler scheduler = new UpdateScheduler();
        scheduler.schedule();
        // Advancing the clock past one day plus a second lets the scheduled run fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DAY + 1000));
        SettingsEditor settings = ApplicationSettings.getSettings();
        long last = settings.getDate(Key.LAST_UPDATE_DATE).getTime();
        long next = settings.getDate(Key.SCHEDULED_UPDATE_TIME).getTime();
        assertTrue(last > 0);
        // The run stores a next time at least about 21 hours after the last one.
        assertTrue(next - last >= DAY - 3 * 3_600_000L - 1000);
        // The run sent 101 once, and the listener saw Valid exactly once.
        assertEquals(List.of(StatusType.Valid), seen);
        scheduler.cancel();
    }
}
