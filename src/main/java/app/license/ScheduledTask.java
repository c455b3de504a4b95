package app.license;

import android.os.Handler;
import android.os.Looper;

import com.fsecure.ms.settings.ApplicationSettings;

import java.util.Date;

/** Runs the update after getNextUpdateDelay(), and again after each run. */
public abstract class ScheduledTask implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract long getNextUpdateDelay();

    public final void schedule() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, Math.max(0L, getNextUpdateDelay()));
    }

    public final void cancel() {
        handler.removeCallbacks(this);
    }

    /** Records this update, schedules the next and asks SubscriptionMonitor to refresh. */
    @Override
    public final void run() {
        SettingsEditor settings = ApplicationSettings.getSettings();
        long now = System.currentTimeMillis();
        settings.put(ApplicationSettings.Key.LAST_UPDATE_DATE, new Date(now));
        // Cleared first, so that getNextUpdateDelay works out a new delay rather than the one scheduled.
        settings.put(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME, new Date(0L));
        settings.put(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME, new Date(now + getNextUpdateDelay()));
        SubscriptionMonitor.getInstance().handler.sendEmptyMessage(101);
        schedule();
    }
}
