package app.license;

import java.util.Date;

/** A subscription's status and its expiration date. */
public final class SubscriptionStatus {
    public enum StatusType { Undefined, NotActivated, Free, Valid, ExpiresVerySoon, ExpiresSoon, Trial, Expired }

    public StatusType status;
    public Date date;

    public SubscriptionStatus() {
        this(StatusType.Undefined, null);
    }

    public SubscriptionStatus(StatusType status, Date date) {
        this.status = status;
        this.date = date;
    }

    /** Whole days from now to the expiration date. */
    public long getDaysRemaining() {
        return date == null ? 0 : (date.getTime() - System.currentTimeMillis()) / 86400000L;
    }
}
