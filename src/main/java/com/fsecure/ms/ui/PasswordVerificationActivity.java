package com.fsecure.ms.ui;

import androidx.fragment.app.FragmentActivity;

/** The password screen that the add-time action of notice -45 opens. */
public final class PasswordVerificationActivity extends FragmentActivity {
}
