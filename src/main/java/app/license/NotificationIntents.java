package app.license;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fsecure.ms.ui.MainActivity;

import java.util.Arrays;

/** The tap actions of notifications: each opens the main screen with the notice's id and arguments. */
public final class NotificationIntents {
    public static PendingIntent createIntent(Context context, int id, Object... args) {
        Intent intent = createMainIntent(context)
                .putExtra("notification_id", id)
                .putExtra("notification_args", Arrays.toString(args));
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent createMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }
}
