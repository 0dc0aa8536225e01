package com.rendara.proactivanet.androidagent.crypto;

import android.os.Build;

/**
 * Fix for the SecureRandom seeding fault of Android 4.1 to 4.3 (SDK 16 to 18). The agent and its
 * libraries need SDK 19 or later, so on every device it runs on the fix does not apply.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Not needed on this platform
            return;
        }
    }
}
