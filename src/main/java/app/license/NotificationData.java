/*
 * A mutable holder for what one notification shows and does when tapped; callers fill the public
 * fields, and actions starts empty.
 */
package app.license;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import com.fsecure.ms.windstream.R;

import java.util.ArrayList;
import java.util.List;

/** The content of one notification. */
public final class NotificationData {
    /**
     * Starts as the app's notification icon.
     */
    public int iconResId = R.drawable.notification_icon;
    public String title;
    public String subText;
    public String text;
    public String bigText;
    public PendingIntent contentIntent;
    public int flags;
    public int priority;
    public String channelId;
    public final List<NotificationCompat.Action> actions = new ArrayList<>();
}
