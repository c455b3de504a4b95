/*
 * Hosts the scan engine as an Android service. Creation builds one ScanRunner wired to the shared
 * listener list, starts it and schedules the update. Destruction undoes both before the platform's
 * own teardown. Binding returns null, so clients reach the runner only within the process.
 */
package com.fsecure.ms.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import app.license.Logger;
import app.license.NotificationHelper;
import app.license.RemoteScanListener;
import app.license.ScanConfig;
import app.license.ScanRunner;
import app.license.UpdateScheduler;

/** The app's protection service: owns the one ScanRunner and schedules the update. */
public final class ProtectionService extends Service {
    /**
     * The same list object is handed to the runner, so listeners registered after onCreate, as the
     * tests do, still receive its callbacks.
     */
    public final RemoteCallbackList<RemoteScanListener> scanListeners = new RemoteCallbackList<>();
    public ScanRunner scanRunner;
    public final UpdateScheduler updateScheduler = new UpdateScheduler();

    @Override
    public void onCreate() {
        super.onCreate();
        scanRunner = new ScanRunner(scanListeners, new ScanConfig(), new Logger());
        scanRunner.start();
        updateScheduler.schedule();
    }

    @Override
    public void onDestroy() {
        updateScheduler.cancel();
        scanRunner.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Posts the expiring-soon notice. */
    public static void onExpiringSoon(Context context) {
        new NotificationHelper(context).showNotification(-2);
    }
}
