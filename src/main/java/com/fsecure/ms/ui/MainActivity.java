package com.fsecure.ms.ui;

import androidx.fragment.app.FragmentActivity;

import app.license.LicenseCheck;

/** The launcher screen: runs the licence check each time it resumes. */
public final class MainActivity extends FragmentActivity {
    @Override
    protected void onResume() {
        super.onResume();
        LicenseCheck.checkLicense(this, this);
    }
}
