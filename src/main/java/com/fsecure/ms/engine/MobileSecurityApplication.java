package com.fsecure.ms.engine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/** The app's Application: keeps the application context for the app's singletons and starts ProtectionService. */
public final class MobileSecurityApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startService(new Intent(this, ProtectionService.class));
    }

    public static Context getContext() {
        return context;
    }

    /** Fails when the Application has not been created yet. */
    public static void ensureInitialized() {
        if (context == null)
            throw new IllegalStateException("MobileSecurityApplication not created");
    }
}
