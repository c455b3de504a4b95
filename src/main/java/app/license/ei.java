package app.license;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** Notification builder, big-text style and action, handing on to androidx.core's NotificationCompat. */
public final class ei {
    public static final class a {
        private final NotificationCompat.Builder builder;

        public a(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        public void ˏ(int icon) { builder.setSmallIcon(icon); }
        public void ॱ(CharSequence subText) { builder.setSubText(subText); }
        public void ˋ(PendingIntent intent) { builder.setContentIntent(intent); }
        public void ˋ(CharSequence title) { builder.setContentTitle(title); }
        public void ˎ(CharSequence text) { builder.setContentText(text); }
        public void ˎ(long when) { builder.setWhen(when); }
        public void ˎ(int priority) { builder.setPriority(priority); }
        public void ʻ(int defaults) { builder.setDefaults(defaults); }
        public void ˎ(Con style) { builder.setStyle(style); }
        public void ˎ(IF action) { builder.addAction(action); }
        public void ॱ(int badgeIconType) { builder.setBadgeIconType(badgeIconType); }
        public Notification ˋ() { return builder.build(); }
    }

    public static final class Con extends NotificationCompat.BigTextStyle {
        public Con ˏ(CharSequence text) {
            bigText(text);
            return this;
        }
    }

    public static final class IF extends NotificationCompat.Action {
        public IF(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
