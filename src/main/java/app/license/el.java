package app.license;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Whether the user lets the app post notifications, from androidx.core's NotificationManagerCompat. */
public final class el {
    private final NotificationManagerCompat manager;

    private el(Context context) {
        manager = NotificationManagerCompat.from(context);
    }

    public static el ˎ(Context context) {
        return new el(context);
    }

    public boolean ˎ() {
        return manager.areNotificationsEnabled();
    }
}
