/*
 * Drives MainActivity through the enrollment wizard that an emmpro link opens, then checks what
 * the agent stored and what the server saw. open builds the activity from a VIEW intent while
 * usage access is still denied. enrollThroughSteps then plays the user through each step in the
 * order the activity asks for them: accept taps the showing dialog's positive button, and back
 * returns RESULT_OK from a screen opened for a result. The three tests differ only in the link
 * they open.
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class EnrollmentTest extends AgentTestCase {

    /**
     * These are granted together at the permission step; ACCESS_COARSE_LOCATION is granted beside
     * them, and ACCESS_BACKGROUND_LOCATION only at its own later step.
     */
    private static final String[] PERMISSIONS = {
            android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity open(String link) {
        // A new phone: usage access not granted yet
        usageAccess(AppOpsManager.MODE_IGNORED);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() takes the activity through create, start and resume, so the wizard's first
        // dialog is already showing when open returns.
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    /** The user taps a dialog's positive button. */
    private void accept() {
        // Only the latest dialog is pressed, so each accept must follow the step that shows it.
        // The branch handles both platform and AppCompat AlertDialog, because the two classes
        // share no getButton type.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idling the main looper runs the work the click posted, so the next dialog or started
        // activity exists before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back from the screen the agent opened for a result. */
    private void back(MainActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes back with the intent the agent started, so the activity can match it to
        // the step that is waiting.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app op for this app's own uid and package, which is the op the
        // usage-access step is tested against.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private void enrollThroughSteps(MainActivity activity) throws Exception {
        String pkg = app.getPackageName();
        // battery optimisation
        accept();
        // The exemption is set before returning from the settings screen, so on that result the
        // agent finds optimisation already ignored.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
        back(activity);
        // permissions
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The results array is all zeros, and zero is PERMISSION_GRANTED, so it reads as every
        // permission in the list granted.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[PERMISSIONS.length]);
        // background location
        accept();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The background grant arrives on its own request with request code 5, separate from the
        // first batch.
        activity.onRequestPermissionsResult(5, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // permission auto-reset
        accept();
        // Marks the app exempt from permission auto-reset before the user returns from that
        // screen.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        back(activity);
        // device admin
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, ProactivanetDeviceAdminReceiver.class));
        // The admin is made active before the return, and this step has no dialog to accept.
        back(activity);
        // usage access
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Usage access is allowed before the last tap, so the final step finds it granted; runHost
        // then lets the exchange with the server finish.
        accept();
        runHost();
    }

    @Test
    public void linkEnrollsTheAgentOnTheServer() throws Exception {
        // INV-1 is the invitation the server accepts, so enrollment must end with the server's
        // answer stored: client id, public key, token, a frequency of 24, queued InventoryWork and
        // a scheduled alarm.
        MainActivity activity = open("emmpro://proactivanet?urlemms=" + server.url() + "&invitationId=INV-1");
        enrollThroughSteps(activity);

        Config config = Config.getInstance();
        assertEquals(AppProactivanetInfo.APP_ENROLLMENTFINISHED, config.getAgentStatus());
        assertEquals("INV-1", config.getInvitationId());
        // The first request the server received must carry a non-empty phoneId among its
        // parameters.
        assertFalse(server.requests.get(0).getJSONObject("parameters").optString("phoneId").isEmpty());
        assertEquals(server.url(), config.getUrl());
        assertEquals(24, config.getFrecuency());
        assertEquals("CLIENT-1", config.getClientId());
        assertEquals(server.publicKey(), config.getPK());
        assertNotNull(server.token);
        assertEquals(server.token, config.getToken());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("InventoryWork").get();
        // Only the first InventoryWork entry is checked, and it must be waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(activity.getString(R.string.enrollment_finished),
                ((TextView) activity.findViewById(R.id.error_msg)).getText().toString());
    }

    @Test
    public void unknownInvitationLeavesTheAgentNotEnrolled() throws Exception {
        // NOPE is an invitation the server rejects: a request is still sent, but the status stays
        // APP_INSTALLLED, the temporary status becomes 1 and no token is issued.
        MainActivity activity = open("emmpro://proactivanet?urlemms=" + server.url() + "&invitationId=NOPE");
        enrollThroughSteps(activity);

        assertEquals(AppProactivanetInfo.APP_INSTALLLED, Config.getInstance().getAgentStatus());
        assertEquals(1, Config.getInstance().getAgentTempStatus());
        assertFalse(server.requests.isEmpty());
        assertTrue(server.token == null);
    }

    @Test
    public void errorLinkShowsItsText() throws Exception {
        // The error text is URL-encoded in the link, and the screen must show it decoded even
        // after every wizard step has run.
        MainActivity activity = open("emmpro://proactivanet?error=Invitacion%20caducada");
        enrollThroughSteps(activity);
        assertEquals("Invitacion caducada", ((TextView) activity.findViewById(R.id.error_msg)).getText().toString());
    }
}
