package app.license;

import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.settings.FsmsUpdateInformation;
import com.fsecure.ms.settings.ServiceState;

/** The product's licence state, loaded from the stored update information. */
public final class ProductStatus {
    private static ServiceState state;

    public static synchronized void refresh() {
        state = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getContext()).getServiceState();
    }

    public static synchronized void ensureLoaded() {
        if (state == null)
            refresh();
    }

    /** Activated once the service has a subscribed or trial state. */
    public static synchronized boolean isLicenseActivated() {
        ensureLoaded();
        return state == ServiceState.Subscribed || state == ServiceState.Trial;
    }
}
