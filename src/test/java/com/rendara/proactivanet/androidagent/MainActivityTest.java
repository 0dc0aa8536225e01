/*
 * Checks what MainActivity shows and starts for each agent state. Static helpers set up phone and
 * database state: grantAllBut grants permissions and settings, addApp inserts a managed-app row,
 * install adds a package, and text reads a TextView. The tests cover a start that is not enrolled,
 * an enrolled start with an overdue inventory, status changes on an open screen, and the sentence
 * listing missing permissions.
 */
package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AgentTestCase {

    /**
     * The full set of permissions the agent asks for; grantAllBut skips only the ones passed as
     * missing.
     */
    static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The user grants every permission and setting the agent asks for, but the ones left out. */
    static void grantAllBut(Application app, String... missing) {
        // Only permissions from PERMISSIONS can be left out; the admin, usage access, battery and
        // auto-reset settings after the loop are always granted.
        java.util.List<String> left = java.util.Arrays.asList(missing);
        for (String permission : PERMISSIONS) {
            if (!left.contains(permission)) shadowOf(app).grantPermissions(permission);
        }
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, ProactivanetDeviceAdminReceiver.class));
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
    }

    static void addApp(Context context, String appId, String url, int status) {
        // Builds one Applications row in which the name repeats the app id; url may be null.
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("name", appId);
        values.put("url", url);
        values.put("status", status);
        // The insert goes through the content resolver, and the enrolled test depends on an open
        // activity reacting to it.
        context.getContentResolver().insert(ProactivanetContract.Applications.CONTENT_URI, values);
    }

    static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int look(View view) {
        // Returns the resource id the background was inflated from, which tells which look the
        // button has.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void notEnrolledStartShowsStateAndVersion() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.enrollment_not_finished),
                ((TextView) activity.findViewById(R.id.error_msg)).getText().toString());
        // The version label is compared literally, accented ó included.
        assertEquals("Versión: 3.3.0.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void enrolledStartReschedulesOverdueInventoryAndOpensItsScreens() {
        Config config = enrolled();
        // The next inventory is an hour overdue, so opening the screen must reschedule it into the
        // future, show it as yyyy-MM-dd HH:mm:ss and start InventoryIntentService.
        config.setNextInventoryDate(System.currentTimeMillis() - 3600000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View apps = activity.findViewById(R.id.btn_apps);
        // With no managed apps yet, the apps button is hidden.
        assertEquals(View.INVISIBLE, apps.getVisibility());

        assertEquals(activity.getString(R.string.enrollment_finished), text(activity, R.id.error_msg));
        assertTrue(config.getNextInventoryDate() > System.currentTimeMillis());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(config.getNextInventoryDate()),
                text(activity, R.id.next_inventory_date));
        assertEquals(InventoryIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A managed app arrives while the screen is open
        addApp(app, "com.example.pending", null, AppProactivanetInfo.APK_TO_INSTALL);
        // Idling lets the activity react to the insert: the button appears with the pending look,
        // and the warning line shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals(R.drawable.apps_pending_button, look(apps));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_warning_description).getVisibility());

        // Each of the three buttons must open its own screen.
        activity.findViewById(R.id.btn_config).performClick();
        assertEquals(ConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        apps.performClick();
        assertEquals(ApplicationsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.txtView_warnings).performClick();
        assertEquals(WarningsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachAgentStatusShowsItsLayout() {
        Config config = enrolled();
        // The managed app is already installed, so even with APK_TO_INSTALL the button takes the
        // managed look and no warning shows.
        grantAllBut(app);
        install(app, "com.example.managed");
        addApp(app, "com.example.managed", null, AppProactivanetInfo.APK_TO_INSTALL);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View apps = activity.findViewById(R.id.btn_apps);
        assertEquals(R.drawable.apps_managed_button, look(apps));
        assertEquals(View.GONE, activity.findViewById(R.id.linear_warning_description).getVisibility());

        // Changing the status on an open activity must update the screen without recreating it.
        config.setAgentStatus(AppProactivanetInfo.APP_INACTIVE);
        assertEquals(activity.getString(R.string.inactive_status), text(activity, R.id.error_msg));
        assertEquals(View.GONE, activity.findViewById(R.id.next_inventory_date).getVisibility());
        assertEquals(View.VISIBLE, apps.getVisibility());
        config.setAgentStatus(AppProactivanetInfo.APP_EXPIRATED);
        assertEquals(activity.getString(R.string.expirated_status), text(activity, R.id.error_msg));
        assertEquals(View.INVISIBLE, apps.getVisibility());
        // A not-enrolled agent shows "---" as its last inventory date.
        config.setAgentStatus(AppProactivanetInfo.APP_INSTALLLED);
        assertEquals(activity.getString(R.string.enrollment_not_finished), text(activity, R.id.error_msg));
        assertEquals("---", text(activity, R.id.last_inventory_date));
        config.setAgentStatus(AppProactivanetInfo.APP_UNISTALLED);
        assertEquals(activity.getString(R.string.uninstall_status), text(activity, R.id.error_msg));
        assertEquals(activity.getString(R.string.btn_uninstall), text(activity, R.id.btn_inventory));
        // In the uninstalled state the inventory button opens ACTION_DELETE for this app's own
        // package and starts no service.
        activity.findViewById(R.id.btn_inventory).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pendingPermissionSentenceJoinsTheNames() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        grantAllBut(app, Manifest.permission.CAMERA);
        // The results array is empty, so the sentence must come from the permissions the app
        // currently holds, not from the callback's results.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[0]);
        assertEquals("El agente necesita estos permisos: Cámara.", text(activity, R.id.error_msg));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[0]);
        // Two names are joined with "y"; longer lists use commas with "y" before the last. The
        // names appear in the same order as PERMISSIONS.
        assertEquals("El agente necesita estos permisos: Cámara y Almacenamiento.", text(activity, R.id.error_msg));

        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[0]);
        assertEquals("El agente necesita estos permisos: Cuentas, Contactos, Cámara y Almacenamiento.",
                text(activity, R.id.error_msg));
    }
}
