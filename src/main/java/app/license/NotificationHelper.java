/*
 * Builds and posts the app's Android notifications, each chosen by a negative integer id, and sets
 * up the notification channels they are posted to. showNotification passes the id and optional
 * arguments to buildContent, which calls one per-id builder to fill a NotificationData with title,
 * texts, channel and any actions. showNotification then fills in a fallback title, the tap intent
 * and the flags from applyFlags, and buildNotification turns the data into a NotificationCompat
 * notification posted under the same id. The constructor runs createChannels, which on Android O
 * and later removes channels from an older id scheme and creates the current set.
 * trackNotificationSettings reports the app-wide enabled state and each channel's settings as a
 * tracking event.
 */
package app.license;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.push.PushNotificationMessage;
import com.fsecure.ms.settings.ApplicationSettings;
import com.fsecure.ms.settings.FsmsNotification;
import com.fsecure.ms.tracking.TrackingHelper;
import com.fsecure.ms.ui.PasswordVerificationActivity;
import com.fsecure.ms.windstream.R;

import java.util.List;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for all the notification related functionality.
 */
/*
 * createChannels() creates the notification channels of the application. The channels are
 * shown to the user in App info, where each kind of notification can be turned off separately.
 */
public final class NotificationHelper {
    /**
     * Used for string lookups, intents and system services by every instance method. Most builders
     * return null when it is null, which makes showNotification return false.
     */
    public Context context = null;
    /**
     * Set only when the constructor receives a non-null context. Used to post notifications and,
     * on Android O and later, to list channels for tracking.
     */
    public NotificationManager notificationManager = null;


    /**
     * The argument layout that the -45 notification reads from accentArgs, where each constant's
     * ordinal is the index. TIME_REMAINING is accentArgs[0] as an Integer of milliseconds, and
     * IS_DAILY_LIMIT_ENABLED is accentArgs[4] as a Boolean. END_TIME_OF_BED_TIME at index 3 is a
     * String. Reordering the constants changes which argument is read, so callers must pass the
     * values in this order.
     */
    public enum FamilyRulesArg {TIME_REMAINING,
        IS_TIME_LIMITS_ENABLED,
        IS_BED_TIME,
        END_TIME_OF_BED_TIME,
        IS_DAILY_LIMIT_ENABLED
    }

    public NotificationHelper(Context context) {
        this.context = context;

        // With a null context, nothing else is set up, so notificationManager stays null and no
        // channels are created.
        if (null !=context) {
            notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Passing false means channels are created only when the Family Rules service channel
            // is missing, so building many helpers does not recreate them each time.
            createChannels(context, false);
        }
    }

    // Reports whether notifications are enabled and the settings of each channel
    public final void trackNotificationSettings() {
        // This is the app-level switch, which is reported on every Android version, including
        // those that have no channels.
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        JSONObject object = new JSONObject();
        try {
            object.put("notifications_enabled", notificationsEnabled);
            // Channels exist only from Android O, so on older versions the event carries only
            // notifications_enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Lists the channels this app owns, which are the ones created by createChannels
                // plus any old ones not yet deleted.
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                JSONArray array = new JSONArray();
                for (NotificationChannel channel : channels) {
                    JSONObject channelObject = new JSONObject();
                    channelObject.put("channel_id", channel.getId());
                    channelObject.put("can_show_badge", channel.canShowBadge());
                    // Importance and lock screen visibility are stored as the platform's int
                    // constants, not as names.
                    channelObject.put("importance", channel.getImportance());
                    channelObject.put("lock_screen_visibility", channel.getLockscreenVisibility());
                    channelObject.put("should_show_lights", channel.shouldShowLights());
                    channelObject.put("should_vibrate", channel.shouldVibrate());
                    array.put(channelObject);
                }
                object.put("channels", array);
            }
        } catch (JSONException ignored) {
        }
        // Sent even if a put failed, in which case the object holds only the keys written before
        // the exception.
        TrackingHelper.getInstance().trackEvent(80, object);
    }

    /**
     * Returns false when buildContent yields null, for example for an id with no case, a null
     * context, or the wrong number of arguments for that builder. It returns true once the
     * notification is posted. Posting again with the same id replaces the earlier notification
     * with that id.
     */
    public final boolean showNotification(int id, Object... accentArgs) {

        NotificationData notificationData = buildContent(id, accentArgs);

        if (null == notificationData) {
            // invalid data or already destroyed
            return false;
        }

        // Applied after content building, so for id -5 this icon replaces whatever icon the
        // builder left.
        if (id == -5)
            notificationData.iconResId = R.drawable.notification_icon_expired;

        // Covers builders that leave the title null or empty, such as a push message with no
        // title.
        if ((null == notificationData.title) || (notificationData.title.length() == 0))
            notificationData.title = "Harbor Security";

        // Builders do not set the tap intent. It is added here from the same id and arguments, so
        // every posted notification gets one.
        notificationData.contentIntent = NotificationIntents.createIntent(context, id, accentArgs);

        // Runs after content building because applyFlags can overwrite the priority a builder
        // chose.
        applyFlags(notificationData, id);

        Notification outNotification = buildNotification(notificationData);
        // This assignment replaces any flags the builder set on the Notification rather than
        // merging with them, so only the flags chosen in applyFlags remain.
        outNotification.flags = notificationData.flags;
        notificationManager.notify(id, outNotification);

        return true;
    }

    /**
     * Turns filled data into a Notification without posting it. data.channelId must not be null
     * because it is compared by equals below.
     */
    public final Notification buildNotification(NotificationData data) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, data.channelId);

        nb.setSmallIcon(data.iconResId);
        nb.setSubText(data.subText);
        nb.setContentIntent(data.contentIntent);
        nb.setContentTitle(data.title);
        nb.setContentText(data.text);
        // The shown time is when the notification is built, not when the event behind it happened.
        nb.setWhen(System.currentTimeMillis());
        nb.setPriority(data.priority);
        // DEFAULT_ALL requests the default sound, vibration and lights. On Android O and later,
        // the channel's own settings decide these instead.
        nb.setDefaults(Notification.DEFAULT_ALL);

        // When set, the expanded view shows bigText while the collapsed view keeps text. The power
        // management notice sets only bigText, so its collapsed view shows just the title.
        if (null != data.bigText)
            nb.setStyle(new NotificationCompat.BigTextStyle().bigText(data.bigText));

        // Notifications on the important alerts channel get max priority and a large badge icon.
        // These replace the priority from data, so id -53, which gets high priority from the
        // default case of applyFlags, ends up at max.
        if (data.channelId.equals("com.fsecure.z2.nc.110.important_alerts")) {
            nb.setPriority(NotificationCompat.PRIORITY_MAX);
            nb.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        }
        // Actions are added in list order. In this class, only the -45 and -44 builders add
        // actions.
        for (NotificationCompat.Action action : data.actions) {
            nb.addAction(action);
        }
        return nb.build();
    }

    /**
     * Ids not listed fall to the default: auto-cancel with high priority. Only -47, -5 and the
     * default set priority; the other cases keep the priority from content building. NO_CLEAR
     * keeps a notification through "clear all". AUTO_CANCEL removes it on tap. ONGOING_EVENT marks
     * it as ongoing. INSISTENT repeats the sound until it is cancelled or the shade is opened.
     */
    private static void applyFlags(NotificationData notificationData, int id) {
        // The chosen flags replace, rather than extend, any value already in
        // notificationData.flags.
        switch (id) {
            case -51: // falls through
            case -50:
            case -49:
                // These three ids lack AUTO_CANCEL, so a tap does not remove them and clear all
                // does not either. They stay until cancelled by id.
                notificationData.flags = Notification.FLAG_NO_CLEAR;
                break;

            case -47: // falls through
            case -5:
                // A tap removes these, but clear all does not. High priority replaces the priority
                // the builder set.
                notificationData.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
                notificationData.priority = NotificationCompat.PRIORITY_HIGH;
                break;

            case -41: // falls through
            case -30:
            case -27:
            case -10:
            case -7:
                // These ids keep the builder's priority. Only the tap-to-remove behaviour is set.
                notificationData.flags = Notification.FLAG_AUTO_CANCEL;
                break;

            case -18:
                // Id -18 is removed by a tap, and its sound repeats until then.
                notificationData.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                break;

            case -14: // falls through
            case -13:
                // Ongoing without AUTO_CANCEL, so these stay after a tap until cancelled by id.
                notificationData.flags = Notification.FLAG_ONGOING_EVENT;
                break;

            case -9: // falls through
            case -6:
                // Both ongoing and tap-removable, and also kept through clear all.
                notificationData.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                break;
            default:
                // For example, -53, -52, -48 or -2 land here and get tap removal and high
                // priority.
                notificationData.flags = Notification.FLAG_AUTO_CANCEL;
                notificationData.priority = NotificationCompat.PRIORITY_HIGH;
                break;
        }
    }

    /**
     * Returns null for ids with no case, such as -1, -16, -28 or any positive id, and also when
     * the chosen builder rejects its arguments or context.
     */
    public final NotificationData buildContent(int id, Object... accentArgs) {
        NotificationData notificationData = null;
        switch (id) {
            case -53:// falls through
            case -47:// falls through
            case -46:// falls through
            case -45:// falls through
            case -44:// falls through
            case -23:
                // These six ids share one builder that branches on the id itself and sets bigText
                // to the same text.
                notificationData = createNotificationById(id, accentArgs);
                break;
            case -52:
                notificationData = createPowerManagementNotice();
                break;
            case -51:
                notificationData = createLicenseUpdatedNotice();
                break;
            case -50:
                notificationData = createAppUpdateNotice();
                break;
            case -49:
                notificationData = createFamilyRulesInfoNotice();
                break;
            case -48:
                notificationData = createPushNotice(accentArgs);
                break;
            case -43:
                notificationData = createSubscriptionInfoNotice();
                break;
            case -42:
                notificationData = createSecurityCodeResetNotice();
                break;
            case -41:
                notificationData = createUrlCheckNotice();
                break;
            case -33:
                notificationData = createPurchaseVerifyFailedNotice();
                break;
            case -32:
                notificationData = createPurchaseCompletedNotice();
                break;
            case -31:
                notificationData = createPurchaseFailedNotice();
                break;
            case -30:
                notificationData = createSettingsUpdatedNotice();
                break;
            case -29:
                notificationData = createRemoteLocateOffNotice(accentArgs);
                break;
            case -27:
                notificationData = createManualScanNotice();
                break;
            case -26:
                notificationData = createStringResourceNotice(R.string.installed_app_safe_text);
                // Moved from the resource-configured channel that createStringResourceNotice
                // assigns to the installed-app-safe channel.
                notificationData.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            case -25:
                notificationData = createStringResourceNotice(R.string.definitions_outdated_text);
                break;
            case -24:
                notificationData = createStringResourceNotice(R.string.definitions_updated_text);
                break;
            case -22:
                notificationData = createSubscriptionNotice();
                break;
            case -20:
                notificationData = createExpiredNotice();
                break;
            case -19:
                notificationData = createIncompatibleVersionNotice();
                break;
            case -18:
                notificationData = createGenericNotice(accentArgs);
                break;
            case -15:
                notificationData = createInstalledNotice();
                break;
            case -14:// falls through
            case -13:
                notificationData = createBrowserNotice(id);
                break;
            case -12:
                // The string builder accepts zero or one argument. If more are passed, it returns
                // null and nothing is posted.
                notificationData = createStringResourceNotice(R.string.item_removed_text,
                        accentArgs);
                break;
            case -11:
                notificationData = createStringResourceNotice(R.string.protection_off_text);
                break;
            case -10:
                notificationData = createStringResourceNotice(R.string.app_is_safe_text,
                        accentArgs);
                // Ids -10 and -7 build identical content and flags, but they are posted under
                // different ids, so one does not replace the other.
                notificationData.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            case -9:
                notificationData = createStringResourceNotice(R.string.scan_running_text);
                break;
            case -8:
                notificationData = createStringResourceNotice(R.string.item_not_scanned_text,
                        accentArgs);
                break;
            case -7:
                notificationData = createStringResourceNotice(R.string.app_is_safe_text,
                        accentArgs);
                notificationData.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            case -6:
                notificationData = createStringResourceNotice(R.string.scanning_item_text,
                        accentArgs);
                break;
            case -5:
                notificationData = createStringResourceNotice(R.string.harmful_item_detected_title);
                // Id -5 goes to the harmful items channel, which uses default importance and can
                // make a sound.
                notificationData.channelId = "com.fsecure.z2.nc.010.harmful_items";
                break;
            case -4:
                // Requires exactly one argument, which is formatted into the reminder text.
                notificationData = createUpdateReminderNotice(accentArgs);
                break;
            case -3:
                // Requires exactly two arguments, and the second must be an Integer because it is
                // cast before formatting.
                notificationData = createSoftwareUpdateNotice(accentArgs);
                break;
            case -2:
                notificationData = createExpiringSoonNotice();
                break;
            default:
                break;
        }
        return notificationData;
    }

    /**
     * Appends a blank line and a note to body. The renew note is chosen when the license is
     * activated or a stored activation code is non-empty, and the activate note otherwise. For
     * example, with no activation and no stored code, the activate note is used. ensureLoaded runs
     * first so the license status is read after loading.
     */
    private String withActivationNote(String body) {
        ProductStatus.ensureLoaded();
        int resId = ProductStatus.isLicenseActivated()
                || notEmpty(ApplicationSettings.getInstance()
                        .getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))
                ? R.string.renew_note_text
                : R.string.activate_note_text;

        return String.format("%s\n\n%s", body, context.getString(resId, "Harbor Internet Security"));
    }

    /**
     * TextUtils.isEmpty treats both null and the empty string as empty.
     */
    private static boolean notEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    private NotificationData createExpiredNotice() {
        if (context == null)
            return null;

        // The main screen is considered only when notifications are disabled app-wide. The
        // notification data is still built and returned below in either case.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            SettingsEditor ss = ApplicationSettings.getInstance();

            // Building the -20 content has a side effect. It may open the main screen, but only
            // while notifications are disabled and the stored count is 0. Storing 1 afterwards keeps
            // later calls from launching it again while that value stays non-zero.
            if (ss.getInt(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT) == 0) {
                Intent intent = NotificationIntents.createMainIntent(context);
                // Starting an activity from a context that is not an Activity requires a new task,
                // or the platform refuses the launch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The value is passed through the settings serializer as an int before it is
                // stored.
                ss.put(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT,
                        ss.serializer.serialize(Integer.valueOf(1), int.class));
            }
        }

        String bigText = null;
        String expiredText = "Your subscription has expired.";

        NotificationData notificationData = new NotificationData();
        notificationData.subText = "Subscription notification";
        notificationData.title = "Harbor Internet Security OTG";
        // Without a cancel URL, only the short text is used and there is no big text. With one,
        // the longer text is shown collapsed and the longer text plus the activation note is shown
        // expanded.
        if (!hasCancelUrl()) {
            expiredText = "Your subscription has expired.";
        } else {
            expiredText = "Your subscription has expired. Many safety features have been disabled.";
            bigText = withActivationNote(expiredText);
        }
        notificationData.text = expiredText;
        notificationData.bigText = bigText;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createExpiringSoonNotice() {
        // The remaining days are cast to int, so any fraction is dropped before the checks below.
        int daysRemaining =
                (int) SubscriptionMonitor.getInstance().getStatus().getDaysRemaining();
        String bigText = null;
        String expiringText = null;

        if (!hasCancelUrl()) {
            // For example, 0 gives the "today" text, 1 gives "tomorrow", and 5 or a negative count
            // goes through the formatted resource with that number.
            if (daysRemaining == 0)
                expiringText = "Your subscription is going to expire today.";
            else if (daysRemaining == 1)
                expiringText = "Your subscription is going to expire tomorrow.";
            else
                expiringText = context.getString(R.string.jp_remote_expiration_message_ticker_messagefinder_remaining_days, daysRemaining);
        } else {
            if (daysRemaining == 0)
                expiringText = "Your subscription is expiring. Many safety features will be turned off today.";
            else if (daysRemaining == 1)
                expiringText = "Your subscription is expiring. Many safety features will be turned off tomorrow.";
            else
                expiringText = context.getString(R.string.subscription_will_expire_text, daysRemaining);
            // Only the cancel-URL branch gets an expanded text. It holds the same sentence
            // followed by the activation note.
            bigText = withActivationNote(expiringText);
        }

        NotificationData notificationData = new NotificationData();
        notificationData.subText = "Subscription notification";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = expiringText;
        notificationData.bigText = bigText;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createSoftwareUpdateNotice(Object... accentArgs) {
        // Both arguments are required. Any other count yields null and showNotification returns
        // false.
        if((context == null) || (2 != accentArgs.length))
            return null;

        NotificationData notificationData = new NotificationData();
        notificationData.subText = "Software update notification";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text =
                context.getString(R.string.app_will_be_updated_text, accentArgs[0], (Integer) accentArgs[1]);
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createUpdateReminderNotice(Object... accentArgs) {
        // Requires exactly one argument, which is formatted into the reminder string.
        if (context == null || 1 != accentArgs.length)
            return null;

        NotificationData notificationData = new NotificationData();

        notificationData.subText = "Software update notification";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = context.getString(R.string.app_will_be_updated_reminder, accentArgs[0]);
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createStringResourceNotice(int resourceId, Object... accentArgs) {
        // Accepts zero or one argument. For example, two arguments return null, while one is
        // formatted into the resource string.
        if ((context == null) || (0 != accentArgs.length && 1 != accentArgs.length))
            return null;

        String text = null;

        if (0 == accentArgs.length)
            text = context.getString(resourceId);
        else
            text = context.getString(resourceId, accentArgs[0]);

        NotificationData notificationData = new NotificationData();
        // The same string serves as both subText and text.
        notificationData.subText = text;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        // Reads the channel id from the same string resource that createChannels uses to create
        // the low-importance antivirus service channel, so the two stay matched.
        notificationData.channelId = context.getString(R.string.ultralight_notification_channel_id);
        return notificationData;
    }

    private NotificationData createManualScanNotice() {
        if (context == null)
            return null;

        String text = "Manual scan recommended";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = text;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        // Uses the same resource-defined channel as createStringResourceNotice.
        notificationData.channelId = context.getString(R.string.ultralight_notification_channel_id);
        return notificationData;
    }

    private NotificationData createRemoteLocateOffNotice(Object... accentArgs) {
        // Requires exactly one argument, which is cast to String and used as the text.
        if ((context == null) || ((1 != accentArgs.length)))
            return null;

        NotificationData notificationData = new NotificationData();
        notificationData.subText = "Remote locate has been turned off.";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = (String) accentArgs[0];
        // Goes to the finder channel, which createChannels creates only when the finder feature
        // resources are enabled or visible.
        notificationData.channelId = "com.fsecure.z2.nc.050.finder";

        return notificationData;
    }

    private NotificationData createSettingsUpdatedNotice() {
        if (context == null)
            return null;

        String text = "Settings updated remotely.";

        NotificationData notificationData = new NotificationData();
        notificationData.subText = text;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        // Settings notices use the lifecycle channel, which has low importance.
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createBrowserNotice(int id) {

        if (context == null)
            return null;

        // Id -13 picks the "on" text, and any other id passed here, which in practice is -14,
        // picks the "off" text.
        int msgId =
                (id == -13) ? R.string.browser_on_text : R.string.browser_off_text;

        // Both texts are formatted with the browser name as their argument.
        String message = context.getString(msgId, "Harbor Safe Browser");
        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = message;
        notificationData.channelId = "com.fsecure.z2.nc.060.browsing";
        return notificationData;
    }

    private NotificationData createInstalledNotice() {
        if (context == null)
            return null;

        String text = "is installed on your device. Please activate it to get your device protected.";
        NotificationData notificationData = new NotificationData();
        // The product name is used as both subText and title.
        notificationData.subText = "Harbor Internet Security OTG";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createIncompatibleVersionNotice() {
        if (context == null)
            return null;

        ProductStatus.ensureLoaded();
        String text = "Update now to download the latest version.";

        String subText = "Incompatible version";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = subText;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createSubscriptionNotice() {
        if (context == null)
            return null;

        String text = context.getString(R.string.labels_subscription_expired, "Harbor Internet Security OTG");
        NotificationData notificationData = new NotificationData();
        notificationData.subText = "Harbor Internet Security OTG";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        // This builder and the three purchase builders below all post to the subscription channel,
        // which is the only channel created with a badge.
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createPurchaseFailedNotice() {
        if (context == null)
            return null;

        // A connection failure and a verification failure share the same subText and differ only
        // in text.
        String text = "Could not connect to purchase server.";
        String subText = "Error in purchasing";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = subText;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createPurchaseCompletedNotice() {
        if (context == null)
            return null;

        String text = "Your subscription has been extended.";
        String subText = "Purchase completed";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = subText;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createPurchaseVerifyFailedNotice() {
        if (context == null)
            return null;

        String text = "Failed to verify your purchase.";
        String subText = "Error in purchasing";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = subText;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createUrlCheckNotice() {
        if (context == null)
            return null;

        String text = "URL safety check is on.";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = "URL safety check is on.";
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        // Goes to the banking channel, which uses low importance.
        notificationData.channelId = "com.fsecure.z2.nc.080.banking";
        return notificationData;
    }

    private NotificationData createGenericNotice(Object... accentArgs) {
        // Requires exactly two arguments. The first is cast to String and becomes both subText and
        // text.
        if ((context == null) || ((2 != accentArgs.length)))
            return null;

        NotificationData notificationData = new NotificationData();
        notificationData.subText = (String) accentArgs[0];
        notificationData.title = "Harbor Security";
        notificationData.text = (String) accentArgs[0];
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Each case sets all four locals, and then they are copied into one data object together with
     * any actions the case added.
     */
    private NotificationData createNotificationById(int id, Object... accentArgs) {
        /* the text is also used as the BigTextStyle text */

        NotificationData notificationData = new NotificationData();
        // Declared without initial values, so Java's definite-assignment check forces every case
        // to set all four before the copy at the end.
        String title;
        String channelId;
        String textSub;
        String text;

        switch (id) {
            // With no text, bigText is also null, so no big style is applied. The important alerts
            // channel makes buildNotification raise the priority to max.
            case -53:
                textSub = "Review App Control settings now";
                text = null;
                channelId = "com.fsecure.z2.nc.110.important_alerts";
                title = "Review App Control settings now";
                break;

            case -47: {
                title = "Action required";
                ProductStatus.ensureLoaded();
                String familyRulesUrl = "";
                // The tap-to-complete text is chosen when the URL string is non-empty, and the
                // malfunction text otherwise.
                text = !familyRulesUrl.isEmpty() ? "Tap here to complete Family Rules setup"
                        : "Parental Control malfunction";
                channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                textSub = null;
                break;
            }

            case -46:
                title = "Statistics available.";
                channelId = "com.fsecure.z2.nc.090.lifecycle";
                textSub = null;
                text = "You can disable this notification in App info";
                break;

            case -45: {
                // The signed-in state picks both the title and, further down, which family of time
                // strings is used.
                boolean signedIn = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
                if (signedIn) {
                    title = "Family Rules";
                } else {
                    title = "Parental Control is on";
                }

                // The casts need at least five elements of the types listed in FamilyRulesArg. A
                // missing element or a wrong type throws instead of returning null.
                int timeInMS = ((Integer) accentArgs[FamilyRulesArg.TIME_REMAINING.ordinal()]).intValue();
                boolean isTimeLimitsEnabled = ((Boolean) accentArgs[FamilyRulesArg.IS_TIME_LIMITS_ENABLED.ordinal()]).booleanValue();
                boolean isBedTime = ((Boolean) accentArgs[FamilyRulesArg.IS_BED_TIME.ordinal()]).booleanValue();
                boolean isDailyLimitEnabled = ((Boolean) accentArgs[FamilyRulesArg.IS_DAILY_LIMIT_ENABLED.ordinal()]).booleanValue();
                textSub = null;

                // Bedtime text takes precedence, but only for a signed-in user with time limits
                // on. It names the end time and goes to the alerts channel.
                if (signedIn && isTimeLimitsEnabled && isBedTime) {
                    String endTimeOfBedTime = (String) accentArgs[FamilyRulesArg.END_TIME_OF_BED_TIME.ordinal()];
                    text = context.getString(R.string.occurred_activity_notif_body_sleep_time_text, endTimeOfBedTime);
                    channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                } else if (isTimeLimitsEnabled && isDailyLimitEnabled && timeInMS > 0) {
                    // Integer division truncates. For example, 5,400,000 ms gives 90 minutes,
                    // which is 1 hour and 30 minutes and uses the hours-and-minutes string.
                    // 3,600,000 ms gives exactly 1 hour and uses the hours string. 59,999 ms gives
                    // 0 minutes and uses the minutes string with 0.
                    int totalMinutes = (timeInMS) / (1000 * 60);
                    int hrs = totalMinutes / 60;
                    int mins = totalMinutes - (hrs * 60);

                    // Both string families pick the same way by hours and minutes, and every
                    // result goes to the service channel.
                    if (signedIn) {
                        if (hrs == 0) {
                            text = context.getString(R.string.occurred_activity_notif_body_minutes, mins);
                            channelId = "com.fsecure.z2.nc.020.family_rules_service";
                        } else if (mins == 0) {
                            text = context.getString(R.string.occurred_activity_notif_body_hours, hrs);
                            channelId = "com.fsecure.z2.nc.020.family_rules_service";
                        } else {
                            text = context.getString(R.string.occurred_activity_notif_body_hours_and_minutes, hrs, mins);
                            channelId = "com.fsecure.z2.nc.020.family_rules_service";
                        }
                    } else {
                        if (hrs == 0) {
                            text = context.getString(R.string.jp_occurred_screen_time_basic_feature_usage_activity_notif_body_minutes, mins);
                            channelId = "com.fsecure.z2.nc.020.family_rules_service";
                        } else if (mins == 0) {
                            text = context.getString(R.string.jp_occurred_screen_time_basic_feature_usage_activity_notif_body_hours, hrs);
                            channelId = "com.fsecure.z2.nc.020.family_rules_service";
                        } else {
                            text = context.getString(R.string.jp_occurred_screen_time_basic_feature_usage_activity_notif_body_hours_and_minutes, hrs, mins);
                            channelId = "com.fsecure.z2.nc.020.family_rules_service";
                        }
                    }
                } else {
                    ProductStatus.ensureLoaded();
                    String cancelUrl = "";
                    // Reached when time limits are on but the daily-limit branch was skipped. With
                    // no time left, an add-time action is attached and the alert goes to the
                    // alerts channel.
                    if (cancelUrl.isEmpty() && isTimeLimitsEnabled && timeInMS <= 0) {
                        Intent addTime = new Intent(context, PasswordVerificationActivity.class);
                        // New task is needed because the pending intent is started outside an
                        // Activity. Clear top brings an existing instance forward by removing the
                        // activities above it.
                        addTime.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        addTime.putExtra("com.fsecure.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true);
                        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching
                        // PendingIntent, so an older notification's add-time button stops working
                        // once a new one is built.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, addTime, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Action action =
                                new NotificationCompat.Action(R.drawable.settings_r_white_drawable,
                                        context.getText(R.string.zti_add_time_button_label), pendingIntent);
                        notificationData.actions.add(action);
                        text = "Time limit reached. You can use apps again tomorrow, or ask your parents for more time.";
                        channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                    } else {
                        // Any other combination, for example time limits off, gets the generic
                        // text on the quieter service channel.
                        text = "You can disable this notification in App info";
                        channelId = "com.fsecure.z2.nc.020.family_rules_service";
                    }
                }
                break;
            }

            case -44: {
                // The action opens the system app details screen for this package.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The package URI tells the details screen which app to show.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                // FLAG_IMMUTABLE keeps the receiver of the pending intent from filling in or
                // changing the intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action action =
                        new NotificationCompat.Action(R.drawable.safe_browsing_red_drawable,
                                context.getText(R.string.accessibility_setting), pendingIntent);
                notificationData.actions.add(action);
                title = "Safe Browsing is on";
                channelId = "com.fsecure.z2.nc.060.browsing";
                textSub = null;
                text = "You can disable this notification in App info";
                break;
            }

            case -23: {
                ProductStatus.ensureLoaded();
                String findUrl = "https://portal.example/iframe/-sso/partner";
                // The finder channel is chosen when the URL string is non-empty, and the service
                // channel otherwise. The title is the same in both branches.
                if (!findUrl.isEmpty()) {
                    title = "Your device is protected";
                    channelId = "com.fsecure.z2.nc.050.finder";
                } else {
                    title = "Your device is protected";
                    channelId = "com.fsecure.z2.nc.020.family_rules_service";
                }
                textSub = null;
                text = "You can disable this notification in App info";
                break;
            }

            default:
                title = null;
                channelId = null;
                textSub = null;
                text = "You can disable this notification in App info";
                break;
        }

        notificationData.title = title;
        notificationData.text = text;
        // Every case therefore shows the same text expanded and collapsed, and cases with null
        // text get no big style.
        notificationData.bigText = text;
        notificationData.channelId = channelId;
        notificationData.subText = textSub;

        return notificationData;
    }

    private NotificationData createSecurityCodeResetNotice() {
        if (context == null)
            return null;

        String text = "Security code has been reset.";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createSubscriptionInfoNotice() {
        if (context == null)
            return null;

        // Formatted with the product name as its argument, and posted on the subscription channel.
        String text = context.getString(R.string.notif_subscription_green_title, "Harbor Security");
        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createPushNotice(Object... accentArgs) {
        // Requires exactly two arguments, and the first must be a PushNotificationMessage because
        // of the cast.
        if ((context == null) || (2 != accentArgs.length))
            return null;

        PushNotificationMessage msg = (PushNotificationMessage) accentArgs[0];
        NotificationData notificationData = new NotificationData();
        // A null or empty title from the message is replaced later by the fallback title in
        // showNotification.
        notificationData.title = msg.title;
        notificationData.text = msg.body;

        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createFamilyRulesInfoNotice() {
        if (context == null)
            return null;

        // The title is a formatted resource. The fixed text invites the user to learn more.
        String title = context.getString(R.string.batteryoptimization_family_rules_setup_notification_title, "Harbor Security");
        String text = "Learn more about Family Rules.";

        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = title;
        notificationData.text = text;
        // Posted on the subscription channel, which shows a badge, rather than on a Family Rules
        // channel.
        notificationData.channelId = "com.fsecure.z2.nc.100.subscription";
        return notificationData;
    }

    private NotificationData createAppUpdateNotice() {
        if (context == null)
            return null;

        String text = context.getString(R.string.app_update_notification_text, "Harbor Internet Security OTG");
        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = "Harbor Internet Security OTG";
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createLicenseUpdatedNotice() {
        if (context == null)
            return null;

        // Formatted with the product name, under a fixed title about updated license terms.
        String text = context.getString(R.string.label_package_license_updated, "Harbor Internet Security OTG");
        String title = "License terms updated";
        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = title;
        notificationData.text = text;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    private NotificationData createPowerManagementNotice() {
        if (context == null)
            return null;

        String title = "Power management restrictions";
        // Only bigText is set and text stays null, so the collapsed notification shows just the
        // title.
        String bigText = context.getString(R.string.background_activity_setting_info, "Harbor Internet Security OTG");
        NotificationData notificationData = new NotificationData();
        notificationData.subText = null;
        notificationData.title = title;
        notificationData.bigText = bigText;
        notificationData.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return notificationData;
    }

    /**
     * Returns true when the cancel URL string is non-empty. The expired and expiring-soon builders
     * use it to choose between the short text and the longer text with an activation note.
     */
    private boolean hasCancelUrl() {
        boolean hasCancelUrl = false;
        ProductStatus.ensureLoaded();
        String cancelUrl = "https://portal.example/activate/v2/";
        if (!cancelUrl.isEmpty()) {
            hasCancelUrl = true;
        }
        return hasCancelUrl;
    }

    /*
     * Returns the channel id used for the given notification, or null if it has none.
     */
    public static String channelIdFor(FsmsNotification notification) {
        String channelId = null;
        // Notification values not listed here fall to default and yield null.
        switch (notification) {
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.060.browsing";
                break;
            case SHOW_IN_APP_PUSH_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.090.lifecycle";
                break;
            case SHOW_WIFI_WARN_NOTIFICATION:
                channelId = "com.fsecure.z2.nc070.wifi";
                break;
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.080.banking";
                break;
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            default:
                break;
        }
        return channelId;
    }

    /**
     * On Android versions before O, this does nothing, because channels do not exist there.
     * Passing errorState true forces every channel to be created even when the marker channel
     * already exists.
     */
    public static void createChannels(Context context, boolean errorState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Either of these two old ids marks the older scheme as present.
            boolean existsOldChannels = notificationManager.getNotificationChannel("com.f-secure.safe.notification.channel.default") != null;
            existsOldChannels |= notificationManager.getNotificationChannel("com.fsecure.z.safe.notification.channel.010.harmful_items")
                    != null;

            if (existsOldChannels) {
                // delete all old channels
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    // Deletes every channel the app has, including current ones. The marker check
                    // below then finds the service channel missing and recreates the whole set.
                    notificationManager.deleteNotificationChannel(channel.getId());
                }
            }

            // The Family Rules service channel acts as the marker. For example, on first run it is
            // missing and all channels are created, while later constructions find it and skip
            // this block unless errorState is true.
            if ((notificationManager.getNotificationChannel("com.fsecure.z2.nc.020.family_rules_service") == null)
                    || errorState) {
                // the channels are created only when the Family Rules service channel
                // does not exist yet, or when the creation is forced

                String notificationChannelName;
                NotificationChannel notificationChannel;

                /* Ultralight notification channel */
                notificationChannelName = context.getString(R.string.ultralight_notification_channel_id);
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(notificationChannelName,
                        "Antivirus service", NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    notificationChannel.setShowBadge(false);
                }
                // For an id that already exists, the system keeps the user's choices and updates
                // only limited fields such as the name, which matters when errorState forces a
                // rerun.
                notificationManager.createNotificationChannel(notificationChannel);
                // Cleared before reuse, so each block starts from a fresh channel object.
                notificationChannel = null;
                /* Harmful items notifications */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.010.harmful_items", "Harmful item alerts",
                        NotificationManager.IMPORTANCE_DEFAULT) : null;
                if (null != notificationChannel) {
                    // importance default = make noise but does not visually intrude
                    notificationChannel.setShowBadge(false);
                }
                // Default importance lets harmful item alerts make a sound, while most other
                // channels here stay silent at low importance.
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;
                /* FamilyRules Service notifications */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.020.family_rules_service",
                        "Family rules service", // name
                        NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    // importance low = does not make noise for this
                    notificationChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;
                /* FamilyRules alert notifications */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.030.family_rules_alerts",
                        "Family rules alerts", // name
                        NotificationManager.IMPORTANCE_DEFAULT) : null;
                if (null != notificationChannel) {
                    // importance default = make noise but does not visually intrude
                    notificationChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;

                /* Installed app notifications */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.040.installed_app_safe",
                        "Installed app is safe", // name
                        NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    notificationChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;

                /* FINDER notifications, only when the feature is enabled or visible */
                if (context.getResources().getBoolean(ProductFeature.FINDER.enabledResId)
                        || context.getResources().getBoolean(ProductFeature.FINDER.visibleResId)) {

                    // The channel name is formatted with the feature name as its argument.
                    String findTitle = context.getString(R.string.finder_channel_name, "Finder");
                    notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                            "com.fsecure.z2.nc.050.finder", findTitle, NotificationManager.IMPORTANCE_LOW) : null;
                    if (null != notificationChannel) {
                        // importance low = does not make noise for this
                        notificationChannel.setShowBadge(false);
                    }
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationChannel = null;
                }
                /* Safe Browsing switch notifications */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.060.browsing", "SAFE browser switch", // name
                        NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    notificationChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;
                /* Trusted banking site notifications */
                MobileSecurityApplication.ensureInitialized();
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.080.banking", "Entering trusted banking site", // name
                        NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    notificationChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;
                /* Other possible software lifecycle notices */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.090.lifecycle", "Important app updates", // name
                        NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    notificationChannel.setShowBadge(false);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;
                /* Subscription reminders, shown with a badge */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel(
                        "com.fsecure.z2.nc.100.subscription", "Subscription reminders", // name
                        NotificationManager.IMPORTANCE_LOW) : null;
                if (null != notificationChannel) {
                    // This is the only channel created with a badge, so subscription reminders can
                    // mark the launcher icon.
                    notificationChannel.setShowBadge(true);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = null;

                /* Important alerts with high importance */
                notificationChannel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationChannel("com.fsecure.z2.nc.110.important_alerts",
                        "Important alerts", // name
                        NotificationManager.IMPORTANCE_HIGH) : null;
                if (null != notificationChannel) {
                    notificationChannel.setShowBadge(false);
                }
                // High importance lets this channel make a sound and appear as a heads-up
                // notification.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
