/*
 * Keeps a process-wide view of the subscription: getServiceState and getStatus derive the state
 * from FsmsUpdateInformation and the current time, and refresh compares them with cached copies
 * and notifies listeners on change. Refresh runs when message 101 reaches the handler on the main
 * looper, and once at construction if a service state is stored. The current time comes from
 * ServiceConfig.overrideTime when it is set and from TimeProvider otherwise.
 */
package app.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.license.SubscriptionStatus.StatusType;

import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.engine.ProtectionService;
import com.fsecure.ms.settings.FsmsUpdateInformation;
import com.fsecure.ms.settings.ServiceState;

import java.util.Date;
import java.util.LinkedList;

public final class SubscriptionMonitor
    implements Handler.Callback
{

    /**
     * Eager singleton: class loading runs the constructor, which reads the application context and
     * the update information.
     */
    private static final SubscriptionMonitor instance = new SubscriptionMonitor();
    public final Handler handler;

    public static final SubscriptionMonitor getInstance()
    {
        return instance;
    }

    public final ServiceState getServiceState()
    {
        Date deadline = updateInfo.getExpirationDate();
        ServiceState knownState = updateInfo.getServiceState();
        ServiceConfig config = ServiceConfig.get();
        // -1000 means no override time is set
        Date nowDate = config.overrideTime != -1000L ? new Date(config.overrideTime) : TimeProvider.get(appContext).now();
        // Reports Expired only for a state other than Undefined or Free that is past its
        // expiration date while ServiceConfig.isRestricted holds; otherwise the stored state is
        // returned unchanged.
        if(knownState != ServiceState.Undefined && knownState != ServiceState.Free && nowDate.after(deadline) && ServiceConfig.isRestricted(appContext))
            return ServiceState.Expired;
        else
            return knownState;
    }

    public final SubscriptionStatus getStatus()
    {
        ServiceConfig config = ServiceConfig.get();
        FsmsUpdateInformation info = updateInfo;
        ServiceState serviceState = info.getServiceState();
        Date deadline = info.getExpirationDate();
        int timeToWarnUser = info.getTimeToWarnUser();
        int shortTimeToWarnUser = info.getShortTimeToWarnUser();
        // Starts as Undefined with the stored expiration date, and stays Undefined when no branch
        // below assigns a status.
        SubscriptionStatus subscriptionStatus = new SubscriptionStatus(StatusType.Undefined, deadline);
		if (serviceState == ServiceState.Undefined) {
			subscriptionStatus.status = StatusType.NotActivated;
		} else if (serviceState == ServiceState.Free) {
			ProductStatus.refresh();
			subscriptionStatus.status = StatusType.Free;
		} else {
			Date nowDate = config.overrideTime != -1000L ? new Date(config.overrideTime) : TimeProvider.get(appContext).now();
			boolean deadlineReached = nowDate.after(subscriptionStatus.date);
			// Valid when subscribed, or when not Expired and not both past the deadline and
			// restricted; e.g. a Trial past its deadline on an unrestricted device still counts as
			// Valid.
			if (serviceState == ServiceState.Subscribed
					|| serviceState != ServiceState.Expired
					&& !(deadlineReached && ServiceConfig
							.isRestricted(appContext))) {
				subscriptionStatus.status = StatusType.Valid;
				ProductStatus.refresh();
				// check date extend only if there is known link to extend
				boolean canRefreshToTSR = !"https://portal.example/iframe/-sso/partner".isEmpty();
				if (canRefreshToTSR || serviceState != ServiceState.Subscribed) {
					Date expirationDate = subscriptionStatus.date;
					Duration interval = new Duration(expirationDate.getTime()
							- nowDate.getTime());
					// Millis are divided by 86400000 with truncation, so 129600000 ms counts as 1
					// day; the short window is tested first and wins when both thresholds apply.
					if (interval.millis / 86400000L <= shortTimeToWarnUser)
						subscriptionStatus.status = StatusType.ExpiresVerySoon;
					else if (interval.millis / 86400000L <= timeToWarnUser)
						subscriptionStatus.status = StatusType.ExpiresSoon;
					else if (canRefreshToTSR
							&& serviceState == ServiceState.Trial)
						subscriptionStatus.status = StatusType.Trial;
				}
			} else if (deadlineReached || serviceState == ServiceState.Expired)
				subscriptionStatus.status = StatusType.Expired;
		}
        return subscriptionStatus;
    }

    public final synchronized boolean addListener(StateListener listener)
    {
        // Rejects null and duplicates, so each listener gets one callback per change.
        if(listener == null || listeners.contains(listener))
            return false;
        else
            return listeners.add(listener);
    }

    public final synchronized boolean removeListener(StateListener mStateListener)
    {
        return listeners.remove(mStateListener);
    }

    private void refresh()
    {
        ServiceState currentServiceState = getServiceState();
        SubscriptionStatus subscriptionStatus = getStatus();
        boolean doNotify = false;
        // A change in either the state or the status triggers a single notification carrying both
        // cached values.
        if(currentServiceState != currentState)
        {
            currentState = currentServiceState;
            doNotify = true;
        }
        if(subscriptionStatus.status != currentStatus.status)
        {
            currentStatus.status = subscriptionStatus.status;
            // Stores a copy of the date, so later changes to the computed status's date leave the
            // cached one as it is.
            currentStatus.date = subscriptionStatus.date != null ? (Date)subscriptionStatus.date.clone() : subscriptionStatus.date;
            doNotify = true;
        }
        if(doNotify)
            notifyListeners(currentState, currentStatus);
        // The expiry reminder fires only on refreshes with no change, so the first move into a
        // soon-expiring status notifies listeners instead.
        if(!doNotify && (subscriptionStatus.status == StatusType.ExpiresSoon || subscriptionStatus.status == StatusType.ExpiresVerySoon))
            ProtectionService.onExpiringSoon(appContext);
    }

    /**
     * Uses the same lock as addListener and removeListener, so the list cannot change during
     * iteration.
     */
    private synchronized void notifyListeners(ServiceState  newState, SubscriptionStatus newStatus)
    {
        for(StateListener listener : listeners)
            if(listener != null)
                listener.onStateChanged(newState, newStatus);

    }

    private SubscriptionMonitor()
    {
        currentState = ServiceState.Undefined;
        currentStatus = new SubscriptionStatus();
        updateInfo = null;
        appContext = MobileSecurityApplication.getContext();
        updateInfo = FsmsUpdateInformation.getInstance(appContext);
        listeners = new LinkedList<>();
        handler = new Handler(Looper.getMainLooper(), this);
        // With no stored state the cache stays Undefined until message 101 triggers a refresh.
        if(updateInfo.getServiceState() != ServiceState.Undefined)
            refresh();
    }

    public static interface StateListener
    {
        public abstract void onStateChanged(ServiceState servicestate, SubscriptionStatus subscriptionstatus);
    }

    @Override
    public final boolean handleMessage(Message argMessage)
    {
        switch(argMessage.what)
        {
        default:
            // Returning false lets the Handler handle messages other than 101 itself.
            return false;

        case 101:
            this.refresh();
            break;
        }
        return true;
    }

    /**
     * The last state and status passed to listeners, used by refresh to detect change.
     */
    private ServiceState currentState;
    private final SubscriptionStatus currentStatus;
    private final Context appContext;
    public FsmsUpdateInformation updateInfo;
    private final LinkedList<StateListener> listeners;
}
