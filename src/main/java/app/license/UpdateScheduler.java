/*
 * Computes the delay in milliseconds until the next update. When both a last update date and a
 * scheduled time are stored, it counts down to the scheduled time; otherwise it targets one day
 * ahead, spread randomly for devices that have updated before.
 */
package app.license;

import com.fsecure.ms.settings.ApplicationSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class UpdateScheduler extends ScheduledTask
{

	@Override
	public final long getNextUpdateDelay()
	{
		SettingsEditor settings = ApplicationSettings.getSettings();
		Calendar calendar = Calendar.getInstance();

		final Date lastUpdateDate = settings.getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
		final Date scheduledNextUpdate = settings.getDate(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME);

		long nextUpdateDelay;

		// A zero time means no date is stored; a scheduled time already past gives a negative
		// delay.
		if (lastUpdateDate.getTime() != 0 && scheduledNextUpdate.getTime() != 0)
		{
			nextUpdateDelay = scheduledNextUpdate.getTime() - calendar.getTime().getTime();
		}
		else
		{
			long now = calendar.getTimeInMillis();
			calendar.add(Calendar.MINUTE, 1440);
			if(lastUpdateDate.getTime() != 0L)
			{
				// start 3 hours early and spread over a random 9-hour window
				int variation = random.nextInt(32400);
				calendar.add(Calendar.HOUR_OF_DAY, -3);
				calendar.add(Calendar.SECOND, variation);
			}

			nextUpdateDelay = calendar.getTime().getTime() - now;
		}

		return nextUpdateDelay;
	}

	/**
	 * Seeded with the current time, so runs started at different moments draw different
	 * variations.
	 */
	private final Random random = new Random(System.currentTimeMillis());
}
