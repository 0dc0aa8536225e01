package com.rendara.proactivanet.androidagent.crypto;

/**
 * Fix for the SecureRandom seeding fault of Android 4.1 to 4.3 (SDK 16 to 18). The agent and its
 * libraries need SDK 19 or later, so on every device it runs on the fix does not apply.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /** Nothing to do: the fix is only for SDK 16 to 18, below the agent's minimum SDK of 19. */
    public static void apply() {
    }
}
