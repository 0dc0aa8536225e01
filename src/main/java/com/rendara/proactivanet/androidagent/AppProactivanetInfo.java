/*
 * Shared constants for the agent: the log tag, request query strings, the URL scheme and its
 * parameter names, date patterns, the per-application status values the application list reads,
 * and the agent status codes that ProactivanetApplication switches on.
 */
package com.rendara.proactivanet.androidagent;

public interface AppProactivanetInfo {

    String LOG_TAG = "PROACTIVANET";

    String NO_EXPIRATION = "12345678";

    boolean DEBUG = true;

    String REQUEST_TARGET_EMMC_PARAM = "?target=emmc&source=android_agent";

    String REQUEST_TARGET_EMMC_TOKEN_PARAM = "?target=emmc&source=token";

    String REQUEST_TARGET_EMMS_PARAM = "?target=emms";

    String URLSCHEME = "emmpro://proactivanet";

    String URLSCHEME_PARAM_ERROR = "error";

    String URLSCHEME_PARAM_URL	= "urlemms";

    String URLSCHEME_PARAM_INVITATION_ID = "invitationId";

    String DATE_FORMAT = "yyyy-MM-dd";

    String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    String DATETIME_FORMAT_SIMPLE = "yyyy-MM-dd HH:mm:ss";

    String EXPIRATION_FORMAT = "yyyyMMdd";

    /**
     * These are stored in the applications table's status column, and the list sorts by it
     * ascending, so pending removals come first, then pending installs, then installed apps.
     */
    int APK_TO_REMOVE	= 0;
    int APK_TO_INSTALL	= 1;
    int APK_INSTALLED	= 2;

    /**
     * Agent status codes.
     */
    int APP_INSTALLLED			= 0;
    int APP_PROVISIONED			= 1;
    int APP_ENROLLING			= 2;
    int APP_ENROLLMENTFINISHED	= 3;
    int APP_INACTIVE			= 4;
    int APP_EXPIRATED			= 5;
    int APP_INACTIVE_EXPIRATED	= 6;
    int APP_UNISTALLED			= 7;


    int PASSWORD_NOTIFICATION = 3;

}
