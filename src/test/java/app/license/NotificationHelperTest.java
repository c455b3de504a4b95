/*
 * Checks NotificationHelper against Robolectric's NotificationManager. Every routed id posts a
 * notification on an existing channel, while unrouted ids and wrong argument counts post nothing.
 * Channel creation replaces the legacy channel, settings tracking reports every channel, and each
 * notification kind maps to its channel id.
 */
package app.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fsecure.ms.push.PushNotificationMessage;
import com.fsecure.ms.settings.FsmsNotification;
import com.fsecure.ms.tracking.TrackingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched from the same application context the helper posts through, so the shadow sees the
     * helper's notifications.
     */
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private Notification posted(int id) {
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void postsEachRoutedNotice() {
        NotificationHelper helper = new NotificationHelper(context);
        PushNotificationMessage push = new PushNotificationMessage();
        push.body = "hello";
        // Each row is an id followed by the exact arguments that id's notice takes. For -45,
        // 5,400,000 ms is 90 minutes, which the text check below expects as 1 h 30 min. For -48,
        // the push message comes with a count.
        Object[][] args = {
            {-53}, {-47}, {-46}, {-45, 5_400_000, true, false, "22:00", true}, {-44}, {-23}, {-52}, {-51}, {-50},
            {-49}, {-48, push, 1}, {-43}, {-42}, {-41}, {-33}, {-32}, {-31}, {-30}, {-29, "off"}, {-27},
            {-26}, {-25}, {-24}, {-22}, {-20}, {-19}, {-18, "a", "b"}, {-15}, {-14}, {-13}, {-12, "x"}, {-11},
            {-10, "x"}, {-9}, {-8, "x"}, {-7, "x"}, {-6, "x"}, {-5}, {-4, "x"}, {-3, "x", 5}, {-2}};
        for (Object[] a : args) {
            int id = (Integer) a[0];
            // Strips the id, so rest holds only the values passed through the varargs.
            Object[] rest = java.util.Arrays.copyOfRange(a, 1, a.length);
            assertTrue("id " + id, helper.showNotification(id, rest));
            Notification n = posted(id);
            assertNotNull("id " + id, n);
            // No createChannels call precedes this loop, so building or using the helper must have
            // created each channel the notices use.
            assertNotNull("channel " + id, manager.getNotificationChannel(n.getChannelId()));
        }
        Notification harmful = posted(-5);
        assertEquals("Harmful item detected", harmful.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.fsecure.z2.nc.010.harmful_items", harmful.getChannelId());
        // The harmful-item notice cancels itself on tap, yet survives the user's clear-all; -13
        // below carries only the ongoing flag.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR, harmful.flags);
        assertEquals("Harbor Security", posted(-48).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Screen time left: 1 h 30 min.", posted(-45).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Scanning x.", posted(-6).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("x is safe to use.", posted(-7).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_ONGOING_EVENT, posted(-13).flags);
    }

    @Test
    public void refusesUnroutedIdsAndWrongArgumentCounts() {
        NotificationHelper helper = new NotificationHelper(context);
        // -1 has no route. -3 takes two arguments and gets one. -48 takes a message and a count
        // and gets only the message.
        assertFalse(helper.showNotification(-1));
        assertFalse(helper.showNotification(-3, "only one"));
        assertFalse(helper.showNotification(-48, new PushNotificationMessage()));
        // A refused call posts nothing at all, not even a partial notice.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void createChannelsReplacesLegacyChannels() {
        // Pre-creating a channel under the legacy id shows that createChannels deletes it rather
        // than leaving it beside the new ones.
        manager.createNotificationChannel(new NotificationChannel("com.f-secure.safe.notification.channel.default", "old", NotificationManager.IMPORTANCE_LOW));
        NotificationHelper.createChannels(context, false);
        assertNull(manager.getNotificationChannel("com.f-secure.safe.notification.channel.default"));
        // Eleven channels remain, the same count the tracking event reports below.
        assertEquals(11, manager.getNotificationChannels().size());
        assertEquals("Finder notifications", manager.getNotificationChannel("com.fsecure.z2.nc.050.finder").getName());
    }

    @Test
    public void tracksNotificationSettings() throws Exception {
        new NotificationHelper(context).trackNotificationSettings();
        // Reads the last event because TrackingHelper is a process-wide singleton whose list still
        // holds events from earlier tests.
        Object[] event = TrackingHelper.getInstance().events.get(TrackingHelper.getInstance().events.size() - 1);
        assertEquals(80, event[0]);
        assertEquals(11, ((JSONObject) event[1]).getJSONArray("channels").length());
    }

    @Test
    public void channelIdForEachKind() {
        // channelIdFor resolves an FsmsNotification kind to its channel id string without posting
        // anything, so each mapping can be checked on its own.
        assertEquals("com.fsecure.z2.nc.060.browsing", NotificationHelper.channelIdFor(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.090.lifecycle", NotificationHelper.channelIdFor(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc070.wifi", NotificationHelper.channelIdFor(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.080.banking", NotificationHelper.channelIdFor(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.040.installed_app_safe", NotificationHelper.channelIdFor(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION));
    }
}
