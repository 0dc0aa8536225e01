/*
 * Sends the system broadcasts the agent listens for and checks what its receivers do with them.
 * The tests cover Bluetooth details cached in Config and rows of the Applications table changed as
 * managed packages come and go. They also cover a forced inventory service being started, the
 * device admin's password notification and its disable warning. Helpers wrap the reads: row() and
 * status() look up an Applications row by app_id, with -1 when there is none, and
 * forcedInventory() renders the next started service as its class name plus its params extra, or
 * null. addApp and install come from MainActivityTest.
 */
package com.rendara.proactivanet.androidagent;

import static com.rendara.proactivanet.androidagent.MainActivityTest.addApp;
import static com.rendara.proactivanet.androidagent.MainActivityTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.operations.InventoryIntentService;
import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;
import com.rendara.proactivanet.androidagent.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ReceiversTest extends AgentTestCase {

    private void packageBroadcast(String action, String packageName) {
        // Package broadcasts carry the package in a "package:" URI, as the system sends them.
        broadcast(new Intent(action, Uri.parse("package:" + packageName)));
    }

    /**
     * The cursor is left open on its first row; the caller closes it, as status() does.
     */
    private Cursor row(String appId) {
        Cursor cursor = app.getContentResolver().query(ProactivanetContract.Applications.CONTENT_URI, null,
                "app_id = ?", new String[]{appId}, null);
        cursor.moveToFirst();
        return cursor;
    }

    private int status(String appId) {
        Cursor cursor = row(appId);
        int status = cursor.getCount() == 0 ? -1 : cursor.getInt(cursor.getColumnIndex("status"));
        cursor.close();
        return status;
    }

    private String forcedInventory() {
        Intent started = shadowOf(app).getNextStartedService();
        // Joining class name and params lets one assertion check both; each call takes the next
        // started service off the queue, so a later call does not see it again.
        return started == null ? null : started.getComponent().getClassName() + started.getStringExtra("params");
    }

    private ComponentName admin() {
        ComponentName admin = new ComponentName(app, ProactivanetDeviceAdminReceiver.class);
        // Marks the receiver as an active admin in the shadowed policy manager and returns it, so
        // it can be the explicit target of an admin broadcast.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        return admin;
    }

    @Test
    public void bluetoothStateChangeCachesAdapterNameAndMac() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Phone BT");
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        // A STATE_ON change makes the receiver copy the adapter's name and address into Config.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("Phone BT", Config.getInstance().getNameBluetooth());
        assertEquals("AA:BB:CC:DD:EE:FF", Config.getInstance().getMACBluetooth());
    }

    @Test
    public void installedManagedAppIsMarkedInstalledAndForcesAnInventory() throws Exception {
        enrolled();
        Robolectric.setupActivity(MainActivity.class);
        File apk = File.createTempFile("app", ".apk");
        addApp(app, "com.example.a", null, AppProactivanetInfo.APK_TO_INSTALL);
        ContentValues path = new ContentValues();
        path.put("path", apk.getAbsolutePath());
        // The update has no selection and so sets the path on every row; only one row exists here.
        app.getContentResolver().update(ProactivanetContract.Applications.CONTENT_URI, path, null, null);

        install(app, "com.example.a");
        // The package is already in the package manager when the broadcast arrives. The managed
        // row turns APK_INSTALLED, the file at its path is deleted, and an inventory is forced
        // with force and debug as strings.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.a");
        assertEquals(AppProactivanetInfo.APK_INSTALLED, status("com.example.a"));
        assertFalse(apk.exists());
        assertEquals(InventoryIntentService.class.getName() + "{\"force\":\"true\",\"debug\":\"false\"}", forcedInventory());
    }

    @Test
    public void removedPackagesUpdateOnlyManagedRows() {
        enrolled();
        Robolectric.setupActivity(MainActivity.class);
        addApp(app, "com.example.kept", null, AppProactivanetInfo.APK_INSTALLED);
        addApp(app, "com.example.gone", null, AppProactivanetInfo.APK_TO_REMOVE);

        // Removing an installed managed app sets its row back to APK_TO_INSTALL, while removing
        // one marked APK_TO_REMOVE deletes its row; both force an inventory.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.kept");
        assertEquals(AppProactivanetInfo.APK_TO_INSTALL, status("com.example.kept"));
        assertEquals(InventoryIntentService.class.getName() + "{\"force\":\"true\",\"debug\":\"false\"}", forcedInventory());
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone");
        assertEquals(-1, status("com.example.gone"));
        assertEquals(InventoryIntentService.class.getName() + "{\"force\":\"true\",\"debug\":\"false\"}", forcedInventory());
        // A package with no row changes nothing and starts no service; the earlier services were
        // already taken off the queue, so null here covers both broadcasts.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        assertEquals(AppProactivanetInfo.APK_TO_INSTALL, status("com.example.kept"));
        assertNull(forcedInventory());
    }

    @Test
    public void passwordExpiringNotificationOpensTheNewPasswordScreen() {
        // The warning is shown as a notification under PASSWORD_NOTIFICATION; tapping it opens
        // MainActivity, which goes on to the system's new-password screen.
        broadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING).setComponent(admin()));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AppProactivanetInfo.PASSWORD_NOTIFICATION);
        assertEquals(app.getString(R.string.notification_expired_passcode_title), shadowOf(notification).getContentTitle());

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void disableRequestReturnsTheWarningText() {
        // A one-slot array lets the anonymous receiver hand its result out, since a local it
        // captures must be effectively final.
        final String[] warning = new String[1];
        app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin()),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        warning[0] = getResultExtras(true).getString(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
                    }
                }, null, Activity.RESULT_OK, null, null);
        // The final receiver of an ordered broadcast runs on the main looper, so the looper is
        // idled before the check; the warning comes from the result extras the admin receiver
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.device_admin_disable_request), warning[0]);
    }
}
